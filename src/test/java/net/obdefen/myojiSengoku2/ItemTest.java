/*
 * Drives the app through the village's items menu under Robolectric and checks the results in the
 * player's stored data, the ine balance and the screens shown. Each test starts from a registered
 * player from AppDriver, which owning can seed with items. It then moves through the screens with
 * menu, tap and choose, and tap and choose find a list row by the item name it shows rather than
 * by a fixed position. Market tests first have another player register and list an item through
 * plain HTTP calls to a local server on port 18080, which the app's market screen also reads.
 * Balances are asserted from a starting 800 ine, which the unchanged-balance checks confirm.
 */
package net.obdefen.myojiSengoku2;

import static net.obdefen.myojiSengoku2.AppDriver.data;
import static net.obdefen.myojiSengoku2.AppDriver.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

import net.obdefen.util.string.IneCrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Own items, the merchant and the player market, reached from the village's items menu. */
@RunWith(RobolectricTestRunner.class)
public class ItemTest {
    /**
     * Used only to read the stored balance through IneCrypt.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A registered player who holds {@code count} of each item id given, on the village screen. */
    private AppDriver owning(int count, int... itemIds) {
        // Seeding happens after registration so the inserted items belong to that player.
        AppDriver app = AppDriver.registered();
        // Every id given gets the same count.
        for (int id : itemIds) {
            user().insertItem(data().getItem(id), count);
        }
        return app;
    }

    /** Opens the village's items menu and picks 0 own items, 1 merchant, 2 market. */
    private static AppDriver menu(AppDriver app, int choice) {
        // choice is a row position in the items menu, so reordering that menu shifts every index
        // the tests pass here.
        return app.click("itemButton").item("listView", choice);
    }

    /** Taps the row of the screen's list that shows the item with this name. */
    private static AppDriver tap(AppDriver app, String name) {
        // When no row shows the name, row gives -1 and that is passed on as the position.
        return app.item("listView", row(app, name));
    }

    /** Taps the item, picks {@code choice} in its menu, enters the number and confirms. */
    private static AppDriver choose(AppDriver app, String name, int choice, String number) {
        // choice indexes the item's own action menu: these tests use 0 to use, equip or place, 1
        // to sell and 2 to list on the market.
        return tap(app, name).item("listView", choice).type("numText", number).click("positive_button");
    }

