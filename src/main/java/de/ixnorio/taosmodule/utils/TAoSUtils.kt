package de.ixnorio.taosmodule.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

object TAoSUtils {

    /**
     * Opens this app's page in the store app, or the store's web page when no app handles the
     * market: link.
     */
    @JvmStatic
    fun openAppStorePage(activity: Activity) {
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
        if (market.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(market)
        } else {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName))
            )
        }
    }

    /** Ratings are given on the app's store page. */
    @JvmStatic
    fun rateTheApp(activity: Activity) = openAppStorePage(activity)

    @JvmStatic
    fun shareTextUrl(subject: String, text: String, chooserTitle: String, context: Context) {
        val share = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(share, chooserTitle))
    }
}
