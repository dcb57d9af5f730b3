package net.obdefen.myojiSengoku2;

import static net.obdefen.myojiSengoku2.AppDriver.prefs;
import static net.obdefen.myojiSengoku2.RankingTest.row;
import static net.obdefen.myojiSengoku2.RankingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BbsTest {

    private static String shown(AppDriver app, String idName) {
        return ((TextView) app.view(idName)).getText().toString();
    }

    /** Taps the dialog's positive button without following what it starts (an outside app), and returns that intent. */
    private static Intent positiveOpensOutside(AppDriver app) {
        app.view("positive_button").performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A comment written on the post screen is sent and shows at the top of the reloaded board, under the nickname. */
    @Test
    public void postedCommentShowsOnTheBoard() {
        AppDriver app = AppDriver.registered().run("click:menuBbsButton;click:postButton;type:commentEditText=初めまして;"
                + "click:postButton;click:positive_button");
        assertEquals("投稿完了しました", shown(app, "message"));

        app.click("positive_button");
        assertEquals(BbsActivity.class, app.current().getClass());
        assertEquals("初めまして", text(row(app, 0), "commentTextView"));
        assertTrue(text(row(app, 0), "dateTextView").startsWith("投稿者:太郎(a) 投稿日時:"));
    }

    /** The search asks for the comments holding the word, 20 to a page; next and previous page through them, and a new search starts on page 1. */
    @Test
    public void searchPagesThroughMatchingComments() {
        String uuid = RankingTest.player("上杉", "謙信", 800);
        for (int i = 1; i <= 21; i++) {
            AppDriver.serverGet("threadCommentCreate.htm", "threadComments", "川中島" + i, "uuid", uuid, "appVersion", "1", "os", "2");
        }
        AppDriver app = AppDriver.registered().run("click:menuBbsButton;type:searchWordEditText=川中島;click:searchButton");
        assertEquals(20, ((ListView) app.view("listView")).getAdapter().getCount());
        assertEquals("川中島21", text(row(app, 0), "commentTextView"));
        assertTrue(text(row(app, 0), "dateTextView").startsWith("投稿者:謙信(i) "));

        app.click("nextButton");
        assertEquals("戦国村2掲示板\n(2ページ)", shown(app, "titleTextView"));
        assertEquals(1, ((ListView) app.view("listView")).getAdapter().getCount());
        assertEquals("川中島1", text(row(app, 0), "commentTextView"));
        app.click("previousButton");
        assertEquals("川中島21", text(row(app, 0), "commentTextView"));

        app.click("nextButton").click("searchButton");
        assertEquals("戦国村2掲示板\n(1ページ)", shown(app, "titleTextView"));
        assertEquals("川中島21", text(row(app, 0), "commentTextView"));
    }

    /** Tapping another player's comment offers their village; its card comes from villageInfoJSON, and without
     *  the surname app the origin button offers the store page. */
    @Test
    public void commentOpensThePostersVillage() {
        String uuid = RankingTest.player("武田", "信玄", 5000);
        AppDriver.serverGet("threadCommentCreate.htm", "threadComments", "風林火山", "uuid", uuid, "appVersion", "1", "os", "1");
        AppDriver app = AppDriver.registered().run("click:menuBbsButton;item:listView=0");
        assertEquals("村情報を確認しますか？", shown(app, "message"));

        app.click("positive_button");
        assertEquals(BbsVillageDetailActivity.class, app.current().getClass());
        assertEquals("武田村", shown(app, "titleTextView"));
        assertEquals("5,000稲", shown(app, "pointsTextView"));
        assertEquals("村人の名字1家", shown(app, "myojiKindsTextView"));
        assertEquals("武田家の詳細", shown(app, "myojiYuraiButton"));

        app.click("myojiYuraiButton");
        assertEquals(app.current().getString(R.string.myoji_android_confirm_goto_market), shown(app, "message"));
        assertEquals("market://details?id=net.obdefen.myojiAndroid", positiveOpensOutside(app).getDataString());
    }

    /** An empty comment is refused with the screen's notice before anything is sent; a post the server refuses
     *  (here: no uuid stored) is reported. */
    @Test
    public void emptyOrRefusedCommentIsNotPosted() {
        AppDriver app = AppDriver.registered().run("click:menuBbsButton;click:postButton;click:postButton;click:positive_button");
        assertEquals("本文を入力してください", shown(app, "message"));

        Context context = RuntimeEnvironment.getApplication();
        prefs().edit().remove("uuid").commit();
        app.run("click:positive_button;type:commentEditText=届かない;click:postButton;click:positive_button");
        assertEquals("投稿できませんでした。再度お試しください。", shown(app, "message"));
        assertEquals(BbsPostActivity.class, app.current().getClass());
    }

    /** The admin's comment has its own row and opens nothing; the charge button offers the inquiry page and FAQ opens the help. */
    @Test
    public void adminRowChargeAndFaq() {
        AppDriver app = AppDriver.registered().run("click:menuBbsButton;type:searchWordEditText=掲示板へようこそ;click:searchButton");
        assertEquals(1, ((ListView) app.view("listView")).getAdapter().getCount());
        assertEquals(0xFFFFF3E0, ((ColorDrawable) row(app, 0).getBackground()).getColor());
        app.item("listView", 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog != null && dialog.isShowing());

        app.click("chargeButton");
        assertEquals("チャージについて", shown(app, "title"));
        assertTrue(positiveOpensOutside(app).getDataString().contains("gameInquiry"));
        app.click("faqButton");
        assertEquals(HowToUseActivity.class, app.current().getClass());
    }
}
