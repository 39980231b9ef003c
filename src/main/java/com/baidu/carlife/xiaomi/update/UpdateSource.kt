package com.baidu.carlife.xiaomi.update

/** A public Git host for CarNat. Nothing else is treated as a valid update source. */
enum class UpdateSource(
    val label: String,
    val host: String
) {
    GITHUB("GitHub", "github.com"),
    GITEE("Gitee", "gitee.com");

    val repository: String get() = "https://$host/$PROJECT_PATH"

    fun releasePage(tag: String): String = "$repository/releases/tag/$tag"

    val releaseApi: String
        get() = when (this) {
            // Only the first 20 releases are fetched; stable releases beyond that page are never
            // seen.
            GITHUB -> "https://api.github.com/repos/$PROJECT_PATH/releases?per_page=20"
            GITEE -> "https://gitee.com/api/v5/repos/$PROJECT_PATH/releases?per_page=20"
        }

    private companion object {
        const val PROJECT_PATH = "example-user/CarNat"
    }
}
