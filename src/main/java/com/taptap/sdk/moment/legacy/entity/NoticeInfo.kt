/*
 * Unread notice count for an openId; missing JSON fields default to empty and zero.
 */
package com.taptap.sdk.moment.legacy.entity

import kotlinx.serialization.Serializable

@Serializable
data class NoticeInfo(val openId: String = "", val unreadCount: Int = 0)
