/*
 * Opens invite links before the relation module is registered or the SDK is initialised, then
 * registers, initialises and adds a listener. It checks that exactly one held link, the newest, is
 * delivered when the listener registers. The class-level comment explains why this must run in its
 * own class.
 */
package com.taptap.sdk.relation.lite

import android.net.Uri
import com.taptap.sdk.initializer.TapTapSdk
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A link opened before the SDK init. Its own class: surefire forks a fresh JVM per class, so the
 * module has not been initialised yet when this runs.
 */
@RunWith(RobolectricTestRunner::class)
class RelationInviteBeforeInitTest {

    @Test fun linkBeforeInitIsHeldUntilAListenerRegisters() {
        // openUrl accepts both links even before init, returning true for each.
        assertTrue(TapTapRelationLite.openUrl(Uri.parse("tdsshop01://invite_game?open_id=open-1003")))
        assertTrue(TapTapRelationLite.openUrl(Uri.parse("tdsshop01://invite_game?open_id=open-1002&union_id=union-1002")))
        // The order is register module, init, then register the listener; the held link is
        // expected to be delivered during the listener registration.
        TapTapRelationLite.registerModule()
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions(RelationServerRule.CLIENT_ID, "token"))
        val invites = RecordedInvites()
        TapTapRelationLite.registerRelationLiteInviteCallback(invites)
        // Only the newest undelivered link is held.
        assertEquals(listOf("game open-1002 union-1002"), invites.received)
    }
}
