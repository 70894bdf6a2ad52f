/*
 * Drives the relation screens the way a game does and checks them through their views and the
 * server's records. The base class opens an entry point and builds the activity from the intent it
 * started, keeping every controller so screens can be recreated and always destroyed after a test.
 * Its helpers find views by id in layout order, tap a row by the name it shows, and pump the main
 * looper until a condition holds or ten seconds pass. Subclasses supply the server rule with their
 * own data: default, ten mutual friends or none.
 */
package com.taptap.sdk.relation.lite.internal.ui

import android.app.Activity
import android.app.DialogFragment
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.RelationServerRule
import com.taptap.sdk.relation.lite.TapTapRelationLite
import com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Starts the relation screens as the game does and drives them by their views. */
abstract class RelationScreens {
    abstract val relation: RelationServerRule
    /**
     * Every built activity's controller, so recreate() can find it and closeScreens() can destroy
     * it.
     */
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    /**
     * Destroys the screens, then lets their cancelled collectors finish on the main looper: Robolectric
     * empties that queue after each test, and a collector left there would hold the data store's flows.
     */
    @After fun closeScreens() {
        // Screens already destroyed are skipped, so calling this in the middle of a test and again
        // after it does not destroy an activity twice.
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        // Five rounds of 20 ms looper time and a 10 ms real sleep let the cancelled collectors run
        // their last main-thread work.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10) }
    }

    /** Runs [open] (a call of the entry object) and builds the activity it asked for. */
    protected fun start(open: () -> Unit): Activity {
        open()
        // The entry call only records the intent; building from it is what actually creates the
        // screen.
        return build(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    /** Recreates [activity] from its saved state, as after its process was killed, and gives the new one. */
    protected fun recreate(activity: Activity): Activity = controllers.single { it.get() === activity }.recreate().get()

    /**
     * The class is taken from the intent's component, so this builds whichever screen the SDK
     * chose, for example RelationDialogActivity in landscape.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun build(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().also { controllers += it }.get()

    /** Pumps the main looper (frames included) until [done] holds; repository answers come from other threads. */
    protected fun waitFor(what: String, done: () -> Boolean) {
        // A ten-second deadline; check throws IllegalStateException with the message when it is
        // passed.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Advancing looper time by 20 ms runs delayed tasks and frame callbacks as well as
            // posted ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /**
     * Depth-first, including hidden views; the activity overload below filters to shown ones.
     */
    protected fun views(root: View, id: Int): List<View> =
        if (root.id == id) listOf(root)
        else (root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it), id) } }.orEmpty()

    /** The shown views with [id], in layout order, e.g. the check marks of the friend rows. */
    protected fun views(activity: Activity, id: Int) = views(activity.window.decorView, id).filter { it.isShown }

    /** Texts of the shown views with [id], e.g. the names in the friend rows. */
    protected fun texts(activity: Activity, id: Int) = views(activity, id).map { (it as TextView).text.toString() }

    /** Taps the friend row showing [name]. */
    protected fun tapRow(activity: Activity, nameId: Int, name: String) {
        // The name text is matched exactly. The walk then climbs to the nearest ancestor with a
        // click listener, the row itself, and taps it.
        var row = views(activity.window.decorView, nameId).first { (it as TextView).text == name }
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
    }

    /**
     * A copy taken under the server's lock, so assertions do not race its request threads.
     */
    protected fun shared(): List<JsonObject> = synchronized(relation.server) { relation.server.sharedMessages.toList() }

    protected fun follows(id: String) = synchronized(relation.server) { (relation.server.me to id) in relation.server.follows }

    protected fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    protected fun latestToast(): String? {
        // Toasts are shown through the main looper, so it is idled before the latest toast text is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }
}

@RunWith(RobolectricTestRunner::class)
class RelationScreensTest : RelationScreens() {
    @get:Rule override val relation = RelationServerRule()

    /**
     * The expected names in layout order over both friend pages. The third row shows the alias 美美,
     * while a search for 小 shows 小美.
     */
    private val names = listOf("阿花", "老李", "美美") // a row shows the alias where there is one

