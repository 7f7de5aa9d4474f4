/*
 * Wraps TapTap login, anti-addiction compliance and cloud saving, turning SDK callbacks into plain
 * Kotlin lambdas around a single game archive. A caller logs in, starts compliance with an account
 * id, and then syncs the save: pullSave downloads the archive as JSON and pushSave uploads JSON
 * from a file under filesDir. Both share the archive uuid kept in private SharedPreferences, which
 * decides whether pushSave creates a new archive or updates the existing one, so a pull or a
 * successful push should precede later pushes. All results arrive asynchronously, and failures are
 * logged and then reported as null or only logged.
 */
package com.elrevel.trader

import android.app.Activity
import android.content.Context
import android.util.Log
import com.taptap.sdk.cloudsave.ArchiveData
import com.taptap.sdk.cloudsave.ArchiveMetadata
import com.taptap.sdk.cloudsave.TapTapCloudSave
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import java.io.File

/**
 * TapTap 服务封装：登录、防沉迷(合规)、云存档。
 *
 * 合规(防沉迷)用 TapTapCompliance.registerComplianceCallback 注册回调 +
 * startup 启动，结果 code 交给调用方；
 * 云存档用 TapTapCloudSave 的 createArchive / updateArchive / getArchiveList / getArchiveData（回调 API）。
 */
object TapServices {

    private const val TAG = "TapServices"

    // 合规 / 云存档返回码
    const val CODE_OK = 500
    /**
     * These public result codes are for callers to compare with the values passed to the onCode
     * lambdas of startCompliance and watchCloud; this object never reads them itself.
     */
    const val CODE_SWITCH = 1001
    const val CLOUD_NEED_LOGIN = 300001

    // 云存档名
    private const val ARCHIVE_NAME = "fin_sim_state"

    // 记住存档的 uuid，用于后续 update
    private const val PREFS = "taptap_cloud"
    /**
     * Preference key for the uuid written by pullSave and by pushSave's success callbacks, and
     * read by pushSave to pick create or update.
     */
    private const val KEY_UUID = "archive_uuid"

    fun currentAccount(): TapTapAccount? = TapTapLogin.getCurrentTapAccount()

    /** 拉起 TapTap 登录。成功回调账号，失败/取消回调 null。 */
    fun login(activity: Activity, onDone: (TapTapAccount?) -> Unit) {
        // Each outcome calls onDone: the account on success, and null on failure (after logging)
        // or on cancel.
        TapTapLogin.loginWithScopes(activity, arrayOf("public_profile"), object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(result: TapTapAccount) = onDone(result)
            override fun onFail(exception: TapTapException) {
                Log.e(TAG, "登录失败: ${exception.message}")
                onDone(null)
            }
            override fun onCancel() = onDone(null)
        })
    }

    /** 退出登录 + 释放合规。 */
    fun logout() {
        TapTapLogin.logout()
        // Compliance is exited along with the logout, so startCompliance must run again for the
        // next account.
        TapTapCompliance.exit()
    }

    /**
     * 启动防沉迷并注册结果回调。
     * onCode 在每次合规结果下发时被回调。
     */
    fun startCompliance(activity: Activity, openId: String, onCode: (Int) -> Unit) {
        // The callback is registered before startup is called, and each call to this method
        // registers a new callback wrapping the new onCode.
        TapTapCompliance.registerComplianceCallback(object : TapTapComplianceCallback {
            override fun onComplianceResult(code: Int, extra: Map<String, Any>?) {
                onCode(code)
            }
        })
        TapTapCompliance.startup(activity, openId)
    }

    /** 注册云存档结果回调。 */
    fun watchCloud(onCode: (Int) -> Unit) {
        TapTapCloudSave.registerCloudSaveCallback(object : TapCloudSaveCallback {
            override fun onResult(resultCode: Int) = onCode(resultCode)
        })
    }

    /** 取云端存档 JSON 字符串；无云档/失败回调 null。 */
    fun pullSave(context: Context, onJson: (String?) -> Unit) {
        TapTapCloudSave.getArchiveList(object : TapCloudSaveRequestCallback {
            override fun onArchiveListResult(archiveList: List<ArchiveData>) {
                // Prefers the archive named ARCHIVE_NAME and otherwise takes the first one listed;
                // an empty list yields null and caches nothing.
                val archive = archiveList.firstOrNull { it.name == ARCHIVE_NAME }
                    ?: archiveList.firstOrNull()
                if (archive == null) { onJson(null); return }
                // The uuid is cached before the download starts, so a later pushSave updates this
                // archive even if the data request then fails.
                val uuid = archive.uuid
                val fileId = archive.fileId
                // 缓存 uuid，供后续 update
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_UUID, uuid).apply()
                TapTapCloudSave.getArchiveData(uuid, fileId, object : TapCloudSaveRequestCallback {
                    override fun onArchiveDataResult(archiveData: ByteArray) {
                        // The bytes are decoded as UTF-8, the same encoding File.writeText uses by
                        // default in pushSave.
                        onJson(String(archiveData, Charsets.UTF_8))
                    }
                    override fun onRequestError(errorCode: Int, errorMessage: String) {
                        Log.e(TAG, "下载云存档失败 $errorCode $errorMessage")
                        onJson(null)
                    }
                })
            }
            override fun onRequestError(errorCode: Int, errorMessage: String) {
                Log.e(TAG, "获取云存档列表失败 $errorCode $errorMessage")
                onJson(null)
            }
        })
    }

    /**
     * 上传本地存档。json 先写入文件，再 create（无 uuid）或 update（已有 uuid）。
     */
    fun pushSave(context: Context, json: String, playtimeSec: Int) {
        val file = File(context.filesDir, "cloud_fin_sim.json")
        // The file is overwritten on the calling thread before any request is made, and its path
        // is what create or update uploads.
        file.writeText(json)
        val metadata = ArchiveMetadata.Builder()
            .setName(ARCHIVE_NAME)
            .setSummary("fin sim")
            .setExtra("v1")
            .setPlaytime(playtimeSec)
            .build()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or blank uuid, such as on a fresh install before any pull or push, leads to
        // createArchive; otherwise the stored archive is updated.
        val uuid = prefs.getString(KEY_UUID, null)
        // Both success paths store the returned uuid so the next push updates that archive; errors
        // are only logged, and the caller gets no result either way.
        val cb = object : TapCloudSaveRequestCallback {
            override fun onArchiveCreated(archive: ArchiveData) {
                prefs.edit().putString(KEY_UUID, archive.uuid).apply()
            }
            override fun onArchiveUpdated(archive: ArchiveData) {
                prefs.edit().putString(KEY_UUID, archive.uuid).apply()
            }
            override fun onRequestError(errorCode: Int, errorMessage: String) {
                Log.e(TAG, "上传云存档失败 $errorCode $errorMessage")
            }
        }
        if (uuid.isNullOrBlank()) {
            TapTapCloudSave.createArchive(metadata, file.absolutePath, null, cb)
        } else {
            TapTapCloudSave.updateArchive(uuid, metadata, file.absolutePath, null, cb)
        }
    }
}
