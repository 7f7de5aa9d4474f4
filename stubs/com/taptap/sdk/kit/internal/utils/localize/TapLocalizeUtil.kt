// Stand-in for the SDK kit's localisation helper (reads TapTapKit.context's resources).
package com.taptap.sdk.kit.internal.utils.localize

import com.taptap.sdk.kit.internal.TapTapKit
import java.util.Locale

object TapLocalizeUtil {
    @JvmStatic
    fun getPreferredLanguage(): Locale = TapTapKit.context.resources.configuration.locales[0]

    @JvmStatic
    fun getLocalizedString(resId: Int): String = TapTapKit.context.getString(resId)
}
