/*
 * Shows the update settings screen, where the user picks a release source, starts a check and
 * reads the result. UpdateScreen keeps the state: the chosen source (also saved in the
 * "app_update" preferences), the check status and a launch-error flag. It passes that state and
 * callbacks to the stateless UpdateContent. Pressing the check button only sets status to
 * Checking. A LaunchedEffect then runs checkUpdate and writes the result back. ReleaseNotes
 * renders release notes with a small Markdown subset: headings, bullets and https links.
 */
package com.baidu.carlife.xiaomi.ui.settings

import android.content.ActivityNotFoundException
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.baidu.carlife.xiaomi.R
import com.baidu.carlife.xiaomi.ui.theme.CarNatTheme
import com.baidu.carlife.xiaomi.update.ReleaseClient
import com.baidu.carlife.xiaomi.update.ReleaseHttpException
import com.baidu.carlife.xiaomi.update.ReleaseVersion
import com.baidu.carlife.xiaomi.update.UpdateSource
import java.io.IOException
import java.net.SocketTimeoutException
import org.json.JSONException

/** 检查 GitHub 与 Gitee Release；默认 GitHub，再次进入保留上次选择。 */
@Composable
fun UpdateScreen(active: Boolean) {
  val context = LocalContext.current
  val uriHandler = LocalUriHandler.current
  // Keyed on context so the preferences lookup is not repeated on every recomposition.
  val preferences = remember(context) { context.getSharedPreferences("app_update", Context.MODE_PRIVATE) }
  val installedVersion =
      remember(context) {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
      }

  // rememberSaveable keeps the choice across configuration changes. The preference is read only
  // for the first value, and "GITHUB" is used when nothing is stored.
  var selectedName by rememberSaveable {
    mutableStateOf(preferences.getString("source", null) ?: "GITHUB")
  }
  // A stored name that matches no entry falls back to GITHUB instead of failing.
  val source = UpdateSource.entries.firstOrNull { it.name == selectedName } ?: UpdateSource.GITHUB
  // Keyed on source, so switching source resets status to Idle and clears the launch error. The
  // result shown always belongs to the current source.
  var status by remember(source) { mutableStateOf<UpdateStatus>(UpdateStatus.Idle) }
  var launchFailed by remember(source) { mutableStateOf(false) }
  val checking = status == UpdateStatus.Checking

  // The effect restarts whenever a key changes. onCheck flips checking to true and starts a run.
  // Writing the result flips checking back to false, so the next run returns at once. If source or
  // active changes mid-check, the running coroutine is cancelled before its result is written.
  LaunchedEffect(source, checking, active) {
    if (!checking) return@LaunchedEffect
    // An inactive screen drops a pending check back to Idle, so the button never stays stuck on
    // Checking.
    if (!active) {
      status = UpdateStatus.Idle
      return@LaunchedEffect
    }
    status = checkUpdate(source, installedVersion)
  }

  // onCheck does no network work itself; it only moves status to Checking and the effect above
  // picks it up. onOpenRelease turns a missing handler app or a rejected URI into the launchFailed
  // flag rather than a crash.
  UpdateContent(
      installedVersion = installedVersion,
      source = source,
      status = status,
      active = active,
      launchError = launchFailed,
      onSourceSelected = { selected ->
        selectedName = selected.name
        preferences.edit().putString("source", selected.name).apply()
      },
      onCheck = {
        launchFailed = false
        status = UpdateStatus.Checking
      },
      onOpenRelease = { tag ->
        launchFailed =
            try {
              uriHandler.openUri(source.releasePage(tag))
              // A successful open clears any earlier launch error.
              false
            } catch (_: ActivityNotFoundException) {
              true
            } catch (_: IllegalArgumentException) {
              true
            }
      },
  )
}

/**
 * The installed version is parsed first, so an unparsable version fails without touching the
 * network. A null latest release maps to NoRelease. Any exception not caught below propagates to
 * the caller.
 */
private suspend fun checkUpdate(source: UpdateSource, installedVersion: String): UpdateStatus {
  val installed =
      ReleaseVersion.parse(installedVersion) ?: return UpdateStatus.Failed("无法识别当前安装版本")
  return try {
    val latest = ReleaseClient.latestStable(source) ?: return UpdateStatus.NoRelease
    // Only a strictly newer release is Available. An equal or older remote version reports
    // UpToDate with the remote tag.
    if (latest.version > installed) {
      UpdateStatus.Available(latest)
    } else {
      UpdateStatus.UpToDate(latest.tag)
    }
  } catch (error: ReleaseHttpException) {
    UpdateStatus.Failed(
        when (error.status) {
          // 403 and 429 share one message because both mean the source refused or throttled the
          // request.
          403, 429 -> "更新源拒绝请求或限制了访问频率，请稍后重试。"
          404 -> "无法访问更新源，请重试或切换更新源。"
          else -> "更新源返回 HTTP ${error.status}，请稍后重试或切换更新源。"
        },
    )
  } catch (_: SocketTimeoutException) {
    // This catch comes before the IOException one because SocketTimeoutException is an
    // IOException. In the other order, a timeout would get the generic network message.
    UpdateStatus.Failed("连接更新源超时，请重试或切换更新源。")
  } catch (_: JSONException) {
    UpdateStatus.Failed("更新源返回了无法识别的发行信息。")
  } catch (_: IOException) {
    UpdateStatus.Failed("无法连接更新源，请检查网络或切换更新源。")
  }
}

/**
 * Purely renders the state it is given and reports user actions through callbacks. Every control
 * is disabled while active is false.
 */
