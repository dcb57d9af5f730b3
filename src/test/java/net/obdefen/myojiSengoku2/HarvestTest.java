package net.obdefen.myojiSengoku2;

import static net.obdefen.myojiSengoku2.AppDriver.data;
import static net.obdefen.myojiSengoku2.AppDriver.user;
import static net.obdefen.myojiSengoku2.AppDriver.prefs;
import static net.obdefen.myojiSengoku2.VillageEventTest.context;
import static net.obdefen.myojiSengoku2.VillageEventTest.setTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rice fields (HarvestActivity, Harvest2Activity): sprouting, harvesting, withering, saving, menus. */
@RunWith(RobolectricTestRunner.class)
public class HarvestTest {
    private static final String FULL = "111111111111111111111111111111";
    private static final String EMPTY = "nnnnnnnnnnnnnnnnnnnnnnnnnnnnnn";

    /** Touches the field where the given slot's plant stands, as a finger would. */
    private static void touch(AppDriver app, List<Map> ine, int slot) {
        int x = Integer.parseInt(ine.get(slot).get("x").toString()) + 1;
        int y = Integer.parseInt(ine.get(slot).get("y").toString()) - 1;
        app.view("frameLayout").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        app.settle();
    }

    private static long ine() {
        return IneCrypt.getInePoints(context());
    }

    /** A new field 1 stands full; touching a plant harvests it for its points and writes the ine history. */
    @Test
    public void harvestRaisesIne() {
        AppDriver app = VillageEventTest.village().click("harvestButton");
        HarvestActivity field = (HarvestActivity) app.current();
        touch(app, field.ine, 29);
        touch(app, field.ine, 0);

        assertEquals(800 + 100 + 10, ine());
        assertEquals("910稲", ((FontFitTextView) app.view("ineTextView")).getText().toString());
        assertEquals(2, user().getIneHistory().size());
        app.click("villageButton");
        assertEquals('n', prefs().getString("ineFace", "").charAt(29));
    }

    /** Field 2 opens from field 1 only while a second-harvest item (effect 24) is active, and harvests the same way. */
    @Test
    public void secondFieldOpensWithItsItem() {
        AppDriver app = VillageEventTest.village().click("harvestButton").click("harvestButton");
        assertEquals(HarvestActivity.class, app.current().getClass());

        user().insertUsedItem(data().getItem(11));
        app.click("villageButton").click("harvestButton").click("harvestButton");
        Harvest2Activity field = (Harvest2Activity) app.current();
        touch(app, field.ine, 10);
        assertEquals(800 + 20, ine());
        app.click("harvestButton");
        assertEquals(HarvestActivity.class, app.current().getClass());
        assertEquals('n', prefs().getString("ineFace2", "").charAt(10));
    }

    /** Away more than 24 hours without manure, every plant withers to ine0, which is saved and gives nothing. */
    @Test
    public void plantsWitherWhileAway() {
        AppDriver app = VillageEventTest.village();
        prefs().edit().putString("ineFace", FULL).commit();
        setTime("lastCommingUpTime", System.currentTimeMillis() - 25 * VillageEventTest.DAY);
        app.click("harvestButton");
        touch(app, ((HarvestActivity) app.current()).ine, 3);

        assertEquals(800, ine());
        app.click("villageButton");
        assertEquals("000n00000000000000000000000000", prefs().getString("ineFace", ""));
    }

    /**
     * While away, field 1 regrows at its sprout rate (30 plants in 30 × 7.5 s / (1 + speed)): with the +50% speed item
     * (18) active, an empty field is full again after 151 s.
     */
    @Test
    public void fieldRegrowsAtItsSproutRateWhileAway() {
        AppDriver app = VillageEventTest.village();
        user().insertUsedItem(data().getItem(18));
        prefs().edit().putString("ineFace", EMPTY).commit();
        setTime("lastCommingUpTime", System.currentTimeMillis() - 151000);
        app.click("harvestButton");

        for (Map slot : ((HarvestActivity) app.current()).ine) {
            assertTrue(slot.get("face").toString().matches("ine[1-4]"));
        }
    }

    /** A field that was left stops sprouting: its timers no longer rewrite the saved field. */
    @Test
    public void closedFieldStopsChangingIneFace() throws Exception {
        AppDriver app = VillageEventTest.village().click("harvestButton").click("villageButton");
        prefs().edit().putString("ineFace", FULL).commit();
        Thread.sleep(3000);
        app.settle();
        assertEquals(FULL, prefs().getString("ineFace", ""));
    }

    /** The field's add-menu: the sound button switches prefs music off, the title button leads to the title screen. */
    @Test
    public void fieldMenus() {
        AppDriver app = VillageEventTest.village().click("harvestButton").click("addMenuButton").click("addMenuSoundButton");
        assertEquals("0", prefs().getString("music", "1"));
        app.click("addMenuTitleButton").click("positive_button");
        assertEquals(TopActivity.class, app.current().getClass());
    }
}
