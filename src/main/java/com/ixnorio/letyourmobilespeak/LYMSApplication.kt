/*
 * Process-wide setup that runs before any activity starts. It sets the ads SDK's request
 * configuration and prepares interstitial ads with an ad unit id read from resources. It also
 * installs a ViewPump font interceptor, so views inflated through a wrapped context get the
 * default font.
 */
package com.ixnorio.letyourmobilespeak

import android.app.Application
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import de.ixnorio.taosmodule.utils.InterstitialUtils
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump

class LYMSApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Registers one device id so that ad requests from that device are treated as test
        // requests.
        MobileAds.setRequestConfiguration(
            RequestConfiguration.Builder()
                .setTestDeviceIds(listOf("609AE37C8AF75A675EBCF58EC1CE1CA6"))
                .build()
        )

        InterstitialUtils.init(getString(R.string.ad_interstitial_id), this)
        // Takes effect only in activities that wrap their base context with
        // ViewPumpContextWrapper, as InfoActivity does.
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("coolvetica.ttf")
                            .build()
                    )
                )
                .build()
        )

    }
}
