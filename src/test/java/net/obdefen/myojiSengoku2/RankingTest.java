/*
 * Checks the ranking screens against players registered on a local server: each tab's rows, paging
 * with ad slots, and the village card a row opens. Other players are created by HTTP calls through
 * AppDriver, and rows are built straight from the list adapter and read by view id names.
 */
package net.obdefen.myojiSengoku2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {

    /** Registers another player on the server stand-in and records its ine, as that player's app would; returns its uuid. */
    static String player(String myoji, String nickname, long points) {
        // A random uuid keeps every registered player distinct, including the 101 players the
        // paging test creates.
        String uuid = UUID.randomUUID().toString();
        AppDriver.serverGet("userRegist.htm", "uuid", uuid, "myoji", myoji, "nickname", nickname, "country", "1", "ownSex", "1", "ownKind", "2");
        // Records the given points as kind 03 for this player.
        AppDriver.serverGet("pointRecordsInsert.htm", "points", Long.toString(points), "change", "0", "kind", "03", "item_id", "0", "uuid", uuid);
        return uuid;
    }

    static String text(View row, String idName) {
        // Resolves the view id from its name at run time, so a renamed layout id fails here rather
        // than at compile time.
        return ((TextView) row.findViewById(row.getResources().getIdentifier(idName, "id", row.getContext().getPackageName()))).getText().toString();
    }

    static View row(AppDriver app, int position) {
        ListView list = (ListView) app.view("listView");
        // A null convertView makes the adapter build a fresh row, so rows that are off screen can
        // be read as well.
        return list.getAdapter().getView(position, null, list);
    }

    /** Each tab asks for its kind; the stand-in ranks the villages it knows, and tabs 9-11 show the rise since last week. */
    @Test
    public void tabsRankTheKnownVillages() {
        player("織田", "信長", 2_140_000_000L);
        AppDriver app = AppDriver.registered().click("menuRankingButton");
        // The first tab shows the registered player's village, with 2 villagers.
        assertEquals("村人数2人", text(row(app, 0), "descriptionTextView"));

        app.click("tabPointsButton");
        assertEquals("ランキング(稲)", ((TextView) app.view("titleTextView")).getText().toString());
        assertEquals("1位", text(row(app, 0), "rankTextView"));
        assertEquals("織田村 (信長さん)", text(row(app, 0), "nameTextView"));
        assertEquals("2140000000稲", text(row(app, 0), "descriptionTextView"));

        app.click("tabPointsRiseButton");
        assertEquals("織田村 (信長さん)", text(row(app, 0), "nameTextView"));
        // The rise shown is 800 below the recorded 2140000000.
        assertEquals("先週から2139999200稲UP", text(row(app, 0), "descriptionTextView"));
        app.click("tabPopulationRiseButton");
        assertEquals("村人数 先週から0人UP", text(row(app, 0), "descriptionTextView"));
        app.click("tabSatisfactionRiseButton");
        assertEquals("満足度 先週から0 : 0%UP", text(row(app, 0), "descriptionTextView"));
    }

    /** Pages hold 100 villages each, ranked on from the page before; rows 5, 31 and 52 are ad slots that stay empty. */
    @Test
    public void ranksRunOnAcrossPagesAroundAdSlots() {
        for (int i = 0; i < 101; i++) {
            player("村" + i, "人" + i, 2_000_000_000L + i);
        }
        AppDriver app = AppDriver.registered().run("click:menuRankingButton;click:tabPointsButton");
        ListView list = (ListView) app.view("listView");
        // 101 players plus the registered one give 102 villages. The first page shows 100 of them
        // plus 3 ad slots, 103 rows in all.
        assertEquals(103, list.getAdapter().getCount());
        assertEquals("5位", text(row(app, 4), "rankTextView"));
        // Row 5 is an ad slot with no rank view, so the rank after 5 moves to row 6.
        assertTrue(row(app, 5).findViewById(R.id.rankTextView) == null);
        assertEquals("6位", text(row(app, 6), "rankTextView"));
        // After the slots at 5, 31 and 52, row 102 holds rank 100.
        assertEquals("100位", text(row(app, 102), "rankTextView"));
        long last = Long.parseLong(text(row(app, 102), "descriptionTextView").replace("稲", ""));

        app.click("nextButton");
        assertEquals("101位", text(row(app, 0), "rankTextView"));
        // Page two continues at 101, with points no higher than the last row of page one.
        assertTrue(Long.parseLong(text(row(app, 0), "descriptionTextView").replace("稲", "")) <= last);
        app.click("previousButton");
        assertEquals("1位", text(row(app, 0), "rankTextView"));
    }

    /** A ranking row opens that village's card, filled from the row; close goes back to the ranking. */
    @Test
    public void rowOpensTheVillageCard() {
        player("織田", "信長", 2_140_000_000L);
        AppDriver app = AppDriver.registered().run("click:menuRankingButton;click:tabPointsButton;item:listView=0");

        assertEquals(RankingDetailActivity.class, app.current().getClass());
        assertEquals("織田村", ((TextView) app.view("titleTextView")).getText().toString());
        // The card writes the points with grouping commas, unlike the plain figure in the list
        // row.
        assertEquals("2,140,000,000稲", ((TextView) app.view("pointsTextView")).getText().toString());
        assertEquals("官位 なし", ((TextView) app.view("officeRankTextView")).getText().toString());
        assertEquals("織田家の詳細", ((TextView) app.view("myojiYuraiButton")).getText().toString());
        app.click("closeButton");
        assertEquals(RankingActivity.class, app.current().getClass());
    }
}
