/*
 * Info screen with a toolbar whose back arrow closes the activity, and a store badge that opens
 * the app's store page through TAoSUtils.
 */
package com.ixnorio.letyourmobilespeak.activities

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.ixnorio.letyourmobilespeak.R
import de.ixnorio.taosmodule.utils.TAoSUtils
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class InfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_baseline_arrow_back_24)
        // finish() returns to whichever activity started this one.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        title = getString(R.string.activity_info_title)

        findViewById<ImageView>(R.id.googleBadge).setOnClickListener {
            TAoSUtils.openAppStorePage(this)
        }
    }

    /**
     * Wrapping the base context lets the ViewPump interceptor installed by the application apply
     * the default font when this activity inflates its views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}
