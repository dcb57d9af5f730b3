package net.obdefen.myojiSengoku2;

import static net.obdefen.myojiSengoku2.BattleTest.event;
import static net.obdefen.myojiSengoku2.BattleTest.quietOtherEvents;
import static net.obdefen.myojiSengoku2.AppDriver.data;
import static net.obdefen.myojiSengoku2.AppDriver.prefs;
import static net.obdefen.myojiSengoku2.AppDriver.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import net.obdefen.util.string.IneCrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisitTest {

    /** The court's envoy comes after 14 days and raises the office rank by one, once even if the screen is made anew. */
    @Test
    public void imperialEnvoyPromotes() {
        AppDriver app = BattleTest.pastTutorial();
        quietOtherEvents();
        user().insertDefaults("imperialTime", "0");
        event(app, "朝廷から使者が来ました");
        assertEquals(ImperialActivity.class, app.current().getClass());
        assertEquals(1, prefs().getInt("officeRank", 0));
        app.recreate();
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
        assertEquals(data().getMyojiByRank(god.rank), god.myoji);
        assertFalse(god.myoji.isEmpty() || app.describe().contains("アクセスできません"));

        app.back().click("positive_button");
        assertTrue(god.isFinishing());
    }

    /** Opens the hermit anew as the village does until he draws a rare rank (above 50000: composed surnames but five). */
    static GodActivity rareHermit(AppDriver app) {
        for (int tries = 0; tries == 0 || ((GodActivity) app.current()).rank <= 50000; tries++) {
            assertTrue(tries < 100);
            app.current().startActivity(new android.content.Intent(app.current(), GodActivity.class));
            app.current().finish();
            app.settle();
        }
        assertFalse(app.describe().contains("アクセスできません")); // the game server ranks that surname too
        return (GodActivity) app.current();
    }

    static int heldItems() {
        int n = 0;
        for (Object item : user().getItems("", false)) {
            n += Integer.parseInt(((java.util.Map) item).get("item_count").toString());
        }
        return n;
    }

    /** On a rare surname, a wrong answer gets only words; the right one (the server's rank) earns ine or an armour item, and the village's history. */
    @Test
    public void hermitQuizWrongThenRightRewards() {
        AppDriver app = BattleTest.pastTutorial();
        quietOtherEvents();
        user().insertDefaults("godTime", "0");
        event(app, "仙人が現れました");
        GodActivity god = rareHermit(app);
        app.click("nextButton").type("answerEditText", Integer.toString(god.rank + 1)).click("nextButton");
        assertEquals("残念、不正解じゃ。次回は頑張るのじゃ", ((TextView) app.view("commentsTextView")).getText().toString());
        assertTrue(user().getVillageHistory("11").isEmpty());

        god = rareHermit(app);
        long ine = IneCrypt.getInePoints(god);
        int items = heldItems();
        app.click("nextButton").type("answerEditText", Integer.toString(god.rank)).click("nextButton");
        long gained = IneCrypt.getInePoints(god) - ine;
        String said = ((TextView) app.view("commentsTextView")).getText().toString();
        assertTrue(said, gained > 0 ? said.equals("よくできたな。ご褒美に" + gained + "稲をやろう") : heldItems() == items + 1);
        assertFalse(user().getVillageHistory("11").isEmpty());

        app.click("nextButton");
        assertEquals(VillageActivity.class, app.current().getClass());
    }
}
