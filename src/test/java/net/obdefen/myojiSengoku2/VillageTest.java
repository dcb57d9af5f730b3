/*
 * Exercises the village screen end to end under Robolectric, starting from a registered player
 * with the tutorial flags removed. Each test taps views, runs timer ticks by hand and then reads
 * back the results from prefs, the local user store, the ine balance kept through IneCrypt, and
 * the server the driver talks to. Helpers build on the driver: they read text by id name, tap map
 * cells through their "b,x,y" tags, find list rows by a column value, and send two-finger touch
 * events. The driver is kept in a field so the @After hook can close it after every test.
 */
package net.obdefen.myojiSengoku2;

import static net.obdefen.myojiSengoku2.AppDriver.data;
import static net.obdefen.myojiSengoku2.AppDriver.user;
import static net.obdefen.myojiSengoku2.AppDriver.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The village screen and its menus, from the app's start on a registered player past the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class VillageTest {
    /**
     * Application context, used only to read and set the ine balance through IneCrypt.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by village() so that leave() can close the driver; the tests also hold the same driver
     * in a local of the same name.
     */
    private AppDriver app;

    /**
     * Runs after each test, pass or fail; the null check covers a test that fails before village()
     * assigns the driver.
     */
    @After
    public void leave() {
        if (app != null) app.close();
    }

    /** Registers, leaves the tutorial and opens the village again through the menu bar. */
    private AppDriver village() {
        app = AppDriver.registered();
        // The prefs must be cleared before the village is opened again, so that the reopened
        // screen sees no tutorial state.
        prefs().edit().remove("isTutorial").remove("tutorialScene").commit();
        app.back();
        // Clicking the menu bar's village button reopens the village, which then reads the cleared
        // tutorial prefs.
        return app.click("menuVillageButton");
    }

    /** One tick of the village's 5-second timer. */
    private static void tick(AppDriver app) {
        ((VillageActivity) app.current()).update();
        app.settle();
    }

    /**
     * Throws ClassCastException if the named view is not a TextView.
     */
    private static String text(AppDriver app, String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /**
     * Map cells are tagged "b,x,y", so tapCell(app, 0, 0) clicks the view tagged "b,0,0"; a cell
     * with no such view throws NullPointerException. Settling afterwards lets the dialog or move
     * the tap starts finish.
     */
    private static AppDriver tapCell(AppDriver app, int x, int y) {
        ((ViewGroup) app.view("frameLayout")).findViewWithTag("b," + x + "," + y).performClick();
        return app.settle();
    }

    /**
     * Taps the map's last child, which mapAndHeaderDialogs checks carries an AnimationDrawable;
     * the driver addresses it by index as "frameLayout#n".
     */
    private static AppDriver tapVillager(AppDriver app) {
        ViewGroup map = (ViewGroup) app.view("frameLayout");
        return app.click("frameLayout#" + (map.getChildCount() - 1));
    }

    /**
     * Returns the first adapter position whose row map holds value under key. Both sides are
     * compared as strings, so 627 matches a stored "627" or 627L. It fails the test when no row
     * matches, and a row without the key throws NullPointerException.
     */
    private static int row(AppDriver app, String list, String key, Object value) {
        ListView listView = (ListView) app.view(list);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (value.toString().equals(((Map) listView.getAdapter().getItem(i)).get(key).toString())) return i;
        }
        throw new AssertionError("no row " + key + "=" + value);
    }

    /**
     * String.valueOf turns a missing key into "null" instead of throwing, so such rows simply do
     * not count.
     */
    private static int count(List<Map> rows, String key, Object value) {
        int n = 0;
        for (Map row : rows) if (value.toString().equals(String.valueOf(row.get(key)))) n++;
        return n;
    }

    /**
     * Returns null when the list has no row with that mission_id, which is how the tests check
     * that a cleared mission has left the challenge list.
     */
    private static Map mission(List<Map> missions, int id) {
        for (Map m : missions) if (m.get("mission_id").toString().equals(Integer.toString(id))) return m;
        return null;
    }

    @Test
    public void mapAndHeaderDialogs() {
        // The starting map has a cell at 4,4 but none at 5,5, the starting house is item 600 at
        // 2,2, and the header shows the starting 800 ine and 2 people.
        AppDriver app = village();
        ViewGroup map = (ViewGroup) app.view("frameLayout");
        assertNotNull(map.findViewWithTag("b,4,4"));
        assertNull(map.findViewWithTag("b,5,5"));
        // the map opens scrolled within its bounds, as Android's own scroll views keep it
        View scroll = app.view("scrollView");
        // The largest scroll is the map width minus the viewport width, floored at 0 when the map
        // is narrower than the viewport.
        assertTrue(scroll.getScrollX() >= 0 && scroll.getScrollX() <= Math.max(0, map.getWidth() - scroll.getWidth()));
        assertTrue(map.getChildAt(map.getChildCount() - 1).getBackground() instanceof AnimationDrawable);
        assertEquals(600, user().getBuilding(2, 2, "3").get("item_id"));
        assertEquals("800稲", text(app, "ineTextView"));
        assertEquals("2人", text(app, "personCountTextView"));

        app.click("ineLinearLayout");
        assertEquals("村の財政記録", text(app, "title"));
        // A fresh village has exactly one finance record.
        assertEquals(1, ((ListView) app.view("listView")).getAdapter().getCount());
        app.click("close_button");

        // Picks row 1 of the list that the office-rank header opens; the dialog that follows lists
        // every office rank in the game data.
        app.click("officeRankLinearLayout").item("listView", 1);
        assertEquals("官位一覧", text(app, "title"));
        assertEquals(data().getAllOfficeRank().size(), ((ListView) app.view("listView")).getAdapter().getCount());
    }

    /** Two fingers on the screen at x0 and x1 (y 200), as Android hands them to the village window. */
    private static void touch(AppDriver app, int action, long time, float x0, float x1) {
        // Builds the pointer properties and coordinates for two fingers with ids 0 and 1, both at
        // y 200 and differing only in x.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = i == 0 ? x0 : x1;
            at[i].y = 200;
        }
        // A plain ACTION_DOWN reports only the first finger; every later event reports both, as
        // Android does once a second finger has joined.
        int n = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        // The arguments are downTime 0, eventTime time, no meta or button state, precision 1 on
        // both axes, device 0, no edge flags, a touchscreen source and no flags. Dispatching
        // through the activity sends the event down the window's views like a real touch.
        app.current().dispatchTouchEvent(MotionEvent.obtain(0, time, action, n, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    @Test
    public void pinchZoomsTheMap() {
        AppDriver app = village();
        // The fingers start 200 px apart at x 60 and 260.
        touch(app, MotionEvent.ACTION_DOWN, 0, 60, 260);
        // ACTION_POINTER_DOWN with pointer index 1 shifted into the action's index bits marks the
        // second finger as the one going down.
        touch(app, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 60, 260);
        touch(app, MotionEvent.ACTION_MOVE, 20, 40, 280);
        touch(app, MotionEvent.ACTION_MOVE, 30, 10, 310);
        // The fingers spread to 240 and then 300 px apart; ACTION_CANCEL ends the gesture without
        // a lift, and the zoom must still hold.
        touch(app, MotionEvent.ACTION_CANCEL, 40, 10, 310);
        app.settle();
        // the spread from 240 to 300 px (factor 1.25) draws the map at 1 / (1 - 0.25)
        assertEquals(4 / 3f, app.view("frameLayout").getScaleX(), 0.01f);
    }

    @Test
    public void boughtBuildingIsPaidInIneAndItsMissionClaimed() {
        // Building 627 costs exactly the starting 800 ine, so the balance falls to 0; the mission
        // reward then brings it back to 500.
        AppDriver app = village();
        // The item menu's row 1 and then the building button lead to the shop list, where row()
        // finds item 627 wherever it sits.
        app.click("itemButton").item("listView", 1).click("itemBuildingButton");
        app.item("listView", row(app, "listView", "item_id", 627)).click("positive_button");
        assertEquals(VillageActivity.class, app.current().getClass());

        // After the purchase the test is back on the village; tapping cell 0,0 picks the spot and
        // buildingPutButton places the building there.
        tapCell(app, 0, 0).click("buildingPutButton");

        assertEquals(627, user().getBuilding(0, 0, "3").get("item_id"));
        assertEquals(0L, IneCrypt.getInePoints(context));
        assertEquals("0稲", text(app, "ineTextView"));
        assertEquals("-800", ((Map) user().getIneUseHistory().get(0)).get("ine").toString());

        // mission 11 (build with ine, 1) pays its 500 ine once
        app.click("missionButton");
        app.item("listView", row(app, "listView", "mission_id", 11));
        assertEquals("稲で建物を建てる(1)をクリアしました！", text(app, "message"));
        assertEquals(500L, IneCrypt.getInePoints(context));
        assertNull(mission(user().getChallengeMission(), 11));
        assertNotNull(mission(user().getClearMission(), 11));
    }

    @Test
    public void ownedBuildingIsPlacedByUsingTheItem() {
        // A building that is already owned is placed from the inventory: nothing is charged and
        // the item leaves the inventory.
        AppDriver app = village();
        user().insertItem(data().getItem(627));
        app.click("itemButton").item("listView", 0);
        // Row 0 of the first list and row 0 of the list after item 627 lead to placing it; the
        // rows are chosen by position, as in the menus.
        app.item("listView", row(app, "listView", "item_id", 627)).item("listView", 0);

        tapCell(app, 0, 0).click("buildingPutButton");

        assertEquals(627, user().getBuilding(0, 0, "3").get("item_id"));
        assertFalse(user().isOwnedItem(627));
        assertEquals(800L, IneCrypt.getInePoints(context));
    }

    @Test
    public void waitingFamilyMovesInWhenTheHouseIsPlaced() {
        AppDriver app = village();
        // Eight people join the 2 already there, so the village holds 10 before the newcomer
        // arrives.
        user().insertResident("佐藤", 8, "4", "4", "0");
        // The balance is set to 2500 so that buying house 600 at its price of 2000 leaves the 500
        // asserted below.
        IneCrypt.setInePoints(context, 2500);
        // the extras dialog 103 sends when a visitor finds no room
        Intent house = new Intent(context, VillageActivity.class);
        house.putExtra("purchaseBuilding", new HashMap(data().getItem(600)));
        house.putExtra("insertResidentMyoji", "鈴木");
        house.putExtra("insertResidentNum", 1);
        house.putExtra("insertResidentKind", "4");
        // Starting VillageActivity with these extras replays the no-room dialog's request; settle
        // lets the new intent reach the screen.
        app.current().startActivity(house);
        app.settle();

        tapCell(app, 0, 0).click("buildingPutButton");

        assertEquals("鈴木家が村に加わりました!", text(app, "message"));
        // 2 + 8 + 1 newcomer gives 11.
        assertEquals(11, user().getPopulation());
        assertEquals(500L, IneCrypt.getInePoints(context));
        assertEquals(1, count(user().getResident(), "myoji", "鈴木"));
    }

    @Test
    public void visitorJoinsUnlessTheVillageIsFull() {
        AppDriver app = village();
        tick(app);
        assertTrue(text(app, "message").startsWith("隣村から"));
        app.click("positive_button");
        assertTrue(text(app, "message").endsWith("家が村に加わりました!"));
        // The first visitor adds one person to the starting 2, giving 3.
        assertEquals(3, user().getPopulation());
        assertEquals("3人", text(app, "personCountTextView"));
        app.click("positive_button");

        // Seven more people bring the village to 10, the size at which the next visitor finds no
        // room.
        user().insertResident("佐藤", 7, "4", "4", "0");
        // battleTime is set to now and visitTime to 0 so that the next tick brings the visitor.
        user().insertDefaults("battleTime", Long.toString(System.currentTimeMillis()));
        user().insertDefaults("visitTime", "0");
        tick(app);
        assertTrue(text(app, "message").startsWith("隣村から"));

        app.click("positive_button");
        assertTrue(text(app, "message").startsWith("住居が足りないため"));
        app.click("neutral_button");

        // The turned-away family goes home, and the population stays at 10.
        assertTrue(text(app, "message").endsWith("家はトボトボ帰っていきました"));
        assertEquals(10, user().getPopulation());
    }

    /** A visitor drawn above rank 50000 comes as a rare family with a surname of its own, and joins under it. */
    @Test
    public void rareVisitorBringsItsSurname() {
        AppDriver app = village();
        tick(app);
        // Redraws the visitor until a rare one comes; tries caps the loop at 100 so an unlucky run
        // fails instead of hanging. Each pass declines and dismisses the visitor, then resets
        // visitTime so the next tick brings another.
        for (int tries = 0; !text(app, "message").startsWith("隣村から希少な"); tries++) {
            assertTrue(tries < 100);
            app.click("neutral_button").click("positive_button");
            user().insertDefaults("visitTime", "0");
            tick(app);
        }
        // Cuts the surname out of the message, so "隣村から希少なX家1人が…" yields "X".
        String myoji = text(app, "message").replaceFirst("隣村から希少な(.*)家1人が.*", "$1");
        assertFalse(myoji.isEmpty());
        app.click("positive_button");
        assertEquals(myoji + "家が村に加わりました!", text(app, "message"));
        assertEquals(1, count(user().getResident(), "myoji", myoji));
    }

    @Test
    public void longPressTurnsStoresAndMovesABuilding() {
        AppDriver app = village();
        ViewGroup map = (ViewGroup) app.view("frameLayout");
        map.findViewWithTag("b,2,2").performLongClick();
        app.settle().click("buildingTurnButton");
        // One turn changes the house at 2,2 to direction 2.
        assertEquals(2, user().getBuilding(2, 2, "3").get("direction"));

        // Storing or moving a building is refused until item 803 is owned; each refusal is
        // dismissed before the next try.
        app.click("buildingCleanButton");
        assertEquals("建物をしまうには、穴太衆が必要です。", text(app, "message"));
        app.click("positive_button");
        tapCell(app, 0, 0);
        assertEquals("建物を移動するには、穴太衆が必要です。", text(app, "message"));
        app.click("positive_button");

        user().insertItem(data().getItem(803));
        tapCell(app, 0, 0);
        // With 803 owned, tapping 0,0 while the house is selected moves it there, leaving 2,2
        // empty.
        assertTrue(user().getBuilding(2, 2, "3").isEmpty());
        assertEquals(600, user().getBuilding(0, 0, "3").get("item_id"));

        app.click("buildingCleanButton");
        assertTrue(user().getBuilding(0, 0, "3").isEmpty());
        // Storing the house puts item 600 back into the inventory.
        assertTrue(user().isOwnedItem(600));
    }

    @Test
    public void villagerTalksFiveTimesADay() {
        AppDriver app = village();
        // Six taps, one past the daily limit: the sixth still shows the talk dialog, but neither
        // villagerCount nor the records of item 917 go past 5.
        for (int i = 0; i < 6; i++) {
            tapVillager(app);
            assertEquals("村人", text(app, "title"));
            app.click("positive_button");
            if (i == 4) {
                // five talks of +20 raise the satisfaction to level 1
                assertEquals("村人の満足度レベルが1に上がりました！", text(app, "message"));
                app.click("positive_button");
            }
        }
        assertEquals(5, prefs().getInt("villagerCount", 0));
        assertEquals(5, count(user().getUsedItems(), "item_id", 917));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measuring, for the message's lines
    public void satisfactionLevelThreeGivesAGiftAndTapsGoOn() {
        AppDriver app = village();
        // Fourteen recorded talks plus this tap's talk make 15, enough for level 3.
        for (int i = 0; i < 14; i++) user().insertUsedItem(data().getItem(917));
        tapVillager(app).click("positive_button");

        assertTrue(text(app, "messageTextView").startsWith("村人の満足度レベルが3に上がり、"));
        // the dialog is wide enough that all lines of its message fit in the message view
        TextView message = (TextView) app.view("messageTextView");
        // The layout height is the full wrapped text, and it must fit in the view's height minus
        // its top and bottom padding.
        assertTrue(message.getLayout().getHeight() <= message.getHeight() - message.getTotalPaddingTop() - message.getTotalPaddingBottom());
        assertEquals(3, prefs().getInt("satisfactionLevel", 0));
        // After okButton the next tap must open the ordinary villager dialog again.
        app.click("okButton");
        tapVillager(app);
        assertEquals("村人", text(app, "title"));
    }

    @Test
    public void closingTheMenusLetsVillagerTapsThrough() {
        // Opening and closing each menu must leave nothing over the map that would swallow the
        // villager tap.
        AppDriver app = village();
        app.click("missionButton").click("close_button");
        app.click("menuMoveButton").click("close_button");
        app.click("itemButton").click("close_button");
        tapVillager(app);
        assertEquals("村人", text(app, "title"));
    }

    @Test
    public void leavingDialogsWithBackLetsTimedEventsCome() {
        AppDriver app = village();
        // An evalDialogTime of 1 makes the review request due on the next tick.
        prefs().edit().putLong("evalDialogTime", 1).commit();
        tick(app);
        app.click("reviewButton");
        // The review button leaves the app; app.outside holds the intent that went out, here the
        // store page URI.
        assertEquals("market://details?id=net.obdefen.myojiSengoku2", app.outside.getDataString());
        app.back();
        app.click("missionButton").back();
        app.click("menuMoveButton").back();
        app.click("itemButton").back();
        // After backing out of the review screen and each menu, the timer must still bring the due
        // visitor.
        tick(app);
        assertTrue(text(app, "message").startsWith("隣村から"));
        app.back();
        // Backing out of the visitor dialog must not freeze events either: with visitTime reset,
        // the visitor comes again.
        user().insertDefaults("visitTime", "0");
        tick(app);
        assertTrue(text(app, "message").startsWith("隣村から"));
    }

    @Test
    public void villageImageIsPostedOnFocus() {
        AppDriver app = village();
        String uuid = prefs().getString("uuid", "");
        // Robolectric gives a window no focus: call what Android calls when the village window gains it
        app.current().onWindowFocusChanged(true);
        // Posting happens off the main thread, so the test polls the server until it holds an
        // image for this uuid.
        app.await(() -> AppDriver.server().villageImage(uuid) != null);
        byte[] jpeg = AppDriver.server().villageImage(uuid);
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void addMenuNewsHowToMusicAndTitle() {
        AppDriver app = village();
        app.click("addMenuInfoButton");
        assertEquals("お知らせ", text(app, "title"));
        // The news dialog lists two entries, and opening the first shows a web view.
        assertEquals(2, ((ListView) app.view("listView")).getAdapter().getCount());
        app.item("listView", 0);
        assertNotNull(app.view("webView"));
        app.click("close_button");

        app.click("addMenuSoundButton");
        // Each tap of the sound button toggles the music pref, first to "0" and then back to "1".
        assertEquals("0", prefs().getString("music", ""));
        app.click("addMenuSoundButton");
        assertEquals("1", prefs().getString("music", ""));

        app.click("addMenuHowtoButton");
        assertEquals(HowToUseActivity.class, app.current().getClass());
        app.click("menuVillageButton").click("addMenuTitleButton").click("positive_button");
        assertEquals(TopActivity.class, app.current().getClass());
    }

    @Test
    public void presentIsCreditedOnce() {
        AppDriver app = village();
        // The present is queued on the server for this uuid and is only picked up when the village
        // opens again.
        AppDriver.server().addPresent(prefs().getString("uuid", ""), 300, "お祝い");
        app.click("menuVillageButton");
        assertEquals("お祝いで300稲を獲得しました!", text(app, "message"));
        app.click("positive_button").click("menuVillageButton");
        // 800 + 300 = 1100 after the second opening, so the present was credited once; a single
        // history row has ine_use_kind "13".
        assertEquals(1100L, IneCrypt.getInePoints(context));
        assertEquals(1, count(user().getIneUseHistory(), "ine_use_kind", "13"));
    }

    @Test
    public void menuBarMoveDialogAndVillageDetail() {
        AppDriver app = village();
        app.click("menuMoveButton").click("worldButton");
        // The world button is refused at this stage.
        assertEquals("このステージにはまだ進むことができません", text(app, "message"));
        app.click("positive_button");

        app.click("menuMoveButton").click("appsButton");
        // The apps dialog's button starts an activity, which Robolectric records instead of
        // launching; the test reads it back as the next started activity.
        app.view("yayoiButton").performClick();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=net.myojiyurai.myojiYayoi", market.getDataString());
        app.click("close_button");

        app.back();
        assertEquals("終了してもよろしいですか？", text(app, "message"));
        // neutral_button answers the exit prompt without leaving, so the village stays current.
        app.click("neutral_button");
        assertEquals(VillageActivity.class, app.current().getClass());

        app.click("menuVillageDetailButton");
        assertEquals(VillageDetailActivity.class, app.current().getClass());
        assertEquals("田中村", text(app, "titleTextView"));
        assertEquals("村人数2", text(app, "populationTextView"));
        assertEquals("800稲", text(app, "pointsTextView"));
        app.click("villageHistoryButton");
        assertEquals("村の記録", text(app, "title"));
        // The history dialog has one row per village history record.
        assertEquals(user().getVillageHistory().size(), ((ListView) app.view("listView")).getAdapter().getCount());
    }

    @Test
    public void residentListShowsHouseholdsAndMakeUp() {
        AppDriver app = village();
        // Three people join the starting 2, making 5 people across 2 kinds of house.
        user().insertResident("佐藤", 3, "4", "4", "0");
        app.click("personCountLinearLayout").item("listView", 0);
        assertEquals(ResidentListActivity.class, app.current().getClass());
        assertEquals("人口:5人 家の種類:2", text(app, "populationTextView"));
        // Opening the 佐藤 row lists that household's make-up as a single row.
        app.item("listView", row(app, "listView", "myoji", "佐藤")).item("listView", 0);
        assertEquals(1, ((ListView) app.view("listView")).getAdapter().getCount());
    }

    @Test
    public void expelRemovesAHouseholdButNotOnesOwn() {
        AppDriver app = village();
        user().insertResident("佐藤", 3, "4", "4", "0");
        user().insertItem(data().getItem(805));
        app.click("itemButton").item("listView", 0);
        app.item("listView", row(app, "listView", "item_id", 805)).item("listView", 0);
        assertEquals(ExpelResidentListActivity.class, app.current().getClass());

        // Picking one's own household is refused: the population stays at 5, the 2 own plus the 3
        // added.
        app.item("listView", row(app, "listView", "myoji", "田中"));
        assertEquals(2, user().getPopulation() - 3);
        app.click("positive_button");
        // Picking 佐藤 and confirming twice expels them, bringing the population back to 2 and using
        // up item 805.
        app.item("listView", row(app, "listView", "myoji", "佐藤")).click("positive_button");
        app.click("positive_button");

        assertEquals(VillageActivity.class, app.current().getClass());
        assertEquals(2, user().getPopulation());
        assertFalse(user().isOwnedItem(805));
    }

    @Test
    public void famousVisitorIsListed() {
        AppDriver app = village();
        long now = System.currentTimeMillis();
        // visitTime and godTime are set to now and comeFamousTime to 15 days ago, so that the
        // famous visitor is what the tick brings.
        user().insertDefaults("visitTime", Long.toString(now));
        user().insertDefaults("godTime", Long.toString(now));
        user().insertDefaults("comeFamousTime", Long.toString(now - 15L * 24 * 60 * 60 * 1000));
        prefs().edit().putInt("loginBonusDate", 99999999).commit();
        tick(app);
        String visitor = text(app, "message");
        app.click("positive_button");
        assertEquals(ComeFamousActivity.class, app.current().getClass());
        app.click("nextButton").click("okButton");

        app.click("personCountLinearLayout").item("listView", 1);
        ListView list = (ListView) app.view("listView");
        boolean listed = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map famous = (Map) list.getAdapter().getItem(i);
            // The visitor counts as listed when some row's myoji and namae rebuild the arrival
            // message exactly.
            listed |= visitor.equals("村に" + famous.get("myoji") + famous.get("namae") + "がやってきました");
        }
        assertTrue(listed);
    }

    @Test
    public void revoltCostsIneAndPeopleAndWithoutRebelsLetsEventsGoOn() {
        AppDriver app = village();
        user().insertResident("佐藤", 3, "4", "4", "0");
        long now = System.currentTimeMillis();
        // battleTime and visitTime are set to now so that the tick goes to the revolt check.
        user().insertDefaults("battleTime", Long.toString(now));
        user().insertDefaults("visitTime", Long.toString(now));
        tick(app);
        // no family of more than 5: no revolt, no frozen events, and the check waits again
        assertFalse(((VillageActivity) app.current()).isEvent);
        assertTrue(Long.parseLong(user().getDefaults("lastCommingUpTime")) > 0);

        user().insertResident("佐藤", 5, "4", "4", "0");
        // A second 佐藤 household of 5 joins, and resetting lastCommingUpTime makes the check due
        // again.
        user().insertDefaults("lastCommingUpTime", "0");
        tick(app);
        assertEquals("村で佐藤家が反乱を起こしました", text(app, "message"));
        app.click("positive_button");

        assertTrue(text(app, "message").startsWith("反乱によって、"));
        // The revolt takes at least 10 of the 800 ine and at least one of the 10 people (2 + 3 +
        // 5).
        assertTrue(IneCrypt.getInePoints(context) <= 790);
        assertTrue(user().getPopulation() <= 9);
        assertEquals(1, count(user().getVillageHistory(), "message", "佐藤家が反乱を起こしました"));
    }

    @Test
    public void villageGrowsEveryFiveDaysOrTwoWithSpouseKindTwo() {
        AppDriver app = village();
        long day = 24L * 60 * 60 * 1000;
        // Three days since the last start is not enough at first, so the population stays at 2.
        prefs().edit().putLong("lastBootTime", System.currentTimeMillis() - 3 * day).commit();
        app.click("menuVillageButton");
        assertEquals(2, user().getPopulation());

        // With spouseKind "2" the same three days are enough, and the village grows from 2 to 3.
        user().insertDefaults("spouseKind", "2");
        prefs().edit().putLong("lastBootTime", System.currentTimeMillis() - 3 * day).commit();
        app.click("menuVillageButton");
        assertEquals(3, user().getPopulation());
        assertTrue(text(app, "message").endsWith("家が一人増えました!"));
    }

    @Test
    public void manyPeopleInFewBuildingsStillOpenTheVillage() {
        AppDriver app = village();
        // 60 people join the starting 2 with no houses added, and the village must still open,
        // showing the animated villager and 62 people.
        user().insertResident("佐藤", 60, "5", "4", "0");
        app.click("menuVillageButton");
        ViewGroup map = (ViewGroup) app.view("frameLayout");
        assertTrue(map.getChildAt(map.getChildCount() - 1).getBackground() instanceof AnimationDrawable);
        assertEquals("62人", text(app, "personCountTextView"));
    }

    @Test
    public void missionaryComesOnlyWithoutAChurch() {
        AppDriver app = village();
        // 1000 residents, with every other timer set to now, leave the missionary as the only
        // event the tick can bring.
        user().insertResident("佐藤", 1000, "4", "4", "0");
        String now = Long.toString(System.currentTimeMillis());
        for (String key : new String[] {"battleTime", "visitTime", "lastCommingUpTime", "godTime", "sunnyDayTime"}) {
            user().insertDefaults(key, now);
        }
        prefs().edit().putInt("loginBonusDate", 99999999).commit();
        app.click("menuVillageButton");
        // While building 693 stands at 3,3 the tick starts no event; deleting it lets the
        // missionary come.
        user().insertBuilding(data().getItem(693), 1, 3, 3);
        tick(app);
        assertFalse(((VillageActivity) app.current()).isEvent);

        user().deleteBuilding(3, 3, "3");
        tick(app);
        assertEquals("宣教師がやってきました", text(app, "message"));
    }
}
