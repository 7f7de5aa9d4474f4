/*
 * Keeps pending achievement actions in a private SharedPreferences file, one JSON string per
 * random UUID key, so they can be sent later. The readers scan every entry, keep the ones whose
 * "type" matches, and return them as one object keyed by the stored key.
 */
package com.taptap.sdk.achievement.internal

import android.content.Context
import android.content.SharedPreferences
import com.taptap.sdk.kit.internal.TapTapKit
import org.json.JSONObject
import java.util.UUID

// Stored entries: key -> AchievementLocalData JSON, told apart by its "type".
internal object AchievementDataStore {
    /**
     * Looked up again from TapTapKit.context on each access.
     */
    private val sp: SharedPreferences
        get() = TapTapKit.context.getSharedPreferences("tap_achievement_local", Context.MODE_PRIVATE)

    fun generateLocalKey(): String = UUID.randomUUID().toString()

    fun saveLocalAchievement(key: String, json: String) = sp.edit().putString(key, json).apply()

    fun removeLocalAchievement(key: String) = sp.edit().remove(key).apply()

    fun getLocalUnlockData(): JSONObject? = localData("unlock")

    fun getLocalIncrementData(): JSONObject? = localData("increment")

    private fun localData(type: String): JSONObject? {
        val result = JSONObject()
        // Values that are not strings, or that are not parseable JSON, are skipped.
        sp.all.forEach { (key, value) ->
            if (value is String && runCatching { JSONObject(value).optString("type") }.getOrNull() == type) {
                result.put(key, value)
            }
        }
        // When nothing matches, the result is null rather than an empty object.
        return result.takeIf { it.length() > 0 }
    }
}
