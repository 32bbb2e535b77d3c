/*
 * Robolectric tests that drive the app's screens the way a user would, through their views, the
 * toolbar menu and dialogs. They then check what the shadowed TextToSpeech was given, which
 * intents were started and what landed in SharedPreferences. The Engine shadow supplies the
 * languages the dropdown lists. The private helpers wrap the recurring steps, and most of them
 * idle the main looper so that work posted by a listener has run before the next assertion.
 * `prefs` and `adPrefs` are the state the tests share with the app; they set it up front or read
 * it afterwards.
 */
package com.ixnorio.letyourmobilespeak

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.ixnorio.letyourmobilespeak.activities.InfoActivity
import com.ixnorio.letyourmobilespeak.activities.MainActivity
import com.ixnorio.letyourmobilespeak.activities.SettingsActivity
import de.ixnorio.taosmodule.dsgvo.DataPrivacyActivity
import de.ixnorio.taosmodule.dsgvo.ImprintActivity
import de.ixnorio.taosmodule.dsgvo.TAoSConsent
import de.ixnorio.taosmodule.utils.InterstitialUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Locale

/**
 * Registering Engine here makes every TextToSpeech the app creates during these tests use it, in
 * place of the plain ShadowTextToSpeech.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppTest.Engine::class])
class AppTest {

    /** The engine's part that Robolectric leaves out: the languages it offers. */
    @Implements(TextToSpeech::class)
    class Engine : ShadowTextToSpeech() {
        /**
         * A linked set keeps the order fixed: GERMANY at position 0 and FRANCE at position 1. The
         * dropdown test picks entries by these positions.
         */
        @Implementation
        protected fun getAvailableLanguages(): Set<Locale> = linkedSetOf(Locale.GERMANY, Locale.FRANCE)
    }

    /**
     * Same preference file the app reads through PREFERENCES_NAME. Robolectric gives each test a
     * fresh application with empty preferences, so values written by one test do not leak into the
     * next.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Holds FULLSCREEN_AD_THRESHOLD, the counter the interstitial tests follow.
     */
    private val adPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("AD_PREFS", Context.MODE_PRIVATE)

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible, so the
     * returned screen is fully laid out; a null intent starts it with the default one.
     */
    private fun <T : Activity> start(screen: Class<T>, intent: Intent? = null) =
        Robolectric.buildActivity(screen, intent).setup().get()

    /** The main screen, with the engine reporting itself ready unless [ready] is false. */
    private fun main(ready: Boolean = true) = start(MainActivity::class.java).also { if (ready) it.onInit(TextToSpeech.SUCCESS) }

    /**
     * Each main() creates a new engine, so this always refers to the one of the screen started
     * last.
     */
    private fun engine() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /**
     * Runs the tasks already queued on the main looper without moving the clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles after the click so that snackbars, dialogs and started activities triggered by it
     * exist before the test looks.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    /**
     * Sets the text without idling; nothing in these tests reacts to typing alone.
     */
    private fun Activity.type(text: String) = findViewById<TextView>(R.id.et_input).setText(text)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The text of the snackbar on show. Then time passes until it is gone, so that it cannot hold
     * back the snackbar of a later test.
     */
    private fun Activity.snackbar(): String? {
        // Lets the snackbar's show be processed so its text view is in the hierarchy; if there is
        // none, the result is null.
        idle()
        val text = findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
        // Advancing the clock by five seconds outlasts the snackbar's display time, so it is
        // dismissed before the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        return text
    }

    /**
     * Runs the menu item's action as if it had been chosen, then idles so its effects are visible.
     */
    private fun Activity.menu(id: Int) = findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0).also { idle() }

    /**
     * nextStartedActivity removes the intent it returns, so each call sees a newer start, and null
     * once none is left.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity

    /**
     * The toolbar's navigation (up) arrow is its only ImageButton child; first throws if the
     * toolbar shows none.
     */
    private fun Activity.back() = findViewById<Toolbar>(R.id.toolbar).let { bar ->
        (0 until bar.childCount).map(bar::getChildAt).first { it is ImageButton }.performClick()
    }

    /**
     * Registers a resolver entry, so resolveActivity finds a handler for this intent and the app
     * takes its "handler exists" branch.
     */
    private fun handle(intent: Intent) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .addResolveInfoForIntent(intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other"; name = "Handler" } })

    /**
     * Saved slots are keys of the form SHORT_CUT_BUTTON plus index, e.g. SHORT_CUT_BUTTON + 2 for
     * the third row.
     */
    private fun slots() = prefs.all.keys.filter { it.startsWith(SHORT_CUT_BUTTON) }

    /**
     * Clicks row i of the list in the most recently shown AlertDialog, the slot picker for both
     * save and load.
     */
    private fun chooseSlot(i: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, i, i.toLong())

    @Test
    fun speaksTheTypedTextOnceTheEngineIsReady() {
        val screen = main(ready = false)
        screen.type("Hallo")
        screen.click(R.id.b_speak)
        // Before onInit reports success, pressing speak reaches the engine with nothing.
        assertNull(engine().lastSpokenText)

        screen.onInit(TextToSpeech.SUCCESS)
        screen.type("")
        // Even once the engine is ready, empty input is not spoken.
        screen.click(R.id.b_speak)
        assertNull(engine().lastSpokenText)

        screen.type("Hallo")
        screen.click(R.id.b_speak)
        assertEquals("Hallo", engine().lastSpokenText)
        // QUEUE_FLUSH means a new request replaces whatever the engine is still saying.
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine().queueMode)
    }

    @Test
    fun aFailedEngineSaysSoAndSpeaksNothing() {
        val screen = main(ready = false)
        screen.onInit(TextToSpeech.ERROR)
        assertEquals(screen.getString(R.string.toast_tts_init_failed), screen.snackbar())
        screen.type("Hallo")
        screen.click(R.id.b_speak)
        assertNull(engine().lastSpokenText)
    }

    @Test
    fun theChosenLanguageIsSpokenAndKept() {
        val dropdown = main().findViewById<AutoCompleteTextView>(R.id.sp_language_2)
        // Two entries, one per language of the Engine shadow, and the first one is selected by
        // default.
        assertEquals(2, dropdown.adapter.count)
        assertEquals(Locale.GERMANY.displayName, dropdown.text.toString())
        assertEquals(Locale.GERMANY, engine().currentLanguage)

        // Choosing position 1 switches the engine to French at once; the next main() starts a new
        // screen that restores this choice.
        dropdown.onItemClickListener.onItemClick(null, null, 1, 1)
        assertEquals(Locale.FRANCE, engine().currentLanguage)
        main()
        assertEquals(Locale.FRANCE, engine().currentLanguage)

        // Position 2 lies past the last entry (index 1), and the screen falls back to the first
        // language, German.
        prefs.edit().putInt(SPIN_POSITION, 2).apply()
        main()
        assertEquals(Locale.GERMANY, engine().currentLanguage)
    }

    @Test
    fun savesTheTextIntoTheChosenSlotAndNeverAnEmptyOne() {
        val screen = main()
        screen.click(R.id.b_save)
        assertEquals(screen.getString(R.string.snackbar_no_text_for_saving), screen.snackbar())
        // With no text, no slot dialog opens and no key is written.
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)
        assertEquals(emptyList<String>(), slots())

        screen.type("Guten Tag")
        screen.click(R.id.b_save)
        // Row 2 writes only the key SHORT_CUT_BUTTON + 2, holding the typed text.
        chooseSlot(2)
        assertEquals(listOf(SHORT_CUT_BUTTON + 2), slots())
        assertEquals("Guten Tag", prefs.getString(SHORT_CUT_BUTTON + 2, null))
    }

    @Test
    fun loadsTheTextOfTheChosenSlot() {
        prefs.edit().putString(SHORT_CUT_BUTTON + 1, "Bonjour").apply()
        val screen = main()
        screen.click(R.id.b_load)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Rows read "index. text", so slot 1 shows "1. Bonjour" and the unsaved slot 3 shows "3.
        // ".
        assertEquals("1. Bonjour", dialog.listView.adapter.getItem(1).toString())
        assertEquals("3. ", dialog.listView.adapter.getItem(3).toString())
        chooseSlot(1)
        assertEquals("Bonjour", screen.text(R.id.et_input))
    }

    @Test
    fun settingsSaveSpeedAndPitchForTheEngine() {
        // The controller is kept so that main can later be paused and resumed as if the user had
        // come back from the settings.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().onInit(TextToSpeech.SUCCESS)
        main.get().click(R.id.b_settings)
        val intent = main.get().started()
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)
        main.pause()

        val settings = start(SettingsActivity::class.java, intent)
        // The labels show progress divided by 100, so 100 reads "1.0" and 150 reads "1.5".
        assertEquals("1.0", settings.text(R.id.tv_label_speed_value))
        assertEquals(100, settings.findViewById<SeekBar>(R.id.sb_pitch).progress)
        settings.findViewById<SeekBar>(R.id.sb_speed).progress = 150
        assertEquals("1.5", settings.text(R.id.tv_label_speed_value))
        settings.click(R.id.b_ok)
        assertTrue(settings.isFinishing)
        assertEquals(1.5f, prefs.getFloat(SPEED, 0f))
        // OK stores both values, including the pitch that was never moved.
        assertEquals(1.0f, prefs.getFloat(PITCH, 0f))

        main.resume()
        // The engine keeps rate and pitch in its private mParams bundle, read by reflection. Both
        // hold the value times 100, so speed 1.5 arrives as 150.
        val params = ReflectionHelpers.getField<Bundle>(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams")
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
        assertEquals(100, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH))
    }

    @Test
    fun settingsShowTheSavedValuesAndTheBackArrowDiscardsChanges() {
        prefs.edit().putFloat(PITCH, 0.5f).apply()
        val settings = start(SettingsActivity::class.java)
        assertEquals("0.5", settings.text(R.id.tv_label_pitch_value))
        // The saved pitch 0.5 opens as progress 50; moving to 120 shows "1.2".
        assertEquals(50, settings.findViewById<SeekBar>(R.id.sb_pitch).progress)
        settings.findViewById<SeekBar>(R.id.sb_pitch).progress = 120
        assertEquals("1.2", settings.text(R.id.tv_label_pitch_value))
        settings.back()
        assertTrue(settings.isFinishing)
        // The arrow leaves the saved pitch at 0.5 and writes no speed at all.
        assertEquals(0.5f, prefs.getFloat(PITCH, 0f))
        assertFalse(prefs.contains(SPEED))
    }

    @Test
    fun installLanguagesOpensTheEnginesInstallerWhereThereIsOne() {
        val settings = start(SettingsActivity::class.java)
        settings.click(R.id.b_install)
        // Without any handler for ACTION_INSTALL_TTS_DATA, the button only shows a snackbar and
        // starts nothing.
        assertEquals(settings.getString(R.string.snackbar_not_possible), settings.snackbar())
        assertNull(settings.started())

        handle(Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA))
        settings.click(R.id.b_install)
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, settings.started().action)
    }

    @Test
    fun theMenuSharesRatesAndOpensTheOtherScreens() {
        val screen = main()
        assertEquals(6, screen.findViewById<Toolbar>(R.id.toolbar).menu.size())
        screen.menu(R.id.action_share)
        val share = screen.started()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // A chooser carries the actual share intent in EXTRA_INTENT, and the text is read from
        // that inner intent.
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith(screen.getString(R.string.facebook_share_description)))
        assertTrue(text.endsWith("details?id=" + screen.packageName))

        val page = "https://play.google.com/store/apps/details?id=" + screen.packageName
        // No handler is registered for market: links yet, so rating falls back to the web page.
        screen.menu(R.id.action_rate)
        assertEquals(page, screen.started().dataString)
        handle(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + screen.packageName)))
        screen.menu(R.id.action_rate)
        assertEquals("market://details?id=" + screen.packageName, screen.started().dataString)

        for ((item, next) in listOf(
            R.id.action_about to InfoActivity::class.java,
            R.id.action_imprint to ImprintActivity::class.java,
            R.id.action_data_privacy to DataPrivacyActivity::class.java
        )) {
            screen.menu(item)
            assertEquals(next.name, screen.started().component?.className)
        }
    }

    @Test
    fun theAboutScreenOpensTheStorePageAndCloses() {
        val info = start(InfoActivity::class.java)
        assertEquals(info.getString(R.string.activity_info_title), info.title)
        info.click(R.id.googleBadge)
        assertEquals("https://play.google.com/store/apps/details?id=" + info.packageName, info.started().dataString)
        info.back()
        assertTrue(info.isFinishing)
    }

    @Test
    fun imprintAndDataPrivacyShowTheirTextAndClose() {
        for ((screen, text) in listOf(
            ImprintActivity::class.java to de.ixnorio.taosmodule.R.string.imprint_text,
            DataPrivacyActivity::class.java to de.ixnorio.taosmodule.R.string.data_privacy_text
        )) {
            val activity = start(screen)
            // The page is the container's first child, and its first child is the text view.
            val page = activity.findViewById<ViewGroup>(de.ixnorio.taosmodule.R.id.container).getChildAt(0) as ViewGroup
            assertEquals(activity.getString(text), (page.getChildAt(0) as TextView).text.toString())
            activity.click(de.ixnorio.taosmodule.R.id.close)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun buyingWithoutAReadyStoreFailsAndKeepsTheAds() {
        val screen = main()
        screen.menu(R.id.action_buy_no_ads)
        // No billing connection exists under Robolectric, so buying reports this failure and the
        // flag is not set.
        assertEquals("Failure during purchase", screen.snackbar())
        assertFalse(prefs.contains(NO_ADS_SKU))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.adView).visibility)
    }

    @Test
    fun anAdFreeStartAsksNoConsentAndShowsNoAds() {
        // A stored NO_ADS_SKU flag counts as already bought.
        prefs.edit().putBoolean(NO_ADS_SKU, true).apply()
        val screen = main()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.adView).visibility)
        screen.type("Hallo")
        screen.click(R.id.b_speak)
        // An ad-free speak never touches the interstitial counter.
        assertFalse(adPrefs.contains("FULLSCREEN_AD_THRESHOLD"))
    }

    @Test
    fun consentIsAskedOnceAndThenTheBannerLoads() {
        var screen = main()
        // The consent form is the stub's dialog; the banner has no background until loadAd gives
        // it one.
        val form = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(form.isShowing)
        assertNull(screen.findViewById<View>(R.id.adView).background)
        assertFalse(TAoSConsent.isAllowedToShowAds(screen))

        // Picking the second option stores a consent status that allows ads and loads the banner
        // at once.
        shadowOf(form).clickOnItem(1)
        assertNotNull(screen.findViewById<View>(R.id.adView).background)
        assertTrue(TAoSConsent.isAllowedToShowAds(screen))

        // After the reset, a null latest dialog can only mean that the new screen showed none,
        // since the status was kept.
        ShadowAlertDialog.reset()
        screen = main()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNotNull(screen.findViewById<View>(R.id.adView).background)

        // Offline the update fails, and the kept choice still lets the banner load.
        shadowOf(screen.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertNotNull(main().findViewById<View>(R.id.adView).background)
    }

    @Test
    fun anInterstitialShowsPastTheThresholdWithConsentAndTheNextOneLoads() {
        val screen = main()
        var done = 0
        InterstitialUtils.showInterstitialAdIfWanted(screen, 0) { done++ }
        // Without consent, the first call still raises the counter to 1 and runs its callback, so
        // done is 1.
        assertEquals(1, adPrefs.getInt("FULLSCREEN_AD_THRESHOLD", 0))

        ConsentInformation.getInstance(screen).consentStatus = ConsentStatus.NON_PERSONALIZED
        screen.type("Hallo")
        repeat(9) { screen.click(R.id.b_speak) }
        // Each speak adds one: 1 + 9 = 10.
        assertEquals(10, adPrefs.getInt("FULLSCREEN_AD_THRESHOLD", 0))
        screen.click(R.id.b_speak)
        // The eleventh counted call shows the ad and resets the counter to 0; the default -1 tells
        // a stored 0 apart from a missing key.
        assertEquals(0, adPrefs.getInt("FULLSCREEN_AD_THRESHOLD", -1))

        InterstitialUtils.showInterstitialAdIfWanted(screen, 0) { done++ }
        assertEquals(0, adPrefs.getInt("FULLSCREEN_AD_THRESHOLD", -1))
        // The later call leaves the counter at 0 and runs its callback as well, bringing done to
        // 2.
        assertEquals(2, done)
    }
}
