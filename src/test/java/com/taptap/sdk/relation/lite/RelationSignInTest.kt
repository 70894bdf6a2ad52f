/*
 * Checks the list requests when the player may not use them: signed out, the request gets error
 * 700001 "not login"; signed in without user_friends, it gets 700002 "no user_friends scope". Each
 * test checks that the same code also reaches the general relation-lite listener, which is
 * registered before and removed after every test.
 */
package com.taptap.sdk.relation.lite

import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The list requests without a signed-in player, or without the friends scope. */
@RunWith(RobolectricTestRunner::class)
class RelationSignInTest {
    @get:Rule val relation = RelationServerRule(scopes = null)

    private val results = mutableListOf<Int>()
    private val listener = object : TapTapRelationLiteCallback {
        override fun onRelationLiteResult(code: Int) { results += code }
    }

    /**
     * Registered before each test so the codes from the request are captured.
     */
    @Before fun listen() = TapTapRelationLite.registerRelationLiteCallback(listener)

    @After fun stopListening() = TapTapRelationLite.unregisterRelationLiteCallback(listener)

    @Test fun loggedOutGives700001ToBothCallbacks() {
        // One request produces two results: the error on the request callback and the same code on
        // the registered listener.
        assertEquals("error 700001" to listOf("not login"), relationAnswer { TapTapRelationLite.getFriendsList("", it) })
        assertEquals(listOf(700001), results)
    }

    @Test fun withoutFriendsScopeGives700002() {
        // Signing in with only public_profile leaves out user_friends, the scope the lists need.
        TapTapLogin.loginWithScopes(arrayOf("public_profile"))
        assertEquals("error 700002" to listOf("no user_friends scope"), relationAnswer { TapTapRelationLite.getFollowingList("", it) })
        assertEquals(listOf(700002), results)
    }
}
