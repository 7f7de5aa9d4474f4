/*
 * Sends achievement unlock and step-increment requests, replays requests that were stored locally
 * after earlier failures, opens the achievements page, and passes results on to registered
 * callbacks. The public methods start coroutines with runAsync that enter the internal suspend
 * functions. A call that carries a localKey first claims that key in uploadingList. Each request
 * is then tracked under its own session id and sent through TapAchievementApi. Success deletes the
 * stored record and notifies callbacks. Failure notifies callbacks and, for a new unlock with a
 * retryable network error, stores a record. uploadingList is guarded by @Synchronized methods, and
 * achievementCallbacks is a copy-on-write list.
 */
package com.taptap.sdk.achievement.internal

import android.content.Intent
import android.net.Uri
import com.taptap.sdk.achievement.TapAchievementCallback
import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.achievement.extensions.runAsync
import com.taptap.sdk.achievement.extensions.runOnMain
import com.taptap.sdk.achievement.web.AchievementWebFragment
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.extensions.isTapInstalled
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.extensions.tapPkgName
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.serialization.decodeFromString
import kotlinx.coroutines.Job
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A process-wide singleton, so every caller shares the upload bookkeeping and the callback list
 * below.
 */
internal object TapAchievementInternal {

    /**
     * Resolved through the ServiceManagerComponent delegate; in the code shown it is read only by
     * showAchievements to build the deep-link URL.
     */
    private val initializerService: InitializerService by ServiceManagerComponent.inject()

    var isInitialized = false
    var regionType: RegionType = RegionType.CN

    var clientId: String = ""
    var clientToken: String = ""

    var isToastEnable: Boolean = true

    /**
     * A copy-on-write list lets the notify methods iterate on the main thread while other threads
     * register or unregister callbacks, because each iteration walks a snapshot.
     */
    internal val achievementCallbacks: MutableList<TapAchievementCallback> = CopyOnWriteArrayList()

    // Keys of local data that are currently being uploaded
    private val uploadingList = mutableListOf<String>()

    /**
     * Add a key to the uploading list with deduplication and error handling
     */
    @Synchronized
    private fun addToUploadingList(key: String): Boolean {
        // Returns true only when the key was not already present. A duplicate returns false, and
        // the callers treat that as "already being uploaded" and skip the request. For example, if
        // two passes both reach key "k1", only the first proceeds.
        return try {
            if (!uploadingList.contains(key)) {
                uploadingList.add(key)
                // Verify the operation was successful
                if (uploadingList.contains(key)) {
                    logInfo("Successfully added to uploadingList: key=$key")
                    true
                } else {
                    logInfo("Failed to add to uploadingList: key=$key")
                    false
                }
            } else {
                logInfo("Key already exists in uploadingList: key=$key")
                false
            }
        } catch (e: Exception) {
            logError("addToUploadingList failed: key=$key, error=${e.message}", e)
            // Try to clean up any partial state
            try {
                uploadingList.remove(key)
            } catch (cleanupException: Exception) {
                logError("Cleanup failed: key=$key, error=${cleanupException.message}", cleanupException)
            }
            false
        }
    }

    /**
     * Remove a key from the uploading list with error handling
     */
    @Synchronized
    private fun removeFromUploadingList(key: String): Boolean {
        return try {
            // The Boolean result is logged, but the callers in this object ignore it.
            val removed = uploadingList.remove(key)
            if (removed) {
                logInfo("Successfully removed from uploadingList: key=$key")
            } else {
                logInfo("Key not found in uploadingList: key=$key")
            }
            removed
        } catch (e: Exception) {
            logError("removeFromUploadingList failed: key=$key, error=${e.message}", e)
            false
        }
    }

    /**
     * Check if a key is in the uploading list
     */
    @Synchronized
    private fun isInUploadingList(key: String): Boolean {
        return try {
            // If this check throws, it reports "not uploading", so uploadLocalData moves on to
            // addToUploadingList, which makes the final decision about the key under the same
            // lock.
            uploadingList.contains(key)
        } catch (e: Exception) {
            logError("isInUploadingList failed: key=$key, error=${e.message}", e)
            false
        }
    }

