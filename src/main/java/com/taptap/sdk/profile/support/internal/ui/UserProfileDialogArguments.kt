/*
 * Serializable openId and unionId pair carried as JSON into the profile screen.
 */
package com.taptap.sdk.profile.support.internal.ui

import kotlinx.serialization.Serializable

@Serializable
internal data class UserProfileDialogArguments(
    val openId: String = "",
    val unionId: String = ""
)
