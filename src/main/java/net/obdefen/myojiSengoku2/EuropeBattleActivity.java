/*
 * Runs a timed, turn-based battle against one country whose record arrives in the launching
 * intent's "countryMap" extra. onCreate shows the player's equipped items and derives both sides'
 * offense and defense values from user data and the country's power, then adds two gauge bars
 * whose pixel widths act as health. The start button adds the attack balloon and a Timer whose
 * task posts battle() to the main-thread Handler every 1.5 seconds, while taps on the enemy image
 * build a combo bonus. battle() alternates attacker by the parity of turn, shrinks the defender's
 * gauge, and on a zero width stops the timer and shows either a victory panel, which writes the
 * conquest and point reward, or a defeat dialog. The victory panel's OK leads through an optional
 * treasure dialog and a country-count check to EndingActivity or back to EuropeActivity.
 */
package net.obdefen.myojiSengoku2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.FontFitTextView;
import net.obdefen.util.widget.MyDialogFragment;

public class EuropeBattleActivity extends TemplateActivity
    implements MyDialogFragment.Callback {
    /**
     * Singleton helpers and their readable databases, set once in onCreate; the user-data helper
     * is read and written from battle() and every dialog listener, and the data helper supplies
     * item records by id.
     */
    MyojiSengoku2Data myojiSengoku2Data;
    SQLiteDatabase myojiSengoku2DataDb;
    MyojiSengoku2UserData myojiSengoku2UserData;
    SQLiteDatabase myojiSengoku2UserDataDb;
    /**
     * All four players are created in onCreate and released and nulled in onDestroy; every start()
     * call checks for null first and also requires the "music" preference to be "1".
     */
    MediaPlayer bgm, shortSoundHit, shortSoundWin, shortSoundCombo;
    /**
     * Enemy country record; its values are read with toString(), and power, country_id and
     * treasure_item_id are parsed as ints, so a non-numeric value throws NumberFormatException.
     */
    Map countryMap;
    /**
     * The current width of each bar in pixels is that side's remaining health; battle() reads
     * getWidth() and replaces the layout params with a narrower width instead of keeping a
     * separate health counter.
     */
    View enemyGaugeView, villageGaugeView;
    /**
     * Created only by startListener; battle() writes each turn's text into it, which works because
     * the timer that calls battle() is also created only in that listener.
     */
    FontSetTextView attackTextView;
    /**
     * Added to the damage roll for both sides; nothing in this class changes it from 0.
     */
    int rareBonus = 0;
    MyTimerTask timerTask = null;
    /**
     * Set by startListener and cancelled and nulled on victory, defeat or destroy; the null checks
     * keep a second cancel from running.
     */
    Timer mTimer = null;
    /**
     * Created with the activity on the main thread, so runnables posted from the Timer thread run
     * battle() where views may be changed.
     */
    Handler mHandler = new Handler();
    /**
     * Counts enemy-image taps since the last player attack; it is added to the player's damage and
     * reset to 0 only after a player turn, so taps during an enemy turn carry over.
     */
    int comboCount = 0;
    /**
     * Holds DisplayMetrics.density, the dp-to-pixel factor; at 2.0 a 200 dp gauge is 400 px wide.
     */
    float scaledDensity;
    int enemyImageWrapAnimationCount;
    /**
     * Player multipliers from equipped items; the enemy pair is derived in onCreate from
     * population and country power.
     */
    double itemEffectOffense;
    double itemEffectDefense;
    double enemyItemEffectOffense;
    double enemyItemEffectDefense;
    /**
     * Even values are player turns and odd values enemy turns; it is incremented once per battle()
     * call.
     */
    int turn;
    int attackLabelAnimationCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.europe_battle);


        // The missing-countryMap check runs only on a fresh start. On restore, countryMap is read
        // back from the same extras.
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            if (getIntent().getExtras() != null) {
                Object o = getIntent().getExtras().get("countryMap");
                // Without a country record the screen cannot be built, so control goes back to
                // EuropeActivity; the return keeps the rest of onCreate from reading a null map.
                if ( o == null) {
                    Intent intent = new Intent(this, EuropeActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                } else {
                    countryMap = (Map) getIntent().getExtras()
                            .getSerializable("countryMap");
                }
            }
        } else if (getIntent().getExtras() != null) {
            countryMap = (Map) getIntent().getExtras().getSerializable("countryMap");
        }
        //DBの設定
        myojiSengoku2Data = MyojiSengoku2Data.getInstance(this,
                getResources().getAssets());
        // Both helpers come from getInstance with the asset manager; readable databases are taken
        // once here and kept for the activity's lifetime.
        myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
        myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this,
                getResources().getAssets());
        myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

        // bgm is only created and released here; music is started and stopped through BgmManager
        // in onResume, onPause and onStop, while the short sounds are started by battle() and the
        // combo tap handler.
        bgm = MediaPlayer.create(this,R.raw.game_maoudamashii_1_battle19);
        shortSoundHit = MediaPlayer.create(this,R.raw.se_maoudamashii_battle18);
        shortSoundWin = MediaPlayer.create(this,R.raw.kendo_girls05);
        shortSoundCombo = MediaPlayer.create(this,R.raw.middle_punch1);

        SharedPreferences prefs = this.getSharedPreferences(
                getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

        // The title joins the enemy head_name and country_name from the record.
        TextView v = (TextView) findViewById(R.id.titleTextView);
        v.setText(countryMap.get("head_name").toString() + "(" +
                countryMap.get("country_name").toString() + ")" + "に攻め込みました");
        String itemTexts = "";
        // Only the first four equipped items get an image slot; the i < 4 check skips any beyond
        // that, and none of the four slots is filled when the list is empty.
        List itemList = myojiSengoku2UserData.getFitItems();
        if (itemList.size() == 0) {
            itemTexts += "装備なし";
        } else {
            for (int i = 0; i < itemList.size(); i++) {
                if (i < 4) {
                    Map itemMap = (Map)itemList.get(i);
                    try {
                        // The image folder depends on item_kind: kinds 2 and 3 share /item/2/, and
                        // an unlisted kind leaves dirPath empty so the file is looked for directly
                        // under getFilesDir().
                        String dirPath = "";
                        if (itemMap.get("item_kind").toString().equals("1")) {
                            dirPath = "/item/1/";
                        } else if (itemMap.get("item_kind").toString().equals("2") ||
                                itemMap.get("item_kind").toString().equals("3")) {
                            dirPath = "/item/2/";
                        } else if (itemMap.get("item_kind").toString().equals("4")) {
                            dirPath = "/item/4/";
                        } else if (itemMap.get("item_kind").toString().equals("5")) {
                            dirPath = "/item/5/";
                        }
                        File file = new File(getFilesDir() + dirPath + itemMap.get("item_image").toString());
                        // Kind 4 images use a variant file, so "sword.png" becomes "sword_1.png";
                        // replace() changes every ".png" in the name, not only the ending.
                        if (itemMap.get("item_kind").toString().equals("4")) {
                            file = new File(getFilesDir() + dirPath + itemMap.get("item_image").toString().replace(".png", "_1.png"));
                        }
                        // The loop index picks one of four fixed ImageViews, so item order from
                        // getFitItems() decides which slot each item fills.
                        if (i == 0) {
                            ImageView v2 = (ImageView) findViewById(R.id.itemImageView1);
                            Picasso.with(this).load(file).
                                    fit().centerInside().into(v2);
                        } else if (i == 1) {
                            ImageView v2 = (ImageView) findViewById(R.id.itemImageView2);
                            Picasso.with(this).load(file).
                                    fit().centerInside().into(v2);
                        } else if (i == 2) {
                            ImageView v2 = (ImageView) findViewById(R.id.itemImageView3);
                            Picasso.with(this).load(file).
                                    fit().centerInside().into(v2);
                        } else if (i == 3) {
                            ImageView v2 = (ImageView) findViewById(R.id.itemImageView4);
                            Picasso.with(this).load(file).
                                    fit().centerInside().into(v2);
                        }
                    } catch (Exception e) {
                        // Each item has its own try, so a map with a missing key only leaves that
                        // slot empty and the loop continues.
                        e.printStackTrace();
                    }
                }
            }
        }

        // Starting at 0 makes the first tick a player attack.
        turn = 0;


        try {
            ImageView villageImageView = (ImageView) findViewById(R.id.enemyImageView);
            // The enemy picture is loaded from assets by country id, e.g. id 5 opens
            // "country/enemy_country5.png"; any failure is only logged and the layout's own image
            // stays.
            InputStream inputStream = getResources().getAssets().open("country/enemy_country" +
                    countryMap.get("country_id").toString() + ".png");
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bitmap);
            villageImageView.setImageBitmap(softRef.get());
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Player values come from the equipped items and are shown rounded up below.
        itemEffectOffense = myojiSengoku2UserData.getFitEffectOffense();
        itemEffectDefense = myojiSengoku2UserData.getFitEffectDefense();

        FontFitTextView vv = (FontFitTextView)findViewById(R.id.villageTextView);
        vv.setText(prefs.getString("myoji", "") + "家の情報");
        vv = (FontFitTextView)findViewById(R.id.villageOffenseTextView);
        // Math.ceil rounds the display up, so 12.3 shows as "★x13"; the stored double keeps its
        // fraction for the damage formula.
        vv.setText("★x" + Integer.toString((int) Math.ceil(itemEffectOffense)));
        vv = (FontFitTextView)findViewById(R.id.villageDefenseTextView);
        vv.setText("★x" + Integer.toString((int)Math.ceil(itemEffectDefense)));
        enemyItemEffectOffense = 0;
        enemyItemEffectDefense = 0;

        // Population picks a divisor tier for the enemy's base strength: 80 gives 16, 400 gives
        // 200, 2000 gives about 2222, and 5000 gives 6250, so larger villages face much stronger
        // enemies.
        int population = myojiSengoku2UserData.getPopulation();
        double leastStatusBase = 0;
        if (population < 100) {
            leastStatusBase = population / 5.0;
        } else if (population < 250) {
            leastStatusBase = population / 3.0;
        } else if (population < 500) {
            leastStatusBase = population / 2.0;
        } else if (population < 1000) {
            leastStatusBase = population / 1.0;
        } else if (population < 3000) {
            leastStatusBase = population / 0.9;
        } else {
            leastStatusBase = population / 0.8;
        }

        int countryPower = Integer.parseInt(countryMap.get("power").toString());

        // Offense is base × (1 + power/100) × a random factor in [1, 2) × 50; base 200 with power
        // 50 gives 300, then 300 to 600, then 15000 to 30000.
        enemyItemEffectOffense = (leastStatusBase * countryPower / 100.0 + leastStatusBase) * (1.0 + Math.random());
        enemyItemEffectOffense *= 50.0;

        // Defense uses 0.8 × base in the same shape; base 200 with power 50 gives 160 + 80 = 240,
        // then 240 to 480, then 12000 to 24000.
        enemyItemEffectDefense = (leastStatusBase * 0.8 + countryPower * (leastStatusBase * 0.8) / 100.0) * (1.0 + Math.random());
        enemyItemEffectDefense *= 50.0;


        vv = (FontFitTextView)findViewById(R.id.enemyOffenseTextView);
        vv.setText("★x" + Integer.toString((int)Math.ceil(enemyItemEffectOffense)));
        vv = (FontFitTextView)findViewById(R.id.enemyDefenseTextView);
        vv.setText("★x" + Integer.toString((int)Math.ceil(enemyItemEffectDefense)));

        // The battle only starts when this button is pressed; before that no timer exists.
        Button b = (Button)findViewById(R.id.startButton);
        b.setOnClickListener(startListener);

        // All three areas open the same equipped-item dialog.
        findViewById(R.id.villageOffenseLinearLayout).setOnClickListener(itemListener);
        findViewById(R.id.villageDefenseLinearLayout).setOnClickListener(itemListener);
        findViewById(R.id.itemLinearLayout).setOnClickListener(itemListener);


        //ゲージ表示準備
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Both gauges start 200 dp by 20 dp at the top-left of their frames; equal starting widths
        // give both sides the same health in pixels.
        scaledDensity = metrics.density;
        enemyGaugeView = new View(this);
        enemyGaugeView.setBackgroundColor(Color.RED);
        FrameLayout.LayoutParams btnLayoutParam = new FrameLayout.LayoutParams(
                (int)(200 * scaledDensity),
                (int)(20 * scaledDensity));
        btnLayoutParam.gravity = Gravity.TOP | Gravity.LEFT;
        btnLayoutParam.setMargins(0, 0, 0, 0);
        enemyGaugeView.setLayoutParams(btnLayoutParam);
        villageGaugeView = new View(this);
        villageGaugeView.setBackgroundColor(Color.BLUE);
        btnLayoutParam = new FrameLayout.LayoutParams(
                (int)(200 * scaledDensity),
                (int)(20 * scaledDensity));
        btnLayoutParam.gravity = Gravity.TOP | Gravity.LEFT;
        btnLayoutParam.setMargins(0, 0, 0, 0);
        villageGaugeView.setLayoutParams(btnLayoutParam);
        FrameLayout frame1 = (FrameLayout)findViewById(R.id.enemyGaugeFrameLayout);
        FrameLayout frame2 = (FrameLayout)findViewById(R.id.villageGaugeFrameLayout);
        frame1.addView(enemyGaugeView);
        frame2.addView(villageGaugeView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Battle music is requested from BgmManager on every resume, not from the bgm player
        // created in onCreate.
        BgmManager.newIntance(this).playSound(R.raw.game_maoudamashii_1_battle19);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only marks the music for stopping; the actual stop call happens in onStop.
        BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled and queued Handler messages are removed before the players are
        // released, so no pending battle() tick runs against released sounds.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        releasePlayer(bgm);
        releasePlayer(shortSoundHit);
        releasePlayer(shortSoundWin);
        releasePlayer(shortSoundCombo);
        // Nulling the fields makes the null checks before each start() skip playback if anything
        // still runs after release.
        bgm = null;
        shortSoundHit = null;
        shortSoundWin = null;
        shortSoundCombo = null;
        super.onDestroy();
    }

    /**
     * Null-tolerant release shared by onDestroy, since any create() call in onCreate may have
     * returned null.
     */
    private void releasePlayer(MediaPlayer player) {
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // playSound(-1) runs only if the mode is still STOP_REQUESTED from onPause; if the mode
        // was changed between onPause and onStop, the call is skipped.
        if (BgmManager.newIntance(this).getMode() ==
                BgmManager.BgmManagerState.STOP_REQUESTED) {
            BgmManager.newIntance(this).playSound(-1);
        }
    }

    View.OnClickListener startListener = new View.OnClickListener () {
        @Override
        public void onClick(View view) {
            SharedPreferences prefs = getSharedPreferences(
                    getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            Button b = (Button)findViewById(R.id.startButton);
            // Hiding the button prevents a second press from starting a second timer on the same
            // battle.
            b.setVisibility(View.INVISIBLE);

            FrameLayout rootLayout = (FrameLayout)findViewById(R.id.frameLayout);
            // The balloon is 240 dp by 60 dp, centred at the bottom and lifted 20 dp; battle()
            // overwrites its text each tick.
            attackTextView = new FontSetTextView(EuropeBattleActivity.this);
            FrameLayout.LayoutParams btnLayoutParam = new FrameLayout.LayoutParams(
                    (int)(240 * scaledDensity),
                    (int)(60 * scaledDensity));
            btnLayoutParam.gravity = Gravity.BOTTOM | Gravity.CENTER;
            btnLayoutParam.setMargins(0, 0, 0, (int)(20 * scaledDensity));
            attackTextView.setLayoutParams(btnLayoutParam);
            attackTextView.setBackgroundResource(R.drawable.balloon_white);
            rootLayout.addView(attackTextView);


            timerTask = new MyTimerTask();
            mTimer = new Timer(true);
            // The first tick comes after 1 s and later ones every 1.5 s; the true flag makes the
            // Timer thread a daemon, and the task only posts to the Handler.
            mTimer.schedule(timerTask, 1000, 1500); //1.5秒

            View enemyImageView = findViewById(R.id.enemyImageView);

            // Tap handler for the combo: each tap adds 1 to comboCount and shows a floating "+n"
            // label; the listener is removed again when either side wins.
            enemyImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    comboCount++;
                    final FrameLayout rootLayout = (FrameLayout)findViewById(R.id.frameLayout);
                    final FontSetTextView comboTextView = new FontSetTextView(EuropeBattleActivity.this);
                    comboTextView.setText("+" + comboCount);
                    comboTextView.setTextColor(Color.RED);
                    FrameLayout.LayoutParams btnLayoutParam = new FrameLayout.LayoutParams(
                            (int)(30 * scaledDensity),
                            (int)(20 * scaledDensity));
                    btnLayoutParam.gravity = Gravity.BOTTOM | Gravity.CENTER;
                    btnLayoutParam.setMargins(0, 0, 0, (int)(100 * scaledDensity));
                    comboTextView.setLayoutParams(btnLayoutParam);
                    rootLayout.addView(comboTextView);
                    // The label grows from 1x to 4x over 500 ms around a pivot set relative to the
                    // parent, and onAnimationEnd removes it so labels do not pile up in the
                    // layout.
                    ScaleAnimation anim = new ScaleAnimation(1.0f, 4.0f, 1.0f,  4.0f,
                            Animation.RELATIVE_TO_PARENT, -0.1f, Animation.RELATIVE_TO_PARENT, 0.1f);

                    anim.setDuration(500);
                    comboTextView.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            FrameLayout rootLayout = (FrameLayout)findViewById(R.id.frameLayout);
                            rootLayout.removeView(comboTextView);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });



                    SharedPreferences prefs = getSharedPreferences(
                            getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    // The combo sound plays only when the "music" preference is "1", the same rule
                    // used for every sound effect here.
                    if (shortSoundCombo != null && prefs.getString("music", "1").equals("1")) {
                        shortSoundCombo.start();
                    }
                }
            });
        }
    };

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        ImageView iv = (ImageView)findViewById(R.id.backImageView);
        int width = iv.getWidth();
        // Height keeps a fixed width-to-height ratio using integer math: width 1125 gives 2436,
        // and width 540 gives 1,315,440 / 1125 = 1169 after truncation.
        int height = (width * 2436) / 1125;
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
                width, height);
        layoutParam.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParam.setMargins(0, 0, 0, 0);
        iv.setLayoutParams(layoutParam);
        iv.invalidate();
    }


    /**
     * Runs on the Timer's background thread, so it only posts battle() to mHandler and touches no
     * views itself.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post( new Runnable() {
                public void run() {
                    battle();
                }
            });
        }
    }

    void battle() {
        SharedPreferences prefs = getSharedPreferences(
                getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEevitor = prefs.edit();
        // battleTime is stored in the defaults table on every tick, so it holds the time of the latest
        // turn.
        myojiSengoku2UserData.insertDefaults("battleTime", Long.toString(System.currentTimeMillis()));
        prefsEevitor.commit();

        // Both locals start at the current widths, so only the side hit on this turn can reach 0
        // in the end checks below.
        int enemyWidth = enemyGaugeView.getWidth();
        int villageWidth = villageGaugeView.getWidth();
        int damage = 0;
        // The divisor scales with the player's offense tier: 2500 gives 5000 and 150 gives 500,
        // while 100 or less keeps 100; the same divisor is used for enemy turns too.
        double divide = 100;
        if (itemEffectOffense > 100000) {
            divide = 500000;
        } else if (itemEffectOffense > 10000) {
            divide = 50000;
        } else if (itemEffectOffense > 1000) {
            divide = 5000;
        } else if (itemEffectOffense > 100) {
            divide = 500;
        }

        if (turn % 2 == 0) {
            attackTextView.setText("　" + prefs.getString("myoji", "") + "家の攻撃" +
                    "\n　敵にダメージを与えた");
            enemyImageWrapAnimationCount = 0;
            // Each base is a random pixel amount from 0 up to just under 55 dp, truncated to int.
            int attackBase = (int)(Math.random() * 55 * scaledDensity);
            int defenseBase = (int)(Math.random() * 55 * scaledDensity);
            // Example at density 2: attack 80, defense 40, player offense 2500 (divisor 5000),
            // enemy defense 12000 gives 80 + 40 − 96 = 24, plus 3 combo taps = 27 pixels.
            damage = (int)(attackBase + itemEffectOffense * attackBase / divide
                    - defenseBase * enemyItemEffectDefense / divide + rareBonus);
            damage += comboCount;
            // Damage is clamped to [1, current width], so every hit removes at least one pixel and
            // the killing blow ends at exactly 0 instead of a negative width.
            if (damage > enemyGaugeView.getWidth()) {
                damage = enemyGaugeView.getWidth();
            } else if (damage < 1) {
                damage = 1;
            }
            enemyWidth = enemyGaugeView.getWidth() - damage;

            // The narrower params take effect on the next layout pass; the next tick, 1.5 s later,
            // reads the new width through getWidth().
            FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
                    (enemyGaugeView.getWidth() - damage),
                    (int)(20 * scaledDensity));
            layoutParam.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParam.setMargins(0, 0, 0, 0);
            enemyGaugeView.setLayoutParams(layoutParam);
            enemyGaugeView.invalidate();

            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            audioManager.getRingerMode();
            if (shortSoundHit != null && prefs.getString("music", "1").equals("1")) {
                shortSoundHit.start();
            }
            // Combo taps count only toward the player's own attack and are cleared here after use.
            comboCount = 0;
        } else {
            attackTextView.setText("　" + countryMap.get("head_name").toString() + "家の攻撃" +
                    "\n　敵からダメージを受けた");
            enemyImageWrapAnimationCount = 0;
            int attackBase = (int)(Math.random() * 55 * scaledDensity);
            int defenseBase = (int)(Math.random() * 55 * scaledDensity);
            // Same formula with the roles swapped: enemy offense against player defense, with no
            // combo bonus added.
            damage = (int)(attackBase + enemyItemEffectOffense * attackBase / divide
                    - defenseBase * itemEffectDefense / divide + rareBonus);
            if (damage > villageGaugeView.getWidth()) {
                damage = villageGaugeView.getWidth();
            } else if (damage < 1) {
                damage = 1;
            }
            villageWidth = villageGaugeView.getWidth() - damage;

            FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
                    (villageGaugeView.getWidth() - damage),
                    (int) (20 * scaledDensity));
            layoutParam.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParam.setMargins(0, 0, 0, 0);
            villageGaugeView.setLayoutParams(layoutParam);
            villageGaugeView.invalidate();

            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            audioManager.getRingerMode();
            if (shortSoundHit != null && prefs.getString("music", "1").equals("1")) {
                shortSoundHit.start();
            }
        }
        // Incremented before the end checks so the next tick switches attacker whatever the
        // outcome.
        turn++;
        // The victory check comes first; since one call only lowers one side's width, at most one
        // of these branches can apply.
        if (enemyWidth <= 0) {
            //stop timer
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            View enemyImageView = findViewById(R.id.enemyImageView);
            enemyImageView.setOnClickListener(null);

            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            audioManager.getRingerMode();
            if (shortSoundWin != null && prefs.getString("music", "1").equals("1")) {
                shortSoundWin.start();
            }

            // The victory panel is a 240 dp by 220 dp overlay with result text, a share button at
            // 100 dp and an OK button at 50 dp from its top; bringToFront keeps it above the
            // gauges.
            FrameLayout rootLayout = new FrameLayout(this);
            FrameLayout.LayoutParams btnLayoutParam = new FrameLayout.LayoutParams(
                    (int)(240 * scaledDensity),
                    (int)(220 * scaledDensity));
            btnLayoutParam.gravity = Gravity.TOP | Gravity.LEFT;
            btnLayoutParam.setMargins((int)(40 * scaledDensity), (int)(10 * scaledDensity), 0, 0);
            rootLayout.setLayoutParams(btnLayoutParam);
            rootLayout.setBackgroundResource(R.drawable.balloon_white);

            TextView battleResultTextView = new TextView(this);
            btnLayoutParam = new FrameLayout.LayoutParams(
                    (int) (240 * scaledDensity),
                    (int)(160 * scaledDensity));
            btnLayoutParam.gravity = Gravity.TOP | Gravity.LEFT;
            btnLayoutParam.setMargins((int)(20 * scaledDensity), (int)(10 * scaledDensity), 0, 0);
            battleResultTextView.setLayoutParams(btnLayoutParam);
            // The amount in this message is the fixed 510000 added to the points below.
            battleResultTextView.setText("戦いに勝利!!510,000稲獲得");
            rootLayout.addView(battleResultTextView);

            FontSetButton tweetButton = new FontSetButton(this);
            btnLayoutParam = new FrameLayout.LayoutParams(
                    (int)(200 * scaledDensity),
                    (int)(40 * scaledDensity));
            btnLayoutParam.gravity = Gravity.TOP | Gravity.LEFT;
            btnLayoutParam.setMargins((int)(20 * scaledDensity), (int)(100 * scaledDensity), 0, 0);
            tweetButton.setLayoutParams(btnLayoutParam);
            tweetButton.setText("シェアする");
            tweetButton.setTextColor(Color.WHITE);
            tweetButton.setOnClickListener(tweetListener);
            tweetButton.setBackgroundResource(R.drawable.button_blue_middle);
            rootLayout.addView(tweetButton);

            FontSetButton okButton = new FontSetButton(this);
            btnLayoutParam = new FrameLayout.LayoutParams(
                    (int)(200 * scaledDensity),
                    (int)(40 * scaledDensity));
            btnLayoutParam.gravity = Gravity.TOP | Gravity.LEFT;
            btnLayoutParam.setMargins((int)(20 * scaledDensity), (int)(50 * scaledDensity), 0, 0);
            okButton.setLayoutParams(btnLayoutParam);
            okButton.setText("OK");
            okButton.setTextColor(Color.WHITE);
            okButton.setOnClickListener(okListener);
            okButton.setBackgroundResource(R.drawable.button_red_middle);
            rootLayout.addView(okButton);

            FrameLayout contentLayout = (FrameLayout)findViewById(R.id.frameLayout);
            contentLayout.addView(rootLayout);
            rootLayout.bringToFront();


            //自国に登録する
            myojiSengoku2UserData.insertCountry(
                    Integer.parseInt(countryMap.get("country_id").toString()),
                    countryMap.get("head_name").toString(),
                    "2",
                    3);
            // The conquest and history entry are written as soon as the battle is won, before the
            // player taps OK or share.
            myojiSengoku2UserData.insertVillageHistory(countryMap.get("head_name").toString() + "を制圧しました!!", "21");

            // Points are read, raised by 510000 and written back, and the log entry records both
            // the gain and the new balance, e.g. 1,000,000 becomes 1,510,000.
            long ine = IneCrypt.getInePoints(this);
            ine = ine + 510000;
            IneCrypt.setInePoints(this, ine);
            myojiSengoku2UserData.insertIneUseHistory(
                    "6",
                    "制圧特典",
                    "",
                    "ine1.png",
                    510000L,
                    ine);

            // Mission 8 is updated on every victory from this screen.
            myojiSengoku2UserData.updateMission(8);
        } else if (villageWidth <= 0) {
            //stop timer
            if (mTimer != null) {
                // On defeat the timer stops and taps are disabled; the dialog shown below uses
                // request code 101, which onMyDialogSucceeded turns into a return to
                // EuropeActivity.
                mTimer.cancel();
                mTimer = null;
            }

            View enemyImageView = findViewById(R.id.enemyImageView);
            enemyImageView.setOnClickListener(null);

            // An empty map means there is no family to take, and the dialog then omits the loss
            // line.
            Map spouseMap = myojiSengoku2UserData.getAwayResident();

            // Groups larger than 20 lose 10–14 members: random * 5 truncates to 0–4, plus 10.
            // Smaller groups are deleted entirely, and loseCount then equals the whole population
            // shown in the message.
            // A village with no family to take loses nobody.
            int loseCount = 0;
            if (!spouseMap.isEmpty()) {
            // loseCount starts as the family's full population, which stays the reported figure
            // when the whole family is deleted in the else branch.
            loseCount = Integer.parseInt(spouseMap.get("population").toString());
            if (Integer.parseInt(spouseMap.get("population").toString()) > 20) {
                loseCount = ((int)(Math.random() * 5) + 10);
                // For a large family the loss is written as a negative resident count under the
                // same myoji instead of deleting the family.
                myojiSengoku2UserData.insertResident(spouseMap.get("myoji").toString(), (0 - loseCount), "7", "0", "0");
            } else {
                myojiSengoku2UserData.deleteMyoji(spouseMap.get("myoji").toString());
            }
            }
            //DialogFragmentの生成
            new MyDialogFragment.Builder(this)
                    .title("戦いに敗北・・・")
                    .message("次回の戦いに向け、装備を強化してください！" + (spouseMap.isEmpty() ? "" : "\n" + spouseMap.get("myoji").toString() + "家" + loseCount + "人が連れ去られました"))
                    .requestCode(101)
                    .positive("OK")
                    .show();
        }
    }


    /**
     * Shares a fixed message with the enemy head_name and a store link through the platform
     * chooser; any failure is only printed.
     */
    View.OnClickListener tweetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SharedPreferences prefs = getSharedPreferences(
                        getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                String myoji = prefs.getString("myoji", "");
                String txt = "【戦国村を作ろう2】" + countryMap.get("head_name").toString() + "を制圧しました!! #戦国村2";
                String url = "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";
                //共有用Intentの準備 ＆ Chooser表示
                ShareCompat.IntentBuilder
                        .from(EuropeBattleActivity.this)
                        .setChooserTitle("共有")
                        .setSubject(txt) // 件名
                        .setText(txt + " " + url) // 本文
                        .setType("text/plain")
                        .startChooser();
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

        }
    };

    @Override
    public void onMyDialogCancelled(int requestCode, Bundle callbackExtra) {
    }

    @Override
    public void onMyDialogSucceeded(int requestCode, int which, Bundle callbackExtra) {
        // Only request code 101, the defeat dialog, is handled, and it returns to EuropeActivity.
        if (requestCode == 101) {
            Intent intent = new Intent(this, EuropeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Left empty so the back key cannot leave mid-battle; exits go through the dialogs and victory
     * buttons.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Victory OK: a non-zero treasure_item_id grants that item and shows it first, with
     * resultDialogListener doing the completion check afterward; 0 skips straight to that check.
     */
    View.OnClickListener okListener = new View.OnClickListener () {
        @Override
        public void onClick(View view) {
            SharedPreferences prefs = getSharedPreferences(
                    getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

            SharedPreferences.Editor prefsEevitor = prefs.edit();

            int treasureItemId = Integer.parseInt(countryMap.get("treasure_item_id").toString());
            if (treasureItemId != 0) {
                // The item record comes from the read-only data database and is copied into the
                // user's items before the dialog is shown.
                Map item = myojiSengoku2Data.getItem(treasureItemId);
                myojiSengoku2UserData.insertItem(item);

                final Dialog dialog = new Dialog(new ContextThemeWrapper(EuropeBattleActivity.this, R.style.MyDialogTheme));
                dialog.setContentView(R.layout.result_dialog);
                //タイトルを非表示に変更
                dialog.setTitle(null);
                // Not cancelable by back or outside touch, so the only way on is the OK button
                // wired below.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                String message = "";
                TextView tv = (TextView)dialog.findViewById(R.id.titleTextView);
                tv.setText(countryMap.get("head_name").toString() + "の戦利品 " + item.get("item_name").toString() + "を手に入れました！");
                tv = (TextView)dialog.findViewById(R.id.messageTextView);
                tv.setText(message);
                //画像
                try {
                    ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
                    File file;
                    String dirPath = "";
                    // Same kind-to-folder rule as in onCreate, with the _1 variant for kind 4; a
                    // load failure only leaves the image empty.
                    if (item.get("item_kind").toString().equals("1")) {
                        dirPath = "/item/1/";
                    } else if (item.get("item_kind").toString().equals("2") ||
                            item.get("item_kind").toString().equals("3")) {
                        dirPath = "/item/2/";
                    } else if (item.get("item_kind").toString().equals("4")) {
                        dirPath = "/item/4/";
                    } else if (item.get("item_kind").toString().equals("5")) {
                        dirPath = "/item/5/";
                    }
                    file = new File(getFilesDir() + dirPath + item.get("item_image").toString());
                    if (item.get("item_kind").toString().equals("4")) {
                        file = new File(getFilesDir() + dirPath + item.get("item_image").toString().replace(".png", "_1.png"));
                    }
                    Picasso.with(EuropeBattleActivity.this).load(file).
                            fit().centerInside().into(imageView);
                } catch (Exception e) {
                }
                dialog.findViewById(R.id.okButton).setOnClickListener(resultDialogListener);

                // Background を透明にする.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            } else {
                // The check needs the sum of controlled and allied countries for argument 3 to
                // equal exactly 17; then item 972 is granted and OK leads to EndingActivity,
                // otherwise back to EuropeActivity.
                if (myojiSengoku2UserData.getUnderControllCountry(3) +
                        myojiSengoku2UserData.getAllianceCountry(3) == 17) {
                    //世界制覇
                    Map item = myojiSengoku2Data.getItem(972);
                    myojiSengoku2UserData.insertItem(item);

                    final Dialog dialog = new Dialog(EuropeBattleActivity.this);
                    dialog.setContentView(R.layout.result_dialog);
                    //タイトルを非表示に変更
                    dialog.setTitle(null);

                    TextView tv = (TextView)dialog.findViewById(R.id.titleTextView);
                    tv.setText("世界制覇！");
                    tv = (TextView)dialog.findViewById(R.id.messageTextView);
                    tv.setText("おめでとうございます。" + item.get("item_name").toString() + "を手に入れました！");
                    //画像
                    try {
                        ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
                        File file;
                        String dirPath = "";
                        if (item.get("item_kind").toString().equals("1")) {
                            dirPath = "/item/1/";
                        } else if (item.get("item_kind").toString().equals("2") ||
                                item.get("item_kind").toString().equals("3")) {
                            dirPath = "/item/2/";
                        } else if (item.get("item_kind").toString().equals("4")) {
                            dirPath = "/item/4/";
                        } else if (item.get("item_kind").toString().equals("5")) {
                            dirPath = "/item/5/";
                        }
                        file = new File(getFilesDir() + dirPath + item.get("item_image").toString());
                        if (item.get("item_kind").toString().equals("4")) {
                            file = new File(getFilesDir() + dirPath + item.get("item_image").toString().replace(".png", "_1.png"));
                        }
                        Picasso.with(EuropeBattleActivity.this).load(file).
                                fit().centerInside().into(imageView);
                    } catch (Exception e) {
                    }
                    dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // finish() after starting the ending keeps this battle screen from
                            // remaining in the back stack.
                            Intent intent = new Intent(EuropeBattleActivity.this, EndingActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });

                    // Background を透明にする.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                } else {
                    Intent intent = new Intent(EuropeBattleActivity.this, EuropeActivity.class);
                    startActivity(intent);
                    finish();

                }
            }
        }
    };

    View.OnClickListener resultDialogListener = new View.OnClickListener () {
        @Override
        public void onClick(View view) {
            // Repeats okListener's completion check after the treasure dialog is closed, so both
            // victory paths reach the same item grant and screen choice.
            if (myojiSengoku2UserData.getUnderControllCountry(3) +
                    myojiSengoku2UserData.getAllianceCountry(3) == 17) {
                //世界制覇
                Map item = myojiSengoku2Data.getItem(972);
                myojiSengoku2UserData.insertItem(item);

                final Dialog dialog = new Dialog(EuropeBattleActivity.this);
                dialog.setContentView(R.layout.result_dialog);
                //タイトルを非表示に変更
                dialog.setTitle(null);

                TextView tv = (TextView)dialog.findViewById(R.id.titleTextView);
                tv.setText("世界制覇！");
                tv = (TextView)dialog.findViewById(R.id.messageTextView);
                tv.setText("おめでとうございます。" + item.get("item_name").toString() + "を手に入れました！");
                //画像
                try {
                    ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
                    File file;
                    String dirPath = "";
                    if (item.get("item_kind").toString().equals("1")) {
                        dirPath = "/item/1/";
                    } else if (item.get("item_kind").toString().equals("2") ||
                            item.get("item_kind").toString().equals("3")) {
                        dirPath = "/item/2/";
                    } else if (item.get("item_kind").toString().equals("4")) {
                        dirPath = "/item/4/";
                    } else if (item.get("item_kind").toString().equals("5")) {
                        dirPath = "/item/5/";
                    }
                    file = new File(getFilesDir() + dirPath + item.get("item_image").toString());
                    if (item.get("item_kind").toString().equals("4")) {
                        file = new File(getFilesDir() + dirPath + item.get("item_image").toString().replace(".png", "_1.png"));
                    }
                    Picasso.with(EuropeBattleActivity.this).load(file).
                            fit().centerInside().into(imageView);
                } catch (Exception e) {
                }
                dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(EuropeBattleActivity.this, EndingActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

                // Background を透明にする.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            } else {
                Intent intent = new Intent(EuropeBattleActivity.this, EuropeActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    View.OnClickListener itemListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The equipped list is fetched again each time the dialog opens, so it reflects the
            // current equipment.
            final List list = myojiSengoku2UserData.getFitItems();
            final Dialog dialog = new Dialog(EuropeBattleActivity.this);
            // カスタムレイアウトを設定
            dialog.setContentView(R.layout.spouse_dialog);
            // タイトル
            dialog.setTitle("装備中アイテム");
            ListView listView = (ListView)dialog.findViewById(R.id.listView);
            listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null));
            listView.setDividerHeight((int)(6 * scaledDensity));
            final LayoutInflater layoutInflater
                    = (LayoutInflater)EuropeBattleActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listView.setAdapter(
                    new BaseAdapter() {
                        @Override
                        public View getView(final int position, View convertView, ViewGroup parent) {
                            // A new row is inflated on every call and convertView is ignored,
                            // which is simple but costs one inflate per visible row.
                            convertView = layoutInflater.inflate(R.layout.ine_history_list, null);
                            final ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                            final TextView itemNameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                            final TextView itemTextTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);
                            final Map map = (Map) list.get(position);
                            try {
                                String dirPath = "";
                                if (map.get("item_kind").toString().equals("1")) {
                                    dirPath = "/item/1/";
                                } else if (map.get("item_kind").toString().equals("2") ||
                                        map.get("item_kind").toString().equals("3")) {
                                    dirPath = "/item/2/";
                                } else if (map.get("item_kind").toString().equals("4")) {
                                    dirPath = "/item/4/";
                                } else if (map.get("item_kind").toString().equals("5")) {
                                    dirPath = "/item/5/";
                                }
                                // Same image path rule as the item slots: folder by item_kind,
                                // with the _1 file for kind 4.
                                File file = new File(getFilesDir() + dirPath + map.get("item_image").toString());
                                if (map.get("item_kind").toString().equals("4")) {
                                    file = new File(getFilesDir() + dirPath + map.get("item_image").toString().replace(".png", "_1.png"));
                                }
                                Picasso.with(EuropeBattleActivity.this).load(file).
                                        fit().centerInside().into(imageView);
                            } catch (Exception e) {
                            }
                            NumberFormat nf = NumberFormat.getNumberInstance();
                            // The count is parsed as int and formatted with the default locale's
                            // grouping, e.g. 1200 shows as "1,200" in an English locale.
                            itemNameTextView.setText(map.get("item_name").toString() + " x" + nf.format(Integer.parseInt(map.get("item_count").toString())));
                            itemTextTextView.setText(map.get("item_text").toString());
                            return convertView;
                        }

                        @Override
                        public Object getItem(int position) {
                            return list.get(position);
                        }

                        @Override
                        public int getCount() {
                            return list.size();
                        }

                        @Override
                        public long getItemId(int arg0) {
                            // The position doubles as the row id, since the item maps carry no id
                            // used here.
                            return arg0;
                        }
                    }); //setAdapter
            // 閉じるボタンにアクションを設定
            dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing only dismisses the dialog; the battle state is untouched.
                    dialog.dismiss();
                }
            });
            // Background を透明にする.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    };
}
