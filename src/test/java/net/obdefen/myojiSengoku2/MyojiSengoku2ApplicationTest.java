/*
 * Checks that starting the Application under Robolectric sets up billing, as its log shows, and
 * leaves the player unpaid.
 */
package net.obdefen.myojiSengoku2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyojiSengoku2ApplicationTest {
    /** The Application sets up billing against the store stand-in, which owns nothing: no premium. */
    @Test
    public void startsWithBillingAndStaysUnpaid() {
        MyojiSengoku2Application app = (MyojiSengoku2Application) RuntimeEnvironment.getApplication();

        boolean inventoryRead = false;
        // Scans the billing tag's log for the inventory query's success line; any matching entry
        // sets the flag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("billing")) {
            inventoryRead |= item.msg.equals("Query inventory was successful.");
        }
        assertTrue("billing set up and inventory read", inventoryRead);
        // isPremium holds text, so this compares against the string "0".
        assertEquals("0", app.isPremium);
    }
}
