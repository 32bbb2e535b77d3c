/*
 * Gates ads on the consent SDK's state. init requests fresh consent info for the publisher id
 * taken from resources. It then calls onDone directly, or first loads a consent form and calls
 * onDone when the form closes. The form path is taken only for users in the EEA, or of unknown
 * location, whose status is still UNKNOWN. isAllowedToShowAds reads the same state to decide
 * whether ads may be requested.
 */
package de.ixnorio.taosmodule.dsgvo

import android.content.Context
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import de.ixnorio.taosmodule.R
import java.net.URL

object TAoSConsent {

    @JvmStatic
    fun isAllowedToShowAds(context: Context): Boolean =
        ConsentInformation.getInstance(context).let {
            // False only when the user may be in the EEA and the status is UNKNOWN; for example, a
            // user outside the EEA with status UNKNOWN gets true.
            !it.isRequestLocationInEeaOrUnknown || it.consentStatus != ConsentStatus.UNKNOWN
        }

    @JvmStatic
    fun init(context: Context, onDone: () -> Unit) {
        val instance = ConsentInformation.getInstance(context)
        instance.requestConsentInfoUpdate(
            arrayOf(context.getString(R.string.publisher_id)),
            object : ConsentInfoUpdateListener {
                // On failure the status kept on the device decides, as after an update.
                override fun onFailedToUpdateConsentInfo(errorDescription: String) =
                    onConsentInfoUpdated(instance.consentStatus)

                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    // This is exactly the negation of the isAllowedToShowAds condition.
                    if (instance.isRequestLocationInEeaOrUnknown && consentStatus == ConsentStatus.UNKNOWN) {
                        showDialog(context, onDone)
                    } else {
                        onDone()
                    }
                }
            }
        )
    }

    private fun showDialog(context: Context, onDone: () -> Unit) {
        // Declared before it is assigned so that the listener can refer to its own form; it stays
        // null until build returns.
        var form: ConsentForm? = null
        form = ConsentForm.Builder(context, URL(context.getString(R.string.taos_data_privacy_url)))
            .withListener(object : ConsentFormListener {
                override fun onConsentFormLoaded() {
                    // runCatching drops any exception thrown while showing the form.
                    runCatching { form?.show() }
                }

                override fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {
                    onDone()
                }
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build()
        // Loading is asynchronous, and the form is shown from onConsentFormLoaded.
        form?.load()
    }
}
