/*
 * Tests the app's account, compliance and cloud save services against the test server. The helpers
 * turn callback APIs into plain return values by settling the looper until a result arrives.
 */
package com.elrevel.trader

import android.content.Context
import com.taptap.sdk.cloudsave.ArchiveData
import com.taptap.sdk.cloudsave.ArchiveMetadata
import com.taptap.sdk.cloudsave.TapTapCloudSave
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback
import com.taptap.sdk.login.TapTapAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class TapServicesTest : AppTestBase() {

    private fun pull(): String? {
        var done = false
        var json: String? = null
        // The result is null when no save is found and also when the player is signed out.
        TapServices.pullSave(activity) { json = it; done = true }
        await { done }
        return json
    }

    private fun archives(): List<ArchiveData> {
        var list: List<ArchiveData>? = null
        TapTapCloudSave.getArchiveList(object : TapCloudSaveRequestCallback {
            override fun onArchiveListResult(archiveList: List<ArchiveData>) { list = archiveList }
        })
        await { list != null }
        return list!!
    }

    @Test fun loginThenLogoutAlsoEndsCompliance() {
        var got: TapTapAccount? = null
        TapServices.login(activity) { got = it }
        await { got != null }
        assertSame(got, TapServices.currentAccount())

        val codes = mutableListOf<Int>()
        TapServices.startCompliance(activity, got!!.openId) { codes += it }
        // Logging out right after compliance starts must stop every compliance code from being
        // delivered.
        TapServices.logout()
        settle()
        assertNull(TapServices.currentAccount())
        assertEquals(emptyList<Int>(), codes)
    }

    @Test fun complianceReportsOk() {
        val codes = mutableListOf<Int>()
        TapServices.startCompliance(activity, openId) { codes += it }
        await { codes.isNotEmpty() }
        assertEquals(listOf(TapServices.CODE_OK), codes)
    }

    @Test fun pushCreatesThenUpdatesAndPullReturnsLatest() {
        // Nothing has been pushed yet, so the first pull finds no save.
        assertNull(pull())
        // An archive of another name must not be the one pulled or updated.
        val f = File(activity.filesDir, "other").apply { writeText("x") }
        TapTapCloudSave.createArchive(ArchiveMetadata.Builder().setName("other").build(), f.path, null,
            object : TapCloudSaveRequestCallback {})
        settle()

        TapServices.pushSave(activity, "{\"cash\":1}", 1)
        settle()
        TapServices.pushSave(activity, "{\"cash\":2}", 2)
        settle()
        val mine = { archives().filter { it.name == "fin_sim_state" } }
        // Two pushes leave one archive of this name holding the second state, not two archives.
        assertEquals(1, mine().size)
        assertEquals("{\"cash\":2}", pull())

        // Another device (no cached uuid) pulls, then its push updates the same archive.
        activity.getSharedPreferences("taptap_cloud", Context.MODE_PRIVATE).edit().clear().commit()
        // With no cached id, the pull still finds the archive by its name.
        assertEquals("{\"cash\":2}", pull())
        TapServices.pushSave(activity, "{\"cash\":3}", 3)
        settle()
        // Playtime 3 shows that the third push updated the existing archive; the total of 2 counts
        // it and the other one.
        assertEquals(listOf(3), mine().map { it.playtime })
        assertEquals(2, archives().size)
        assertEquals("{\"cash\":3}", pull())
    }

    @Test fun pullWhileSignedOutReportsNeedLogin() {
        val codes = mutableListOf<Int>()
        // The watcher is registered before logout, so it sees the need-login code raised by the
        // pull, exactly once.
        TapServices.watchCloud { codes += it }
        TapServices.logout()
        assertNull(pull())
        assertEquals(listOf(TapServices.CLOUD_NEED_LOGIN), codes)
    }
}
