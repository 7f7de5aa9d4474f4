// Stand-in for the SDK's cloud-save module: what is stored with an archive.
package com.taptap.sdk.cloudsave

class ArchiveMetadata(val name: String, val summary: String, val extra: String, val playtime: Int) {
    class Builder {
        private var name = ""
        private var summary = ""
        private var extra = ""
        private var playtime = 0
        fun setName(name: String) = apply { this.name = name }
        fun setSummary(summary: String) = apply { this.summary = summary }
        fun setExtra(extra: String) = apply { this.extra = extra }
        fun setPlaytime(playtime: Int) = apply { this.playtime = playtime }
        fun build() = ArchiveMetadata(name, summary, extra, playtime)
    }
}
