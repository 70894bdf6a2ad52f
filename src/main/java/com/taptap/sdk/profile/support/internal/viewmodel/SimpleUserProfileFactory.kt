/*
 * Creates a new SimpleUserProfileViewModel on every call.
 */
package com.taptap.sdk.profile.support.internal.viewmodel

/**
 * Makes the profile view model with its default repository.
 */
internal class SimpleUserProfileFactory {
    fun create(): SimpleUserProfileViewModel = SimpleUserProfileViewModel()
}
