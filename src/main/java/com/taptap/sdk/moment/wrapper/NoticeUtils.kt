/*
 * Requests notice info for a client id, sending an xua string that names the product, a version
 * label, Android and the user's preferred language.
 */
package com.taptap.sdk.moment.wrapper

import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.moment.TapMomentApi
import com.taptap.sdk.moment.legacy.entity.NoticeInfo

object NoticeUtils {
    suspend fun getNoticeInfo(clientId: String): Result<NoticeInfo> {
        val xua = "PN=TapMoment&VN=4.10.9&PLT=Android&LANG=${TapLocalizeUtil.getPreferredLanguage()}"
        return TapMomentApi.getNoticeInfo(clientId, xua)
    }
}
