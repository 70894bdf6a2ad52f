/*
 * Launches GameActivity under Robolectric, renders its decor view into an ARGB_8888 bitmap the
 * size of the window, and writes that bitmap as a PNG. It asserts nothing; the image file is its
 * only output.
 */
package com.syvalio.supermarketmulti;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: starts the launcher activity under Robolectric and saves its window
 * as target/game-screen.png (native graphics). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {
    @Test public void start() throws Exception {
        ActivityController<GameActivity> controller =
                Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true);
        View window = controller.get().getWindow().getDecorView();
        // createBitmap throws when the width or height is 0, so this relies on setup() having laid
        // out the window.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The relative path resolves against the working directory. FileOutputStream throws if the
        // target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/game-screen.png")) {
            // The quality value 100 is ignored for PNG, which is lossless.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
