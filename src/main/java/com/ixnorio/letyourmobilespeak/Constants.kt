/*
 * Shared names and keys; SPEED and PITCH store speech settings in the PREFERENCES_NAME file.
 */
package com.ixnorio.letyourmobilespeak

const val PREFERENCES_NAME = "LetYourMobileSpeak"
const val SHORT_CUT_BUTTON = "shortCutButton0"
const val NOT_FOUND = ""
const val NO_ADS_SKU ="ad_free"
const val SPIN_POSITION = "spinpos"
const val SPEED="speed"
const val PITCH="pitch"
