/*
 * Renders an About settings page. AboutScreen reads the app icon and version name through the
 * current Context and passes them to AboutContent, together with a callback that opens a URI.
 * AboutContent takes no Context itself. It lays out a centred header (icon clipped to a circle,
 * app name, optional version line) above a card of AboutRow entries separated by dividers. Two
 * rows respond to taps only while active is true, and they hand a repository address from
 * UpdateSource to that callback.
 */
package com.baidu.carlife.xiaomi.ui.settings

import android.widget.Toast
import android.content.ActivityNotFoundException
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.baidu.carlife.xiaomi.R
import com.baidu.carlife.xiaomi.ui.theme.CarNatTheme
import com.baidu.carlife.xiaomi.update.UpdateSource

/**
 * Both the bitmap size in AboutScreen and the clipping Box in AboutContent use this value, so the
 * rasterized icon matches the box it is drawn in.
 */
private val appIconSize = 80.dp

@Composable
fun AboutScreen(active: Boolean) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Converts dp to whole pixels for the current density; at density 2.0, 80.dp becomes 160, so
    // the icon is rasterized at 160×160.
    val iconSizePx = with(LocalDensity.current) { appIconSize.roundToPx() }

    // Keyed on context and pixel size, so the drawable is reloaded and re-rasterized only when one
    // of them changes, not on every recomposition.
    val icon = remember(context, iconSizePx) {
        BitmapPainter(
            context.applicationInfo.loadIcon(context.packageManager)
                .toBitmap(iconSizePx, iconSizePx)
                .asImageBitmap()
        )
    }
    // Flags 0 requests basic package info; versionName may be null, which is why AboutContent
    // takes a nullable version.
    val versionName = remember(context) {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }

    AboutContent(
        version = versionName,
        active = active,
        appIcon = {
            Image(
                painter = icon,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
            )
        },
        onOpenRepository = { repository ->
            try {
                // openUri can throw IllegalArgumentException for a URI it cannot handle, or
                // ActivityNotFoundException when no activity accepts it; both are caught and show
                // the same short toast instead of crashing.
                uriHandler.openUri(repository)
            } catch (_: IllegalArgumentException) {
                Toast.makeText(context, "无法打开仓库链接", Toast.LENGTH_SHORT).show()
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(context, "无法打开仓库链接", Toast.LENGTH_SHORT).show()
            }
        },
    )
}

/**
 * All data arrives as parameters, so the preview can render this without a Context or package
 * manager.
 */
@Composable
fun AboutContent(
    version: String?,
    active: Boolean,
    appIcon: @Composable () -> Unit,
    onOpenRepository: (String) -> Unit,
) {
    SettingsLayout {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Fixes the size and circular clip so whatever appIcon draws, including the
            // fillMaxSize image from AboutScreen, stays inside the appIconSize circle.
            Box(
                modifier = Modifier
                    .size(appIconSize)
                    .clip(CircleShape),
            ) {
                appIcon()
            }
            Text(
                text = stringResource(R.string.app_name),
                style = MaterialTheme.typography.headlineSmall,
            )
            // When version is null, the version line is left out entirely rather than shown empty.
            version?.let { versionText ->
                Text(
                    text = "版本 $versionText",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        SettingsCard {
            AboutRow(
                title = "作者",
                summary = "示例作者（ExampleAuthor）",
                iconRes = R.drawable.ic_person,
            )
            SettingsDivider()
            AboutRow(
                title = "工作室",
                summary = "Example Studio",
                iconRes = R.drawable.ic_home_work,
            )
            SettingsDivider()
            // With enabled bound to active, this row and the next ignore taps while active is
            // false; the repository address comes from UpdateSource, not from the summary text
            // shown.
            AboutRow(
                title = "GitHub",
                summary = "ExampleAuthor/CarNat",
                iconRes = R.drawable.ic_github,
                modifier = Modifier
                    .clickable(
                        enabled = active,
                        role = Role.Button,
                        onClick = {
                            onOpenRepository(UpdateSource.GITHUB.repository)
                        }
                    ),
            )
            SettingsDivider()
            AboutRow(
                title = "Gitee",
                summary = "ExampleAuthor/CarNat",
                iconRes = R.drawable.ic_gitee,
                modifier = Modifier
                    .clickable(
                        enabled = active,
                        role = Role.Button,
                        onClick = {
                            onOpenRepository(UpdateSource.GITEE.repository)
                        }
                    ),
            )
        }
    }
}

@Composable
private fun AboutRow(
    title: String,
    summary: String,
    @DrawableRes iconRes: Int,
    modifier: Modifier = Modifier,
) {
    // A transparent container lets each row show the card's background instead of the ListItem
    // default colour.
    val listItemColors = ListItemDefaults.colors(containerColor = Color.Transparent)
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(summary) },
        leadingContent = {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        colors = listItemColors,
        modifier = modifier,
    )
}

@Preview(showBackground = true)
@Composable
private fun AboutPreview() {
    // Passes active = false so the repository rows are inert, and an empty appIcon so the circle
    // draws nothing.
    CarNatTheme {
        AboutContent(
            version = "1.0",
            active = false,
            appIcon = {},
            onOpenRepository = {},
        )
    }
}
