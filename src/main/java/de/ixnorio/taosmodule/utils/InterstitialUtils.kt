/*
 * Keeps one preloaded interstitial ad and shows it only every so often, counting calls across app
 * runs in private shared preferences. Call init first: it stores the ad unit and starts a load,
 * whose callback sets or clears the held ad. showInterstitialAdIfWanted raises the count on each
 * call and shows the ad if one is loaded, consent allows ads and the count is high enough;
 * otherwise it calls onDone at once. After a shown ad is dismissed or fails to show, the held ad
 * is cleared, a new one is requested for the same unit, and onDone runs.
 */
package de.ixnorio.taosmodule.utils

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import de.ixnorio.taosmodule.dsgvo.TAoSConsent

object InterstitialUtils {
    private const val PREFERENCE_NAME = "AD_PREFS"
    private const val FULLSCREEN_AD_COUNTER = "FULLSCREEN_AD_THRESHOLD"
    private var adUnit: String = ""
    private var interstitialAd: InterstitialAd? = null

    @JvmStatic
    fun init(adUnit: String, context: Context) {
        requestNewInterstitial(context, adUnit)
    }

    /**
     * Loading is asynchronous, so until onAdLoaded fires, interstitialAd stays null and any show
     * request falls through to onDone.
     */
    private fun requestNewInterstitial(context: Context, adUnit: String) {
        this.adUnit = adUnit
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(context, adUnit, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAd = ad
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {

                interstitialAd = null
            }
        })
    }

    private fun onInterstitialDismissed(activity: Activity, onDone: () -> Unit) {
        interstitialAd = null
        requestNewInterstitial(activity, adUnit)
        onDone()
    }

    @JvmStatic
    fun showInterstitialAdIfWanted(activity: Activity, threshold: Int, onDone: () -> Unit) {
        val sharedPref = activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        val sharedPreferencesEditor = sharedPref.edit()
        // The count is read before it is raised. With threshold 3, the calls that read 0, 1 and 2
        // skip the ad, and the fourth call, which reads 3, can show it.
        val counter = sharedPref.getInt(FULLSCREEN_AD_COUNTER, 0)

        // the counter is reset to 0 whenever an interstitial is shown,
        // so an ad appears once the counter has reached the threshold
        sharedPreferencesEditor.putInt(FULLSCREEN_AD_COUNTER, counter + 1).apply()


        if (interstitialAd != null && TAoSConsent.isAllowedToShowAds(activity) && counter >= threshold) {
            sharedPreferencesEditor.putInt(FULLSCREEN_AD_COUNTER, 0).apply()

            interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    onInterstitialDismissed(activity, onDone)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    onInterstitialDismissed(activity, onDone)

                }

                override fun onAdShowedFullScreenContent() {

                }
            }
            interstitialAd?.show(activity)
        } else {
            onDone()
        }
    }

}
