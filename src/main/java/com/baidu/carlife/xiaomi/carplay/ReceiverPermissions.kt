/*
 * Returns the runtime permissions that receiver setup needs on the running Android release and
 * that the app has not yet been granted, so the caller can request just those.
 */
package com.baidu.carlife.xiaomi.carplay

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

fun missingReceiverPermissions(context: Context): Array<String> {
    val permissions = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.NEARBY_WIFI_DEVICES)
        }
        if (Build.VERSION.SDK_INT >= 37) {
            add(Manifest.permission.ACCESS_LOCAL_NETWORK)
        }
    }
    // Only ungranted entries are kept, so an empty array means nothing needs requesting, including
    // on releases below S where the list is empty.
    return permissions
        .filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        .toTypedArray()
}
