package com.calvabex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start here (README): the host's part only. Starts the stand-in feed server, launches
 * the launcher activity, prints the visible texts and saves a picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        View screen = activity.getWindow().getDecorView();
        waitFor(() -> visibleTexts(screen).size() > 8);
        // Time for the tile images, then one more pass of the main looper.
        Thread.sleep(1000);
        waitFor(() -> true);
        System.out.println("SCREEN: " + String.join(" | ", visibleTexts(screen)));
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture saved to target/screen.png");
    }
}
