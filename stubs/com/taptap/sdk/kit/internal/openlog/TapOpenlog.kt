// Stand-in for the SDK's open-log telemetry: events are only written to the log.
package com.taptap.sdk.kit.internal.openlog

import com.taptap.sdk.kit.internal.logInfo

interface ITapOpenlog {
    fun logEvent(action: String, properties: Map<String, String>)
}

object TapOpenlogService {
    fun obtainOpenlog(name: String, version: String): ITapOpenlog? = object : ITapOpenlog {
        override fun logEvent(action: String, properties: Map<String, String>) {
            logInfo("openlog $name/$version $action $properties")
        }
    }
}