    /**
     * Check data consistency
     */
    @Synchronized
    private fun checkDataConsistency(): Boolean {
        // Only diagnostic. It returns false on duplicate entries or on an exception, and
        // uploadLocalData ignores the result. A key that is both stored locally and in
        // uploadingList is normal while its request is running, because the stored record is
        // removed only on success, so an overlap is logged and the check still passes.
        return try {
            // Check if uploadingList has no duplicates
            val currentSize = uploadingList.size
            val uniqueSize = uploadingList.toSet().size

            if (currentSize != uniqueSize) {
                logInfo("Data inconsistency detected: currentSize=$currentSize, uniqueSize=$uniqueSize")
                return false
            }
            
            // Check if local storage and uploadingList are consistent
            val localUnlockData = AchievementDataStore.getLocalUnlockData()
            val localIncrementData = AchievementDataStore.getLocalIncrementData()
            
            val allLocalKeys = mutableSetOf<String>()
            localUnlockData?.keys()?.forEach { allLocalKeys.add(it) }
            localIncrementData?.keys()?.forEach { allLocalKeys.add(it) }
            val allUploadingKeys = uploadingList.toSet()

            val intersection = allLocalKeys.intersect(allUploadingKeys)
            if (intersection.isNotEmpty()) {
                logInfo("Found keys in both local storage and uploadingList: $intersection")
            }

            logInfo("Data consistency check passed: uploadingSize=$currentSize, localSize=${allLocalKeys.size}")
            true
        } catch (e: Exception) {
            logError("checkDataConsistency failed: error=${e.message}", e)
            false
        }
    }

    /**
     * Interface for user to call to unlock an achievement passively.
     */
    fun unlockAchievement(achievementId: String?): Job = runAsync {
        // A null id is not rejected; it becomes an empty string and is still sent to the API.
        unlockAchievementInternal(achievementId ?: "")
    }

    /**
     * Internal implementation of unlocking an achievement.
     */
    private suspend fun unlockAchievementInternal(achievementId: String, localKey: String = "") {
        // A non-empty localKey marks stored local data; skip it if it is already being uploaded.
        if (localKey.isNotEmpty()) {
            // A non-empty localKey means this call replays a stored record. Claiming the key stops
            // two overlapping replay passes from sending the same record twice.
            if (!addToUploadingList(localKey)) {
                logInfo("Skip uploading, key already in uploadingList: $localKey")
                return
            }
        }

        // The same session id links the start, success and fail tracker events of this one
        // request.
        val sessionId = generateSessionId()

        AchievementTracker.trackStart(
            action = "unlock",
            sessionId = sessionId,
            achievementId = achievementId
        )

        TapAchievementApi.unlockAchievement(achievementId, callback = object : TapTapCallback<AchievementResponse> {
            override fun onSuccess(data: AchievementResponse?) {
                // Remove from local storage.
                if (localKey.isNotEmpty()) {
                    AchievementDataStore.removeLocalAchievement(localKey)
                    logInfo("Unlock achievement success, remove from local: key=$localKey")
                }
                AchievementTracker.trackSuccess(
                    action = "unlock",
                    sessionId = sessionId,
                )
                // Unlock success reports action type HAS_UPDATED, while increment success reports
                // SUCCESS, so callbacks can tell the two actions apart.
                notifyAchievementSuccess(0, HAS_UPDATED, data)
            }

            override fun onFail(error: TapTapException) {
                AchievementTracker.trackFail(
                    action = "unlock",
                    sessionId = sessionId,
                    achievementId = achievementId,
                    statusCode = 0,
                    errorMsg = error.message ?: ""
                )
                notifyAchievementError(achievementId, error.code, error.message ?: "")
                // Only a new unlock (empty localKey) whose error is a TapNetworkException judged
                // retryable is saved. For example, HTTP 503 or 429 is saved for a later retry,
                // while a 404 with an unlisted apiErr is dropped. A failed replay only releases
                // its key, and its stored record stays in place for the next pass.
                if (localKey.isEmpty()) {
                    if (error is TapNetworkException && error.isRetryableAchievementUpload()) {
                        val unlockJson = TapJson.encodeToString(
                            AchievementLocalData(
                                type = "unlock",
                                achievementId = achievementId,
                                timestamp = System.currentTimeMillis()
                            )
                        )
                        // A new key is generated on each save, so repeated failures for the same
                        // achievement create separate stored records.
                        AchievementDataStore.saveLocalAchievement(
                            AchievementDataStore.generateLocalKey(),
                            unlockJson
                        )
                    }
                } else {
                    removeFromUploadingList(localKey)
                }
            }
        })
    }

