/*
 * Prepares each test with a fresh local relation server and an SDK pointed at it. Before the test
 * it starts the server on its data and redirects the SDK's base URL to it. It then registers
 * relation-lite before initialising the SDK and signs in with the given scopes unless they are
 * null. Afterwards it signs out and stops the server.
 */
package com.taptap.sdk.relation.lite

import com.taptap.sdk.initializer.TapTapSdk
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.extensions.baseUrl
import com.taptap.sdk.login.TapTapLogin
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import relationserver.RelationServer

/**
 * The relation server replacement on a free loopback port, the SDK initialised with relation-lite
 * (client id [CLIENT_ID]) and, unless [scopes] is null, the player signed in with those scopes.
 */
class RelationServerRule(
    private val scopes: Array<String>? = arrayOf("public_profile", "user_friends"),
    private val data: String = RelationServer.defaultData(),
) : ExternalResource() {
    /**
     * Set in before(); tests read it, under its lock, for the follows, shared messages and synced
     * relationships.
     */
    lateinit var server: RelationServer

    override fun before() {
        server = RelationServer(data).start()
        // The base URL is switched before init, so every SDK request in the test goes to the
        // loopback server.
        baseUrl = server.baseUrl
        // The module is registered before TapTapSdk.init, the same order
        // RelationInviteBeforeInitTest uses.
        TapTapRelationLite.registerModule()
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions(CLIENT_ID, "token"))
        scopes?.let { TapTapLogin.loginWithScopes(it) }
    }

    override fun after() {
        // Signing out before stopping the server leaves the next test's rule with no signed-in
        // player unless it asks for one.
        TapTapLogin.logout()
        server.stop()
    }

    companion object {
        /**
         * Also fixes the invite link scheme, "tds" + CLIENT_ID.
         */
        const val CLIENT_ID = "shop01"
    }
}
