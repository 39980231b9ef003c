/*
 * Starts MainActivity and checks the two startup notices, the four navigation tabs and switching
 * between them, as a bottom bar in portrait and as a rail in landscape. tabItems reads tab
 * positions and selection from the merged semantics after each step.
 */
package com.baidu.carlife.xiaomi.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.baidu.carlife.xiaomi.MainActivity
import com.baidu.carlife.xiaomi.click
import com.baidu.carlife.xiaomi.passStartupNotices
import com.baidu.carlife.xiaomi.semanticsNodes
import com.baidu.carlife.xiaomi.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The on-screen tab labels; tabItems keys its map by them.
     */
    private val tabs = listOf("连接", "检测", "帮助", "设置")

    // The tab items (clickable nodes labelled with a tab name): label to (left, top, selected).
    private fun tabItems() = semanticsNodes()
        .filter { it.config.contains(SemanticsActions.OnClick) }
        .mapNotNull { n ->
            val label = n.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text
            // Only clickable nodes whose single text is a tab label are kept. Each keeps its left
            // and top in root coordinates and its Selected flag, which is null when unset; a later
            // node with the same label replaces an earlier one.
            if (label in tabs) label!! to Triple(n.boundsInRoot.left, n.boundsInRoot.top, n.config.getOrNull(SemanticsProperties.Selected)) else null
        }.toMap()

    @Test
    fun noticesInOrderThenConnectTabAndTabSwitch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.texts().contains("安全驾驶须知"))
        assertFalse(activity.texts().contains("免责声明"))
        activity.click("确定")
        assertTrue(activity.texts().contains("免责声明"))
        assertFalse(activity.texts().contains("安全驾驶须知"))
        activity.click("确定")
        assertFalse(activity.texts().contains("免责声明"))
        assertTrue(activity.texts().contains("本机蓝牙地址"))
        val bar = tabItems()
        assertEquals(tabs.toSet(), bar.keys)
        // The first tab is selected once the notices are passed.
        assertEquals(true, bar.getValue("连接").third)
        // A bottom bar: the four tabs share one row.
        assertEquals(1, bar.values.map { it.second }.distinct().size)

        for (tab in listOf("检测", "设置", "帮助")) {
            activity.click(tab)
            // After each click, exactly one tab is selected: the one just clicked.
            assertEquals(listOf(tab), tabItems().filterValues { it.third == true }.keys.toList())
        }
        // The loop ends on the third label in tabs. Its screen shows the four listed strings, and
        // the line checked earlier on the first tab is gone.
        val help = activity.texts()
        assertTrue(help.containsAll(listOf("安全驾驶须知", "CarWith 发起方式进行连接（推荐）", "CarNat 接管连接", "麦克风输入（实验性）")))
        assertFalse(help.contains("本机蓝牙地址"))
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeShowsTabsInARail() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.passStartupNotices()
        val rail = tabItems()
        assertEquals(tabs.toSet(), rail.keys)
        // In landscape, the tabs share one left edge and have four distinct tops, so they form a
        // vertical rail.
        assertEquals(1, rail.values.map { it.first }.distinct().size)
        assertEquals(4, rail.values.map { it.second }.distinct().size)
    }
}