    @Test fun portraitInviteSendsOneGameInvitePerPickedFriendAndCloses() {
        val activity = start { TapTapRelationLite.inviteGame() }
        waitFor("first page") { texts(activity, R.id.portrait_invite_list_name).containsAll(names.take(2)) }
        tapRow(activity, R.id.portrait_invite_list_name, "阿花")
        tapRow(activity, R.id.portrait_invite_list_name, "老李")
        activity.findViewById<EditText>(R.id.portrait_invite_send_edit).setText("来开店")
        activity.findViewById<View>(R.id.portrait_invite_send_button).performClick()

        // Both messages must reach the server and the screen must be finishing; either alone keeps
        // the wait going.
        waitFor("two messages and the close") { shared().size == 2 && activity.isFinishing }
        // The message threads are the user ids of the two picked friends, whose order is not
        // checked.
        assertEquals(setOf("1002", "1003"), shared().map { it.text("thread_id") }.toSet())
        shared().forEach {
            assertEquals("来开店", it.text("contents"))
            assertTrue(it.text("sharing"), it.text("sharing").contains("\"type\":\"game_invite\""))
        }
    }

    @Test fun landscapeTeamInviteSendsTeamInviteWithTheTeamId() {
        // Switching the qualifiers to landscape makes the entry point open the dialog-style
        // activity with the landscape list.
        RuntimeEnvironment.setQualifiers("+land")
        val activity = start { TapTapRelationLite.inviteTeam("team-42") }
        assertEquals("RelationDialogActivity", activity.javaClass.simpleName)
        waitFor("friends") { "老李" in texts(activity, R.id.landscape_invite_list_name) }
        tapRow(activity, R.id.landscape_invite_list_name, "老李")
        activity.findViewById<View>(R.id.landscape_lite_invite_send_button).performClick()

        waitFor("the message") { shared().size == 1 }
        val sharing = shared().single().also { assertEquals("1003", it.text("thread_id")) }.text("sharing")
        assertTrue(sharing, sharing.contains("\"type\":\"team_invite\"") && sharing.contains("\"team_id\":\"team-42\""))
    }

    @Test fun userCardFollowsAndUnfollowsAfterConfirmation() {
        // The profile page is opened directly with the activity's extras: target page, open id and
        // an empty union id.
        val intent = Intent().setClassName(RuntimeEnvironment.getApplication(), "com.taptap.sdk.relation.lite.internal.RelationDialogActivity")
            .putExtra("KEY_TARGET_PAGE", TapRelationLiteInternal.PAGE_USER_PROFILE).putExtra("KEY_OPEN_ID", "open-1006").putExtra("KEY_UNION_ID", "")
        val activity = build(intent)
        val follow = activity.findViewById<TextView>(R.id.profile_follow_button)
        // Waits until the name is loaded and the follow button is visible, so the button's text is
        // the loaded state.
        waitFor("the card") { texts(activity, R.id.profile_user_name) == listOf("粉丝乙") && follow.isShown }
        assertEquals("关注", follow.text.toString())

        follow.performClick()
        val actions = activity.findViewById<View>(R.id.profile_user_action_container)
        // Following a user who already follows the player makes the relation mutual, so the action
        // container replaces the follow button.
        waitFor("mutual actions") { actions.isShown && !follow.isShown }
        assertTrue(follows("1006"))

        activity.findViewById<View>(R.id.profile_unfollow_container).performClick()
        // The confirmation is a DialogFragment added under the empty tag.
        waitFor("the confirmation") { activity.fragmentManager.findFragmentByTag("") != null }
        val dialog = activity.fragmentManager.findFragmentByTag("") as DialogFragment
        dialog.dialog.findViewById<View>(R.id.btn_confirm).performClick()

        // The wait covers the button's return, its text and the dialog's removal, then the follow
        // is checked gone on the server.
        waitFor("unfollowed") { follow.isShown && follow.text.toString() == "关注" && !dialog.isAdded }
        assertFalse(follows("1006"))
    }

    @Test fun loadMoreAppendsTheSecondPageOnce() {
        val activity = start { TapTapRelationLite.inviteGame() }
        waitFor("both pages") { texts(activity, R.id.portrait_invite_list_name).size == 3 }
        // Extra looper time after the third name appears gives a duplicate load-more a chance to
        // append, which the exact list would then catch.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10) }
        assertEquals(names, texts(activity, R.id.portrait_invite_list_name))
    }

    @Test fun recreatedInviteScreensHoldOneListEach() {
        // After recreation each screen must hold exactly one list view, not one restored and one
        // newly made.
        val portrait = recreate(start { TapTapRelationLite.inviteGame() })
        assertEquals(1, views(portrait.window.decorView, R.id.portrait_invite_list_rv).size)
        RuntimeEnvironment.setQualifiers("+land")
        val landscape = recreate(start { TapTapRelationLite.inviteTeam("team-42") })
        assertEquals(1, views(landscape.window.decorView, R.id.landscape_lite_invite_list_rv).size)
    }

