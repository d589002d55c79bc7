/*
 * Drives MainActivity through Robolectric on a landscape TV configuration. UI actions are checked
 * against the queue that the remote API reports, and searches against the request the mock Google
 * server receives. The player is checked through the WebView's loaded HTML and evaluated
 * JavaScript, and the fullscreen timer through Compose's test clock. Queue changes are made with
 * on-screen buttons or the REST API and read back through state(), tying the screen to
 * QueueManager.
 */
package com.melravia.karaoke

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import com.melravia.karaoke.ui.Tab
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class MainActivityTest : AppTest() {
    private fun openTab(tab: Tab) = rule.onAllNodesWithText(tab.label).onFirst().performClick()
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * The search field is the one node with a set-text action; performImeAction submits it.
     */
    private fun search(text: String) = rule.onNode(hasSetTextAction()).run { performTextReplacement(text); performImeAction() }

    @Test fun startShowsPlayerAndTabs() {
        Tab.entries.forEach { rule.onNodeWithText(it.label).assertIsDisplayed() }
        rule.onNodeWithText("คิวว่าง").assertIsDisplayed()
        rule.onNodeWithText("ยังไม่มีเพลง", substring = true).assertIsDisplayed()
    }

    @Test fun searchResultsAddToTheEndOrNext() {
        google.enqueue(found("a", "b", "c"))
        openTab(Tab.SEARCH)
        // The surrounding spaces are trimmed and " karaoke" appended, as the query assertion below
        // shows.
        search(" ลาวดวงเดือน ")
        rule.waitUntil { shown("Song c") }
        assertEquals("ลาวดวงเดือน karaoke", google.takeRequest().requestUrl!!.queryParameter("q"))
        // Buttons are indexed by result row: ＋ on a (empty queue, so a plays), ＋ on b (appended),
        // then ≫ on c (put first), so upcoming is [c,b].
        rule.onAllNodesWithText("＋")[0].performClick()
        rule.onAllNodesWithText("＋")[1].performClick()
        rule.onAllNodesWithText("≫")[2].performClick()
        assertEquals("a", state().current?.video?.videoId)
        assertEquals(listOf("c", "b"), upcoming())
    }

    @Test fun queueButtonsChangeTheQueue() {
        add("a", "b", "c", "d")
        // Start: current a, upcoming [b,c,d]; ↓ on row 0 moves b down one → [c,b,d].
        rule.onAllNodesWithText("↓")[0].performClick()
        assertEquals(listOf("c", "b", "d"), upcoming())
        // ↑ on row 2 moves d up one → [c,d,b]; ✕ on row 0 removes c → [d,b]; ▶ on row 1 plays b,
        // leaving [d].
        rule.onAllNodesWithText("↑")[2].performClick()
        assertEquals(listOf("c", "d", "b"), upcoming())
        rule.onAllNodesWithText("✕")[0].performClick()
        assertEquals(listOf("d", "b"), upcoming())
        rule.onAllNodesWithText("▶")[1].performClick()
        assertEquals("b", state().current?.video?.videoId)
        assertEquals(listOf("d"), upcoming())
    }

    @Test fun connectTabShowsRemoteUrlAndSignInCode() {
        google.enqueue(MockResponse().setBody(
            """{"device_code":"dev","user_code":"KQ7-XPM","verification_url":"https://www.google.com/device","expires_in":1800,"interval":60}""",
        ))
        openTab(Tab.ACCOUNT)
        // The remote URL carries the server's port and the stored token as the t query parameter.
        rule.onNodeWithText(":8080/?t=$token", substring = true).assertIsDisplayed()
        rule.onNodeWithText("เข้าสู่ระบบ YouTube").performClick()
        rule.waitUntil { shown("KQ7-XPM") }
        // The sign-in button's first request asks for a device code.
        assertEquals("/device/code", google.takeRequest().path)
        rule.onNodeWithText("https://www.google.com/device", substring = true).assertIsDisplayed()
    }

    @Test fun playerPlaysTheCurrentSongAndEndedMovesOn() {
        add("a", "b")
        rule.waitForIdle()
        val web = shadowOf(webView())
        // The page wraps its id placeholder in decodeURIComponent, so the loaded HTML holds the
        // URI-encoded id "a".
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("decodeURIComponent(\"a\")"))
        api("POST", "/api/control", """{"action":"play"}""")
        rule.waitForIdle()
        assertEquals("player.playVideo()", web.lastEvaluatedJavascript)
        val bridge = web.getJavascriptInterface("Karaoke")
        // Called by reflection, as the WebView would call it; isAccessible is needed because
        // PlayerBridge is a private class.
        bridge.javaClass.getMethod("ended").apply { isAccessible = true }.invoke(bridge)
        assertEquals("b", state().current?.video?.videoId)
    }

    @Test fun fullscreenHidesThePanelAndAKeyBringsItBackFocused() {
        api("POST", "/api/control", """{"action":"fullscreen"}""")
        rule.onNodeWithText("คิวว่าง").assertDoesNotExist()
        scenario.onActivity { it.window.decorView.viewRootImpl.touchModeChanged(false) } // a TV has no touchscreen
        // The first key press in fullscreen only leaves it and asks for panel focus, which lands
        // on the queue tab.
        pressKey()
        rule.onNodeWithText("คิวว่าง").assertIsDisplayed()
        rule.onNodeWithText(Tab.QUEUE.label).assertIsFocused()
    }

    /**
     * Trace: the song starts at 0; at 9 s the panel is still there; a key at 9 s moves the
     * deadline to 19 s; at 18 s it is still there; at 20 s it is gone.
     */
    @Test fun goesFullscreenTenSecondsAfterTheLaterOfSongStartAndLastKey() {
        add("a")
        rule.mainClock.advanceTimeBy(9_000)
        rule.onNodeWithText(Tab.QUEUE.label).assertExists()
        pressKey()
        rule.mainClock.advanceTimeBy(9_000)
        rule.onNodeWithText(Tab.QUEUE.label).assertExists()
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText(Tab.QUEUE.label).assertDoesNotExist()
    }

    @Test fun blankSearchSendsNothingAndAFailureShowsItsMessage() {
        openTab(Tab.SEARCH)
        // A blank query sends nothing, so the only queued answer can be used only by the "abc"
        // search, and the request count stays at 1.
        search("   ")
        google.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":{"code":403,"message":"quotaExceeded"}}"""))
        search("abc")
        rule.waitUntil { shown("quotaExceeded") }
        assertEquals(1, google.requestCount)
    }

    private fun pressKey() = scenario.onActivity {
        // A DOWN event alone is enough, because dispatchKeyEvent acts only on ACTION_DOWN.
        it.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
    }

    private fun webView(): WebView {
        var web: WebView? = null
        // onActivity runs on the main thread, so the view tree is searched there and the result
        // carried out through web.
        scenario.onActivity { web = findWebView(it.window.decorView) }
        return web!!
    }

    /**
     * Depth-first search through the view tree that returns the first WebView found.
     */
    private fun findWebView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }
}
