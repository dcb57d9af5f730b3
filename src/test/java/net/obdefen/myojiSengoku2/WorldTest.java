package net.obdefen.myojiSengoku2;

import static net.obdefen.myojiSengoku2.AppDriver.data;
import static net.obdefen.myojiSengoku2.AppDriver.prefs;
import static net.obdefen.myojiSengoku2.AppDriver.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class WorldTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The conquest menu opens at rank 297 (Asia only); the second entry (Europe) needs 300. */
    @Test
    public void worldMenuRankGates() {
        AppDriver app = AppDriver.registered();
        prefs().edit().putInt("officeRank", 296).commit();
        app.click("menuMoveButton").click("worldButton");
        assertEquals("このステージにはまだ進むことができません", ((android.widget.TextView) app.view("message")).getText().toString());
        app.click("positive_button");

        prefs().edit().putInt("officeRank", 297).commit();
        app.click("menuMoveButton").click("worldButton").item("listView", 1);
        assertEquals(VillageActivity.class, app.current().getClass());
        app.click("positive_button");

        app.click("menuMoveButton").click("worldButton").item("listView", 0);
        assertEquals(AsiaActivity.class, app.current().getClass());

        prefs().edit().putInt("officeRank", 300).commit();
        app.click("menuMoveButton").click("worldButton").item("listView", 1);
        assertEquals(EuropeActivity.class, app.current().getClass());
    }

    /** Prepares a village past a map's gate: rank, population, harvested rice, the envoy's letter, the cost in hand, and 1,300 swords fitted. */
    static AppDriver grown(int rank, int people, long harvested, int letter, long ine) {
        AppDriver app = AppDriver.registered();
        prefs().edit().putInt("officeRank", rank).commit();
        user().insertResident("佐藤", people, "5", "0", "0");
        user().updateIneHistory("ine1", harvested);
        user().insertUsedItem(data().getItem(letter));
        IneCrypt.setInePoints(RuntimeEnvironment.getApplication(), ine);
        user().insertItem(data().getItem(19), 1300);
        user().fitItem(19, "1");
        return app;
    }

    /** Conquers all but one country of an area and returns that one, a neighbour of a conquered one. */
    static int allButOne(int area) {
        List<Map<String, Object>> countries = data().getCountries(area);
        int last = Integer.parseInt(countries.get(countries.size() - 1).get("country_id").toString());
        for (Map<String, Object> c : countries) {
            int id = Integer.parseInt(c.get("country_id").toString());
            if (id != last) {
                user().insertCountry(id, "x", "2", area);
            }
        }
        return last;
    }

    /** Opens the area's map through the conquest menu (entry 0 Asia, 1 Europe) and attacks the country, confirming the cost. */
    static AppDriver attack(AppDriver app, int area, int last) {
        app.click("menuMoveButton").click("worldButton").item("listView", area - 2);
        return app.click("frameLayout#" + index(area, last)).click("attackButton").click("positive_button");
    }

    /** Wins by taps, takes the treasure if the country has one, and answers the unification dialog. */
    static AppDriver winLast(AppDriver app, int last) {
        JapanTest.winBattle(app).clickText("OK");
        if (!"0".equals(data().getCountry(last).get("treasure_item_id").toString())) {
            app.click("okButton");
        }
        return app.click("okButton");
    }

    /** Ends the video as the player would see it end: back in the village. */
    static void videoEnds(AppDriver app) {
        user().deleteMyoji("佐藤"); // the village draws a figure per building, and this test's village has few buildings
        Shadows.shadowOf((VideoView) app.view("videoView")).getOnCompletionListener().onCompletion(null);
        app.settle();
        assertEquals(VillageActivity.class, app.current().getClass());
    }

    static int index(int area, int id) {
        List<Map<String, Object>> countries = data().getCountries(area);
        for (int i = 0; i < countries.size(); i++) {
            if (Integer.parseInt(countries.get(i).get("country_id").toString()) == id) {
                return i;
            }
        }
        throw new IllegalArgumentException();
    }

    /** Asia's last country: 50,000 paid and recorded as such, the win's 55,000, then the video raises the rank to 300. */
    @Test
    public void asiaAttackWinsAndUnifiesAsia() {
        AppDriver app = grown(297, 4000, 30000000, 26, 60000);
        int last = allButOne(2);
        attack(app, 2, last);
        assertEquals(AsiaBattleActivity.class, app.current().getClass());
        Map paid = (Map) user().getIneUseHistory().get(0);
        assertEquals("-50000", paid.get("ine").toString());
        assertEquals("10000", paid.get("current_ine").toString());

        winLast(app, last);
        assertEquals(UnityAsiaActivity.class, app.current().getClass());
        assertEquals(65000L, IneCrypt.getInePoints(context));
        assertEquals(300, prefs().getInt("officeRank", 0));
        videoEnds(app);
    }

    /** Without the Ming letter (item 26) the Asia attack is refused. */
    @Test
    public void asiaAttackNeedsTheMingLetter() {
        AppDriver app = AppDriver.registered();
        prefs().edit().putInt("officeRank", 297).commit();
        user().insertResident("佐藤", 4000, "5", "0", "0");
        user().updateIneHistory("ine1", 30000000);
        IneCrypt.setInePoints(context, 60000);
        int last = allButOne(2);
        attack(app, 2, last);
        assertEquals(AsiaActivity.class, app.current().getClass());
        assertEquals(60000L, IneCrypt.getInePoints(context));
    }

    /** Europe's last country: 500,000 paid and recorded as such, then the ending makes the player rank 301 and plays muted with music off. */
    @Test
    public void europeAttackWinsAndEnds() {
        AppDriver app = grown(300, 5000, 100000000, 27, 600000);
        prefs().edit().putString("music", "0").commit();
        int last = allButOne(3);
        attack(app, 3, last);
        assertEquals(EuropeBattleActivity.class, app.current().getClass());
        assertEquals("-500000", ((Map) user().getIneUseHistory().get(0)).get("ine").toString());

        winLast(app, last);
        assertEquals(EndingActivity.class, app.current().getClass());
        assertEquals(301, prefs().getInt("officeRank", 0));
        MediaPlayer player = new MediaPlayer();
        player.setVolume(1, 1);
        Shadows.shadowOf((VideoView) app.view("videoView")).getOnPreparedListener().onPrepared(player);
        assertEquals(0, Shadows.shadowOf(player).getLeftVolume(), 0);
        videoEnds(app);
    }
}
