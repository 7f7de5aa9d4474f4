// Stand-in for the SDK's cloud-save module: one stored archive (an entry of the local index).
package com.taptap.sdk.cloudsave

import kotlinx.serialization.Serializable

@Serializable
data class ArchiveData(
    val uuid: String,
    val fileId: String,
    val name: String,
    val summary: String,
    val extra: String,
    val playtime: Int,
    val modifiedTime: Long
)
