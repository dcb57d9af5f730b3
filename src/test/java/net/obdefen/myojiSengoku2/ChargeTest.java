/*
 * Tests the charge screen end to end under Robolectric: reaching it from the village menu and from
 * an attack that lacks ine, the guide pages that lead to the three charm select screens, purchases
 * with and without a billing shadow, storage-permission prompts, and the charm image that gets
 * saved. PaidStore replaces InAppBillingService only in tests whose @Config lists it; elsewhere no
 * purchase completes and no charm is made. The helpers chain together: select and guide navigate,
 * buyAndWait confirms and polls the omamori history, saved decodes the image named by the first
 * history row, and surnameDrawn inspects that bitmap. Tests share state through prefs and the
 * SqliteUserData history.
 */
package net.obdefen.myojiSengoku2;

import static net.obdefen.myojiSengoku2.AppDriver.data;
import static net.obdefen.myojiSengoku2.AppDriver.user;
import static net.obdefen.myojiSengoku2.AppDriver.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChargeTest {
    /**
     * The application context reaches both the SqliteUserData singleton and the app's private
     * files that saved() opens.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A store that sells: the buy screen returns the bought item at once and a consume succeeds. */
    @Implements(InAppBillingService.class)
    public static class PaidStore {
        /**
         * Each call builds one purchase record from the current milliseconds, so the orderId and
         * token differ between purchases. The record is returned inside BUY_INTENT with RESULT_OK,
         * so whoever reads that intent's extras sees a finished purchase of the requested sku.
         */
        @Implementation
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) throws Exception {
            long now = System.currentTimeMillis();
            JSONObject bought = new JSONObject().put("orderId", "TEST." + now).put("productId", sku)
                    .put("purchaseTime", now).put("purchaseToken", "token." + now);
            Bundle buy = new Bundle();
            buy.putInt("RESPONSE_CODE", InAppBillingService.RESULT_OK);
            buy.putParcelable("BUY_INTENT", new Intent().putExtra("RESPONSE_CODE", InAppBillingService.RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", bought.toString())
                    .putExtra("INAPP_DATA_SIGNATURE", ""));
            return buy;
        }

        /**
         * Consume reports success with no checks, so the flow can go on to create the charm after
         * buying.
         */
        @Implementation
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return InAppBillingService.RESULT_OK;
        }
    }

    /**
     * Casting to FragmentActivity requires the current screen to host its fragments in
     * R.id.container.
     */
    private Fragment shown(AppDriver app) {
        return ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Tests start with an empty history, so index 0 is the row written by the single purchase in
     * each test.
     */
    private List<Map<String, Object>> history() {
        return SqliteUserData.getInstance(context, context.getAssets()).getOmamoriHistory();
    }

    /** The charge screen's guide, followed through its "omamori.html" link, on a registered player with storage. */
    private AppDriver select(String guideButton) {
        // Mounted storage, together with the granted write permission below, lets the charm image
        // be saved without any permission prompt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return guide(AppDriver.registered().grant(Manifest.permission.WRITE_EXTERNAL_STORAGE).click("menuChargeButton"), guideButton);
    }

    private AppDriver guide(AppDriver app, String guideButton) {
        // The guide is a web view, so following its omamori.html link is what reaches the select
        // screen.
        return app.click(guideButton).link("howToUseWebView", "file:///android_asset/html/omamori.html");
    }

    /** Confirms the purchase dialog, then waits for the created charm to be saved (a fixed 3 s in the code). */
    private AppDriver buyAndWait(AppDriver app) {
        // button1 is the standard AlertDialog positive button; it confirms the purchase.
        app.click("android:id/button1");
        // button3 is the neutral button of the dialog that follows, and it must be clicked after
        // button1.
        app.click("android:id/button3");
        // Polls at most 40 times and stops as soon as a history row exists; if none appears, the
        // loop simply ends and the assertions after it fail.
        for (int i = 0; i < 40 && history().isEmpty(); i++) {
            app.settle();
        }
        return app;
    }

    @Test
    public void villageMenuOpensChargeScreenAndBackReturns() {
        AppDriver app = AppDriver.registered().click("menuChargeButton");
        assertEquals(ChargeActivity.class, app.current().getClass());

        app.back();
        assertEquals(VillageActivity.class, app.current().getClass());
    }

    /** Japan's attack with less than 8,000 ine offers a charge, which opens the charge screen. */
    @Test
    public void shortOfIneAttackOffersCharge() {
        AppDriver app = AppDriver.registered();
        // A village grown enough to attack (office rank 2, 250 people, 100,000 ine harvested), holding 800 ine.
        prefs().edit().putInt("officeRank", 2).commit();
        // One resident of 300 and 1,000 ine in ine4 history make the village large enough to
        // attack.
        MyojiSengoku2UserData userData = user();
        userData.insertResident("佐藤", 300, "1", "0", "0");
        userData.updateIneHistory("ine4", 1000);
        MyojiSengoku2Data data = data();
        // The target is the first id in the player's comma-separated attack_country_id list.
        String neighbour = data.getCountry(prefs().getInt("country", 0)).get("attack_country_id").toString().split(",")[0];
        int castle = 0;
        // The target's index in getCountries(1) becomes the frameLayout#index tapped on the Japan
        // map; if the id is absent, get throws.
        List<Map> countries = data.getCountries(1);
        while (!countries.get(castle).get("country_id").toString().equals(neighbour)) castle++;

        // The attack's confirm dialog is accepted before the shortage message is checked.
        app.run("click:menuMoveButton;click:japanButton;click:frameLayout#" + castle + ";click:attackButton;click:positive_button");
        assertTrue(app.describe().contains("稲が足りません。稲チャージしますか？"));
        app.click("positive_button");
        assertEquals(ChargeActivity.class, app.current().getClass());
    }

    @Test
    public void eachGuideLeadsToItsSelectScreen() {
        AppDriver app = select("sengokuOmamoriButton");
        assertEquals(SengokuOmamoriSelectFragment.class, shown(app).getClass());
        assertEquals(MyojiOmamoriSelectFragment.class, shown(guide(app, "myojiOmamoriButton")).getClass());
        assertEquals(KamonOmamoriSelectFragment.class, shown(guide(app, "kamonOmamoriButton")).getClass());
    }

    /** The stand-in answers unpaid: the preview stays, no charm is made or listed. */
    @Test
    public void unpaidPurchaseMakesNoCharm() {
        // Picks the first warlord and taps its image to open the preview, then confirms with
        // button1; no billing shadow is active here, so the purchase does not complete.
        AppDriver app = select("sengokuOmamoriButton").run("click:linearLayout1#0;click:omamoriImageButton;click:android:id/button1");
        assertEquals(SengokuOmamoriPreviewFragment.class, shown(app).getClass());

        // The surname screen confirms straight from its list entry, with no image tap.
        guide(app, "myojiOmamoriButton").run("click:linearLayout1#0;click:android:id/button1");
        assertEquals(MyojiOmamoriSelectFragment.class, shown(app).getClass());
        assertTrue(history().isEmpty());
    }

    @Test
    @Config(shadows = PaidStore.class)
    public void paidWarlordCharmIsMadeAndListed() throws Exception {
        // Entry #2 is the third warlord, so its charm is stored with omamoriId 3.
        AppDriver app = buyAndWait(select("sengokuOmamoriButton").run("click:linearLayout1#2;click:omamoriImageButton"));

        assertEquals(SengokuOmamoriCreatedFragment.class, shown(app).getClass());
        assertEquals("田中", history().get(0).get("namae"));
        assertEquals(3, history().get(0).get("omamoriId"));
        assertTrue(surnameDrawn(saved()));
        app.run("click:omamoriImageButton;click:historyButton");
        assertEquals(1, ((ListView) app.view("list")).getAdapter().getCount());
        assertTrue(app.describe().contains("名前：田中"));
    }

    @Test
    @Config(shadows = PaidStore.class)
    public void paidSurnameCharmIsMadeAndListed() throws Exception {
        // Entry #4 gives omamoriId 5, one more than the index, as with the warlord entry.
        AppDriver app = buyAndWait(select("myojiOmamoriButton").type("myojiKanjiEditText", "佐々木").click("linearLayout1#4"));

        assertEquals(MyojiOmamoriCreatedFragment.class, shown(app).getClass());
        assertEquals("佐々木", history().get(0).get("namae"));
        assertEquals(5, history().get(0).get("omamoriId"));
        assertTrue(surnameDrawn(saved()));
        app.run("click:omamoriImageButton;click:historyButton");
        assertTrue(app.describe().contains("名前：佐々木"));
    }

    /** Without storage access a history row asks for it once; asked before (a denial for good gives no rationale), it and the preview offer the settings page. */
    @Test
    public void historyCopyAsksOnceThenOffersSettings() {
        // The row is inserted directly and the write permission is not granted, so tapping the row
        // must ask for it.
        SqliteUserData.getInstance(context, context.getAssets()).insertOmamoriHistory("田中", 3, "omamori", "charm.jpg", 0);
        AppDriver app = guide(AppDriver.registered().click("menuChargeButton"), "sengokuOmamoriButton").run("click:historyButton;item:list=0");
        // The first tap issues a runtime permission request.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(app.current()).getLastRequestedPermission().requestedPermissions[0]);

        // A second tap, after the request has been made once, shows the settings notice instead of
        // asking again.
        app.item("list", 0);
        assertTrue(app.describe().contains("ストレージへのアクセスを許可してください"));
        // The warlord charm's preview asks for the same access, so it too offers the settings page.
        app.run("click:android:id/button2;back;click:linearLayout1#0;click:omamoriImageButton;click:android:id/button1");
        assertTrue(app.describe().contains("ストレージへのアクセスを許可してください"));
    }

    /**
     * A famous visitor of the player's surname who has come (prefs comeFamousId) takes the warlords' place:
     * the preview and the charm show the visitor's crest comeFamous/comeFamous<id>.png.
     */
    @Test
    @Config(shadows = PaidStore.class)
    public void famousVisitorCrestShowsInPreviewAndCharm() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppDriver app = AppDriver.registered().grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // comeFamousId 5 with surname 織田 makes a famous visitor of the player's surname present.
        prefs().edit().putString("myoji", "織田").putInt("comeFamousId", 5).commit();
        app.run("click:menuChargeButton;click:sengokuOmamoriButton;link:howToUseWebView=omamori.html;click:linearLayout1#0");

        assertEquals(SengokuOmamoriPreviewFragment.class, shown(app).getClass());
        assertNotNull(((ImageView) app.view("kamonImageView")).getDrawable());
        buyAndWait(app.click("omamoriImageButton"));
        Bitmap charm = saved();
        // Coordinates are in 320-wide units; for a 640-pixel charm, unit 2 compares pixel (20, 20)
        // with (320, 430).
        int unit = charm.getWidth() / 320;
        // The crest box's centre (160, 215 of 320 x 470) differs from the charm's background.
        assertNotEquals(charm.getPixel(10 * unit, 10 * unit), charm.getPixel(160 * unit, 215 * unit));
    }

    private Bitmap saved() throws Exception {
        // The file name comes from the newest history row; try-with-resources closes the stream
        // after decoding.
        try (FileInputStream in = context.openFileInput(history().get(0).get("imageName").toString())) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** White text on the charm in the band where the code draws the surname (baseline 390-400 of 470 units). */
    private static boolean surnameDrawn(Bitmap charm) {
        int unit = charm.getWidth() / 320, white = 0;
        // Scans rows 330 to 400 units high across the full width.
        for (int y = 330 * unit; y < 400 * unit; y++) {
            for (int x = 0; x < charm.getWidth(); x++) {
                int pixel = charm.getPixel(x, y);
                // A pixel counts as white only when all three channels exceed 0xe0.
                if (Color.red(pixel) > 0xe0 && Color.green(pixel) > 0xe0 && Color.blue(pixel) > 0xe0) white++;
            }
        }
        // More than 100 white pixels means text is there, and staying under half the band rejects
        // a band that is mostly white; at 320 wide, unit 1, the band holds 22,400 pixels and the
        // limit is 11,200.
        return white > 100 && white < charm.getWidth() * 70 * unit / 2;
    }
}
