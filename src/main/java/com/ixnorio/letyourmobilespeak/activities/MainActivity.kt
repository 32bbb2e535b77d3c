/*
 * Reads typed text aloud with the platform TextToSpeech engine, using a language picker filled
 * from the engine's available locales, four saved-text slots and pitch and rate values kept in
 * SharedPreferences. It also sells one in-app product through Play Billing, and once that product
 * is owned, a boolean stored under NO_ADS_SKU hides the banner and skips interstitials. onCreate
 * creates the engine, and its asynchronous onInit fills the picker and sets ttsIsReady, which
 * speak checks before doing anything. The billing connection, once set up, fetches the product
 * details used by startBuyNoAds and replays existing purchases through handlePurchase, the same
 * path the purchase listener uses.
 */
package com.ixnorio.letyourmobilespeak.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.ixnorio.letyourmobilespeak.NOT_FOUND
import com.ixnorio.letyourmobilespeak.NO_ADS_SKU
import com.ixnorio.letyourmobilespeak.PITCH
import com.ixnorio.letyourmobilespeak.PREFERENCES_NAME
import com.ixnorio.letyourmobilespeak.R
import com.ixnorio.letyourmobilespeak.SHORT_CUT_BUTTON
import com.ixnorio.letyourmobilespeak.SPEED
import com.ixnorio.letyourmobilespeak.SPIN_POSITION
import com.ixnorio.letyourmobilespeak.SpinnerLocale
import de.ixnorio.taosmodule.dsgvo.DataPrivacyActivity
import de.ixnorio.taosmodule.dsgvo.ImprintActivity
import de.ixnorio.taosmodule.dsgvo.TAoSConsent
import de.ixnorio.taosmodule.utils.InterstitialUtils
import de.ixnorio.taosmodule.utils.TAoSUtils
import de.ixnorio.taosmodule.utils.hideKeyboard
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    /**
     * Nullable because it is only created in onCreate, so every use goes through safe calls.
     */
    private var ttsEngine: TextToSpeech? = null
    /**
     * Set only in onInit, and stays false on engine failure, so speak ignores requests until the
     * engine has reported success.
     */
    private var ttsIsReady: Boolean = false

    private lateinit var preferences: SharedPreferences

    /**
     * The listener receives results of flows started by startBuyNoAds; any response other than OK
     * with a non-null list shows purchaseError.
     */
    private val billingClient by lazy {
        BillingClient.newBuilder(this)
            .setListener { billingResult, list ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                    for (purchase in list) {
                        handlePurchase(purchase)
                    }
                } else {
                    purchaseError()
                }
            }
            .enablePendingPurchases()
            .build()
    }
    /**
     * Stays null until querySkuDetails finds a matching entry; startBuyNoAds refuses to launch a
     * flow while it is null.
     */
    private var skuDetails: SkuDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // Consent and ad loading only happen when the product is not yet recorded as owned;
        // otherwise the banner is hidden without loading anything.
        if (!preferences.getBoolean(NO_ADS_SKU, false)) {
            checkConsent()
        } else {
            findViewById<AdView>(R.id.adView).visibility = View.GONE
        }
        // Runs after preferences is assigned, because handlePurchase writes the ownership flag
        // into it.
        initBillingClient()
        // Passing this as the listener means onInit is called later, so the language setup there
        // cannot be assumed to be done when onCreate returns.
        ttsEngine = TextToSpeech(this, this)

        // The chosen index is stored so onInit can restore the same picker position on the next
        // start.
        findViewById<MaterialAutoCompleteTextView>(R.id.sp_language_2).setOnItemClickListener { _, _, i, _ ->
            preferences.edit().putInt(SPIN_POSITION, i).apply()
            ttsEngine?.language = (findViewById<MaterialAutoCompleteTextView>(R.id.sp_language_2).adapter.getItem(i) as SpinnerLocale).locale

        }
    }

    /**
     * Only purchases in the PURCHASED state are acted on; pending ones are left untouched and no
     * flag is written for them.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                // acknowledgePurchase here is the suspending extension, so it runs inside
                // lifecycleScope instead of blocking the billing callback.
                lifecycleScope.launch { billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) }
            }
            // The flag is persisted so the next onCreate skips consent and ads even before billing
            // reconnects.
            if (purchase.skus.contains(NO_ADS_SKU)) {
                preferences.edit().putBoolean(NO_ADS_SKU, true).apply()
                findViewById<AdView>(R.id.adView).visibility = View.GONE
            }
        }
    }

    /**
     * The connection is asynchronous, and nothing happens if setup does not return OK, which
     * leaves skuDetails null and makes buying show the error snackbar.
     */
    private fun initBillingClient() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails()
                    // Querying owned purchases at startup restores the ad-free state when the
                    // local flag is missing, for example after app data was cleared.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, purchaseList ->
                        purchaseList.forEach { purchase ->
                            handlePurchase(purchase)
                        }
                    }
                }
            }

            // Left empty, so a lost connection is not retried here.
            override fun onBillingServiceDisconnected() {
            }
        })

    }

    /**
     * If the menu item is tapped before the details arrive or while billing is not ready, the user
     * sees the error snackbar instead of the billing flow.
     */
    private fun startBuyNoAds() {
        if (!billingClient.isReady || skuDetails == null) {
            purchaseError()
        } else {
            val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails!!)
                .build()

            billingClient.launchBillingFlow(this, flowParams)
        }
    }

    private fun purchaseError() {
        Snackbar.make(
            findViewById<View>(R.id.rootView),
            "Failure during purchase",
            Snackbar.LENGTH_SHORT
        ).show()
    }

    /**
     * Of the returned details, only the one whose sku equals NO_ADS_SKU is kept, and a null list
     * sets skuDetails to null.
     */
    fun querySkuDetails() {
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(NO_ADS_SKU))
            .setType(BillingClient.SkuType.INAPP)
            .build()

        lifecycleScope.launch {
            billingClient.querySkuDetailsAsync(skuDetailsParams) { _, list ->
                skuDetails = list?.firstOrNull { it.sku == NO_ADS_SKU }
            }
        }
    }

    /**
     * MobileAds is only initialized inside the consent callback, and the banner request is made
     * only after that initialization reports completion.
     */
    private fun checkConsent() {
        TAoSConsent.init(this) {
            MobileAds.initialize(this) {
                findViewById<AdView>(R.id.adView).loadAd(AdRequest.Builder().build())
            }
        }
    }

    /**
     * Every branch falls through to super, so the return value comes from the superclass rather
     * than reporting the item as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> {
                TAoSUtils.shareTextUrl(
                    getString(R.string.app_name),
                    getString(R.string.facebook_share_description) + " \n" + "https://play.google.com/store/apps/details?id=" + packageName,
                    getString(R.string.app_name),
                    this
                )
            }
            R.id.action_rate -> {
                TAoSUtils.rateTheApp(this)
            }
            R.id.action_about -> {
                startActivity(Intent(this, InfoActivity::class.java))
            }
            R.id.action_imprint -> {
                startActivity(Intent(this, ImprintActivity::class.java))
            }
            R.id.action_data_privacy -> {
                startActivity(Intent(this, DataPrivacyActivity::class.java))
            }
            R.id.action_buy_no_ads -> {
                startBuyNoAds()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * The dialog lists the four slots with their current contents; picking slot 2 overwrites the
     * key SHORT_CUT_BUTTON + 2 with the current input, replacing whatever was there.
     */
    fun saveText(@Suppress("UNUSED_PARAMETER") view: View) {
        if (findViewById<TextInputEditText>(R.id.et_input).text.toString().isNotEmpty()) {
            MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.save_text))
                .setItems(getSavedTexts()) { di: DialogInterface, i: Int ->
                    preferences.edit().putString(SHORT_CUT_BUTTON + i, findViewById<TextInputEditText>(R.id.et_input).text.toString())
                        .apply()
                    hideKeyboard()
                    di.dismiss()
                }
                .show()
        } else {
            hideKeyboard()
            Snackbar.make(
                findViewById<View>(R.id.rootView),
                R.string.snackbar_no_text_for_saving,
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * No check for unused slots: picking one puts the NOT_FOUND default into the input field.
     */
    fun loadText(@Suppress("UNUSED_PARAMETER") view: View) {
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.load_text))
            .setItems(getSavedTexts()) { di: DialogInterface, i: Int ->
                findViewById<TextInputEditText>(R.id.et_input).setText(preferences.getString(SHORT_CUT_BUTTON + i, NOT_FOUND))
                di.dismiss()
            }
            .show()
    }

    private fun getSavedTexts(): Array<CharSequence> {
        // Builds one label per slot, index 0 to 3, as the index, a dot and the stored text; this
        // count must match the slots that saveText and loadText address.
        return Array(4) { i -> "$i. ${preferences.getString(SHORT_CUT_BUTTON + i, NOT_FOUND)}" }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    fun openSettings(@Suppress("UNUSED_PARAMETER") view: View) {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }

    /**
     * Empty input is ignored, so neither speech nor an interstitial is triggered.
     */
    fun speakCall(@Suppress("UNUSED_PARAMETER") view: View) {
        val textToSpeak = findViewById<TextInputEditText>(R.id.et_input).text.toString()
        if (textToSpeak.isNotEmpty()) {
            speak(textToSpeak)
        }
    }

    private fun speak(text: String) {
        if (ttsIsReady) {

            // QUEUE_FLUSH discards anything still being spoken, so tapping again restarts speech
            // with the new text.
            ttsEngine?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "1887")
            if (!preferences.getBoolean(NO_ADS_SKU, false)) {
                InterstitialUtils.showInterstitialAdIfWanted(this, 10) {}
            }
        }
    }

    public override fun onPause() {
        super.onPause()
        // Speech stops when the activity is paused, but the engine is kept so it can speak again
        // after resume.
        if (ttsEngine?.isSpeaking == true) {
            ttsEngine?.stop()
        }
    }

    public override fun onDestroy() {
        // Stopping and shutting down here releases the engine created in onCreate.
        ttsEngine?.stop()
        ttsEngine?.shutdown()
        super.onDestroy()
    }

    public override fun onResume() {
        // This may run before onInit has completed; onInit calls setTtsSettings again, so the
        // stored values are applied either way.
        setTtsSettings()
        super.onResume()
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val availableLanguages =
                ttsEngine?.availableLanguages?.map { lang -> SpinnerLocale(lang) }

            // With a null or empty list the picker stays empty, yet the engine is still marked
            // ready and keeps its current language.
            if (availableLanguages != null && availableLanguages.isNotEmpty()) {
                val arrayAdapter = ArrayAdapter(
                    this, android.R.layout.simple_spinner_item,
                    availableLanguages
                )
                findViewById<MaterialAutoCompleteTextView>(R.id.sp_language_2).setAdapter(arrayAdapter)
                // Example: a saved index of 5 with three languages available selects index 0.
                val i = preferences.getInt(SPIN_POSITION, 0)

                // fall back to the first language if the saved position is out of range
                val sLoc: SpinnerLocale =
                    findViewById<MaterialAutoCompleteTextView>(R.id.sp_language_2).adapter.getItem(if (availableLanguages.size <= i) 0 else i) as SpinnerLocale
                // Passing false keeps the dropdown from filtering its list down to the restored
                // entry.
                findViewById<MaterialAutoCompleteTextView>(R.id.sp_language_2).setText(sLoc.toString(), false)

                ttsEngine?.language = sLoc.locale
            }
            setTtsSettings()
            ttsIsReady = true
        } else {
            // On failure ttsIsReady is set false, so speakCall does nothing from then on.
            Snackbar.make(findViewById<View>(R.id.rootView), R.string.toast_tts_init_failed, Snackbar.LENGTH_LONG).show()
            ttsIsReady = false
        }

    }

    /**
     * Both values default to 1f when nothing has been stored yet.
     */
    private fun setTtsSettings() {
        ttsEngine?.setPitch(preferences.getFloat(PITCH, 1f))
        ttsEngine?.setSpeechRate(preferences.getFloat(SPEED, 1f))
    }

}