    @Test fun anInviteListWhoseViewIsMadeAgainShowsEveryFriendOnce() {
        for ((orientation, nameId) in listOf("+port" to R.id.portrait_invite_list_name, "+land" to R.id.landscape_invite_list_name)) {
            RuntimeEnvironment.setQualifiers(orientation)
            val activity = start { TapTapRelationLite.inviteGame() }
            waitFor("both pages") { texts(activity, nameId).size == 3 }
            // Detached and attached again, the same fragment makes a new view.
            val fragment = activity.fragmentManager.fragments.single()
            // Detaching and attaching the same fragment makes it create its view again, while the
            // fragment keeps its state.
            activity.fragmentManager.beginTransaction().detach(fragment).commitNow()
            activity.fragmentManager.beginTransaction().attach(fragment).commitNow()
            // At least three rather than exactly three, so duplicated rows are still reached and
            // then caught by the exact comparison below.
            waitFor("both pages again") { texts(activity, nameId).size >= 3 }
            repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10) }
            assertEquals(names, texts(activity, nameId))
            // Each orientation's screen is closed before the next one is built; the @After call
            // then skips it as already destroyed.
            closeScreens()
        }
    }

    @Test fun searchNarrowsByNameAndCancelRestores() {
        val activity = start { TapTapRelationLite.inviteGame() }
        waitFor("both pages") { texts(activity, R.id.portrait_invite_list_name).size == 3 }
        // The field is focused before typing, as when a player taps into it.
        activity.findViewById<EditText>(R.id.search_edit).apply { requestFocus(); setText("小") }
        waitFor("the match") { texts(activity, R.id.portrait_invite_list_name) == listOf("小美") }

        // Cancel must bring back the whole list in its original order.
        activity.findViewById<View>(R.id.search_cancel).performClick()
        waitFor("the whole list") { texts(activity, R.id.portrait_invite_list_name) == names }
    }
}

/** [count] mutual friends of the player 1001, all on one page. */
private fun friends(count: Int) = buildString {
    append("""{"me":"1001","page_size":20,"users":[{"sdk_user_id":"1001","open_id":"open-1001","name":"店长"}""")
    for (i in 1..count) append(""",{"sdk_user_id":"${2000 + i}","open_id":"open-${2000 + i}","name":"友$i"}""")
    append("""],"follows":[""").append((1..count).joinToString(",") { """["1001","${2000 + it}"],["${2000 + it}","1001"]""" })
    append("]}")
}

@RunWith(RobolectricTestRunner::class)
class RelationScreensTenFriendsTest : RelationScreens() {
    /**
     * Ten friends with a page size of 20, so every friend is on the first page.
     */
    @get:Rule override val relation = RelationServerRule(data = friends(10))

    @Test fun emptySendAndTenthPickAreRefused() {
        val activity = start { TapTapRelationLite.inviteGame() }
        waitFor("ten friends") { texts(activity, R.id.portrait_invite_list_name).size == 10 }
        // Sending with nothing picked is refused with a toast.
        activity.findViewById<View>(R.id.portrait_invite_send_button).performClick()
        assertEquals("请至少选择一位好友", latestToast())

        (1..10).forEach { tapRow(activity, R.id.portrait_invite_list_name, "友$it") }
        assertEquals("最多选择9位好友", latestToast())
        // Names and check marks are paired by position, both in layout order, and only the
        // selected names are kept.
        val picked = texts(activity, R.id.portrait_invite_list_name)
            .zip(views(activity, R.id.portrait_invite_list_check).map { it.isSelected }).filter { it.second }.map { it.first }
        assertEquals((1..9).map { "友$it" }, picked)
        // The refused send and the refused pick must not send any message.
        assertTrue(shared().isEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
class RelationScreensNoFriendsTest : RelationScreens() {
    /**
     * Zero friends leaves only the player in the data, with no follows.
     */
    @get:Rule override val relation = RelationServerRule(data = friends(0))

    @Test fun noFriendsShowsTheEmptyTips() {
        val activity = start { TapTapRelationLite.inviteGame() }
        waitFor("the empty tips") { texts(activity, R.id.empty_tips_title) == listOf("你还没有好友") }
        // With no friends, the list and the search bar are both hidden and only the empty tips
        // show.
        assertFalse(activity.findViewById<View>(R.id.portrait_invite_list_rv).isShown)
        assertFalse(activity.findViewById<View>(R.id.portrait_invite_search_widget).isShown)
    }
}
