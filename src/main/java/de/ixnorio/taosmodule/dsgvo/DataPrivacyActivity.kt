/*
 * Hosts the data-privacy text by placing a DataPrivacyFragment into the shared activity layout's
 * container; the close icon finishes the screen.
 */
package de.ixnorio.taosmodule.dsgvo

import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import de.ixnorio.taosmodule.R

class DataPrivacyActivity : FragmentActivity(R.layout.activity) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(supportFragmentManager.beginTransaction()) {
            replace(R.id.container, DataPrivacyFragment())
            // commitNow adds the fragment synchronously, before onCreate returns.
            commitNow()
        }

        findViewById<AppCompatImageView>(R.id.close).setOnClickListener {
            finish()
        }
    }
}
