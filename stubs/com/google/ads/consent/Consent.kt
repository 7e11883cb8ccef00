// Stand-in for Google's Consent SDK, which no registry here serves: it asks no server and knows no
// location; the user's choice is kept in SharedPreferences of its own.
package com.google.ads.consent

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URL

enum class ConsentStatus { PERSONALIZED, NON_PERSONALIZED, UNKNOWN }

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus?)
    fun onFailedToUpdateConsentInfo(errorDescription: String?)
}

abstract class ConsentFormListener {
    abstract fun onConsentFormLoaded()
    abstract fun onConsentFormOpened()
    abstract fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefsAdFree: Boolean?)
    abstract fun onConsentFormError(errorDescription: String?)
}

class ConsentInformation private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("consent.stand-in", Context.MODE_PRIVATE)

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(prefs.getString("status", null) ?: ConsentStatus.UNKNOWN.name)
        set(value) = prefs.edit().putString("status", value.name).apply()

    /** Whether the form applies to the user's location: true, as for an unknown one, unless a test sets it. */
    var inEeaOrUnknown: Boolean
        get() = prefs.getBoolean("eea", true)
        set(value) = prefs.edit().putBoolean("eea", value).apply()

    /** Answers later, on the main looper, with the stored status. */
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        Handler(Looper.getMainLooper()).post { listener.onConsentInfoUpdated(consentStatus) }
    }

    fun isRequestLocationInEeaOrUnknown() = inEeaOrUnknown

    /** Forgets the stored status. */
    fun reset() = prefs.edit().remove("status").apply()

    companion object {
        fun getInstance(context: Context) = ConsentInformation(context)
    }
}

class ConsentForm private constructor(private val builder: Builder) {
    fun load() = builder.listener?.onConsentFormLoaded()

    /** A plain dialog naming the privacy page, with a button for each option asked for. */
    fun show() {
        val dialog = AlertDialog.Builder(builder.context).setMessage("Privacy: ${builder.privacyUrl}")
        if (builder.personalized) dialog.setPositiveButton("Personalized ads") { _, _ -> close(ConsentStatus.PERSONALIZED) }
        if (builder.nonPersonalized) dialog.setNegativeButton("Non-personalized ads") { _, _ -> close(ConsentStatus.NON_PERSONALIZED) }
        dialog.show()
        builder.listener?.onConsentFormOpened()
    }

    private fun close(status: ConsentStatus) {
        ConsentInformation.getInstance(builder.context).consentStatus = status
        builder.listener?.onConsentFormClosed(status, false)
    }

    class Builder(val context: Context, val privacyUrl: URL) {
        var listener: ConsentFormListener? = null
        var personalized = false
        var nonPersonalized = false

        fun withListener(listener: ConsentFormListener) = apply { this.listener = listener }

        fun withPersonalizedAdsOption() = apply { personalized = true }

        fun withNonPersonalizedAdsOption() = apply { nonPersonalized = true }

        fun build() = ConsentForm(this)
    }
}
