/*
 * Lets the user adjust speech rate and pitch with two seek bars and save them to shared
 * preferences. On start, each stored float (default 1.0) is scaled by 100 into seek bar progress
 * and also shown as text. Moving a bar updates only its own label, and nothing is stored until the
 * OK button writes both values and closes the screen. Leaving by the back arrow therefore discards
 * changes. A separate handler asks the system to install text-to-speech voice data.
 */
package com.ixnorio.letyourmobilespeak.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import com.ixnorio.letyourmobilespeak.PITCH
import com.ixnorio.letyourmobilespeak.PREFERENCES_NAME
import com.ixnorio.letyourmobilespeak.R
import com.ixnorio.letyourmobilespeak.SPEED

class SettingsActivity : AppCompatActivity() {

    /**
     * Opened in onCreate before any listener is attached, so the OK handler can always use it.
     */
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_baseline_arrow_back_24)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        setTitle(R.string.label_settings)

        //get current speed settings or initialize
        sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        findViewById<TextView>(R.id.tv_label_speed_value).text = sharedPreferences.getFloat(SPEED, 1.0f).toString()
        findViewById<TextView>(R.id.tv_label_pitch_value).text = sharedPreferences.getFloat(PITCH, 1.0f).toString()
        // Progress holds the value times 100, so a stored 1.25 becomes 125; toInt truncates, which
        // drops any digits past the second decimal place.
        findViewById<SeekBar>(R.id.sb_speed).progress = ( sharedPreferences.getFloat(SPEED, 1.0f) * 100).toInt()
        findViewById<SeekBar>(R.id.sb_pitch).progress = ( sharedPreferences.getFloat(PITCH, 1.0f) * 100).toInt()

        //reflect changes to slider to text value
        findViewById<SeekBar>(R.id.sb_speed).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Reads the bar itself rather than the progress argument; the result is the same, so
            // progress 75 shows "0.75".
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                //update value
                findViewById<TextView>(R.id.tv_label_speed_value).text = (findViewById<SeekBar>(R.id.sb_speed).progress / 100.0f).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        findViewById<SeekBar>(R.id.sb_pitch).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                //update value
                findViewById<TextView>(R.id.tv_label_pitch_value).text = (findViewById<SeekBar>(
                    R.id.sb_pitch
                ).progress / 100.0f).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        findViewById<Button>(R.id.b_ok).setOnClickListener {
            val editor = sharedPreferences.edit()
            // Dividing by 100 reverses the scaling done in onCreate, so progress 150 is saved as
            // 1.5.
            editor.putFloat(PITCH, findViewById<SeekBar>(R.id.sb_pitch).progress / 100.0f)
            editor.putFloat(SPEED, findViewById<SeekBar>(R.id.sb_speed).progress/ 100.0f)
            // apply writes to disk asynchronously, so finish does not wait for the write.
            editor.apply()
            finish()
        }
    }

    /**
     * Its View parameter matches the signature that android:onClick layout bindings require.
     */
    fun installLanguages(view: View) {
        val intent = Intent()
        intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
        // Starts the intent only if some activity resolves it, because starting an unresolved
        // intent throws ActivityNotFoundException.
        if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            startActivity(intent)
            return
        }
        // Reached only when no activity handles the install intent; the message is anchored to
        // rootView.
        Snackbar.make(findViewById(R.id.rootView), R.string.snackbar_not_possible, Snackbar.LENGTH_LONG).show()
    }

}
