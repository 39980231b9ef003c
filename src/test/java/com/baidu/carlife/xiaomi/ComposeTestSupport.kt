package com.baidu.carlife.xiaomi

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

// Test helpers: read and click the merged Compose semantics of every window on screen (the
// activity and its dialogs). Each call first runs the main looper for [settleMs] so animations end.

var settleMs = 1000L

fun settle() = ShadowLooper.idleMainLooper(settleMs, TimeUnit.MILLISECONDS)

/** Every merged semantics node of all Compose roots of all windows. */
fun semanticsNodes(): List<SemanticsNode> {
    settle()
    val wm = WindowManagerGlobal.getInstance()
    val roots = mutableListOf<ViewRootForTest>()
    fun walk(v: View) {
        if (v is ViewRootForTest) roots += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    wm.viewRootNames.forEach { name -> wm.getRootView(name)?.let(::walk) }
    val out = mutableListOf<SemanticsNode>()
    fun collect(n: SemanticsNode) { out += n; n.children.forEach(::collect) }
    roots.forEach { collect(it.semanticsOwner.rootSemanticsNode) }
    return out
}

private fun SemanticsNode.strings(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/** All texts (and content descriptions) on screen. */
fun ComponentActivity.texts(): List<String> = semanticsNodes().flatMap { it.strings() }

/** Clicks the first clickable node whose text equals [text]; fails if there is none. */
fun ComponentActivity.click(text: String) {
    val node = semanticsNodes().firstOrNull { it.config.contains(SemanticsActions.OnClick) && text in it.strings() }
        ?: throw AssertionError("no clickable \"$text\" in ${texts()}")
    node.config[SemanticsActions.OnClick].action?.invoke()
    settle()
}

/** Confirms the two startup notices (safety notice, then disclaimer) that every launch shows. */
fun ComponentActivity.passStartupNotices() {
    click("确定")
    click("确定")
}
