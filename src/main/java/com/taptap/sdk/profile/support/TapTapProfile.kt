/*
 * Opens the profile card screen for one user from anywhere: it starts the activity from the kit's
 * stored context with both ids packed into the intent.
 */
package com.taptap.sdk.profile.support

import android.content.Intent
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.profile.support.internal.ui.UserProfileActivity
import com.taptap.sdk.profile.support.internal.ui.UserProfileDialogArguments

/**
 * Entry point of the profile module: opens the profile card of the user given by openId or
 * unionId.
 */
object TapTapProfile {

    /**
     * JvmStatic lets Java call this without the object instance.
     */
    @JvmStatic
    fun showProfile(openId: String, unionId: String) {
        // The application context has no task of its own, so the activity needs NEW_TASK.
        TapTapKit.context.startActivity(
            UserProfileActivity.createIntent(UserProfileDialogArguments(openId, unionId))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
