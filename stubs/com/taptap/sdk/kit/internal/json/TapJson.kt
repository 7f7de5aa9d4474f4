// Stand-in for the SDK kit's shared JSON setup (kotlinx.serialization).
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json

object TapJson {
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    inline fun <reified T> encodeToString(value: T): String = json.encodeToString(value)
}
