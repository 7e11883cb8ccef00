/*
 * The activity shows the connection state, network type, SIM state and, for up to two active
 * subscriptions, each SIM's carrier name, display name and ICC ID, and it can share a SIM's
 * carrier and serial as plain text. It also runs an adaptive banner ad whose personalization
 * follows a consent code in shared preferences: -1 unset, 0 non-personalized, 1 personalized, 2
 * unknown. onCreate builds the banner, then either loads SIM info and runs updateAdState after the
 * first layout pass, or asks for permissions and does both in onRequestPermissionsResult.
 * updateAdState, requestConsentUpdate and the consent form listener call one another, and a stored
 * code that differs from acceptedConsent causes another updateAdState.
 */
package mk.dimitar.mysimcardinfo

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import java.net.MalformedURLException
import java.net.URL

/**
 * Receives its own permission results and observes the process lifecycle; onCreate registers the
 * observer and onDestroy removes it.
 */
class MainActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback, LifecycleObserver {

    private val publisherId = "pub-0000000000000000"
    private val privacyUrl = "https://privacy.example/privacy.html"
    private val consentKey = "consent"
    private val rewardKey = "reward"
    /**
     * Consent code that updateAdState last read from preferences. Callbacks compare it with the
     * stored code to decide whether the ad state must be rebuilt.
     */
    private var acceptedConsent = -1
    private val permissionRequestCode = 200
    /**
     * Set only when loadSimInfo reads a non-empty, known ICC ID; otherwise shareButton1 shares an
     * empty serial.
     */
    private var sim1Serial: String = ""
    private var sim2Serial: String = ""
    /**
     * Copied from loadSimInfo's results so the share methods can use them later.
     */
    private var carrierName1: String = ""
    private var carrierName2: String = ""
    /**
     * Either "HIDE_MENU" or "SHOW_MENU". onCreateOptionsMenu reads it, so it must be set before
     * invalidateOptionsMenu is called.
     */
    private var menuState = "HIDE_MENU"
    /**
     * Cleared when requestConsentUpdate throws inside updateAdState, so later calls don't ask
     * again.
     */
    private var retryConsent = true
    /**
     * Read from the reward key. A value of 1 hides the ad and the menu; any other value except -1
     * leaves the ad untouched.
     */
    private var rewardStatus = -1
    /**
     * True between the process ON_START and ON_STOP events; read by the consent form listener.
     */
    private var applicationState = false

    /**
     * The global layout listener stays attached and fires on every layout, so this flag limits
     * updateAdState to the first pass.
     */
    private var layoutHandled = false

    private lateinit var consentForm: ConsentForm
    private lateinit var adView: AdView

