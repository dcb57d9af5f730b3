/*
 * Opens the user database once and checks that its twelve tables exist and that a defaults value
 * written twice reads back as the later one.
 */
package net.obdefen.myojiSengoku2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyojiSengoku2UserDataTest {
    /** The first open creates the user tables; a defaults value is written and read back. */
    @Test
    public void createsTablesAndRoundTripsDefaults() {
        // Runs before getInstance, so the open seen here starts from a fresh process, as the
        // creation check needs.
        AppDriver.freshProcess();
        Context context = RuntimeEnvironment.getApplication();
        MyojiSengoku2UserData userData = MyojiSengoku2UserData.getInstance(context, context.getAssets());

        // Counts only the named tables in sqlite_master, so other tables do not change the
        // expected 12.
        assertEquals(12, DatabaseUtils.longForQuery(userData.getReadableDatabase(),
                "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name IN ('building', 'item', 'used_item',"
                        + " 'resident', 'country', 'villageHistory', 'ineHistory', 'officeRankHistory', 'ineUseHistory',"
                        + " 'mission', 'defaults', 'buttonLinkAccessTemp')", null));
        // A key never written reads back as null.
        assertNull(userData.getDefaults("spouseKind"));
        userData.insertDefaults("spouseKind", "2");
        // Writing the same key again replaces the value: 2 then 1 reads back as 1.
        userData.insertDefaults("spouseKind", "1");
        assertEquals("1", userData.getDefaults("spouseKind"));
    }
}
