/*
 * Checks invite links opened after init against a recording listener: a team link carries its team
 * id, a link with a scheme other than the client's is refused, and registering the same listener
 * twice is refused. The duplicate case is checked through the business log and through single
 * delivery. The listener is removed after every test so it does not receive later tests' links.
 */
package com.taptap.sdk.relation.lite

import android.net.Uri
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteInviteCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Records the invites it receives. */
class RecordedInvites : TapTapRelationLiteInviteCallback {
    /**
     * One entry per invite, "game <openId> <unionId>" or "team <openId> <unionId> <teamId>", so
     * tests can compare whole lists.
     */
    val received = mutableListOf<String>()
    override fun onGameInviteReceived(openId: String, unionId: String) { received += "game $openId $unionId" }
    override fun onTeamInviteReceived(openId: String, unionId: String, teamId: String) {
        received += "team $openId $unionId $teamId"
    }
}

/** Invite links opened after init (client id shop01, so the scheme is tdsshop01). */
@RunWith(RobolectricTestRunner::class)
class RelationInviteTest {
    @get:Rule val relation = RelationServerRule()

    /**
     * JUnit makes a new test instance per test, so each test starts with an empty recorder.
     */
    private val invites = RecordedInvites()

    /**
     * TapTapRelationLite keeps registrations beyond this test instance, so the listener is removed
     * after every test.
     */
    @After fun stopListening() = TapTapRelationLite.unregisterRelationLiteInviteCallback(invites)

    @Test fun teamLinkCarriesItsTeamId() {
        TapTapRelationLite.registerRelationLiteInviteCallback(invites)
        assertTrue(TapTapRelationLite.openUrl(Uri.parse("tdsshop01://invite_team?open_id=open-1002&union_id=union-1002&team_id=t-7")))
        assertEquals(listOf("team open-1002 union-1002 t-7"), invites.received)
    }

    @Test fun foreignSchemeIsRefused() {
        TapTapRelationLite.registerRelationLiteInviteCallback(invites)
        // The scheme is "tds" plus the client id, so "tdsother" is refused: openUrl returns false
        // and nothing is delivered.
        assertFalse(TapTapRelationLite.openUrl(Uri.parse("tdsother://invite_game?open_id=open-1002")))
        assertEquals(emptyList<String>(), invites.received)
    }

    @Test fun duplicateRegistrationIsRefused() {
        TapTapRelationLite.registerRelationLiteInviteCallback(invites)
        TapTapRelationLite.registerRelationLiteInviteCallback(invites)
        // The second registration is logged as a start followed by a fail under one session id.
        assertLastCallTracked("registerRelationLiteInviteCallback", "fail")
        TapTapRelationLite.openUrl(Uri.parse("tdsshop01://invite_game?open_id=open-1003"))
        // A single entry shows the listener was kept once. The trailing space is the empty union
        // id of a link without union_id.
        assertEquals(listOf("game open-1003 "), invites.received)
    }
}
