/*
 * Closed set of update-check states, so a when over UpdateStatus must cover all six; three carry a
 * tag, an error message or the found release.
 */
package com.baidu.carlife.xiaomi.ui.settings

import com.baidu.carlife.xiaomi.update.UpdateRelease

/** The state of the update check shown by UpdateScreen. */
internal sealed interface UpdateStatus {
    data object Idle : UpdateStatus
    data object Checking : UpdateStatus
    data object NoRelease : UpdateStatus
    data class UpToDate(val tag: String) : UpdateStatus
    data class Failed(val message: String) : UpdateStatus
    data class Available(val release: UpdateRelease) : UpdateStatus
}
