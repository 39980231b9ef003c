/*
 * Fetches the source's release list over HTTPS on the IO dispatcher and returns the highest stable
 * version, or null if none qualifies. Entries flagged as draft or prerelease are skipped, tags go
 * through ReleaseVersion.parse, and the winner becomes an UpdateRelease; a non-200 status throws
 * ReleaseHttpException.
 */
package com.baidu.carlife.xiaomi.update

import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException

internal object ReleaseClient {
    /** Returns the newest stable release. Drafts and prereleases are ignored. */
    suspend fun latestStable(source: UpdateSource): UpdateRelease? = withContext(Dispatchers.IO) {
        val connection = URL(source.releaseApi).openConnection() as HttpsURLConnection
        try {
            // Redirects are not followed, so a 3xx reply fails the status check below instead of
            // reaching another host.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.setRequestProperty("User-Agent", "CarNat")
            connection.setRequestProperty("Accept", "application/json")
            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw ReleaseHttpException(responseCode)
            }
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            val releases = JSONArray(text)
            var newest: UpdateRelease? = null
            for (index in 0 until releases.length()) {
                // A non-object entry aborts the whole scan rather than being skipped.
                val item = releases.optJSONObject(index) ?: throw JSONException("Expected a release object")
                if (item.optBoolean("draft") || item.optBoolean("prerelease")) continue
                val tag = item.optString("tag_name")
                val version = ReleaseVersion.parse(tag) ?: continue
                // Strictly greater, so the first listed wins a tie; for example, v1.2 and 1.2.0
                // both parse as 1.2.0.
                if (newest == null || version > newest.version) {
                    val notes = if (item.isNull("body")) "" else item.getString("body").trim()
                    newest = UpdateRelease(tag, version, notes)
                }
            }
            newest
        } finally {
            connection.disconnect()
        }
    }
}
