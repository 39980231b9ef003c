/*
 * Tracks one gesture on the initial pass, from the first down until every pointer is lifted.
 */
package com.baidu.carlife.xiaomi.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange

/** Once the page is seen inactive, consumes the rest of the gesture on the initial pass. */
internal suspend fun AwaitPointerEventScope.awaitGatePageInput(isActive: () -> Boolean) {
    // Unconsumed input is not required, so gestures already consumed elsewhere are still tracked.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var event = currentEvent
    var blocked = false

    while (true) {
        if (!isActive()) {
            // blocked never resets within the gesture, even if isActive later returns true.
            blocked = true
        }
        if (blocked) {
            event.changes.forEach(PointerInputChange::consume)
        }
        if (event.changes.none { it.pressed }) break
        event = awaitPointerEvent(pass = PointerEventPass.Initial)
    }
}