    /**
     * Try upload unlock and increment steps data from local.
     */
    fun tryUploadLocalData(): Job = runAsync {
        // Callers trigger this to resend stored records in the background.
        uploadLocalData()
    }

    private suspend fun uploadLocalData() {
        // The consistency check runs before and after the pass, so the log shows the state on both
        // sides of the uploads.
        checkDataConsistency()
        
        // Process unlock achievement local data.
        val localUnlockData = AchievementDataStore.getLocalUnlockData()
        localUnlockData?.keys()?.forEach { key ->
            if (isInUploadingList(key)) {
                return@forEach
            }
            val localDataStr = localUnlockData.getString(key)
            // Empty or undecodable entries are skipped but are not deleted, so they are read and
            // skipped again on every later pass.
            val localData = if (localDataStr.isNotEmpty()) {
                try {
                    TapJson.json.decodeFromString<AchievementLocalData>(localDataStr)
                } catch (exception: Exception) {
                    TapLogger.loge("TapJson", throwable = exception)
                    null
                }
            } else {
                null
            }
            if (localData == null) {
                return@forEach
            }
            logInfo("try upload unlock: key=$key, achievementId=${localData.achievementId}")
            // Passing the storage key as localKey makes a successful upload delete this record and
            // makes a failure release the key instead of storing a duplicate record.
            unlockAchievementInternal(localData.achievementId, key)
        }

        // Process increment steps local data.
        val localIncrementData = AchievementDataStore.getLocalIncrementData()
        // Increment records go through the same path. Nothing in this object writes increment
        // records, because increment failures are not stored here.
        localIncrementData?.keys()?.forEach { key ->
            if (isInUploadingList(key)) {
                return@forEach
            }
            val localDataStr = localIncrementData.getString(key)
            val localData = if (localDataStr.isNotEmpty()) {
                try {
                    TapJson.json.decodeFromString<AchievementLocalData>(localDataStr)
                } catch (exception: Exception) {
                    TapLogger.loge("TapJson", throwable = exception)
                    null
                }
            } else {
                null
            }
            if (localData == null) {
                return@forEach
            }
            logInfo("try upload increment: key=$key, achievementId=${localData.achievementId}, steps=${localData.steps}")
            // A missing steps value falls back to whatever AchievementLocalData defines as its
            // default.
            incrementAchievementInternal(localData.achievementId, localData.steps, key)
        }
        
        checkDataConsistency()
    }

    /**
     * Increment achievement steps passively.
     *
     * @param achievementId The id of the achievement to be incremented.
     * @param steps Steps to be incremented, default is 0.
     */
    fun incrementSteps(achievementId: String, steps: Int = 0): Job = runAsync {
        // With the default of 0, the request is sent with zero steps.
        incrementAchievementInternal(achievementId, steps)
    }

