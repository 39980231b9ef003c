/*
 * Picks a Material 3 colour scheme and wraps the content in MaterialTheme, using wallpaper-based
 * dynamic schemes when dynamicColor is set and the device runs Android 12 (API 31, S) or later,
 * and otherwise one of two fixed schemes chosen by darkTheme.
 */
package com.baidu.carlife.xiaomi.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

// The fixed schemes use the colours of res/values/colors.xml.
private val LightColors = lightColorScheme(
    primary = Color(0xFF6200EE),
    primaryContainer = Color(0xFF3700B3),
    onPrimaryContainer = Color(0xFFFFFFFF),
    onPrimary = Color(0xFFFFFFFF),
    secondary = Color(0xFF018786),
    onSecondary = Color(0xFFFFFFFF),
)

/**
 * Only four roles are set here; every other role keeps the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFBB86FC),
    onPrimary = Color(0xFF000000),
    secondary = Color(0xFF03DAC5),
    onSecondary = Color(0xFF000000),
)

/** The app's Material 3 theme: wallpaper colours on Android 12+ when allowed, fixed schemes otherwise. */
@Composable
fun CarNatTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic colour takes priority; on versions below S the dynamicColor flag has no effect
        // and the fixed schemes apply.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }
    // Everything inside `content` reads its colours from this scheme through MaterialTheme.
    MaterialTheme(colorScheme = colorScheme, content = content)
}
