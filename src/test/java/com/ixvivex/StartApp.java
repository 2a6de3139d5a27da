package com.ixvivex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixvivex.SingUp.ActivitySingUp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, as the host makes it: the API server stand-in on 127.0.0.1, the launcher
 * ActivitySingUp under Robolectric, ApiClient.URL_API pointed at the server. Prints the visible
 * texts of the screen and writes a PNG of it to target/start.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        ActivitySingUp activity = startApp().get();
        View screen = activity.getWindow().getDecorView();
        System.out.println("[start] API server: " + server.url());
        System.out.println("[start] screen " + activity.getClass().getName() + " shows:");
        for (String text : texts(screen))
            System.out.println("[start]   " + text);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("[start] picture of the screen: " + png.getAbsolutePath());
    }
}