    /**
     * Both permissions must be granted; if either is denied, onCreate requests both again.
     */
    private fun hasPhoneAndNetworkPermissions(): Boolean {
        val phoneState = ContextCompat.checkSelfPermission(applicationContext, android.Manifest.permission.READ_PHONE_STATE)
        val networkState = ContextCompat.checkSelfPermission(applicationContext, android.Manifest.permission.ACCESS_NETWORK_STATE)
        return phoneState == PackageManager.PERMISSION_GRANTED && networkState == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The form offers both personalized and non-personalized ads. It is shown from
     * onConsentFormLoaded, and only if the app is in the foreground, never directly after load.
     */
    private fun displayConsentForm() {
        consentForm = ConsentForm.Builder(this, getPrivacyUrl())
            .withListener(object : ConsentFormListener() {

                override fun onConsentFormLoaded() {
                    if (isApplicationForegrounded()) {
                        consentForm.show()
                    }
                }

                override fun onConsentFormOpened() {}

                // Stores the same codes that requestConsentUpdate uses: 1 personalized, 0
                // non-personalized, 2 unknown. A null status stores nothing.
                override fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefsAdFree: Boolean?) {
                    when (consentStatus) {
                        ConsentStatus.PERSONALIZED -> saveSharePref(1, consentKey)
                        ConsentStatus.NON_PERSONALIZED -> saveSharePref(0, consentKey)
                        ConsentStatus.UNKNOWN -> saveSharePref(2, consentKey)
                        else -> {}
                    }
                    // Rebuilds the ad only when the user's choice differs from the code used last,
                    // so confirming the same choice does nothing.
                    if (this@MainActivity.getAcceptedConsent() != readSharePref(consentKey)) {
                        this@MainActivity.updateAdState()
                    }
                }

                override fun onConsentFormError(errorDescription: String?) {}

            }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build()

        // Any error from load is swallowed, which leaves the stored consent code unchanged.
        try {
            consentForm.load()
        } catch (_: Exception) {
        }
    }

    /**
     * Computes the banner width in dp from the container's width in pixels. Example: a width of
     * 1080 px at density 2.625 gives 411 dp.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        // onCreate calls this before any layout pass, when the container width is still 0, so the
        // screen width is used instead.
        val adContainer = findViewById<FrameLayout>(R.id.adContainer)
        var adWidthPixels = adContainer.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun getPrivacyUrl(): URL {
        return try {
            URL(privacyUrl)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            null
        }!!
    }

    /**
     * Returns -1 when the key was never stored, which every caller treats as unset.
     */
    private fun readSharePref(key: String): Int {
        // The file name must match the one in saveSharePref.
        val sharedPreference = getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
        return sharedPreference.getInt(key, -1)
    }

    /**
     * The order of this array matters: onRequestPermissionsResult reads grantResults[0] as phone
     * state and grantResults[1] as network state.
     */
    private fun requestPhonePermissions() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.ACCESS_NETWORK_STATE
            ),
            permissionRequestCode
        )
    }

    private fun saveSharePref(status: Int, key: String) {
        val sharedPreference = getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putInt(key, status)
        // apply writes to disk in the background but updates the in-memory value at once, so an
        // immediate readSharePref already sees it.
        editor.apply()
    }

    /**
     * When the toast has no view, the safe calls skip the centering and the toast is still shown.
     */
    private fun showToast(text: String) {
        val toast = Toast.makeText(this, text, Toast.LENGTH_LONG)
        val toastView = toast.view
        val toastMessage = toastView?.findViewById<TextView>(android.R.id.message)
        toastMessage?.gravity = Gravity.CENTER
        toast.show()
    }

    /**
     * A state code not listed here falls through to "??? " plus the number, for example "??? 42".
     */
    private fun getSimStateText(state: Int): String {
        return when (state) {
            TelephonyManager.SIM_STATE_ABSENT -> getString(R.string.sim_absent)
            TelephonyManager.SIM_STATE_NETWORK_LOCKED -> getString(R.string.sim_network_locked)
            TelephonyManager.SIM_STATE_PIN_REQUIRED -> getString(R.string.sim_required)
            TelephonyManager.SIM_STATE_PUK_REQUIRED -> getString(R.string.sim_puk_required)
            TelephonyManager.SIM_STATE_READY -> getString(R.string.sim_ready)
            TelephonyManager.SIM_STATE_NOT_READY -> getString(R.string.sim_not_ready)
            TelephonyManager.SIM_STATE_PERM_DISABLED -> getString(R.string.sim_perm_disabled)
            TelephonyManager.SIM_STATE_CARD_IO_ERROR -> getString(R.string.sim_card_io_error)
            TelephonyManager.SIM_STATE_UNKNOWN -> getString(R.string.sim_unknown)
            else -> "??? $state"
        }
    }

    /**
     * Both callers run this only after the phone and network permissions are confirmed or granted.
     */
    @SuppressLint("MissingPermission")
    private fun loadSimInfo() {

        val telephonyManager = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // The connection label and the network-type row use different NetworkUtils checks. When
        // isConnected is false, the network-type row and its label are hidden.
        val connectionStatus =
            if (NetworkUtils.isMobileConnected(this) || NetworkUtils.isWifiConnected(this)) {
                R.string.connected
            } else {
                R.string.disconnected
            }
        findViewById<TextView>(R.id.connectionView).text = getString(connectionStatus)

        if (NetworkUtils.isConnected(this)) {
            findViewById<TextView>(R.id.networkView).text = NetworkUtils.getCurrentNetworkTypeName(this)
        } else {
            findViewById<TextView>(R.id.networkDescView).visibility = View.GONE
            findViewById<TextView>(R.id.networkView).visibility = View.GONE
        }

        var carrierName1Text = ""
        var carrierName2Text = ""
        var displayName1 = ""
        var displayName2 = ""
        var serialNumber1Text: String? = ""
        var serialNumber2Text: String? = ""

        val subscriptionManager =
            getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

        // A null or empty list shows a toast and returns before any view or field is filled, so
        // the SIM cards keep their layout defaults.
        val activeSubscriptions = subscriptionManager.getActiveSubscriptionInfoList()
        if (activeSubscriptions != null && activeSubscriptions.size > 0) {

            // With one subscription, the slot-2 values are cleared and the second card is hidden
            // further down.
            if (activeSubscriptions.size == 1) {
                try {
                    val activeSubscriptionInfo =
                        subscriptionManager.getActiveSubscriptionInfo(activeSubscriptions[0].subscriptionId)
                    carrierName1Text = activeSubscriptionInfo.carrierName?.toString().orEmpty()

                    // the display name is only read once the serial number could be read
                    try {
                        // If reading the ICC ID or the display name throws, the display name is
                        // emptied but the carrier name just read is kept.
                        serialNumber1Text = activeSubscriptionInfo.iccId
                        displayName1 = activeSubscriptionInfo.displayName?.toString().orEmpty()
                    } catch (_: Exception) { displayName1 = "" }

                } catch (_: Exception) {
                    // An outer failure also clears the carrier name, and the serial keeps any
                    // value assigned before the exception.
                    carrierName1Text = ""
                }

                carrierName2Text = ""
                serialNumber2Text = ""
                displayName2 = ""

            } else if (activeSubscriptions.size > 1) {

                // Each SIM is read in its own try block, so a failure on one still lets the other
                // be shown. A failed block keeps whatever fields it set before the exception.
                try {
                    val sub1 = subscriptionManager.getActiveSubscriptionInfo(activeSubscriptions[0].subscriptionId)
                    carrierName1Text = sub1.carrierName?.toString().orEmpty()
                    serialNumber1Text = sub1.iccId
                    displayName1 = sub1.displayName?.toString().orEmpty()
                } catch (_: Exception) { displayName1 = "" }

                try {
                    val sub2 = subscriptionManager.getActiveSubscriptionInfo(activeSubscriptions[1].subscriptionId)
                    carrierName2Text = sub2.carrierName?.toString().orEmpty()
                    displayName2 = sub2.displayName?.toString().orEmpty()
                    serialNumber2Text = sub2.iccId
                } catch (_: Exception) { serialNumber2Text = "" }

            } else {
                carrierName1Text = getString(R.string.unknown)
                carrierName2Text = getString(R.string.unknown)
                serialNumber1Text = getString(R.string.unknown)
                serialNumber2Text = getString(R.string.unknown)
                displayName2 = getString(R.string.unknown)
            }

        } else {
            showToast(getString(R.string.problem_with_reading_sim))
            return
        }

        // Kept in fields because shareButton1 and shareButton2 run later.
        carrierName1 = carrierName1Text
        carrierName2 = carrierName2Text

        // The SIM state comes from the default TelephonyManager, not from a subscription, and is
        // shown once for both cards.
        findViewById<TextView>(R.id.sim_state).text = getSimStateText(telephonyManager.simState)

        findViewById<TextView>(R.id.carrierNameView_1).text = carrierName1Text
        findViewById<TextView>(R.id.networkView_1).text = displayName1
        findViewById<TextView>(R.id.serialNumberView_1).text = serialNumber1Text

        // An empty, null or "unknown" serial hides the share button and leaves sim1Serial at its
        // earlier value.
        if (serialNumber1Text == "" || serialNumber1Text == null || serialNumber1Text == getString(R.string.unknown)) {
            findViewById<Button>(R.id.share_btn_1).visibility = View.INVISIBLE
        } else {
            sim1Serial = serialNumber1Text
        }

        // Only the first two subscriptions are shown; any beyond the second are ignored.
        if (activeSubscriptions.size > 1) {

            findViewById<TextView>(R.id.carrierNameView_2).text = carrierName2Text
            findViewById<TextView>(R.id.networkView_2).text = displayName2
            findViewById<TextView>(R.id.serialNumberView_2).text = serialNumber2Text

            if (serialNumber2Text == "" || serialNumber2Text == null || serialNumber2Text == getString(R.string.unknown)) {
                findViewById<Button>(R.id.share_btn_2).visibility = View.INVISIBLE
            } else {
                sim2Serial = serialNumber2Text
            }

        } else {
            findViewById<CardView>(R.id.sim2Container).visibility = View.GONE
            findViewById<Button>(R.id.share_btn_2).visibility = View.GONE
        }
    }

    /**
     * Asks the consent SDK for the current status for the publisher ID. The callback stores a code
     * and reruns updateAdState when that code differs from acceptedConsent. A failed request does
     * nothing, so the stored code stays as it was.
     */
    fun requestConsentUpdate() {

        val consentInformation = ConsentInformation.getInstance(this)

        consentInformation.requestConsentInfoUpdate(
            arrayOf(publisherId),
            object : ConsentInfoUpdateListener {

                override fun onConsentInfoUpdated(consentStatus: ConsentStatus?) {
                    when (consentStatus) {

                        ConsentStatus.PERSONALIZED ->
                            saveSharePref(1, consentKey)

                        ConsentStatus.NON_PERSONALIZED ->
                            saveSharePref(0, consentKey)

                        ConsentStatus.UNKNOWN -> {

                            // When isRequestLocationInEeaOrUnknown() is false, 2 is stored and
                            // updateAdState then hides the consent menu item.
                            if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                                // The form's own listener stores the code once the user closes it.
                                displayConsentForm()
                            } else {
                                saveSharePref(2, consentKey)
                            }
                        }

                        else -> {}
                    }
                    // As after the consent form, the ad state is rebuilt when the stored consent changed.
                    if (getAcceptedConsent() != readSharePref(consentKey)) {
                        updateAdState()
                    }
                }

                override fun onFailedToUpdateConsentInfo(errorDescription: String?) {}
            }
        )
    }

    fun getAcceptedConsent(): Int {
        return acceptedConsent
    }

    fun isApplicationForegrounded(): Boolean {
        return applicationState
    }

    /**
     * Clears only the SDK's consent state; the preference code keeps its old value until the next
     * callback writes a new one.
     */
    fun resetConsent() {
        ConsentInformation.getInstance(this).reset()
    }

    /**
     * With the reward code unset, the consent code decides the ad: 0 requests non-personalized ads
     * and shows the menu, 1 requests personalized ads and shows the menu, 2 hides the menu, and -1
     * starts a consent request and meanwhile requests non-personalized ads.
     */
    fun updateAdState() {
        acceptedConsent = readSharePref(consentKey)
        rewardStatus = readSharePref(rewardKey)

        if (rewardStatus != -1) {
            if (rewardStatus == 1) {
                menuState = "HIDE_MENU"
                invalidateOptionsMenu()
                adView.visibility = View.GONE
            }
        } else {
            val extras = Bundle()
            // A stored code other than 0, 1 or 2 leaves menuState unchanged, but the menu is still
            // invalidated.
            if (acceptedConsent != -1) {
                when (acceptedConsent) {
                    0 -> {
                        // request non-personalized ads
                        extras.putString("npa", "1")
                        menuState = "SHOW_MENU"
                    }

                    1 -> {
                        menuState = "SHOW_MENU"
                    }

                    2 -> {
                        menuState = "HIDE_MENU"
                    }
                }
                invalidateOptionsMenu()
            } else {
                try {
                    if (retryConsent) {
                        requestConsentUpdate()
                    }
                } catch (e: Exception) {
                    // When asking throws, code 1 is stored. The finally block then sees that it
                    // differs from -1 and recurses, and the nested call takes the code-1 branch.
                    retryConsent = false
                    saveSharePref(1, consentKey)
                    e.printStackTrace()
                } finally {
                    if (acceptedConsent != readSharePref(consentKey)) {
                        updateAdState()
                    } else {
                        // Until consent is known, only non-personalized ads are requested.
                        extras.putString("npa", "1")
                    }
                }
            }

            // The extras are attached to the AdMob adapter; when "npa" is absent, the request is
            // for personalized ads.
            val adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()

            adView.loadAd(adRequest)
        }
    }

    /**
     * ProcessLifecycleOwner sends these events for the whole app, not only for this activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        applicationState = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        applicationState = true
    }

    /**
     * adView must exist before updateAdState or the lifecycle overrides run, because they use it
     * without a null check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The initialization callback is empty; the ad load is started later by updateAdState.
        MobileAds.initialize(this) { }

        adView = AdView(this)
        findViewById<FrameLayout>(R.id.adContainer).addView(adView)
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        adView.adSize = getAdSize()

        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        if (hasPhoneAndNetworkPermissions()) {
            // This listener is added only when the permissions are already granted; otherwise
            // updateAdState runs from the permission result.
            findViewById<FrameLayout>(R.id.adContainer).viewTreeObserver
                .addOnGlobalLayoutListener {
                    if (!layoutHandled) {
                        layoutHandled = true
                        updateAdState()
                    }
                }
            loadSimInfo()
        } else {
            requestPhonePermissions()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.consent_menu, menu)
        // Item 0 is the consent item; it is shown only when menuState is not "HIDE_MENU".
        menu?.getItem(0)?.isVisible = (menuState != "HIDE_MENU")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        // The observer is removed before the ad view is destroyed.
        adView.destroy()
    }

    /**
     * Selecting consent resets the SDK state and asks again, so an unknown status in the EEA shows
     * the form again.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.gdprConsent -> {
            resetConsent()
            requestConsentUpdate()
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        adView.pause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // grantResults is empty when the permission dialog is cancelled, and such a result is
        // ignored.
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty()) {
            val phonePermissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED
            val networkPermissionGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED

            if (phonePermissionGranted && networkPermissionGranted) {
                updateAdState()
                loadSimInfo()
            } else {
                Toast.makeText(applicationContext, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show()
                // When denied, the activity stays open but the ad, SIM and network cards and both
                // share buttons are hidden.
                findViewById<CardView>(R.id.ad_frame).visibility = View.INVISIBLE
                findViewById<CardView>(R.id.sim2Container).visibility = View.INVISIBLE
                findViewById<CardView>(R.id.sim1Container).visibility = View.INVISIBLE
                findViewById<Button>(R.id.share_btn_1).visibility = View.INVISIBLE
                findViewById<Button>(R.id.share_btn_2).visibility = View.INVISIBLE
                findViewById<CardView>(R.id.networkConnectionCardView).visibility = View.INVISIBLE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        adView.resume()
    }

    /**
     * Shares SIM 1's carrier name and serial from the last loadSimInfo through a chooser, so the
     * user picks the target app.
     */
    fun shareButton1(view: View) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT,
                "${getString(R.string.carrier_name)}\n$carrierName1\n\n" +
                        "${getString(R.string.sim_1_serial_number)}\n$sim1Serial"
            )
            putExtra(Intent.EXTRA_SUBJECT, "SIM 1")
        }

        val shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_title))
        startActivity(shareIntent)
    }

    /**
     * Shares SIM 2's values in the same way, using carrierName2 and sim2Serial.
     */
    fun shareButton2(view: View) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT,
                "${getString(R.string.carrier_name)}\n$carrierName2\n\n" +
                        "${getString(R.string.sim_2_serial_number)}\n$sim2Serial"
            )
            putExtra(Intent.EXTRA_SUBJECT, "SIM 2")
        }

        val shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_title))
        startActivity(shareIntent)
    }
}
