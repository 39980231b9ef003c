/*
 * Turns microphone samples into UI: liveMicrophoneSample returns the latest sample only until it
 * is 500 ms old, and MicrophoneLevelMeter draws a level as a dBFS bar with a text label.
 */
package com.baidu.carlife.xiaomi.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.baidu.carlife.xiaomi.carplay.CarPlayMicrophone
import com.baidu.carlife.xiaomi.carplay.MicrophoneSample
import kotlinx.coroutines.delay
import kotlin.math.log10
import kotlin.math.roundToInt

@Composable
fun liveMicrophoneSample(microphone: CarPlayMicrophone?): MicrophoneSample? {
    if (microphone == null) return null
    val sample by microphone.samples.collectAsStateWithLifecycle()
    val current = sample ?: return null
    // A sample is only reported while it is younger than 500 ms.
    val remainingMs = 500L - (SystemClock.elapsedRealtime() - current.timeMs)
    // Keyed on the sample, so each new sample starts out visible only if it arrived less than 500
    // ms ago.
    val recent = remember(current) { mutableStateOf(remainingMs > 0L) }
    LaunchedEffect(current) {
        // Waits out the rest of the 500 ms window, then hides the sample; a newer sample cancels
        // this effect and starts its own.
        if (remainingMs > 0L) delay(remainingMs)
        recent.value = false
    }
    return current.takeIf { recent.value }
}

@Composable
fun MicrophoneLevelMeter(level: Float, modifier: Modifier = Modifier) {
    // Levels of 0 or below have no finite dBFS value and become null; level 0.1 gives -20 dBFS.
    val decibelsFullScale = if (level > 0f) 20f * log10(level) else null
    // Maps -60..0 dBFS onto 0..1, so -20 dBFS gives 40/60 ≈ 0.67; null counts as -60 and gives 0.
    val progress = (((decibelsFullScale ?: -60f) + 60f) / 60f).coerceIn(0f, 1f)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.weight(1f))
        Text(
            decibelsFullScale?.let { "${it.roundToInt()} dBFS" } ?: "−∞ dBFS",
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
