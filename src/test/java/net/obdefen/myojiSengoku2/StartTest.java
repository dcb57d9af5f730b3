/*
 * Launches the app the way the launcher does, checks that the title screen comes first, and checks
 * that start on a fresh install opens registration.
 */
package net.obdefen.myojiSengoku2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherReachesTitleAndFreshInstallStartsRegistration() {
        AppDriver app = AppDriver.launch();
        assertEquals(TopActivity.class, app.current().getClass());

        app.click("startButton");
        assertEquals(UserRegistActivity.class, app.current().getClass());
    }
}
