package com.draravex.exo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the stand-in server from stubs/, then the launcher activity in Robolectric
 * pointed at it; saves a screenshot of its window under target/. Not one of the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class StartApp extends AppHarness {

    @Test public void start() throws Exception {
        View window = launch().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File out = new File("target/lotv-start.png").getAbsoluteFile();
        try (FileOutputStream png = new FileOutputStream(out)) { shot.compress(Bitmap.CompressFormat.PNG, 100, png); }
        System.out.println("Stand-in server: " + server.base() + "\nScreenshot of the start: " + out);
    }
}
