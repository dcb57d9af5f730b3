package net.obdefen.myojiSengoku2;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android's launcher does (README: the start command), runs the steps given in -Dsteps, prints the
 * screen that shows with its texts and buttons, and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppDriver app = AppDriver.launch().run(System.getProperty("steps", ""));
        System.out.println(app.describe());
        app.snapshot(new File("target/screen.png"));
    }
}