    /**
     * Internal implementation of incrementing an achievement's steps.
     */
    private suspend fun incrementAchievementInternal(
        achievementId: String,
        steps: Int,
        localKey: String = ""
    ) {
        // A non-empty localKey marks stored local data; skip it if it is already being uploaded.
        if (localKey.isNotEmpty()) {
            if (!addToUploadingList(localKey)) {
                logInfo("Skip uploading, key already in uploadingList: $localKey")
                return
            }
        }

        val sessionId = generateSessionId()
        AchievementTracker.trackStart(
            action = "increment",
            sessionId = sessionId,
            achievementId = achievementId
        )
        TapAchievementApi.incrementSteps(achievementId, steps, callback = object : TapTapCallback<AchievementResponse> {
            override fun onSuccess(data: AchievementResponse?) {
                // Remove from local storage.
                if (localKey.isNotEmpty()) {
                    AchievementDataStore.removeLocalAchievement(localKey)
                    logInfo("Increment achievement success, remove from local: key=$localKey")
                }
                AchievementTracker.trackSuccess(
                    action = "increment",
                    sessionId = sessionId,
                )
                notifyAchievementSuccess(0, SUCCESS, data)
            }

            override fun onFail(error: TapTapException) {
                AchievementTracker.trackFail(
                    action = "increment",
                    sessionId = sessionId,
                    achievementId = achievementId,
                    statusCode = 0,
                    errorMsg = error.message ?: ""
                )
                notifyAchievementError(achievementId, error.code, error.message ?: "")
                // Unlike unlock, a new increment that fails is never stored locally; it is only
                // reported to the callbacks. A failed replay keeps its record and releases the
                // key.
                if (localKey.isNotEmpty()) {
                    removeFromUploadingList(localKey)
                }
            }
        })
    }

    /**
     * Show the taptap achievement in C-end, if open this
     * method, will open the taptap or web page(if tap
     * not install).
     */
    fun showAchievements() {
        logInfo("invoke showAchievements")
        // An invalid state returns before any tracking, so no start event is recorded.
        if (!checkActionValid()) {
            return
        }
        val sessionId = generateSessionId()
        AchievementTracker.trackStart(
            action = "showAchievements",
            sessionId = sessionId
        )
        // When the TapTap client is installed, the page opens through a deep link limited to that
        // package. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
        // application context rather than from an Activity.
        if (isTapInstalled()) {
            val url = initializerService.getAchievementUrl("uri")
            val intent = Intent()
            intent.data = Uri.parse(url)
            intent.setPackage(tapPkgName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            TapTapKit.context.startActivity(intent)
            AchievementTracker.trackSuccess(
                action = "showAchievements",
                sessionId = sessionId,
            )
        } else {
            // Without the client, the web fragment is shown on the current top activity through
            // its framework fragment manager. Success is tracked before show() is called.
            TapActivityLifecycleTracker.getTopActivity()?.also {
                AchievementTracker.trackSuccess(
                    action = "showAchievements",
                    sessionId = sessionId,
                )
                AchievementWebFragment().show(it.fragmentManager, "achv_page")
            } ?: run {
                // No top activity to show the web page on
                showToast("未安装TapTap客户端")
                AchievementTracker.trackFail(
                    action = "showAchievements",
                    sessionId = sessionId,
                    statusCode = -1,
                    errorMsg = "未找到top activity"
                )
            }
        }
    }

    /**
     * Register achievement callback.
     */
    fun registerAchievementCallback(callback: TapAchievementCallback) {
        // The contains check keeps a callback from being registered twice, which would make it
        // receive every event twice.
        if (!achievementCallbacks.contains(callback)) {
            achievementCallbacks.add(callback)
        }
    }

    /**
     * Unregister the callback.
     */
    fun unregisterAchievementCallback(callback: TapAchievementCallback) {
        achievementCallbacks.remove(callback)
    }

    /**
     * Notify all registered callbacks with error message.
     */
    fun notifyAchievementError(achievementId: String = "", errorCode: Int, errorMsg: String = "") {
        // Callbacks are posted to the main thread, so they may run after this method has returned.
        // Every registered callback receives every error, whatever achievement it concerns.
        runOnMain {
            achievementCallbacks.forEach {
                it.onError(achievementId, errorCode, errorMsg)
            }
        }
    }

    /**
     * Notify success by action type.
     */
    private fun notifyAchievementSuccess(
        code: Int,
        actionType: Int = 0,
        result: AchievementResponse? = null
    ) = runOnMain {
        // Success is reported with code 0 by both callers here, and result may be null if the API
        // returned no body.
        achievementCallbacks.forEach {
            it.onSuccess(code, actionType, result)
        }
    }
}
