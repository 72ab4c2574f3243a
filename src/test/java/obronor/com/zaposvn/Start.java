/*
 * Starts a local server on a free port and points the app at it through the pos.server property,
 * which must be set before the activity is built. It then sets up the login activity under
 * Robolectric with native graphics, draws its whole window into a bitmap of the window's size
 * after setup, and writes that bitmap as a PNG file.
 */
package obronor.com.zaposvn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/** The start (README): the stand-in server, then the app's launcher under Robolectric, its screen saved to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        System.setProperty("pos.server", new StandInServer(0).start().baseUrl());
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = a.getWindow().getDecorView().getRootView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(new File("target", "start.png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
