package net.obdefen.myojiSengoku2;

import static net.obdefen.myojiSengoku2.BattleTest.event;
import static net.obdefen.myojiSengoku2.BattleTest.quietOtherEvents;
import static net.obdefen.myojiSengoku2.JapanTest.prefs;
import static net.obdefen.myojiSengoku2.JapanTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisitTest {

    /** The court's envoy comes after 14 days and raises the office rank by one. */
    @Test
    public void imperialEnvoyPromotes() {
        AppDriver app = BattleTest.pastTutorial();
        quietOtherEvents();
        user().insertDefaults("imperialTime", "0");
        event(app, "朝廷から使者が来ました");
        assertEquals(ImperialActivity.class, app.current().getClass());
        assertEquals(1, prefs().getInt("officeRank", 0));

        app.click("nextButton").click("nextButton");
        assertEquals(VillageActivity.class, app.current().getClass());
    }

    /** The Portuguese visitor leaves a matchlock (item 236). */
    @Test
    public void southSeaVisitorGivesMatchlock() {
        AppDriver app = BattleTest.pastTutorial();
        quietOtherEvents();
        user().insertResident("佐藤", 700, "5", "0", "0");
        user().insertDefaults("southSeaTime", "0");
        event(app, "南蛮人がやってきました");
        assertEquals(SouthSeaActivity.class, app.current().getClass());
        assertTrue(user().isOwnedItem(236));
        user().deleteMyoji("佐藤"); // the village draws a figure per building, and this test's village has few buildings

        app.click("nextButton").click("nextButton");
        assertEquals(VillageActivity.class, app.current().getClass());
    }

    /** The missionary's visit ends in the village with the church (item 693) handed on to be placed. */
    @Test
    public void missionaryBringsTheChurch() {
        AppDriver app = BattleTest.pastTutorial();
        quietOtherEvents();
        user().insertResident("佐藤", 1100, "5", "0", "0");
        user().insertDefaults("missionaryTime", "0");
        event(app, "宣教師がやってきました");
        assertEquals(MissionaryActivity.class, app.current().getClass());
        user().deleteMyoji("佐藤"); // the village draws a figure per building, and this test's village has few buildings

        app.click("nextButton").click("nextButton");
        assertEquals(VillageActivity.class, app.current().getClass());
        java.util.Map church = (java.util.Map) app.current().getIntent().getSerializableExtra("purchaseBuilding");
        assertEquals("693", church.get("item_id").toString());
        assertFalse(user().getVillageHistory("26").isEmpty());
    }

    /** The hermit asks the game server for the surname's rank; Back on his screen offers the exit dialog, whose yes leaves. */
    @Test
    public void hermitAsksServerAndBackLeaves() {
        AppDriver app = BattleTest.pastTutorial();
        quietOtherEvents();
        user().insertDefaults("godTime", "0");
        event(app, "仙人が現れました");
        assertEquals(GodActivity.class, app.current().getClass());
        GodActivity god = (GodActivity) app.current();
        assertEquals(JapanTest.data().getMyojiByRank(god.rank), god.myoji);
        if (app.describe().contains("アクセスできません")) {
            app.back();
        }

        app.back().click("positive_button");
        assertTrue(god.isFinishing());
    }
}
