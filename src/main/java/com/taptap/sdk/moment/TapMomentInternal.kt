/*
 * Holds the client id and region set by init; before init they are empty and CN.
 */
package com.taptap.sdk.moment

import com.taptap.sdk.initializer.api.model.RegionType

object TapMomentInternal {
    private var clientId = ""
    var regionType: RegionType = RegionType.CN

    fun getClientId(): String = clientId

    internal fun init(clientId: String, regionType: RegionType) {
        this.clientId = clientId
        this.regionType = regionType
    }
}
