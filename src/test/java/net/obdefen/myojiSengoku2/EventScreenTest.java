package net.obdefen.myojiSengoku2;

import static net.obdefen.myojiSengoku2.AppDriver.data;
import static net.obdefen.myojiSengoku2.AppDriver.user;
import static net.obdefen.myojiSengoku2.AppDriver.prefs;
import static net.obdefen.myojiSengoku2.VillageEventTest.context;
import static net.obdefen.myojiSengoku2.VillageEventTest.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The event screens, each opened as the village opens it (the OK of its event dialog): the first tap gives the
 * reward and writes the history row, the second returns to the village and records lastEventTime.
 */
@RunWith(RobolectricTestRunner.class)
public class EventScreenTest {
    /** Answers OK to the village's event dialog with the given code, which stamps its time and opens its screen. */
    private static AppDriver open(AppDriver app, int code, Bundle params, Class<?> screen) {
        ((VillageActivity) app.current()).onMyDialogSucceeded(code, DialogInterface.BUTTON_POSITIVE, params);
        app.settle();
        assertEquals(screen, app.current().getClass());
        return app;
    }

    private static Bundle tree(int itemId) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);
        return params;
    }

    /** Leaves the screen with its second tap: back on the village, with lastEventTime just written. */
    private static void leave(AppDriver app) {
        prefs().edit().putLong("lastEventTime", 0).commit();
        app.click("nextButton");
        assertEquals(VillageActivity.class, app.current().getClass());
        assertTrue(prefs().getLong("lastEventTime", 0) > System.currentTimeMillis() - 60000);
    }

    private static int count(int... itemIds) {
        int sum = 0;
        for (int id : itemIds) {
            sum += user().getItemCount(id);
        }
        return sum;
    }

    private static List<Integer> used() {
        List<Integer> ids = new ArrayList<>();
        for (Object item : user().getUsedItems()) {
            ids.add((Integer) ((Map) item).get("item_id"));
        }
        return ids;
    }

    /** Dango, fish: one gift; well, vegetables and the three fruit trees: one gift per building of theirs. */
    @Test
    public void giftScreensGiveTheirItems() {
        AppDriver app = VillageEventTest.village();
        int[] buildings = {680, 628, 691, 692, 670, 671, 672};
        for (int i = 0; i < buildings.length; i++) {
            place(buildings[i], i, 1);
            place(buildings[i], i, 2);
        }
        Object[][] screens = {
                {120, null, DangoActivity.class, new int[] {903}, 1},
                {129, null, FishActivity.class, new int[] {853}, 1},
                {133, null, WellActivity.class, new int[] {904}, 2},
                {121, null, VegetableActivity.class, new int[] {905, 906, 907, 908}, 2},
                {134, tree(670), OrangeActivity.class, new int[] {838}, 2},
                {134, tree(671), PeachActivity.class, new int[] {841}, 2},
                {134, tree(672), ApricotActivity.class, new int[] {844}, 2}};
        for (Object[] screen : screens) {
            open(app, (Integer) screen[0], (Bundle) screen[1], (Class<?>) screen[2]).click("nextButton");
            assertEquals(screen[2].toString(), screen[4], count((int[]) screen[3]));
            Map history = (Map) user().getVillageHistory().get(0);
            assertEquals("15", history.get("history_kind"));
            assertTrue(history.get("message").toString().startsWith("村人から"));
            leave(app);
        }
    }

    /**
     * The gatherings (No, tea, festival, yabusame, sumo, uta) each record their used item, which raises the villagers'
     * satisfaction: 100+100+80+80+20+150 gives level 5, with one gift (items 17–22) on reaching level 3.
     */
    @Test
    public void gatheringsRaiseSatisfaction() {
        AppDriver app = VillageEventTest.village();
        Object[][] screens = {
                {117, NoActivity.class, 911}, {118, TeaActivity.class, 912}, {119, FestivalActivity.class, 913},
                {127, YabusameActivity.class, 914}, {128, SumoActivity.class, 917}, {130, UtaActivity.class, 915}};
        for (int i = 0; i < screens.length; i++) {
            Object[] screen = screens[i];
            open(app, (Integer) screen[0], null, (Class<?>) screen[1]);
            assertTrue(used().contains(screen[2]));
            app.click("nextButton");
            assertEquals(i + 1, user().getVillageHistory("27").size());
            leave(app);
        }
        assertEquals(5, prefs().getInt("satisfactionLevel", 0));
        assertEquals(1, count(17, 18, 19, 20, 21, 22));
        assertEquals(4, user().getVillageHistory("20").size());
    }

    /** Sunny day and the red-haired visitors start their one-day growth boosts; a villager and a famous visitor give gifts. */
    @Test
    public void visitorsAndBoosts() {
        AppDriver app = VillageEventTest.village();
        open(app, 131, null, SunnyDayActivity.class).click("nextButton");
        assertTrue(used().contains(916));
        leave(app);
        open(app, 114, null, ComeOverActivity.class).click("nextButton");
        assertTrue(used().contains(28));
        leave(app);

        open(app, 124, null, VillagerActivity.class).click("nextButton");
        assertEquals(1, count(java.util.stream.IntStream.rangeClosed(870, 902).toArray()));
        leave(app);

        Map famous = data().getComeFamous(1);
        Bundle params = new Bundle();
        params.putInt("comeFamousId", 1);
        params.putString("myoji", famous.get("myoji").toString());
        params.putString("namae", famous.get("namae").toString());
        params.putInt("item_id", Integer.parseInt(famous.get("item_id").toString()));
        open(app, 125, params, ComeFamousActivity.class).click("nextButton");
        long gain = IneCrypt.getInePoints(context()) - 800;
        assertTrue(gain >= 100 && gain < 300 || user().getItemCount(Integer.parseInt(famous.get("item_id").toString())) == 1);
        app.click("okButton");
        assertEquals(VillageActivity.class, app.current().getClass());
    }
}
