package net.obdefen.myojiSengoku2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import gameserver.GameServer;

/** Drives the app as a person and Android would: the launcher's start, taps, typing, Back, and the screens that follow. */
public class AppDriver {
    private static GameServer server;
    private static Runnable stopServer;
    private static AppDriver last;
    /** The last screen asked for that lies outside the app (a store page, the system's permission screen, …). */
    public Intent outside;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /** The game-server stand-in on this machine, where the strings https + serverUrl point. */
    public static synchronized GameServer server() {
        // Test classes of another graphics mode run in another Robolectric sandbox, with its own stand-in on the port.
        Object running = System.getProperties().get("gameserver.stop");
        if (server == null || running != stopServer) {
            if (running instanceof Runnable) {
                ((Runnable) running).run();
            }
            server = GameServer.start(18080);
            stopServer = server::stop;
            System.getProperties().put("gameserver.stop", stopServer);
        }
        return server;
    }

    /** Starts the manifest's launcher activity, as Android's launcher does, and follows the screens it opens. */
    public static AppDriver launch() {
        server();
        freshProcess();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (last != null) {
            last.close();
        }
        AppDriver app = new AppDriver();
        last = app;
        app.open(intent);
        app.settle();
        return app;
    }

    /** The app's preferences file (R.string.prefs_name), as the screens open it. */
    public static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    /** The player's data (user DB), as the screens open it. */
    public static MyojiSengoku2UserData user() {
        Context context = RuntimeEnvironment.getApplication();
        return MyojiSengoku2UserData.getInstance(context, context.getAssets());
    }

    /** The game data, as the screens open it. */
    public static MyojiSengoku2Data data() {
        Context context = RuntimeEnvironment.getApplication();
        return MyojiSengoku2Data.getInstance(context, context.getAssets());
    }

    /** Robolectric gives each test a new app but keeps static fields: drop the app's singletons as a new process would. */
    static void freshProcess() {
        for (Class<?> type : new Class<?>[] {MyojiSengoku2Data.class, MyojiSengoku2UserData.class, SqliteUserData.class, BgmManager.class}) {
            try {
                java.lang.reflect.Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Launches the app and registers a new player through the real registration screen, ending on the village. */
    public static AppDriver registered() {
        return launch().run("click:startButton;type:myojiText=田中;type:nicknameText=太郎;type:spouseNameText=花子;"
                + "click:countryText;click:mapFrameLayout#5;click:positive_button;click:registButton;click:positive_button");
    }

    public Activity current() {
        return stack.peek().get();
    }

    /** Runs the main looper and waits for background work until no new screen starts. */
    public AppDriver settle() {
        for (int quiet = 0; quiet < 5; quiet++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && (next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))) {
                outside = next;
                quiet = -1;
                continue;
            }
            if (next != null) {
                open(next);
                quiet = -1;
                continue;
            }
            if (!stack.isEmpty() && current().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
                quiet = -1;
                continue;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return this;
    }

    private void open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> previous = stack.peek();
                previous.pause().stop();
                if (previous.get().isFinishing()) {
                    stack.pop().destroy();
                }
            }
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The view with the given id name: in the dialog on top if one shows it, else on the screen. */
    public View view(String idName) {
        Context context = RuntimeEnvironment.getApplication();
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView().findViewById(id) : null;
        if (found == null) {
            found = current().findViewById(id);
        }
        if (found == null) {
            throw new IllegalStateException("no view " + idName + " on " + describe());
        }
        return found;
    }

    /** Taps the view with the given id name, or with "id#n" its n-th child (views the code adds without an id). */
    public AppDriver click(String idName) {
        String[] parts = idName.split("#");
        View view = view(parts[0]);
        if (parts.length > 1) {
            view = ((ViewGroup) view).getChildAt(Integer.parseInt(parts[1]));
        }
        view.performClick();
        return settle();
    }

    public AppDriver type(String idName, String text) {
        ((TextView) view(idName)).setText(text);
        return this;
    }

    /** Taps row {@code position} of the list with the given id name. */
    public AppDriver item(String idName, int position) {
        AdapterView<?> list = (AdapterView<?>) view(idName);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        return settle();
    }

    public AppDriver back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            current().onBackPressed();
        }
        return settle();
    }

    /** The player leaves the screen on top for a moment and comes back to it. */
    public AppDriver leaveAndReturn() {
        stack.peek().pause().stop().restart().resume();
        return settle();
    }

    /** The screen on top is made anew from its saved state, as when the device is turned. */
    public AppDriver recreate() {
        stack.peek().recreate();
        return settle();
    }

    /** Runs steps such as "click:startButton;type:myojiText=Tanaka;click:mapFrameLayout#1;item:listView=0;back;wait". */
    public AppDriver run(String steps) {
        for (String step : steps.split(";")) {
            String[] parts = step.trim().split(":", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "click": click(arg); break;
                case "type": type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                case "item": item(arg.substring(0, arg.indexOf('=')), Integer.parseInt(arg.substring(arg.indexOf('=') + 1))); break;
                case "link": link(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                case "grant": grant(arg); break;
                case "back": back(); break;
                case "wait": settle(); break;
                case "": break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
        }
        return this;
    }

    /** The screen's name, then each visible text and button, then those of a dialog on top. */
    public String describe() {
        StringBuilder out = new StringBuilder("screen: " + current().getClass().getSimpleName() + "\n");
        texts(current().getWindow().getDecorView(), out);
        if (outside != null) {
            out.append("asked outside the app: ").append(outside).append("\n");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
            out.append("  ").append(view.getClass().getSimpleName()).append(" ").append(id).append(": ")
                    .append(((TextView) view).getText()).append("\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Saves a PNG of the screen (and of a dialog on top) to the given file. */
    public void snapshot(File file) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Sends a request to the server stand-in as the app would (e.g. another player's), for preparing state; returns the reply. */
    public static String serverGet(String endpoint, String... keysAndValues) {
        try {
            StringBuilder query = new StringBuilder();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                query.append(i == 0 ? "?" : "&").append(keysAndValues[i]).append('=')
                        .append(java.net.URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            }
            java.net.URL url = new java.net.URL("http://localhost:" + server().port() + "/myojiSengoku2Web/" + endpoint + query);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try (java.io.InputStream in = url.openStream()) {
                for (int b; (b = in.read()) >= 0; ) out.write(b);
            }
            return out.toString("UTF-8");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows a link on the page of the WebView with the given id name, as a tap on it would. */
    public AppDriver link(String idName, String url) {
        android.webkit.WebView web = (android.webkit.WebView) view(idName);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        return settle();
    }

    /** Grants the app a permission, as the player would in the system's app settings. */
    public AppDriver grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        return this;
    }

    /** Leaves the app as Home does: the screen on top is paused and stopped, so its timers don't run into a later test. */
    public void close() {
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
    }

    /** Taps the shown view (in the dialog on top, else on the screen) whose text is {@code text}: buttons made in code without an id. */
    public AppDriver clickText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && text.contentEquals(((TextView) view).getText())) {
                view.performClick();
                return settle();
            }
        }
        throw new IllegalStateException("no text " + text + " on " + describe());
    }

    /** Settles until {@code done} holds, for screens run by real-time timers (battle ticks, the village's event tick). */
    public AppDriver await(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out on " + describe());
            }
            settle();
        }
        return this;
    }
}
