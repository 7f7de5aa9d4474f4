// Stand-in for the SDK's cloud-save service: a local store, one folder per open id under
// filesDir/cloudsave (index.json + one data file per archive).
package com.taptap.sdk.cloudsave

import android.os.Handler
import android.os.Looper
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.login.TapTapLogin
import kotlinx.serialization.json.Json
import java.io.File
import java.util.UUID

object TapTapCloudSave {
    private const val NEED_LOGIN = 300001
    private const val REQUEST_FAILED = -1
    @Volatile private var callback: TapCloudSaveCallback? = null

    fun registerCloudSaveCallback(callback: TapCloudSaveCallback) { this.callback = callback }

    fun getArchiveList(cb: TapCloudSaveRequestCallback) = call(cb, ::read, cb::onArchiveListResult)

    fun getArchiveData(uuid: String, fileId: String, cb: TapCloudSaveRequestCallback) = call(cb, { dir ->
        check(read(dir).any { it.uuid == uuid && it.fileId == fileId }) { "unknown archive $uuid" }
        File(dir, fileId).readBytes()
    }, cb::onArchiveDataResult)

    /**
     * coverFilePath is ignored here; the TapTap SDK uploads it as the archive's cover.
     */
    fun createArchive(metadata: ArchiveMetadata, archiveFilePath: String, coverFilePath: String?, cb: TapCloudSaveRequestCallback) =
        call(cb, { save(it, null, metadata, archiveFilePath) }, cb::onArchiveCreated)

    fun updateArchive(uuid: String, metadata: ArchiveMetadata, archiveFilePath: String, coverFilePath: String?, cb: TapCloudSaveRequestCallback) =
        call(cb, { save(it, uuid, metadata, archiveFilePath) }, cb::onArchiveUpdated)

    // 在调用线程读写，结果回到主线程；未登录时还通知注册的回调 300001
    private fun <T> call(cb: TapCloudSaveRequestCallback, work: (File) -> T, done: (T) -> Unit) {
        val openId = TapTapLogin.getCurrentTapAccount()?.openId
        val r = openId?.let { runCatching { work(File(TapTapKit.context.filesDir, "cloudsave/$it").apply { mkdirs() }) } }
        Handler(Looper.getMainLooper()).post {
            if (r == null) {
                callback?.onResult(NEED_LOGIN)
                cb.onRequestError(NEED_LOGIN, "not logged in")
            } else r.onSuccess(done).onFailure { cb.onRequestError(REQUEST_FAILED, it.toString()) }
        }
    }

    private fun save(dir: File, uuid: String?, m: ArchiveMetadata, path: String): ArchiveData {
        val list = read(dir)
        val old = list.find { it.uuid == uuid }
        check(uuid == null || old != null) { "unknown archive $uuid" }
        val a = ArchiveData(uuid ?: UUID.randomUUID().toString(), old?.fileId ?: UUID.randomUUID().toString(),
            m.name, m.summary, m.extra, m.playtime, System.currentTimeMillis())
        File(path).copyTo(File(dir, a.fileId), overwrite = true)
        File(dir, "index.json").writeText(Json.encodeToString(list.filter { it !== old } + a))
        return a
    }

    private fun read(dir: File): List<ArchiveData> = File(dir, "index.json").takeIf { it.exists() }
        ?.let { Json.decodeFromString<List<ArchiveData>>(it.readText()) }.orEmpty()
}
