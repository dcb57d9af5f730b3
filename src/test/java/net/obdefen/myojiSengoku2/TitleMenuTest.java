package net.obdefen.myojiSengoku2;

import static net.obdefen.myojiSengoku2.AppDriver.data;
import static net.obdefen.myojiSengoku2.AppDriver.user;
import static net.obdefen.myojiSengoku2.AppDriver.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The title screen's my-page and about buttons, reached from the village's back-to-title menu. */
@RunWith(RobolectricTestRunner.class)
public class TitleMenuTest {

    private static String shown(AppDriver app, String idName) {
        return ((TextView) app.view(idName)).getText().toString();
    }

    private static AppDriver title() {
        return AppDriver.registered().run("click:addMenuTitleButton;click:positive_button");
    }

    /** My page shows the registered profile (the village name not editable) and saves a changed nickname and spouse name through userMyPage. */
    @Test
    public void myPageSavesNicknameAndSpouseName() {
        AppDriver app = title().click("myPageButton");
        assertEquals("太郎", shown(app, "nicknameText"));
        assertEquals("花子", shown(app, "spouseNameText"));
        assertEquals("田中", shown(app, "myojiText"));
        assertFalse(app.view("myojiText").isFocusable());
        String country = data().getCountry(prefs().getInt("country", 0)).get("country_name").toString();
        assertEquals(country, shown(app, "countryText"));

        app.run("type:nicknameText=次郎;type:spouseNameText=お市;click:registButton");
        assertEquals("更新が完了しました", shown(app, "message"));
        app.click("positive_button");
        assertEquals(TopActivity.class, app.current().getClass());
        assertEquals("次郎", prefs().getString("nickname", ""));
        assertEquals("お市", user().getDefaults("spouseName"));
    }

    /** An empty nickname is refused on the screen; a save the server refuses (no uuid stored) is reported and nothing is kept. */
    @Test
    public void myPageRefusesEmptyNicknameAndFailedSave() {
        AppDriver app = title().run("click:myPageButton;type:nicknameText=;click:registButton");
        assertEquals("ニックネームは必ず入力してください", shown(app, "message"));

        prefs().edit().remove("uuid").commit();
        app.run("click:positive_button;type:nicknameText=次郎;click:registButton");
        assertEquals("登録できませんでした。再度お試しください。", shown(app, "message"));
        assertEquals("太郎", prefs().getString("nickname", ""));
    }

    /** About shows the privacy policy and the terms in dialogs, and close returns to the title. */
    @Test
    public void aboutShowsPrivacyAndTerms() {
        AppDriver app = title().click("aboutButton");
        assertEquals("file:///android_asset/html/about.html", shadowOf((WebView) app.view("aboutWebView")).getLastLoadedUrl());
        app.click("privacyButton");
        assertEquals("プライバシーポリシー", shown(app, "title"));
        app.run("click:neutral_button;click:termsButton");
        assertEquals("利用規約", shown(app, "title"));
        app.run("click:positive_button;click:closeButton");
        assertEquals(TopActivity.class, app.current().getClass());
    }
}
