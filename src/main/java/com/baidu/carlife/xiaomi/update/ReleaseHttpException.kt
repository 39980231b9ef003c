/*
 * Carries ReleaseClient's non-200 status as an IOException with message "HTTP <status>".
 */
package com.baidu.carlife.xiaomi.update

import java.io.IOException

internal class ReleaseHttpException(val status: Int) : IOException("HTTP $status")
