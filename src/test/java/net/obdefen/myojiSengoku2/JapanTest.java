package net.obdefen.myojiSengoku2;

import static net.obdefen.myojiSengoku2.AppDriver.data;
import static net.obdefen.myojiSengoku2.AppDriver.user;
import static net.obdefen.myojiSengoku2.AppDriver.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import net.obdefen.util.string.IneCrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JapanTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A registered player grown past the first attack gate: rank 2, 300 villagers, 100,000 rice harvested, 20,000 held. */
    static AppDriver grownPlayer() {
        AppDriver app = AppDriver.registered();
        prefs().edit().putInt("officeRank", 2).commit();
        user().insertResident("佐藤", 300, "5", "0", "0");
        user().updateIneHistory("ine1", 100000);
        IneCrypt.setInePoints(RuntimeEnvironment.getApplication(), 20000);
        return app;
    }

    /** The first neighbour of the player's own country, as listed in the game data. */
    static int neighbour() {
        Map own = data().getCountry(prefs().getInt("country", 1));
        return Integer.parseInt(own.get("attack_country_id").toString().split(",")[0]);
    }

    /** Starts the fight and taps the enemy, as fast as a player can, until the battle ends; the timer's turns run between taps, as on a device. */
    static AppDriver winBattle(AppDriver app) {
        app.view("startButton").performClick();
        View enemy = app.view("enemyImageView");
        for (long end = System.currentTimeMillis() + 30000; enemy.hasOnClickListeners() && System.currentTimeMillis() < end; ) {
            enemy.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ended(app);
    }

    /** Waits on the timer's ticks until the battle ends: the enemy stops taking taps. */
    static AppDriver ended(AppDriver app) {
        return app.await(() -> app.current().findViewById(R.id.enemyImageView) == null
                || !app.current().findViewById(R.id.enemyImageView).hasOnClickListeners());
    }

    /** Japan map from the move dialog; attack a neighbour for 8,000; win by taps; the treasure and the conquest are kept. */
    @Test
    public void attackWinsBattleAndConquersCountry() {
        AppDriver app = grownPlayer().click("menuMoveButton").click("japanButton");
        assertEquals(JapanActivity.class, app.current().getClass());
        int target = neighbour();

        app.click("frameLayout#" + (target - 1)).click("attackButton").click("positive_button");
        assertEquals(JapanBattleActivity.class, app.current().getClass());
        assertEquals(12000L, IneCrypt.getInePoints(context));

        winBattle(app);
        assertTrue(app.describe().contains(": 戦いに勝利!!10,000稲獲得\n"));
        app.clickText("OK").click("okButton");

        assertEquals(JapanActivity.class, app.current().getClass());
        assertEquals("2", user().getCountry(target).get("kind").toString());
        assertEquals(22000L, IneCrypt.getInePoints(context));
        int treasure = Integer.parseInt(data().getCountry(target).get("treasure_item_id").toString());
        assertTrue(user().isOwnedItem(treasure));
        long battleTime = Long.parseLong(user().getDefaults("battleTime"));
        assertTrue("the village's raid timer restarts", System.currentTimeMillis() - battleTime < 60000);
    }

    /** A lost battle with only the player's own family (never taken) shows the defeat and returns to the map. */
    @Test
    public void lostBattleWithNoHouseholdToTakeReturnsToMap() {
        AppDriver app = grownPlayer();
        user().insertResident("鈴木", 5000, "5", "0", "1");
        user().deleteMyoji("佐藤");
        int people = user().getPopulation();
        app.click("menuMoveButton").click("japanButton").click("frameLayout#" + (neighbour() - 1)).click("attackButton").click("positive_button");
        app.click("startButton");

        ended(app).click("positive_button");

        assertEquals(JapanActivity.class, app.current().getClass());
        assertEquals(people, user().getPopulation());
        assertTrue(user().getCountry(neighbour()).isEmpty());
    }

    /** A lost battle takes 10 to 14 people from a large household. */
    @Test
    public void lostBattleTakesPeopleFromAHousehold() {
        AppDriver app = grownPlayer();
        user().insertResident("佐藤", 5000, "5", "0", "0");
        int people = user().getPopulation();
        app.click("menuMoveButton").click("japanButton").click("frameLayout#" + (neighbour() - 1)).click("attackButton").click("positive_button");
        app.click("startButton");

        ended(app).click("positive_button");

        int lost = people - user().getPopulation();
        assertTrue("lost " + lost, lost >= 10 && lost <= 14);
    }

    /** Every other Japanese country held, as a player makes them, taking the given kinds in turn (2 conquered, 3 allied). */
    private static void holdAllBut(int own, int target, String... kinds) {
        int n = 0;
        for (Object c : data().getCountries(1)) {
            int id = Integer.parseInt(((Map) c).get("country_id").toString());
            if (id != own && id != target) {
                user().insertCountry(id, "x", kinds[n++ % kinds.length], 1);
            }
        }
    }

    /** Taking the 60th country opens the unification video, which makes the player rank 297 and ends in the village. */
    @Test
    public void sixtiethCountryUnifiesJapan() {
        AppDriver app = grownPlayer();
        int own = prefs().getInt("country", 1);
        int target = neighbour();
        holdAllBut(own, target, "2");
        app.click("menuMoveButton").click("japanButton").click("frameLayout#" + (target - 1)).click("attackButton").click("positive_button");
        winBattle(app).clickText("OK").click("okButton").click("okButton");
        assertEquals(UnityJapanActivity.class, app.current().getClass());
        assertTrue(user().isOwnedItem(973));
        assertEquals(297, prefs().getInt("officeRank", 0));

        user().deleteMyoji("佐藤"); // the village draws a figure per building, and this test's village has few buildings
        org.robolectric.Shadows.shadowOf((android.widget.VideoView) app.view("videoView")).getOnCompletionListener().onCompletion(null);
        app.settle();
        assertEquals(VillageActivity.class, app.current().getClass());
    }

    /** A neighbour of the same compatibility as the player's own country: it always agrees to an alliance. */
    private static int equalNeighbour(int own) {
        int target = 0;
        for (String id : data().getCountry(own).get("attack_country_id").toString().split(",")) {
            if (data().getCountry(Integer.parseInt(id)).get("compatibility").equals(data().getCountry(own).get("compatibility"))) {
                target = Integer.parseInt(id);
            }
        }
        return target;
    }

    /** The 60th country won by alliance unifies Japan too: 天下統一, which Back does not close, the unity item, then the unification video. */
    @Test
    public void sixtiethByAllianceUnifiesJapan() {
        AppDriver app = grownPlayer();
        int own = prefs().getInt("country", 1);
        int target = equalNeighbour(own);
        holdAllBut(own, target, "2", "3");
        app.click("menuMoveButton").click("japanButton").click("frameLayout#" + (target - 1)).click("allianceButton").click("positive_button");
        app.click("nextButton").click("nextButton").click("nextButton");
        assertEquals("天下統一！", ((TextView) app.view("titleTextView")).getText().toString());
        app.back().click("okButton");
        assertEquals(UnityJapanActivity.class, app.current().getClass());
        assertTrue(user().isOwnedItem(973));
    }

    /** An alliance from the map with a neighbour of equal standing (always agreed), making 5 with the 4 held: rank 38, then the map. */
    @Test
    public void allianceAgreedRecordsAllyAndRank() {
        AppDriver app = grownPlayer();
        int own = prefs().getInt("country", 1);
        int target = equalNeighbour(own);
        for (int id = 1, taken = 0; taken < 4; id++) {
            if (id != own && id != target) {
                user().insertCountry(id, "x", "2", 1);
                taken++;
            }
        }
        app.click("menuMoveButton").click("japanButton").click("frameLayout#" + (target - 1)).click("allianceButton").click("positive_button");
        assertEquals(JapanAllianceActivity.class, app.current().getClass());
        assertEquals(15000L, IneCrypt.getInePoints(context));

        app.click("nextButton").click("nextButton");
        assertEquals("3", user().getCountry(target).get("kind").toString());
        app.click("nextButton").click("okButton");

        assertEquals(JapanActivity.class, app.current().getClass());
        assertEquals(38, prefs().getInt("officeRank", 0));
        assertTrue(!user().getVillageHistory("22").isEmpty() && !user().getVillageHistory("13").isEmpty());
    }
}
