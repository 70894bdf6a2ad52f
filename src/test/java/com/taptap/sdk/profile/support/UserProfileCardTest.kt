/*
 * Checks the user profile card end to end against the local relation server. Each test asks
 * relation-lite to show a profile, then builds the activity from the intent it started and pumps
 * the main looper until the loaded texts appear. It then taps views by their visible text and
 * checks both the screen and the server's recorded state: follows and shared messages. The server
 * is read under its own lock because its request threads mutate it. A separate class runs signed
 * out and checks that nothing opens and that the callback gets 700001.
 */
package com.taptap.sdk.profile.support

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.taptap.sdk.profile.support.internal.ui.UserProfileActivity
import com.taptap.sdk.relation.lite.RelationServerRule
import com.taptap.sdk.relation.lite.TapTapRelationLite
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Pumps the main looper until [done] holds (the profile loads on IO and lands on Main). */
internal fun waitFor(what: String, done: () -> Boolean) {
    // Up to 400 rounds with a 25 ms sleep each, so about ten seconds before the test fails.
    repeat(400) {
        // Running the queued main-thread tasks first lets results posted from IO reach the views
        // before done() is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    fail("timed out waiting for $what")
}

@RunWith(RobolectricTestRunner::class)
class UserProfileCardTest {
    /**
     * The rule starts the server, initialises the SDK and signs the player in with the default
     * scopes before each test, and signs out and stops the server after it.
     */
    @get:Rule val relation = RelationServerRule()

    /** Opens the card of [id] through relation-lite and waits until its name row is shown. */
    private fun open(id: String, name: String): Activity {
        // The SDK only asks for the activity; Robolectric records the intent, and the test builds
        // the activity from it. The user is addressed by open id "open-" + id, with an empty union
        // id.
        TapTapRelationLite.showTapUserProfile("open-$id", "")
        // nextStartedActivity removes and returns the most recent recorded intent.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, intent.component?.className)
        val card = Robolectric.buildActivity(UserProfileActivity::class.java, intent).setup().get()
        waitFor("the card of $name") { name in card.texts() }
        return card
    }

    /**
     * Texts of the visible TextViews in depth-first layout order, so a test can assert exact order
     * as well as presence.
     */
    private fun Activity.texts(): List<String> =
        textViews(window.decorView).filter { it.isShown }.map { it.text.toString() }

    /**
     * single() makes a tap fail if the text is missing or appears in more than one visible view.
     */
    private fun Activity.tap(text: String) =
        textViews(window.decorView).single { it.isShown && it.text.toString() == text }.performClick()

    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The server records follows as (follower, followee) pairs of user ids; reading under the
     * server's lock avoids racing its request threads.
     */
    private fun following(id: String) = synchronized(relation.server) { (relation.server.me to id) in relation.server.follows }

    @Test fun showTapUserProfileOpensTheCard() {
        // 收银员: no relation, with background, platinum and a leaderboard (images come from the server)
        val texts = open("1008", "收银员").texts()
        // These are texts the card is expected to show for 1008 from the server's default data,
        // including the follow button.
        for (shown in listOf("3 小时", "10/10", "今日营业额", "12", "关注")) assertTrue("$shown in $texts", shown in texts)
    }

    @Test fun tappingFollowFollows() {
        val card = open("1008", "收银员")
        card.tap("关注")
        // The label flips to the followed state only after the request returns, so the test waits
        // before reading the server.
        waitFor("已关注") { "已关注" in card.texts() }
        assertTrue(following("1008"))
    }

    @Test fun mutualFollowShowsTheRelationRowWhoseInviteReachesTheServer() {
        val card = open("1002", "阿花")
        assertTrue("互相关注" in card.texts())
        assertFalse("关注" in card.texts())
        card.tap("邀请游戏")
        waitFor("the invite") { synchronized(relation.server) { relation.server.sharedMessages.isNotEmpty() } }
        val shared = synchronized(relation.server) { relation.server.sharedMessages.single() }
        // The message is a JSON object; a string value's toString keeps its quotes, hence the
        // escaped quotes around 1002.
        assertEquals("\"1002\"", shared["thread_id"].toString())
        assertTrue(shared["sharing"].toString(), "game_invite" in shared["sharing"].toString())
    }

    @Test fun unfollowAfterTheConfirmation() {
        val card = open("1005", "路人甲")
        card.tap("已关注")
        // Tapping the followed label should only open a confirmation dialog; the follow is checked
        // to still exist before confirming.
        waitFor("the confirmation") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue("the confirmation alone does not unfollow", following("1005"))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        waitFor("关注") { "关注" in card.texts() }
        assertFalse(following("1005"))
    }

    @Test fun aRecreatedCardShowsItsCloseButton() {
        TapTapRelationLite.showTapUserProfile("open-1008", "")
        val card = Robolectric.buildActivity(UserProfileActivity::class.java,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().recreate().get()
        // After recreate, the looper clock is advanced by a second so delayed tasks run before the
        // close button's visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.profile_portrait_close).visibility)
    }

    @Test fun deletedAccountShowsOnlyClose() {
        val card = open("1007", "该账号已注销")
        // For a deleted account the visible texts must be exactly the notice and the close action,
        // with nothing else.
        assertEquals(listOf("该账号已注销", "关闭"), card.texts())
        card.tap("关闭")
        assertTrue(card.isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
class UserProfileLoggedOutTest {
    /**
     * Scopes are null, so the SDK is initialised but no player is signed in.
     */
    @get:Rule val relation = RelationServerRule(scopes = null)

    @Test fun loggedOutNothingOpensAndCallbacksGet700001() {
        val codes = mutableListOf<Int>()
        val callback = object : TapTapRelationLiteCallback {
            override fun onRelationLiteResult(code: Int) { codes += code }
        }
        TapTapRelationLite.registerRelationLiteCallback(callback)
        try {
            TapTapRelationLite.showTapUserProfile("open-1008", "")
        } finally {
            // The callback is removed even if the call throws, so it cannot leak into later tests.
            // The assertion below expects it to have already received the code by then.
            TapTapRelationLite.unregisterRelationLiteCallback(callback)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Signed out, no activity may be started at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals(listOf(700001), codes)
    }
}
