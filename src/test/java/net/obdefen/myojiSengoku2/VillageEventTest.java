package net.obdefen.myojiSengoku2;

import static net.obdefen.myojiSengoku2.AppDriver.data;
import static net.obdefen.myojiSengoku2.AppDriver.user;
import static net.obdefen.myojiSengoku2.AppDriver.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.obdefen.util.string.IneCrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The village screen's event timer (A1–A22): each event fires when due, in the code's order, and opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class VillageEventTest {
    static final long DAY = 24L * 60 * 60 * 1000;

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static int today() {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
    }

    static void setTime(String key, long time) {
        user().insertDefaults(key, Long.toString(time));
    }

    static void place(int itemId, int x, int y) {
        user().insertBuilding(data().getItem(itemId), 1, x, y);
    }

    /**
     * A registered player past the tutorial on a fresh village screen, with the events that are due on every new
     * village (the visitor, the sage, today's login bonus, a sunny day) answered already.
     */
    static AppDriver village() {
        AppDriver app = AppDriver.registered().click("positive_button");
        prefs().edit().putBoolean("isTutorial", false).putInt("loginBonusDate", today()).commit();
        long now = System.currentTimeMillis();
        setTime("visitTime", now);
        setTime("godTime", now);
        setTime("sunnyDayTime", now);
        return app.click("menuVillageButton");
    }

    /** Runs one tick of the village's 5-second timer task, as its Timer thread does. */
    static AppDriver tick(AppDriver app) {
        ((VillageActivity) app.current()).timerTask.run();
        return app.settle();
    }

    static String dialogMessage(AppDriver app) {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ((TextView) app.view("message")).getText().toString() : "";
    }

    /** The festival fires from the timer once 10 days have passed since festivalTime, not before, also after the player left the village and came back, and opens its screen. */
    @Test
    public void eventFiresWhenDueAndNotBefore() {
        AppDriver app = village();
        place(676, 1, 1);
        setTime("festivalTime", System.currentTimeMillis() - 10 * DAY + 60000);
        tick(app);
        assertEquals("", dialogMessage(app));

        setTime("festivalTime", System.currentTimeMillis() - 10 * DAY - 1000);
        app.leaveAndReturn();
        tick(app);
        assertEquals("村で祭が開かれることになりました", dialogMessage(app));
        app.click("positive_button");
        assertEquals(FestivalActivity.class, app.current().getClass());
        assertTrue(Long.parseLong(user().getDefaults("festivalTime")) > System.currentTimeMillis() - 60000);
    }

    /** With the tea ceremony and the festival both due, the earlier branch (tea, code 118) is the one that shows. */
    @Test
    public void eventsFireInTheCodesOrder() {
        AppDriver app = village();
        place(676, 1, 1);
        place(647, 2, 1);
        tick(app);
        assertEquals("村で茶会が開かれることになりました", dialogMessage(app));
        app.click("positive_button");
        assertEquals(TeaActivity.class, app.current().getClass());
    }

    /** No event begins within 60 seconds of the last one (prefs lastEventTime). */
    @Test
    public void noEventWithinSixtySecondsOfTheLast() {
        AppDriver app = village();
        place(676, 1, 1);
        prefs().edit().putLong("lastEventTime", System.currentTimeMillis() - 30000).commit();
        tick(app);
        assertEquals("", dialogMessage(app));

        prefs().edit().putLong("lastEventTime", System.currentTimeMillis() - 61000).commit();
        tick(app);
        assertEquals("村で祭が開かれることになりました", dialogMessage(app));
    }

    /** The login bonus pays once on a new day (3000 on the 1st and 15th, else 500), and not again that day. */
    @Test
    public void loginBonusPaysOnceADay() {
        AppDriver app = village();
        prefs().edit().putInt("loginBonusDate", today() - 1).commit();
        int day = Calendar.getInstance().get(Calendar.DATE);
        long bonus = day == 1 || day == 15 ? 3000 : 500;

        tick(app);
        assertEquals(800 + bonus, IneCrypt.getInePoints(context()));
        assertEquals(today(), prefs().getInt("loginBonusDate", 0));
        app.click("positive_button");

        tick(app);
        assertEquals("", dialogMessage(app));
        assertEquals(800 + bonus, IneCrypt.getInePoints(context()));
    }

    /** Tax (code 122) comes from the timer once a country of Japan is under control, and pays 100 ine per country. */
    @Test
    public void taxComesForConqueredCountries() {
        AppDriver app = village();
        user().insertCountry(2, "陸奥", "2", 1);
        tick(app);
        assertEquals("制圧した国から年貢米が届きました", dialogMessage(app));
        app.click("positive_button");
        assertEquals(TaxActivity.class, app.current().getClass());

        app.click("nextButton");
        assertEquals(900L, IneCrypt.getInePoints(context()));
        app.click("nextButton");
        assertEquals(VillageActivity.class, app.current().getClass());
        assertTrue(prefs().getLong("lastEventTime", 0) > System.currentTimeMillis() - 60000);
    }

    /** Of the calendar events (A13–A19) the one whose yyyyMMdd % 7 is today's fires and opens its screen. */
    @Test
    public void todaysCalendarEventFires() {
        AppDriver app = village();
        int[] building = {691, 680, 628, 0, 660, 692, 0};
        String[] time = {"wellTime", "dangoTime", "fishTime", "sumoTime", "yabusameTime", "vegetableTime", "sunnyDayTime"};
        Class<?>[] screen = {WellActivity.class, DangoActivity.class, FishActivity.class, SumoActivity.class,
                YabusameActivity.class, VegetableActivity.class, SunnyDayActivity.class};
        int r = today() % 7;
        if (building[r] != 0) {
            place(building[r], 1, 1);
        }
        setTime(time[r], 0);
        tick(app);
        assertFalse(dialogMessage(app).isEmpty());
        app.click("positive_button");
        assertEquals(screen[r], app.current().getClass());
    }

    /** A ripe apricot tree (7 days after apricotTime) offers its harvest when tapped and opens ApricotActivity. */
    @Test
    public void ripeApricotTreeOpensItsHarvest() {
        AppDriver app = village();
        place(672, 1, 1);
        setTime("apricotTime", System.currentTimeMillis() - 8 * DAY);
        app.click("menuVillageButton");
        FrameLayout map = (FrameLayout) app.view("frameLayout");
        map.findViewWithTag("b,1,1").performClick();
        app.settle();
        assertEquals("収穫できるようになりました", dialogMessage(app));
        app.click("positive_button");
        assertEquals(ApricotActivity.class, app.current().getClass());

        app.click("nextButton");
        assertEquals(1, user().getItemCount(844));
        app.click("nextButton");
        assertEquals(VillageActivity.class, app.current().getClass());
    }
}
