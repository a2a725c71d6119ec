package com.norsaza.notelynxpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.norsaza.notelynxpro.stubs.OpenAIStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host: MainActivity from the launcher intent, with the OpenAI address on
 * the local stand-in server; a picture of the project list goes to target/screens/main.png.
 * Run only by its own command: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Started before the app, so the app's OpenAI requests reach the local server.
        OpenAIStubServer.start();
        MainActivity main = TestSupport.startMainWithUserGuide();
        View screen = main.getWindow().getDecorView();
        // Measuring and laying out at exactly 480 by 800 fixes the window's size, so the picture
        // is the same size on every run.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // With NATIVE graphics mode, set on the class, drawing fills the bitmap with real pixels.
        screen.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists; the result is not needed.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Project list: " + TestSupport.projectTitles(main) + "; picture: target/screens/main.png");
    }
}
