/*
 * Reports the device's connectivity from the ConnectivityManager's active network: whether it is
 * connected, whether over mobile or Wi-Fi, and a coarse label. Each query fetches the active
 * network afresh through getActiveNetworkInfo, so no state is shared between calls.
 * getCurrentNetworkTypeName passes the network's type and subtype to getNetworkTypeName, which
 * maps them to "2G", "3G", "4G", "WIFI" or "Unknown".
 */
package mk.dimitar.mysimcardinfo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

object NetworkUtils {

    /**
     * A mobile subtype not listed below, or any type other than mobile or Wi-Fi, leaves "Unknown".
     * For example, TYPE_MOBILE with NETWORK_TYPE_HSPA yields "3G", while TYPE_WIFI yields "WIFI"
     * whatever subType is.
     */
    fun getNetworkTypeName(type: Int, subType: Int): String {
        var result = "Unknown"

        when (type) {
            ConnectivityManager.TYPE_MOBILE -> {
                when (subType) {
                    TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_CDMA,
                    TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_GPRS,
                    TelephonyManager.NETWORK_TYPE_IDEN
                    -> {
                        result = "2G"
                    }
                    TelephonyManager.NETWORK_TYPE_UMTS,
                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_HSPAP,
                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                    TelephonyManager.NETWORK_TYPE_EHRPD
                    -> {
                        result = "3G"
                    }
                    TelephonyManager.NETWORK_TYPE_LTE
                    -> {
                        result = "4G"
                    }
                }
            }
            ConnectivityManager.TYPE_WIFI -> {
                result = "WIFI"
            }
        }

        return result
    }

    /**
     * Returns null when there is no active network.
     */
    fun getActiveNetworkInfo(context: Context): NetworkInfo? {
        val connMgr =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connMgr.activeNetworkInfo
    }

    fun isConnected(context: Context): Boolean {
        val networkInfo: NetworkInfo? = getActiveNetworkInfo(context)
        // The null check comes first, so an absent network reads as not connected instead of being
        // dereferenced.
        return networkInfo != null && networkInfo.isConnected
    }

    fun isMobileConnected(context: Context): Boolean {
        val networkInfo: NetworkInfo? = getActiveNetworkInfo(context)
        // Both conditions must hold, so a connected Wi-Fi network gives false here.
        return networkInfo != null && networkInfo.isConnected
                && networkInfo.type == ConnectivityManager.TYPE_MOBILE
    }

    fun isWifiConnected(context: Context): Boolean {
        val networkInfo: NetworkInfo? = getActiveNetworkInfo(context)
        return networkInfo != null && networkInfo.isConnected
                && networkInfo.type == ConnectivityManager.TYPE_WIFI
    }

    fun getCurrentNetworkTypeName(context: Context): String {
        val networkInfo: NetworkInfo? = getActiveNetworkInfo(context)
        // The subtype only changes the label for mobile networks, and Wi-Fi always maps to "WIFI".
        return getNetworkTypeName(networkInfo!!.type, networkInfo.subtype)
    }
}
