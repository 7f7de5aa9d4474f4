// Stand-in for the SDK kit's device identifiers.
package com.taptap.sdk.kit.internal.identifier

import android.content.Context
import android.provider.Settings
import com.taptap.sdk.kit.internal.TapTapKit
import java.util.UUID

object TapIdentifierUtil {
    @JvmStatic
    fun getAndroidID(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    // Made once per install and kept in SharedPreferences.
    @Synchronized
    fun getInstallUUID(): String {
        val sp = TapTapKit.context.getSharedPreferences("tap_identifier", Context.MODE_PRIVATE)
        return sp.getString("install_uuid", null)
            ?: UUID.randomUUID().toString().also { sp.edit().putString("install_uuid", it).apply() }
    }

    fun getDeviceId(context: Context): String = getAndroidID(context).ifEmpty { getInstallUUID() }
}
