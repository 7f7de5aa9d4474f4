/*
 * Gives callers one entry point to the moment publisher dialog. It opens the dialog with a bundle
 * holding the type, client id and optional JSON payloads. It closes the dialog either directly or
 * after a confirmation alert. It also turns ids and publish metadata into the JSON shapes the
 * dialog takes. Both close paths first check whether the dialog is showing; if it is not, the work
 * is deferred to a show callback so it runs once the dialog appears. Notice data is fetched by
 * passing the client id to the notice utilities.
 */
package com.taptap.sdk.moment

import android.os.Bundle

import com.taptap.sdk.moment.legacy.entity.NoticeInfo
import com.taptap.sdk.moment.legacy.utils.TapTapMomentPlatform
import com.taptap.sdk.moment.legacy.widget.FilePicker
import com.taptap.sdk.moment.legacy.widget.dialog.Alert
import com.taptap.sdk.moment.legacy.widget.dialog.BottomSheet
import com.taptap.sdk.moment.model.PublishMetaData
import com.taptap.sdk.moment.wrapper.NoticeUtils

import org.json.JSONObject

object Moment {

    /**
     * 打开发布器界面
     *  @param type 发布器类型
     *  @param mediaData 发布器的数据
     *  @param params 发布器参数
     */
    fun openTapMoment(type: Int, mediaData: JSONObject? = null, params: JSONObject? = null) {
        // Optional data and params are stored as JSON strings and are left out of the bundle when
        // null.
        val bundle = Bundle().apply {
            putString("type", "moment")
            putString("client_id", TapMomentInternal.getClientId())
            putInt("show_type", type)
            mediaData?.let {
                putString("data", mediaData.toString())
            }
            params?.let {
                putString("params", params.toString())
            }
        }
        TapTapMomentPlatform.showMomentDialog(bundle)
    }

    /**
     * 关闭发布器，使用自定义的 Alert 对象
     * @param createAlertDialog 创建 Alert 的函数对象
     */
    fun closeMomentWithConfirmDialog(createAlertDialog: () -> Alert) {
        val alertDialog = createAlertDialog()
        // If the dialog is not yet visible, the alert is shown from the registered show callback
        // instead, so it goes on the activity's fragment manager only once the dialog is up.
        if (TapTapMomentPlatform.isShowing()) {
            alertDialog.show(TapTapMomentPlatform.getActivity().fragmentManager, Alert.TAG)
        } else {
            TapTapMomentPlatform.setMomentShowCallback {
                alertDialog.show(TapTapMomentPlatform.getActivity().fragmentManager, Alert.TAG)
            }
        }
    }

    /**
     * 关闭发布器
     */
    fun closeMomentWithConfirmDialog() {
        val showing = TapTapMomentPlatform.isShowing()
        when {
            // When not showing, the dismiss-and-close pair waits for the show callback; when
            // showing, it runs at once.
            showing.not() -> {
                TapTapMomentPlatform.setMomentShowCallback {
                    BottomSheet.dismissWhenShow()
                    TapTapMomentPlatform.closeMomentDialog()
                }
            }
            showing -> {
                BottomSheet.dismissWhenShow()
                TapTapMomentPlatform.closeMomentDialog()
            }
        }
    }

    fun idToJSONObject(id: String?): JSONObject? {
        // A null id gives null rather than an empty object.
        if (id == null) return null
        return JSONObject().apply {
            put("id", id)
        }
    }

    fun videoMetaDataToJSONObject(publishMetaData: PublishMetaData): JSONObject {
        return JSONObject().apply {
            val videos = FilePicker.getFileValidPathArray(
                publishMetaData.videoPaths.toTypedArray(),
                TapTapMomentPlatform.getActivity()
            )
            val images = FilePicker.getFileValidPathArray(
                publishMetaData.imagePaths.toTypedArray(),
                TapTapMomentPlatform.getActivity()
            )
            // Null or empty path arrays are omitted, while content is always put.
            if (videos != null && videos.length() > 0) {
                put("video_paths", videos)
            }
            if (images != null && images.length() > 0) {
                put("image_paths", images)
            }
            put("content", publishMetaData.content)
        }
    }

    suspend fun getNoticeData(): Result<NoticeInfo> {
        val clientId = TapMomentInternal.getClientId()
        return NoticeUtils.getNoticeInfo(clientId)
    }
}
