/*
 * Checks the main activity against a faked phone. The phone helper grants both permissions, marks
 * the SIM ready, and sets the active network and subscription list before a launch. The launch
 * helper then builds the activity and drains the main looper so posted work has run. Tests read
 * the views, toasts, started intents and the "app.prefs" values to check the SIM cards, network
 * rows, sharing and the ad and consent behaviour driven by stored "consent" and "reward" values.
 */
package mk.dimitar.mysimcardinfo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.ads.consent.ConsentInformation
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept in this order because the permission request is asserted to ask for exactly this list,
     * and the result calls pass it back in the same order.
     */
    private val permissions = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE)

    /**
     * Draining the main looper after setup lets callbacks posted during start, such as the consent
     * answer, run before a test asserts.
     */
    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * A null network clears the active network info. Each triple is carrier name, display name and
     * ICC id, and subscription ids are numbered from 1 in the order given.
     */
    private fun phone(network: Int?, vararg sims: Triple<String, String, String>) {
        shadowOf(app).grantPermissions(*permissions)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_READY)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(network?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
        })
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(*sims.mapIndexed { i, (carrier, name, iccId) ->
            SubscriptionInfoBuilder.newBuilder().setId(i + 1).setCarrierName(carrier).setDisplayName(name).setIccId(iccId).buildSubscriptionInfo()
        }.toTypedArray())
    }

    /**
     * The ad helper assumes the AdView is the first child of the ad container.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility
    private fun MainActivity.adView() = findViewById<FrameLayout>(R.id.adContainer).getChildAt(0) as AdView
    private fun MainActivity.consentItemShown() = shadowOf(this).optionsMenu.findItem(R.id.gdprConsent).isVisible
    private fun prefs() = app.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)

    @Test
    fun startAsksForBothPermissionsAndPlacesTheAdView() {
        // The cast gives access to the observer count, used to check that the activity adds
        // exactly one process observer and removes it on destroy.
        val processLifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        val observers = processLifecycle.observerCount
        val controller = launch()
        val activity = controller.get()

        val request = shadowOf(activity).lastRequestedPermission
        // The same request code is passed back in the permission-result tests below.
        assertEquals(200, request.requestCode)
        assertEquals(permissions.toList(), request.requestedPermissions.toList())
        assertTrue(activity.findViewById<FrameLayout>(R.id.adContainer).getChildAt(0) is AdView)
        assertEquals(observers + 1, processLifecycle.observerCount)
        controller.destroy()
        assertEquals(observers, processLifecycle.observerCount)
    }

    @Test
    fun showsBothSimsOnWifi() {
        // On Wi-Fi the network row shows "WIFI", and each ICC id appears as that SIM's serial
        // number.
        phone(ConnectivityManager.TYPE_WIFI, Triple("Carrier A", "Work", "8938901"), Triple("Carrier B", "Home", "8938902"))
        val activity = launch().get()

        assertEquals("Connected", activity.text(R.id.connectionView))
        assertEquals("WIFI", activity.text(R.id.networkView))
        assertEquals("Ready", activity.text(R.id.sim_state))
        assertEquals(listOf("Carrier A", "Work", "8938901", "Carrier B", "Home", "8938902"), listOf(
            R.id.carrierNameView_1, R.id.networkView_1, R.id.serialNumberView_1,
            R.id.carrierNameView_2, R.id.networkView_2, R.id.serialNumberView_2
        ).map { activity.text(it) })
        assertEquals(View.VISIBLE, activity.visibility(R.id.share_btn_2))
    }

    @Test
    fun oneSimOfflineHidesTheSecondCardAndTheNetworkRows() {
        // With no network, the network rows are GONE. A blank ICC id leaves the first share button
        // INVISIBLE rather than GONE, and a single SIM hides the second card.
        phone(null, Triple("Carrier A", "Work", ""))
        val activity = launch().get()

        assertEquals("Disconnected", activity.text(R.id.connectionView))
        assertEquals(View.GONE, activity.visibility(R.id.networkDescView))
        assertEquals(View.GONE, activity.visibility(R.id.networkView))
        assertEquals("Carrier A", activity.text(R.id.carrierNameView_1))
        assertEquals(View.INVISIBLE, activity.visibility(R.id.share_btn_1))
        assertEquals(View.GONE, activity.visibility(R.id.sim2Container))
        assertEquals(View.GONE, activity.visibility(R.id.share_btn_2))
    }

    @Test
    fun noReadableSubscriptionShowsAToast() {
        // A network but no subscriptions means nothing can be read, which shows the SIM problem
        // toast.
        phone(ConnectivityManager.TYPE_MOBILE)
        launch()

        assertEquals(app.getString(R.string.problem_with_reading_sim), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun networkTypeNames() {
        val mobile = ConnectivityManager.TYPE_MOBILE
        // Mobile subtypes map to generations: EDGE gives 2G, HSPA+ gives 3G and LTE gives 4G,
        // while NR is not mapped and gives Unknown. For Wi-Fi the subtype is ignored, and Ethernet
        // gives Unknown.
        assertEquals("2G", NetworkUtils.getNetworkTypeName(mobile, TelephonyManager.NETWORK_TYPE_EDGE))
        assertEquals("3G", NetworkUtils.getNetworkTypeName(mobile, TelephonyManager.NETWORK_TYPE_HSPAP))
        assertEquals("4G", NetworkUtils.getNetworkTypeName(mobile, TelephonyManager.NETWORK_TYPE_LTE))
        assertEquals("Unknown", NetworkUtils.getNetworkTypeName(mobile, TelephonyManager.NETWORK_TYPE_NR))
        assertEquals("WIFI", NetworkUtils.getNetworkTypeName(ConnectivityManager.TYPE_WIFI, TelephonyManager.NETWORK_TYPE_LTE))
        assertEquals("Unknown", NetworkUtils.getNetworkTypeName(ConnectivityManager.TYPE_ETHERNET, 0))
    }

    @Test
    fun grantedPermissionsLoadTheSimInfoAndTheAd() {
        // Launching before the phone is set up means nothing loads at start; the direct result
        // call below must load both the SIM info and the ad.
        val activity = launch().get()
        phone(ConnectivityManager.TYPE_WIFI, Triple("Carrier A", "Work", "8938901"))

        activity.onRequestPermissionsResult(200, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))

        assertEquals("Carrier A", activity.text(R.id.carrierNameView_1))
        assertTrue(activity.adView().request != null)
    }

    @Test
    fun refusedPermissionsShowAToastAndHideTheCards() {
        val activity = launch().get()

        // One denial out of the two is enough to count as refused, which shows the toast and makes
        // all six views INVISIBLE.
        activity.onRequestPermissionsResult(200, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))

        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast())
        for (id in listOf(R.id.ad_frame, R.id.networkConnectionCardView, R.id.sim1Container, R.id.sim2Container, R.id.share_btn_1, R.id.share_btn_2)) {
            assertEquals(View.INVISIBLE, activity.visibility(id))
        }
    }

    @Test
    fun shareButton1SharesCarrierAndSerial() {
        phone(ConnectivityManager.TYPE_WIFI, Triple("Carrier A", "Work", "8938901"), Triple("Carrier B", "Home", "8938902"))
        val activity = launch().get()

        // Only SIM 1's carrier and serial go into the text: a labelled carrier line, a blank line,
        // then a labelled serial line.
        activity.findViewById<View>(R.id.share_btn_1).performClick()

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share SIM details", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("SIM 1", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Carrier name\nCarrier A\n\nSIM 1 serial number\n8938901", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun storedNonPersonalisedConsentRequestsANonPersonalisedAd() {
        phone(ConnectivityManager.TYPE_WIFI, Triple("Carrier A", "Work", "8938901"))
        // Stored 0 means non-personalised, so the ad request carries "npa" = "1".
        prefs().edit().putInt("consent", 0).apply()
        val controller = launch()
        val adView = controller.get().adView()

        assertEquals("1", adView.request!!.networkExtras[AdMobAdapter::class.java]!!.getString("npa"))
        assertTrue(controller.get().consentItemShown())
        // Destroying the activity destroys the AdView, which clears its request.
        controller.destroy()
        assertNull(adView.request)
    }

    @Test
    fun storedRewardHidesTheConsentItemAndTheAd() {
        phone(ConnectivityManager.TYPE_WIFI, Triple("Carrier A", "Work", "8938901"))
        // Stored reward 1 wins over stored consent 1: the ad is GONE, never requested, and the
        // consent item is hidden.
        prefs().edit().putInt("consent", 1).putInt("reward", 1).apply()
        val activity = launch().get()

        assertEquals(View.GONE, activity.adView().visibility)
        assertNull(activity.adView().request)
        assertFalse(activity.consentItemShown())
    }

    @Test
    fun consentFormThatDoesNotApplyStoresUnknown() {
        phone(ConnectivityManager.TYPE_WIFI, Triple("Carrier A", "Work", "8938901"))
        // When the form does not apply to the user's location, the activity stores 2, shows no
        // dialog and hides the consent item.
        ConsentInformation.getInstance(app).inEeaOrUnknown = false
        val activity = launch().get()

        assertEquals(2, prefs().getInt("consent", -1))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(activity.consentItemShown())
    }
}
