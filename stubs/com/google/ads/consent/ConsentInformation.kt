// Stand-in for Google's consent library (com.google.ads.consent, not served here): with no
// location service the location is unknown, an update fails while the device is offline, the
// status is kept on the device, and the form is a plain dialog offering the options its builder
// enabled.
package com.google.ads.consent

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import java.net.URL

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)
    fun onFailedToUpdateConsentInfo(errorDescription: String)
}

interface ConsentFormListener {
    fun onConsentFormLoaded()
    fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?)
}

class ConsentInformation private constructor(private val context: Context) {
    private val preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE)

    /**
     * Fixed at true in this stub; the real library answers from the location its last update
     * returned.
     */
    val isRequestLocationInEeaOrUnknown = true

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(preferences.getString("status", null) ?: ConsentStatus.UNKNOWN.name)
        set(status) = preferences.edit().putString("status", status.name).apply()

    /**
     * Only checks for a connected network and reports the stored status, whereas the real library
     * asks Google's server.
     */
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) =
        if (context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo?.isConnected == true) {
            listener.onConsentInfoUpdated(consentStatus)
        } else {
            listener.onFailedToUpdateConsentInfo("No network")
        }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = ConsentInformation(context.applicationContext)
    }
}

class ConsentForm private constructor(
    private val context: Context,
    private val listener: ConsentFormListener?,
    private val options: List<ConsentStatus>
) {
    fun load() {
        listener?.onConsentFormLoaded()
    }

    fun show() {
        AlertDialog.Builder(context)
            .setTitle("Ads")
            .setItems(options.map { it.name.lowercase().replace('_', '-') + " ads" }.toTypedArray()) { _, i ->
                ConsentInformation.getInstance(context).consentStatus = options[i]
                // Always passes false for ad-free preference.
                listener?.onConsentFormClosed(options[i], false)
            }
            .setCancelable(false)
            .show()
    }

    class Builder(private val context: Context, privacyPolicy: URL) {
        private var listener: ConsentFormListener? = null
        private val options = mutableListOf<ConsentStatus>()
        fun withListener(listener: ConsentFormListener) = apply { this.listener = listener }
        fun withPersonalizedAdsOption() = apply { options += ConsentStatus.PERSONALIZED }
        fun withNonPersonalizedAdsOption() = apply { options += ConsentStatus.NON_PERSONALIZED }
        fun build() = ConsentForm(context, listener, options)
    }
}