    /**
     * Scans the adapter's rows in order and returns the first whose shown name matches, or -1 when
     * none does; the market tests assert -1 to prove a listing is not shown.
     */
    private static int row(AppDriver app, String name) {
        Adapter list = ((ListView) app.current().findViewById(R.id.listView)).getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            Map item = (Map) list.getItem(i);
            // Rows key the name as itemName or item_name, so the key the row actually has is
            // chosen. A row with neither key compares against null and never matches.
            if (name.equals(item.containsKey("itemName") ? item.get("itemName") : item.get("item_name"))) {
                return i;
            }
        }
        return -1;
    }

    private static String text(AppDriver app, String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /**
     * Entry 0 is read as the most recent ine use, and the merchant, sale and market assertions
     * depend on that order.
     */
    private Map lastIneUse() {
        return (Map) user().getIneUseHistory().get(0);
    }

    /** Another player's app calls the stand-in, as the game does. */
    private static String server(String endpoint, String... params) throws Exception {
        // Values are URL-encoded in UTF-8 so that Japanese names arrive intact. The '&' left after
        // the last pair stays in the query as sent.
        StringBuilder url = new StringBuilder("http://localhost:18080/myojiSengoku2Web/" + endpoint + "?");
        // params alternate name and value, so an odd count makes params[i + 1] throw.
        for (int i = 0; i < params.length; i += 2) {
            url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
        }
        try (InputStream in = new URL(url.toString()).openStream()) {
            // The \A delimiter makes the whole body a single token, and an empty body makes next
            // throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static void otherPlayerLists(String uuid, int itemId, String name, int price) throws Exception {
        // Registering first gives the listing a seller, whose nickname 次郎 appears in the buy
        // dialog.
        server("userRegist.htm", "uuid", uuid, "myoji", "佐藤", "nickname", "次郎");
        // With itemKind 2 the listing appears under the weapon tab and not the harvest tab, as
        // buyingAnotherPlayersListing asserts.
        server("itemMarketPut.htm", "itemId", "" + itemId, "itemName", name, "itemText", name + "。", "itemKind", "2",
                "price", "" + price, "uuid", uuid);
    }

    // ---- the merchant ----

    @Test
    public void merchantSellsAQuantityForIne() {
        AppDriver app = menu(AppDriver.registered(), 1);
        // 3 units of 堆肥 at 100 each cost 300, taking 800 to 500. The title, the stored balance and
        // the ine-use record must all agree on that.
        tap(app, "堆肥").type("numText", "3").click("positive_button");

        assertEquals("アイテム購入 500稲", text(app, "titleTextView"));
        assertEquals(500L, IneCrypt.getInePoints(context));
        assertEquals(3, user().getItemCount(1));
        assertEquals("堆肥3個", lastIneUse().get("item_name"));
        assertEquals(-300, lastIneUse().get("ine"));
        assertEquals(500, lastIneUse().get("current_ine"));
    }

    @Test
    public void merchantBuildingGoesToTheVillageToBePlaced() {
        // The building tab of the merchant list holds 米蔵.
        AppDriver app = menu(AppDriver.registered(), 1).click("itemBuildingButton");
        tap(app, "米蔵").click("positive_button");

        // Confirming does not charge the balance, which stays 800. The village receives the
        // building in purchaseBuilding with its price of 500, to be paid on placement.
        assertEquals(VillageActivity.class, app.current().getClass());
        Map building = ((VillageActivity) app.current()).purchaseBuilding;
        assertEquals("605", building.get("item_id").toString());
        assertEquals("500", building.get("item_price").toString());
        assertEquals(800L, IneCrypt.getInePoints(context));
    }

    /** Quantities beyond the balance, over five digits or below 1 buy nothing; an item dearer than the balance offers a charge. */
    @Test
    public void merchantRefusesWhatTheBalanceOrInputDoesNotAllow() {
        AppDriver app = menu(AppDriver.registered(), 1);
        // Each pair is an input and its expected message: 9 units cost 900 against 800 held,
        // 123456 has six digits, and 0 is below 1.
        String[][] cases = {{"9", "稲が足りません"}, {"123456", "数値は5桁以内で入力してください"}, {"0", "1以上の数値を入力してください"}};
        for (String[] c : cases) {
            tap(app, "堆肥").type("numText", c[0]).click("positive_button");
            assertEquals(c[0], c[1], text(app, "message"));
            // The shortage dialog is closed with neutral, because its positive button opens the
            // charge screen, as the 家 case below shows.
            app.click(c[1].equals("稲が足りません") ? "neutral_button" : "positive_button");
        }
        assertEquals(0, user().getItemCount(1));
        assertEquals(800L, IneCrypt.getInePoints(context));

        // 家 costs more than the 800 held, so a tap alone brings the shortage message, before any
        // quantity is asked for.
        app.click("itemBuildingButton");
        tap(app, "家");
        assertEquals("稲が足りません", text(app, "message"));
        app.click("positive_button");
        assertEquals(ChargeActivity.class, app.current().getClass());
    }

    // ---- own items ----

    @Test
    public void usingAHarvestItemStartsItsEffect() {
        AppDriver app = menu(owning(2, 1), 0);
        // Uses 1 of the 2 held: one stays in the inventory, one becomes an active effect, and the
        // row label shows the count left.
        choose(app, "堆肥", 0, "1");

        assertEquals(1, user().getItemCount(1));
        assertEquals(1, user().getIncreaseItems().size());
        assertEquals("堆肥 x1", text(app, "nameTextView"));
    }

    /** No more than ten paddy items may be in use at once, and no more than are held. */
    @Test
    public void useIsLimitedToTenInUseAndToWhatIsHeld() {
        AppDriver app = menu(owning(12, 1), 0);
        // 11 of the 12 held is over the ten-at-once cap, so that message comes even though enough
        // are held.
        choose(app, "堆肥", 0, "11");
        assertEquals("同時に使用できる水田のアイテムは10個までです", text(app, "message"));
        app.click("positive_button");

        // The refusal that follows shows that after this call fewer than 3 are held.
        user().changeItem(1, 10);
        app.click("itemHarvestButton");
        choose(app, "堆肥", 0, "3");
        assertEquals("持っている個数を超えています", text(app, "message"));
        assertEquals(0, user().getIncreaseItems().size());
    }

    @Test
    public void tabsRareOnlyAndSortChooseTheRows() {
        // Of the three ids held, only 101 is listed under the weapon tab.
        AppDriver app = menu(owning(1, 3, 101, 18), 0).click("itemWeaponButton");
        assertEquals(1, ((ListView) app.view("listView")).getCount());
        assertEquals(0, row(app, "竹槍"));

        // The rare filter leaves a single row of the two harvest items.
        app.click("itemHarvestButton").click("rareCheckBox");
        assertEquals(1, ((ListView) app.view("listView")).getCount());
        assertEquals(0, row(app, "黄金の鍬"));

        // Unchecking rare brings both harvest items back, and sort option 1 puts 黄金の鍬 before 干鰯.
        app.click("rareCheckBox").click("sortButton").item("listView", 1);
        assertEquals(0, row(app, "黄金の鍬"));
        assertEquals(1, row(app, "干鰯"));
    }

    @Test
    public void equippingAWeaponMarksItEquipped() {
        AppDriver app = menu(owning(1, 101), 0);
        tap(app, "竹槍").item("listView", 0);
        assertEquals("アイテムを装備しますか？", text(app, "message"));
        app.click("positive_button");

        assertEquals(1, user().getFitItems().size());
        // Equipping shows as a suffix on the item's description.
        assertEquals("竹槍。攻撃力+5 (装備中)", text(app, "descriptionTextView"));
    }

    @Test
    public void buildingFromTheInventoryGoesToBePlacedFree() {
        AppDriver app = menu(owning(1, 605), 0);
        // Placing a building from the inventory carries price 0, where the same building bought
        // from the merchant carries 500.
        tap(app, "米蔵").item("listView", 0);

        assertEquals(VillageActivity.class, app.current().getClass());
        Map building = ((VillageActivity) app.current()).purchaseBuilding;
        assertEquals("605", building.get("item_id").toString());
        assertEquals("0", building.get("item_price").toString());
    }

    @Test
    public void expulsionLetterOpensTheResidentsToExpel() {
        AppDriver app = menu(owning(1, 805), 0);
        tap(app, "追放状").item("listView", 0);

        assertEquals(ExpelResidentListActivity.class, app.current().getClass());
    }

    /** The merchant pays a tenth of the price; the sale history records the balance that was stored. */
    @Test
    public void sellingToTheMerchantPaysATenth() {
        AppDriver app = menu(owning(1, 103), 0);
        // Action 1 sells. An offer of 50 means a tenth of a 500 price.
        tap(app, "打刀").item("listView", 1);
        assertEquals("50稲で売ることができます。よろしいですか？", text(app, "message"));
        app.click("positive_button");

        // 800 + 50 = 850, and the history's current_ine must equal that stored balance.
        assertEquals(850L, IneCrypt.getInePoints(context));
        assertFalse(user().isOwnedItem(103));
        assertEquals("打刀売却", lastIneUse().get("item_name"));
        assertEquals(50, lastIneUse().get("ine"));
        assertEquals(850, lastIneUse().get("current_ine"));
    }

    /** A listing is put on the stand-in, one unit leaves the inventory, and the market marks it as one's own. */
    @Test
    public void listingPutsTheItemOnTheMarket() {
        AppDriver app = menu(owning(2, 101), 0);
        // Lists one of the two held at 120 ine.
        choose(app, "竹槍", 2, "120");
        assertEquals("出品しました", text(app, "message"));
        app.click("positive_button");

        assertEquals(1, user().getItemCount(101));
        // The listing is recorded in village history kind 31.
        assertEquals("竹槍を出品", ((Map) user().getVillageHistory("31").get(0)).get("message"));

        // The own checkbox shows the player's own listings. The buy dialog names the registered
        // player 太郎 as seller and adds a note that the item is self-listed.
        menu(app.click("menuVillageButton"), 2).click("ownCheckBox");
        tap(app, "竹槍");
        assertEquals("太郎さんから竹槍を120稲で買いますか？\n※自分が出品したアイテムです", text(app, "message"));
    }

    @Test
    public void listedItemLeavesTheInventoryWhenTheDialogIsLeftWithBack() {
        AppDriver app = menu(owning(1, 101), 0);
        choose(app, "竹槍", 2, "50");
        assertEquals("出品しました", text(app, "message"));
        // Leaving with Back dismisses the result dialog, yet the unit is already gone, so the
        // listing does not wait on that dialog's button.
        app.back();

        assertFalse(user().isOwnedItem(101));
    }

    /** A price must be a whole number of 1 or more that fits an int: others are refused and nothing is listed. */
    @Test
    public void listingPriceMustBeAWholeNumberAboveZero() {
        AppDriver app = menu(owning(1, 101), 0);
        // 12345678901 is over Integer.MAX_VALUE (2147483647), 1.5 is not whole and the empty
        // string has no number, yet all get the same message.
        for (String price : new String[] {"0", "-5", "1.5", "12345678901", ""}) {
            choose(app, "竹槍", 2, price);
            assertEquals(price, "1以上の数値を入力してください", text(app, "message"));
            app.click("positive_button");
        }
        // The held count is unchanged and no listing history was written.
        assertEquals(1, user().getItemCount(101));
        assertTrue(user().getVillageHistory("31").isEmpty());
    }

    // ---- the market ----

    @Test
    public void buyingAnotherPlayersListing() throws Exception {
        otherPlayerLists("other-buy", 107, "素槍", 150);
        AppDriver app = menu(AppDriver.registered(), 2).click("itemHarvestButton");
        // The kind 2 listing does not appear under the harvest tab.
        assertEquals(-1, row(app, "素槍"));
        tap(app.click("itemWeaponButton"), "素槍");
        assertEquals("次郎さんから素槍を150稲で買いますか？", text(app, "message"));
        app.click("positive_button");
        assertEquals("購入しました", text(app, "message"));
        app.click("positive_button");

        // 800 − 150 = 650, and the bought listing's row is gone from the list.
        assertEquals(650L, IneCrypt.getInePoints(context));
        assertTrue(user().isOwnedItem(107));
        assertEquals(-150, lastIneUse().get("ine"));
        assertEquals(-1, row(app, "素槍"));
    }

    @Test
    public void listingAlreadyBoughtIsRefused() throws Exception {
        otherPlayerLists("other-gone", 104, "脇差", 300);
        AppDriver app = menu(AppDriver.registered(), 2);
        // The listing's own marketId is read from the adapter row, parsed through Double since the
        // text may carry a decimal part, and bought first under another uuid.
        Map listing = (Map) ((ListView) app.view("listView")).getAdapter().getItem(row(app, "脇差"));
        server("itemMarketBuy.htm", "marketId", "" + (int) Double.parseDouble(listing.get("marketId").toString()), "uuid", "other-buyer");

        // The screen still shows the listing, so the refusal comes only from the server when the
        // purchase is confirmed.
        tap(app, "脇差").click("positive_button");
        assertEquals("購入できませんでした。すでに買われてしまったようです。", text(app, "message"));
        assertEquals(800L, IneCrypt.getInePoints(context));
        assertFalse(user().isOwnedItem(104));
    }

    @Test
    public void marketListingDearerThanTheBalanceOffersACharge() throws Exception {
        otherPlayerLists("other-dear", 105, "太刀", 5000);
        AppDriver app = menu(AppDriver.registered(), 2);
        // 5000 is over the 800 held, so the tap goes straight to the shortage message, whose
        // positive button opens charging.
        tap(app, "太刀");
        assertEquals("稲が足りません", text(app, "message"));
        app.click("positive_button");

        assertEquals(ChargeActivity.class, app.current().getClass());
    }
}
