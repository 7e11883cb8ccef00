/*
 * Drives one launch of the main activity through the whole consent flow, with both permissions
 * granted. The consent answer is posted to the main looper, so each idle is what lets the form
 * open and later reopen. The first form shows over an ad already asked for as non-personalised.
 * Choosing the positive option stores 1 under "consent" and reloads the ad without "npa". The menu
 * item then resets the status and opens a new form.
 */
package mk.dimitar.mysimcardinfo

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.widget.FrameLayout
import androidx.startup.InitializationProvider
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** In a JVM of its own: ProcessLifecycleOwner sees the real start of the app only once per JVM. */
@RunWith(RobolectricTestRunner::class)
class ConsentFormTest {
    @Test
    fun consentFormShowsInTheForegroundAndAgainFromTheMenu() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE)
        // Runs the androidx.startup initializers so the process lifecycle is attached and the
        // app's start reaches the foreground, which is where the form is shown.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val adView = activity.findViewById<FrameLayout>(R.id.adContainer).getChildAt(0) as AdView

        val form = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(form.isShowing)
        assertEquals("1", adView.request!!.networkExtras[AdMobAdapter::class.java]!!.getString("npa"))
        // The positive button is the "Personalized ads" option, so the status stored after this
        // click is PERSONALIZED.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, app.getSharedPreferences("app.prefs", Context.MODE_PRIVATE).getInt("consent", -1))
        assertNull(adView.request!!.networkExtras[AdMobAdapter::class.java]!!.getString("npa"))
        assertTrue(shadowOf(activity).optionsMenu.findItem(R.id.gdprConsent).isVisible)

        shadowOf(activity).clickMenuItem(R.id.gdprConsent)
        // The reset happens on the click itself, before the looper runs; the new form appears only
        // once the posted consent answer is delivered.
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).consentStatus)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(form, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
