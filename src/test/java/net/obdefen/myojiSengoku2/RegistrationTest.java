package net.obdefen.myojiSengoku2;

import static net.obdefen.myojiSengoku2.AppDriver.data;
import static net.obdefen.myojiSengoku2.AppDriver.user;
import static net.obdefen.myojiSengoku2.AppDriver.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The title screen installs the game data before any screen reads it. */
    @Test
    public void titleInstallsGameData() {
        AppDriver.launch();
        MyojiSengoku2Data data = data();
        assertFalse(data.getMyojiByRank(1).isEmpty());
        assertEquals("2000", data.getItem(600).get("item_price").toString());
    }

    /** A fresh install registers on the server stand-in, is set up locally and opens the village. */
    @Test
    public void registrationSetsUpTheVillage() {
        AppDriver app = AppDriver.registered();

        assertEquals(VillageActivity.class, app.current().getClass());
        assertFalse(prefs().getString("uuid", "").isEmpty());
        assertEquals("田中", prefs().getString("myoji", ""));
        assertEquals(800L, IneCrypt.getInePoints(context));
        List<Map> residents = user().getResident();
        assertEquals("田中", residents.get(0).get("myoji"));
        assertEquals(2, residents.get(0).get("population"));
    }

    /** On a fresh install the title's my page leads to registration, as start does. */
    @Test
    public void myPageBeforeRegisteringOpensRegistration() {
        assertEquals(UserRegistActivity.class, AppDriver.launch().click("myPageButton").current().getClass());
    }

    /** An empty village name is refused with the screen's own message, and nothing is saved. */
    @Test
    public void emptyVillageNameIsRefused() {
        AppDriver app = AppDriver.launch().run("click:startButton;type:nicknameText=太郎;type:spouseNameText=花子;click:registButton");

        assertEquals("村の名前は必ず入力してください", ((TextView) app.view("message")).getText().toString());
        assertEquals(UserRegistActivity.class, app.current().getClass());
        assertTrue(prefs().getString("uuid", "").isEmpty());
    }
}
