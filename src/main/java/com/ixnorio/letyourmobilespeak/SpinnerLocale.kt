package com.ixnorio.letyourmobilespeak

import java.util.Locale

/**
 * A language of the TextToSpeech engine as the language dropdown lists it: by its display name.
 */
class SpinnerLocale(val locale: Locale) {
    override fun toString(): String = locale.displayName
}
