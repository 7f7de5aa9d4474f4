// Stand-in for the SDK's cloud-save module: per-request results.
package com.taptap.sdk.cloudsave.internal

import com.taptap.sdk.cloudsave.ArchiveData

interface TapCloudSaveRequestCallback {
    fun onArchiveListResult(archiveList: List<ArchiveData>) {}
    fun onArchiveDataResult(archiveData: ByteArray) {}
    fun onArchiveCreated(archive: ArchiveData) {}
    fun onArchiveUpdated(archive: ArchiveData) {}
    fun onRequestError(errorCode: Int, errorMessage: String) {}
}