@Composable
internal fun UpdateContent(
    installedVersion: String,
    source: UpdateSource,
    status: UpdateStatus,
    active: Boolean,
    launchError: Boolean,
    onSourceSelected: (UpdateSource) -> Unit,
    onCheck: () -> Unit,
    onOpenRelease: (String) -> Unit,
) {
  SettingsLayout {
    Text("当前版本 ${installedVersion.ifBlank { "未知" }}", style = MaterialTheme.typography.titleLarge)
    Text("更新源", style = MaterialTheme.typography.titleMedium)
    SettingsCard {
      Column(Modifier.selectableGroup()) {
        // The divider goes only between rows, never before the first one.
        UpdateSource.entries.forEachIndexed { index, item ->
          if (index > 0) SettingsDivider()
          val selected = item == source
          // The whole row is the selectable target and the RadioButton has a null onClick, so each
          // row is a single radio choice. Any entry other than GITHUB gets the Gitee icon.
          ListItem(
              headlineContent = { Text(item.label) },
              modifier =
                  Modifier.selectable(
                      selected = selected,
                      enabled = active,
                      role = Role.RadioButton,
                      onClick = { onSourceSelected(item) },
                  ),
              leadingContent = {
                Icon(
                    painter =
                        painterResource(
                            if (item == UpdateSource.GITHUB) R.drawable.ic_github
                            else R.drawable.ic_gitee,
                        ),
                    contentDescription = null,
                )
              },
              trailingContent = { RadioButton(selected = selected, onClick = null) },
              colors = ListItemDefaults.colors(containerColor = Color.Transparent),
          )
        }
      }
    }
    // The button stays disabled while checking, so repeated taps cannot restart a check that is
    // already running.
    Button(
        onClick = onCheck,
        modifier = Modifier.fillMaxWidth(),
        enabled = active && status != UpdateStatus.Checking,
    ) {
      Text(if (status == UpdateStatus.Checking) "正在检查" else "检查更新")
    }
    // A polite live region makes accessibility services announce each new status after it appears.
    Column(Modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
      when (status) {
        UpdateStatus.Idle -> Unit
        UpdateStatus.Checking -> LinearProgressIndicator(Modifier.fillMaxWidth())
        UpdateStatus.NoRelease -> Text("${source.label} 暂无可用的更新")
        is UpdateStatus.UpToDate -> Text("已是最新版本 ${source.label} ${status.tag}")
        is UpdateStatus.Failed ->
            Text(status.message, color = MaterialTheme.colorScheme.error)
        is UpdateStatus.Available -> SettingsCard {
          Column(
              Modifier.padding(16.dp),
              verticalArrangement = Arrangement.spacedBy(12.dp),
          ) {
            Text("发现新版本 ${status.release.tag}", style = MaterialTheme.typography.titleLarge)
            Text("更新日志", style = MaterialTheme.typography.titleMedium)
            SelectionContainer {
              ReleaseNotes(
                  status.release.notes.ifBlank { "此版本未填写更新日志。" },
              )
            }
            Button(
                onClick = { onOpenRelease(status.release.tag) },
                enabled = active,
            ) { Text("打开发行页") }
            // Shown only after opening the release page has failed. The flag resets on the next
            // check or source change.
            if (launchError) {
              Text("无法打开发行页", color = MaterialTheme.colorScheme.error)
            }
          }
        }
      }
    }
  }
}

@Composable
private fun ReleaseNotes(notes: String) {
  val linkColor = MaterialTheme.colorScheme.primary
  // Keyed on notes and the link color, so a theme change rebuilds the styled text.
  val rendered =
      remember(notes, linkColor) {
        buildAnnotatedString {
          // A newline goes only between lines, so the result has no trailing break.
          notes.lineSequence().forEachIndexed { index, rawLine ->
            if (index > 0) append('\n')
            // Headings are matched on the trimmed line. For example, "  ## Fixes" becomes bold
            // "Fixes". Returning early means links inside a heading stay literal.
            val headingMatch = heading.matchEntire(rawLine.trim())
            if (headingMatch != null) {
              withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(headingMatch.groupValues[1]) }
              return@forEachIndexed
            }
            // The bullet is matched at the start of the untrimmed line. "- fix crash" becomes "•
            // fix crash", while an indented "  - item" keeps its marker.
            val line = bullet.replaceFirst(rawLine, "• ")
            var cursor = 0
            // cursor marks the end of the previous link. For "see [docs](url) now", "see " is
            // copied as plain text, "docs" becomes the link label, and " now" is appended after
            // the loop.
            noteLink.findAll(line).forEach { match ->
              append(line.substring(cursor, match.range.first))
              withLink(
                  LinkAnnotation.Url(
                      match.groupValues[2],
                      TextLinkStyles(SpanStyle(color = linkColor)),
                  ),
              ) {
                append(match.groupValues[1])
              }
              // range.last is inclusive, so adding 1 moves the cursor just past the closing
              // parenthesis.
              cursor = match.range.last + 1
            }
            append(line.substring(cursor))
          }
        }
      }
  Text(rendered)
}

/**
 * One to six '#' signs, then whitespace; the capture is the heading text.
 */
private val heading = Regex("^#{1,6}\\s+(.+)$")
private val bullet = Regex("^([-*+])\\s+")
/**
 * Only https targets are linked. The label cannot contain ']' or a newline, and the URL ends at
 * whitespace or ')'.
 */
private val noteLink = Regex("\\[([^\\]\\n]+)]\\((https://[^\\s)]+)\\)")

@Preview(widthDp = 1280, heightDp = 720)
@Composable
private fun UpdatePreview() {
  // Dynamic color is off so the preview uses the fixed theme colors at a 1280×720 size.
  CarNatTheme(dynamicColor = false) { UpdateScreen(active = true) }
}
