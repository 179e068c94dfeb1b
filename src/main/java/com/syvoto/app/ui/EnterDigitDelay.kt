package com.syvoto.app.ui

import kotlinx.coroutines.delay

/** Waits for more digits, then treats [text] as a complete channel number. */
internal suspend fun enterDigitDelay(model: MainViewModel, text: String) {
    // Under five digits, wait two seconds for more; five digits are entered at once.
    if (text.length < MAX_DIGITS) delay(DIGIT_WAIT_MS)   // wait for more digits, then enter
    // Channel numbers start at 1; out-of-range numbers show "?" for two seconds.
    val ch = model.channels.value.getOrNull(text.toInt() - 1)
    if (ch != null) { model.channelEntry.value = ""; model.play(ch) }
    else { model.channelEntry.value = "$text ?"; delay(2000L); model.channelEntry.value = "" }
}
