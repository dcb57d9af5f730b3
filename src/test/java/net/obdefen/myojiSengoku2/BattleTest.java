package net.obdefen.myojiSengoku2;

import static net.obdefen.myojiSengoku2.AppDriver.data;
import static net.obdefen.myojiSengoku2.JapanTest.ended;
import static net.obdefen.myojiSengoku2.AppDriver.prefs;
import static net.obdefen.myojiSengoku2.AppDriver.user;
import static net.obdefen.myojiSengoku2.JapanTest.winBattle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BattleTest {

    /** A registered player who has finished the tutorial (whose end removes these keys), back in the village with its event timer running. */
    static AppDriver pastTutorial() {
        AppDriver app = AppDriver.registered().click("positive_button");
        prefs().edit().remove("isTutorial").remove("tutorialScene").commit();
        app.click("menuMoveButton").click("villageButton");
        ShadowDialog.reset(); // the move dialog stays recorded after its screen is gone
        return app;
    }

    /** Marks the village's other timed events as just done, so the event timer's next tick is the one wanted. */
    static void quietOtherEvents() {
        String now = Long.toString(System.currentTimeMillis());
        for (String key : new String[] {"battleTime", "visitTime", "lastCommingUpTime", "imperialTime", "godTime", "southSeaTime", "missionaryTime"}) {
            user().insertDefaults(key, now);
        }
    }

    /** Waits for the village's 5-second event tick to show its dialog with the given message (after the day's login bonus), and answers OK. */
    static AppDriver event(AppDriver app, String message) {
        app.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        if (((TextView) app.view("message")).getText().toString().contains("ログイン特典")) {
            app.click("positive_button");
            ShadowDialog.reset();
            return event(app, message);
        }
        assertEquals(message, ((TextView) app.view("message")).getText().toString());
        return app.click("positive_button");
    }

    /** Answers the village's foreign-invasion dialog (111 Ming, 132 Nanban) as its OK would; the timer picks them one time in ten. */
    static AppDriver invasion(AppDriver app, int code) {
        ((VillageActivity) app.current()).onMyDialogSucceeded(code, DialogInterface.BUTTON_POSITIVE, null);
        app.settle();
        ShadowDialog.reset(); // the village's tutorial dialog stays recorded after its screen is gone
        return app;
    }

    /** The event timer's raid: won by taps, answered, back in the village with the victory recorded. */
    @Test
    public void villageRaidWonFromEventTimer() {
        AppDriver app = pastTutorial();
        quietOtherEvents();
        user().insertDefaults("battleTime", "0");
        user().insertResident("佐藤", 10, "5", "0", "0");
        event(app, "村に敵が現れました");
        assertEquals(BattleActivity.class, app.current().getClass());

        winBattle(app).clickText("OK");
        if (app.current() instanceof BattleActivity && ((TextView) app.view("message")).getText().toString().contains("住みたい")) {
            app.clickText("断る");
        }
        app.click("positive_button");

        assertEquals(VillageActivity.class, app.current().getClass());
        assertTrue(!user().getVillageHistory("10").isEmpty());
    }

    /** Escaping the Ming invasion when nobody can be taken goes back to the village. */
    @Test
    public void chinaEscapeWithNobodyTakenGoesHome() {
        AppDriver app = AppDriver.registered();
        prefs().edit().putInt("officeRank", 297).commit();
        invasion(app, 111);
        assertEquals(ChinaBattleActivity.class, app.current().getClass());

        app.click("escapeButton");

        assertEquals(VillageActivity.class, app.current().getClass());
    }

    /** The Ming enemy's hits are its offense against the player's defense: a well-armoured village barely loses gauge. */
    @Test
    public void chinaEnemyDamageMeetsPlayersDefense() {
        AppDriver app = AppDriver.registered();
        prefs().edit().putInt("officeRank", 297).commit();
        user().insertItem(data().getItem(20), 1000);
        user().fitItem(20, "1");
        invasion(app, 111);
        app.click("startButton");
        ViewGroup village = (ViewGroup) app.view("villageGaugeFrameLayout");
        int full = village.getChildAt(0).getWidth();
        app.await(() -> ((ChinaBattleActivity) app.current()).turn >= 2);

        assertTrue(app.current() instanceof ChinaBattleActivity);
        assertTrue(village.getChildAt(0).getWidth() > full / 2);
    }

    /** The third Ming victory gives the last token and the Ming envoy, whose letter (item 26) becomes active. */
    @Test
    public void chinaThirdWinBringsEnvoyAndLetter() {
        AppDriver app = AppDriver.registered();
        prefs().edit().putInt("officeRank", 297).commit();
        user().insertItem(data().getItem(800));
        user().insertItem(data().getItem(801));
        invasion(app, 111);

        winBattle(app).clickText("OK").click("okButton");
        assertTrue(user().isOwnedItem(802));
        assertEquals(ChinaEnvoyActivity.class, app.current().getClass());
        app.click("nextButton").click("nextButton");

        assertEquals(VillageActivity.class, app.current().getClass());
        assertTrue(user().getIncreaseItems().toString().contains("item_id=26"));
    }

    /** A Ming defeat with nobody to take still ends in the village. */
    @Test
    public void chinaLostWithNobodyTakenGoesHome() {
        AppDriver app = AppDriver.registered();
        prefs().edit().putInt("officeRank", 297).commit();
        user().insertResident("鈴木", 5000, "5", "0", "1");
        invasion(app, 111);
        app.click("startButton");

        ended(app);
        user().deleteMyoji("鈴木"); // the village draws a figure per building, and this test's village has few buildings
        app.click("positive_button");

        assertEquals(VillageActivity.class, app.current().getClass());
    }

    /** The tenth Nanban helmet brings the Pope's envoy, whose letter (item 27) becomes active. */
    @Test
    public void romaTenthWinBringsEnvoyAndLetter() {
        AppDriver app = AppDriver.registered();
        prefs().edit().putInt("officeRank", 300).commit();
        user().insertItem(data().getItem(836), 9);
        invasion(app, 132);
        assertEquals(RomaBattleActivity.class, app.current().getClass());

        winBattle(app).clickText("OK").click("okButton");
        assertEquals(RomaEnvoyActivity.class, app.current().getClass());
        app.click("nextButton").click("nextButton");

        assertEquals(VillageActivity.class, app.current().getClass());
        assertTrue(user().getIncreaseItems().toString().contains("item_id=27"));
    }

    /** A Nanban defeat takes people from a household and ends in the village. */
    @Test
    public void romaLostTakesPeople() {
        AppDriver app = AppDriver.registered();
        prefs().edit().putInt("officeRank", 300).commit();
        user().insertResident("佐藤", 5000, "5", "0", "0");
        int people = user().getPopulation();
        invasion(app, 132);
        app.click("startButton");

        ended(app);
        int lost = people - user().getPopulation();
        assertTrue("lost " + lost, lost >= 10 && lost <= 14);
        user().deleteMyoji("佐藤"); // the village draws a figure per building, and this test's village has few buildings
        app.click("positive_button");
        assertEquals(VillageActivity.class, app.current().getClass());
    }
}
