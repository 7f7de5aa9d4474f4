/*
 * Checks the start-up path. The page loads from assets and the player is signed in. On pause, the
 * save is read from the page and pushed, and a later start writes it into its own page. Also
 * checks the bridge's privacy and quit calls.
 */
package com.elrevel.trader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTestBase() {

    @Test fun startLoadsPageSignsInAndSyncsTheSave() {
        assertEquals("file:///android_asset/index.html", shadowOf(page).lastLoadedUrl)
        assertNotNull(TapServices.currentAccount())

        // onPause reads the page's state back and pushes it.
        controller.pause()
        val web = shadowOf(page)
        assertEquals("localStorage.getItem('fin_sim_state')", web.lastEvaluatedJavascript)
        // The callback gets the value in the form evaluateJavascript returns it, a JSON-encoded
        // string, so the saved object arrives quoted and escaped.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"{\\\"cash\\\":7}\"")
        settle()

        // The next start pulls it after compliance says 500 and puts it into its page.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nextPage = pageOf(next)
        settle()
        assertNull("nothing is written before the page has loaded", shadowOf(nextPage).lastEvaluatedJavascript)
        pageFinished(next)
        await { shadowOf(nextPage).lastEvaluatedJavascript?.startsWith("localStorage.setItem") == true }
        assertEquals("localStorage.setItem('fin_sim_state', \"{\\\"cash\\\":7}\")", shadowOf(nextPage).lastEvaluatedJavascript)
    }

    @Test fun bridgeOpensPrivacyQuitsAndIsReady() {
        assertTrue(bridge.isReady())
        bridge.openPrivacy()
        settle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, intent.component!!.className)
        // The privacy activity is started with the captured intent so that its own page URL can be
        // checked.
        val privacy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, intent).setup().get()
        assertEquals("file:///android_asset/privacy.html", shadowOf(pageOf(privacy)).lastLoadedUrl)

        bridge.quit()
        settle()
        assertTrue(activity.isFinishing)
    }
}
