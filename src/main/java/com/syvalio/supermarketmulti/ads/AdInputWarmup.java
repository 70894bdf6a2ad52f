/*
 * Gives input focus back to the activity's content view when the welfare page opens, and swallows
 * any runtime failure.
 */
package com.syvalio.supermarketmulti.ads;

import android.app.Activity;
import android.view.View;

/** Input warm-up when the game's welfare page opens: the game window takes input focus again. */
final class AdInputWarmup {
    static void onWelfareOpened(Activity activity) {
        try {
            View content = activity.findViewById(android.R.id.content);
            // Focus is requested only when nothing in the content tree holds it, so a focus that
            // is already there is left alone.
            if (content != null && content.findFocus() == null) content.requestFocus();
        } catch (RuntimeException ignored) {
            // Best effort: a warm-up never breaks the welfare page.
        }
    }

    private AdInputWarmup() {}
}
