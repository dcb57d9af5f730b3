/*
 * Runs a timed, turn-based battle against one country passed in through the launching intent, then
 * records the outcome and sends the player to the next screen. onCreate reads the country map,
 * shows the equipped items and both sides' offense and defense, and builds two gauge views whose
 * pixel widths act as the two sides' hit points. The start button starts a Timer whose task posts
 * battle() to the main thread, first after 1 s and then every 1.5 s. battle() alternates player
 * and enemy hits, shrinks the gauge that was struck, and when a width reaches zero stops the timer
 * and either shows the victory panel and grants rewards or applies the defeat penalty. On victory,
 * the OK listeners hand out any treasure item, count the countries held to grant an office rank or
 * a final item, and open the next screen.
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

/**
 * Implements MyDialogFragment.Callback so that the defeat dialog, shown with request code 101,
 * reports back through onMyDialogSucceeded.
 */
public class AsiaBattleActivity extends TemplateActivity implements MyDialogFragment.Callback {

    /**
     * Two database helpers are kept: the read-only master data (item definitions, office names by
     * rank) and the user data that this screen reads for equipment and population and writes on a
     * win or a loss.
     */
    MyojiSengoku2Data myojiSengoku2Data;
    SQLiteDatabase myojiSengoku2DataDb;
    MyojiSengoku2UserData myojiSengoku2UserData;
    SQLiteDatabase myojiSengoku2UserDataDb;

    /**
     * Holds DisplayMetrics.density, not the font scale, and converts every dp size here to pixels;
     * at density 2.0 a 200 dp gauge is 400 px wide and a random attack base runs up to 110 px.
     */
    float scaledDensity;
    int enemyImageWrapAnimationCount;

    /**
     * Country record from the intent extra; the code reads the keys head_name, country_name,
     * country_id, power and treasure_item_id, each through toString(), so a missing key throws.
     */
    Map countryMap;

    /**
     * Created in onCreate and released in onDestroy; MediaPlayer.create may return null, so every
     * start() is guarded by a null check and by the "music" preference being "1".
     */
    MediaPlayer shortSoundHit;
    MediaPlayer shortSoundWin;
    MediaPlayer shortSoundCombo;

    /**
     * Counts timer ticks from 0: even values are player attacks and odd values enemy attacks, so
     * the player always strikes first.
     */
    int turn;

    /**
     * Player values are summed from the equipped items; enemy values are rolled once in onCreate
     * from the player's population and the country's power, and all four feed the damage formula
     * in battle().
     */
    double itemEffectOffense;
    double itemEffectDefense;
    double enemyItemEffectOffense;
    double enemyItemEffectDefense;

    /**
     * Added to every hit, on both sides; nothing in this class changes it from 0.
     */
    int rareBonus=0;

    /**
     * The two gauge views are created in code; their current width in pixels is the remaining
     * health of each side, and battle() replaces their layout params to shrink them.
     */
    View enemyGaugeView;
    View villageGaugeView;
    FontSetTextView attackTextView;
    int attackLabelAnimationCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asia_battle);
        // The extra is read from the launching intent, also after recreation. Without a
        // "countryMap" extra, the map screen is opened instead and this activity finishes.
        if(getIntent().getExtras()!=null){
            countryMap = (Map) getIntent().getExtras().getSerializable("countryMap");
        }
        if(countryMap==null){
            startActivity(new Intent(this, AsiaActivity.class));
            finish();
            return;
        }
        //データベースオブジェクト取得
        myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
        myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
        myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
        myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

        //SEの準備
        shortSoundHit = MediaPlayer.create(this, R.raw.se_maoudamashii_battle18);
        shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);
        shortSoundCombo = MediaPlayer.create(this, R.raw.middle_punch1);

        SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
        //タイトル設定
        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(countryMap.get("head_name").toString() + "(" + countryMap.get("country_name").toString() + ")に攻め込みました");

        String sword = "";
        // Only the first four equipped items get an image, one for each fixed ImageView; a failure
        // loading one item is logged and the others still load.
        List<Map<String,Object>> soubis = myojiSengoku2UserData.getFitItems();
        if(soubis.size() == 0){
            sword += "" + "装備なし";
        }else{
            for(int i=0; i<soubis.size(); i++){
                if(i<4){
                    Map<String,Object> soubi = soubis.get(i);
                    try {
                        String dir = "";
                        // The folder under the app's files directory depends on item_kind: "1" to
                        // /item/1/, "2" and "3" share /item/2/, "4" to /item/4/, "5" to /item/5/;
                        // any other kind leaves dir empty, so the file is looked up directly under
                        // the files directory.
                        if(soubi.get("item_kind").toString().equals("1")){
                            dir = "/item/1/";
                        }else if(soubi.get("item_kind").toString().equals("2")
                                || soubi.get("item_kind").toString().equals("3")){
                            dir = "/item/2/";
                        }
                        else if(soubi.get("item_kind").toString().equals("4")){
                            dir = "/item/4/";
                        }
                        else if(soubi.get("item_kind").toString().equals("5")){
                            dir = "/item/5/";
                        }
                        File file = new File(getFilesDir() + dir + soubi.get("item_image").toString());
                        // Kind 4 items use a variant image, made by replacing ".png" with "_1.png"
                        // in the name, so "helm.png" becomes "helm_1.png"; replace() changes every
                        // occurrence, not just the suffix.
                        if(soubi.get("item_kind").toString().equals("4")){
                            file = new File(getFilesDir() + dir + soubi.get("item_image").toString().replace(".png", "_1.png"));
                        }
                        if(i==0){
                            ImageView itemImageView1 = (ImageView)findViewById(R.id.itemImageView1);
                            Picasso.with(this).load(file).fit().centerInside().into(itemImageView1);
                        }else if(i==1){
                            ImageView itemImageView2 = (ImageView)findViewById(R.id.itemImageView2);
                            Picasso.with(this).load(file).fit().centerInside().into(itemImageView2);
                        }else if(i==2){
                            ImageView itemImageView3 = (ImageView)findViewById(R.id.itemImageView3);
                            Picasso.with(this).load(file).fit().centerInside().into(itemImageView3);
                        }else if(i==3){
                            ImageView itemImageView4 = (ImageView)findViewById(R.id.itemImageView4);
                            Picasso.with(this).load(file).fit().centerInside().into(itemImageView4);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }
            }
        }
        turn = 0;
        try {

            ImageView enemyImageView = (ImageView)findViewById(R.id.enemyImageView);
            // The enemy portrait comes from the assets path country/enemy_country plus the country
            // id plus .png; if the asset is missing or cannot be decoded, the exception is logged
            // and the view keeps whatever the layout gave it.
            InputStream is = getResources().getAssets().open("country/enemy_country"+countryMap.get("country_id").toString()+".png");
            Bitmap bitmap =  BitmapFactory.decodeStream(is);
            SoftReference<Bitmap> bitmapRef = new SoftReference<Bitmap>(bitmap);
            enemyImageView.setImageBitmap(bitmapRef.get());
            bitmap = null;
            bitmapRef = null;
            is.close();

        }catch(Exception e){
            e.printStackTrace();
        }
        itemEffectOffense = myojiSengoku2UserData.getFitEffectOffense();
        itemEffectDefense = myojiSengoku2UserData.getFitEffectDefense();
        FontFitTextView villageTextView =  (FontFitTextView) findViewById(R.id.villageTextView);
        villageTextView.setText(settings.getString("myoji", "") + "家の情報");
        FontFitTextView villageOffenseTextView = (FontFitTextView) findViewById(R.id.villageOffenseTextView);
        // Values are rounded up for display only, so an offense of 12.1 shows as ★x13 while
        // battle() keeps using 12.1.
        villageOffenseTextView.setText("★x" + Integer.toString((int)Math.ceil(itemEffectOffense)));
        FontFitTextView villageDefenseTextView = (FontFitTextView) findViewById(R.id.villageDefenseTextView);
        villageDefenseTextView.setText("★x" + Integer.toString((int)Math.ceil(itemEffectDefense)));

        enemyItemEffectOffense = 0;
        enemyItemEffectDefense = 0;

        // Converts population into a base strength with a divisor that shrinks as population
        // grows, so larger villages face stronger enemies: 300 people gives bp 150 (300/2), 2,000
        // gives about 2,222 (2000/0.9), and 60,000 gives 120,000 (60000/0.5).
        int pop = myojiSengoku2UserData.getPopulation();
        double bp = 0;
        if(pop<100){
            bp = pop/5.0;
        }else if(pop<250){
            bp = pop/3.0;
        }else if(pop<500){
            bp = pop/2.0;
        }else if(pop<1000){
            bp = pop;
        }else if(pop<3000){
            bp = pop/0.9;
        }else if(pop<5000){
            bp = pop/0.8;
        }else if(pop<10000){
            bp = pop/0.7;
        }else if(pop<50000){
            bp = pop/0.6;
        }else {
            bp = pop/0.5;
        }
        int countryPower = Integer.parseInt(countryMap.get("power").toString());
        // Enemy offense is bp raised by power percent, times a random factor in [1, 2), times 2;
        // defense is the same at 80% of bp with its own roll. With bp 150 and power 20, offense
        // falls in 360 to 720 and defense in 288 to 576.
        enemyItemEffectOffense = (bp+(bp*countryPower/100.0))*(Math.random()+1)*2;
        enemyItemEffectDefense = (bp*0.8+(bp*0.8*countryPower/100.0))*(Math.random()+1)*2;

        FontFitTextView itemEnemyOffenseTextView = (FontFitTextView) findViewById(R.id.enemyOffenseTextView);
        itemEnemyOffenseTextView.setText("★x" + Integer.toString((int)Math.ceil(enemyItemEffectOffense)));
        FontFitTextView itemEnemyDefenseTextView = (FontFitTextView) findViewById(R.id.enemyDefenseTextView);
        itemEnemyDefenseTextView.setText("★x" + Integer.toString((int)Math.ceil(enemyItemEffectDefense)));

        // Nothing fights until the start button is pressed; the three stat areas open a list of
        // the equipped items instead.
        Button startButton = (Button) findViewById(R.id.startButton);
        startButton.setOnClickListener(startListener);

        findViewById(R.id.villageOffenseLinearLayout).setOnClickListener(itemListener);
        findViewById(R.id.villageDefenseLinearLayout).setOnClickListener(itemListener);
        findViewById(R.id.itemLinearLayout).setOnClickListener(itemListener);

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        scaledDensity = metrics.density;

        // Both gauges start at 200 dp by 20 dp, pinned top-left in their frames, so they start at
        // equal health; the enemy gauge is red and the player's blue.
        enemyGaugeView = new View(this);
        enemyGaugeView.setBackgroundColor(Color.RED);
        FrameLayout.LayoutParams logParams2 = new FrameLayout.LayoutParams(
                (int)(200*scaledDensity),
                (int)(20*scaledDensity));
        logParams2.gravity = Gravity.LEFT | Gravity.TOP;
        logParams2.setMargins(0, 0, 0, 0);
        enemyGaugeView.setLayoutParams(logParams2);

        villageGaugeView = new View(this);
        villageGaugeView.setBackgroundColor(Color.BLUE);
        FrameLayout.LayoutParams logParams4 = new FrameLayout.LayoutParams(
                (int)(200*scaledDensity),
                (int)(20*scaledDensity));
        logParams4.gravity = Gravity.LEFT | Gravity.TOP;
        logParams4.setMargins(0, 0, 0, 0);
        villageGaugeView.setLayoutParams(logParams4);

        FrameLayout enemyGuageFrameLayout = (FrameLayout)findViewById(R.id.enemyGaugeFrameLayout);
        FrameLayout villageGuageFrameLayout = (FrameLayout)findViewById(R.id.villageGaugeFrameLayout);

        enemyGuageFrameLayout.addView(enemyGaugeView);
        villageGuageFrameLayout.addView(villageGaugeView);
    }

    /**
     * Hides the start button so the battle cannot be started twice, adds the message balloon that
     * battle() writes into, starts the timer, and turns taps on the enemy image into combo points.
     */
    View.OnClickListener startListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
            Button startButton = (Button) findViewById(R.id.startButton);
            // The balloon must exist before the first tick, because battle() calls setText on
            // attackTextView with no null check; creating it here, ahead of the timer, keeps that
            // order.
            startButton.setVisibility(View.INVISIBLE);

            FrameLayout logLayout = (FrameLayout)findViewById(R.id.frameLayout);
            attackTextView = new FontSetTextView(AsiaBattleActivity.this);
            FrameLayout.LayoutParams logParams = new FrameLayout.LayoutParams(
                    (int)(240*scaledDensity),
                    (int)(60*scaledDensity));
            logParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            logParams.setMargins(0, 0, 0, (int)(20*scaledDensity));
            attackTextView.setLayoutParams(logParams);
            attackTextView.setBackgroundResource(R.drawable.balloon_white);
            logLayout.addView(attackTextView);

            ////////////////////////////////////////
            //Scheduleを設定
            timerTask = new MyTimerTask();

            mTimer = new Timer(true);

            // The timer is created as a daemon, so it does not keep the process alive; ticks start
            // after 1,000 ms and repeat every 1,500 ms until battle() or onDestroy cancels it.
            mTimer.schedule(timerTask, 1000, 1500);
            ////////////////////////////////////////
            findViewById(R.id.enemyImageView).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    // Each tap adds one to comboCount, which the next player turn adds to its
                    // damage and then resets; taps made during an enemy turn are kept for the
                    // following player turn.
                    comboCount++;

                    FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
                    final FontSetTextView plusTextView = new FontSetTextView(AsiaBattleActivity.this);
                    plusTextView.setText("+" + comboCount);
                    plusTextView.setTextColor(Color.RED);
                    FrameLayout.LayoutParams logParams = new FrameLayout.LayoutParams(
                            (int)(30*scaledDensity),
                            (int)(20*scaledDensity));
                    logParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                    logParams.setMargins(0, 0, 0, (int)(100*scaledDensity));
                    plusTextView.setLayoutParams(logParams);
                    frameLayout.addView(plusTextView);

                    // The floating "+n" label grows fourfold over 500 ms, with its pivot placed
                    // relative to the parent, and each tap adds its own label to the frame.
                    ScaleAnimation anime = new ScaleAnimation(
                            1.0f, 4.0f,
                            1.0f, 4.0f,
                            Animation.RELATIVE_TO_PARENT, -0.1f,
                            Animation.RELATIVE_TO_PARENT, 0.1f);
                    anime.setDuration(500);
                    plusTextView.startAnimation(anime);
                    // The listener is attached after startAnimation, which still works because the
                    // animation only runs on the next frame; onAnimationEnd removes the label, so
                    // repeated taps do not leave views piling up.
                    anime.setAnimationListener(new Animation.AnimationListener(){
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
                            frameLayout.removeView(plusTextView);
                        }
                    });

                    SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
                    if(shortSoundCombo!=null){
                        if(settings.getString("music", "1").equals("1")){
                            shortSoundCombo.start();
                        }
                    }

                }

            });

        }
    };

    /**
     * タイマー処理
     */
    MyTimerTask timerTask = null;
    /**
     * mTimer is set to null wherever it is cancelled, so the null checks in battle() and onDestroy
     * never cancel twice; the Handler field is made on the main thread with the activity, so what
     * it posts runs there.
     */
    Timer mTimer = null;
    //スレッド間のやりとり
    Handler mHandler = new Handler();

    /**
     * Taps during the battle, added raw as extra pixels of damage on the next player turn; for
     * example three taps add 3.
     */
    int comboCount = 0;//連打回数

    /**
     * タイマータスククラス
     */
    class MyTimerTask extends TimerTask{

        /**
         * TimerTask.run executes on the timer's own thread, so it only posts battle() to the
         * main-thread handler, and battle() can safely touch views and dialogs.
         */
        @Override
        public void run() {
            // Because each tick is posted as a message, a tick already queued can still run after
            // the timer is cancelled; onDestroy clears the handler queue for that reason.
            mHandler.post(new Runnable() {
                public void run() {
                    battle();
                }
            });
        }
    }


    //戦い

    void battle(){
        // Each tick records the current time in milliseconds under the battleTime default in the
        // user database before the hit is resolved.
        SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
        //今の時間を記録
        SharedPreferences.Editor editor = settings.edit();
        //今の時間を記録
        myojiSengoku2UserData.insertDefaults("battleTime", Long.toString(System.currentTimeMillis()));
        editor.commit();

        // Both remaining-health values start at the gauges' current widths, so only the side hit
        // on this tick can drop to zero here.
        int enemyGauge = enemyGaugeView.getWidth();
        int villageGauge = villageGaugeView.getWidth();

        // The divisor scales item effects to the player's offense tier and is used for both sides:
        // offense at most 100 uses 100, above 100 uses 500, above 1,000 uses 5,000, above 10,000
        // uses 50,000, above 100,000 uses 500,000.
        double pow = 0.0;
        pow = 100;
        if(itemEffectOffense>100000){
            pow = 500000;
        }else if(itemEffectOffense>10000){
            pow = 50000;
        }else if(itemEffectOffense>1000){
            pow = 5000;
        }else if(itemEffectOffense>100){
            pow = 500;
        }


        // An even turn is the player's hit on the red gauge; an odd turn is the enemy's hit on the
        // blue one.
        if(turn%2 == 0){
            attackTextView.setText("　" + settings.getString("myoji", "") + "家の攻撃\n　敵にダメージを与えた");
            enemyImageWrapAnimationCount=0;
            // Fresh random attack and defense bases are drawn each turn, from 0 up to just under
            // 55 dp in pixels, and are truncated to int.
            int attackBase = (int)(Math.random()*55.0 * scaledDensity);
            int defenseBase = (int)(Math.random()*55.0 * scaledDensity);
            // Player damage is the attack base, plus attack base times player offense over pow,
            // minus defense base times enemy defense over pow. For example, with attack 80,
            // defense 60, offense 50, enemy defense 30 and pow 100: 80 + 40 - 18 = 102 px.
            int guage = (int)(attackBase + itemEffectOffense * attackBase/pow - defenseBase * enemyItemEffectDefense/pow + rareBonus);
            guage = guage + comboCount;
            comboCount = 0;
            // Damage is clamped between 1 and the remaining width, so every hit costs at least 1
            // px and the new width never goes below zero; for example 450 against 400 left becomes
            // 400.
            if(guage>enemyGaugeView.getWidth()){
                guage=enemyGaugeView.getWidth();
            }else if(guage < 1){
                //最低1ダメージ
                guage=1;
            }
            // The new width is stored both in enemyGauge, for the win check, and in fresh layout
            // params; getWidth() on the next tick only reflects it after the view has been laid
            // out again.
            enemyGauge = enemyGaugeView.getWidth()-guage;

            FrameLayout.LayoutParams logParams2 = new FrameLayout.LayoutParams(
                    (int)(enemyGaugeView.getWidth()-guage),
                    (int)(20*scaledDensity));
            logParams2.gravity = Gravity.LEFT | Gravity.TOP;
            logParams2.setMargins(0, 0, 0, 0);
            enemyGaugeView.setLayoutParams(logParams2);
            enemyGaugeView.invalidate();

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.getRingerMode();

            if(shortSoundHit!=null){
                if(settings.getString("music", "1").equals("1")){
                    shortSoundHit.start();
                }
            }

        }else{
            attackTextView.setText("　敵の攻撃\n　敵からダメージを受けた");
            enemyImageWrapAnimationCount=0;
            int attackBase = (int)(Math.random()*55.0 * scaledDensity);
            int defenseBase = (int)(Math.random()*55.0 * scaledDensity);
            // Enemy damage mirrors the player formula with the roles swapped, enemy offense
            // against player defense, but gets no combo bonus and still uses the pow chosen from
            // the player's offense.
            int guage = (int)(attackBase + enemyItemEffectOffense * attackBase/pow - defenseBase * itemEffectDefense/pow + rareBonus);
            if(guage > villageGaugeView.getWidth()){
                guage=villageGaugeView.getWidth();
            }else if(guage < 1){
                //最低1ダメージ
                guage=1;
            }

            // The blue gauge shrinks the same way; when it reaches 0, villageGauge triggers the
            // defeat branch below.
            villageGauge = villageGaugeView.getWidth()-guage;
            FrameLayout.LayoutParams logParams4 = new FrameLayout.LayoutParams(
                    (int)(villageGaugeView.getWidth()-guage),
                    (int)(20*scaledDensity));
            logParams4.gravity = Gravity.LEFT | Gravity.TOP;
            logParams4.setMargins(0, 0, 0, 0);
            villageGaugeView.setLayoutParams(logParams4);
            villageGaugeView.invalidate();

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.getRingerMode();

            if(shortSoundHit!=null){

                if(settings.getString("music", "1").equals("1")){
                    shortSoundHit.start();
                }
            }

        }
        // The turn is advanced before the end checks, so the turn after a finished battle never
        // runs, because the timer is cancelled in both branches.
        turn++;

        // The win is checked before the loss; since only one gauge changes per tick, the two
        // cannot both reach zero on the same call.
        if(enemyGauge<=0){
            ////////////////////////////////////////
            //Scheduleを終了
            if(mTimer!=null){
                mTimer.cancel();
                mTimer = null;
            }
            ////////////////////////////////////////
            findViewById(R.id.enemyImageView).setOnClickListener(null);

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.getRingerMode();

            if(shortSoundWin!=null){

                if(settings.getString("music", "1").equals("1")){
                    shortSoundWin.start();
                }
            }

            // The result panel is built in code: a 240 x 220 dp balloon holding the message, a
            // share button and an OK button, brought to the front over the battle views.
            FrameLayout resultLayout = new FrameLayout(this);
            FrameLayout.LayoutParams resultParams = new FrameLayout.LayoutParams(
                    (int)(240*scaledDensity),
                    (int)(220*scaledDensity));
            resultParams.gravity = Gravity.LEFT | Gravity.TOP;
            resultParams.setMargins((int)(40*scaledDensity), (int)(100*scaledDensity), 0, 0);
            resultLayout.setLayoutParams(resultParams);
            resultLayout.setBackgroundResource(R.drawable.balloon_white);
            TextView resultMessageTextView = new TextView(this);
            FrameLayout.LayoutParams resultMessageParams = new FrameLayout.LayoutParams(
                    (int)(240*scaledDensity),
                    (int)(160*scaledDensity));
            resultMessageParams.gravity = Gravity.LEFT | Gravity.TOP;
            resultMessageParams.setMargins((int)(20*scaledDensity), (int)(10*scaledDensity), 0, 0);
            resultMessageTextView.setLayoutParams(resultMessageParams);
            resultLayout.addView(resultMessageTextView);
            resultMessageTextView.setText("戦いに勝利!!55,000稲獲得");
            //
            FontSetButton retryButton = new FontSetButton(this);
            FrameLayout.LayoutParams retryParams = new FrameLayout.LayoutParams(
                    (int)(200*scaledDensity),
                    (int)(40*scaledDensity));
            retryParams.gravity = Gravity.LEFT | Gravity.TOP;
            retryParams.setMargins((int)(20*scaledDensity), (int)(100*scaledDensity), 0, 0);
            retryButton.setLayoutParams(retryParams);
            retryButton.setText("シェアする");
            retryButton.setTextColor(Color.WHITE);
            retryButton.setOnClickListener(tweetListener);
            retryButton.setBackgroundResource(R.drawable.button_blue_middle);
            resultLayout.addView(retryButton);
            //
            FontSetButton okButton = new FontSetButton(this);
            FrameLayout.LayoutParams okParams = new FrameLayout.LayoutParams(
                    (int)(200*scaledDensity),
                    (int)(40*scaledDensity));
            okParams.gravity = Gravity.LEFT | Gravity.TOP;
            okParams.setMargins((int)(20*scaledDensity), (int)(50*scaledDensity), 0, 0);
            okButton.setLayoutParams(okParams);
            okButton.setText("OK");
            okButton.setTextColor(Color.WHITE);
            okButton.setOnClickListener(okListener);
            okButton.setBackgroundResource(R.drawable.button_red_middle);
            resultLayout.addView(okButton);
            //
            FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
            frameLayout.addView(resultLayout);
            resultLayout.bringToFront();


            // Victory is saved right away, before the player presses anything: the country is
            // recorded as taken, a village history line is added, rice points are raised, and
            // mission 8 is updated.
            myojiSengoku2UserData.insertCountry(Integer.parseInt(countryMap.get("country_id").toString()), countryMap.get("head_name").toString(), "2", 2);
            myojiSengoku2UserData.insertVillageHistory(countryMap.get("head_name").toString() + "を制圧しました!!", "21");
            ///////////////////////////////////
            long ineds = IneCrypt.getInePoints(this);
            long addPoint = 55000;
            ineds = ineds+addPoint;
            IneCrypt.setInePoints(this, ineds);
            myojiSengoku2UserData.insertIneUseHistory("6", "制圧特典", "", "ine1.png", addPoint, ineds);

            ///////////////////////////////////
            myojiSengoku2UserData.updateMission(8);

        }else if(villageGauge <= 0){
            ////////////////////////////////////////
            //Scheduleを終了
            if(mTimer!=null){
                // After a loss the timer is stopped and enemy taps are unhooked in the same order
                // as on a win, so no further ticks or combo points can arrive while the dialog is
                // open.
                mTimer.cancel();
                mTimer = null;
            }
            findViewById(R.id.enemyImageView).setOnClickListener(null);
            // One family is taken away. If it has more than 20 people, 10 to 14 are removed
            // ((int)(random*5) + 10, so a roll of 0.7 gives 13). Otherwise the whole family is
            // deleted and its full population becomes the count shown.
            Map<String, Object> counselor = myojiSengoku2UserData.getAwayResident();
            // A village with no family to take loses nobody.
            int deadCount = 0;
            if(!counselor.isEmpty()){
            deadCount = Integer.parseInt(counselor.get("population").toString());
            if(Integer.parseInt(counselor.get("population").toString())>20){
                deadCount = (int)(Math.random()*5.0)+10;
                myojiSengoku2UserData.insertResident(counselor.get("myoji").toString(), -deadCount , "7", "0", "0");
            }else{
                //家系を消す
                myojiSengoku2UserData.deleteMyoji(counselor.get("myoji").toString());
            }
            }
            //現在のスレッドで処理を行う
            new MyDialogFragment.Builder(this)
                    .title("戦いに敗北・・・")
                    .message("次回の戦いに向け、装備を強化してください！" + (counselor.isEmpty() ? "" : "\n" + counselor.get("myoji").toString() + "家" + deadCount + "人が連れ去られました"))
                    .requestCode(101)
                    .positive("OK")
                    .show();


        }
    }

    /**
     * Battle music starts on every resume, including the return from the share chooser or the
     * defeat dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();

        BgmManager.newIntance(this).playSound(R.raw.game_maoudamashii_1_battle19);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing only asks the music to stop; the actual stop is left to onStop.
        BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);

    }

    @Override
    public void onDestroy() {
        // The timer is cancelled and handler messages are cleared before the players are released,
        // so no queued battle() runs later against released MediaPlayers or a destroyed window.
        if(mTimer!=null){
            mTimer.cancel();
            mTimer = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        if(shortSoundHit!=null){
            shortSoundHit.release();
            shortSoundHit = null;
        }
        if(shortSoundWin!=null){
            shortSoundWin.release();
            shortSoundWin = null;
        }
        if(shortSoundCombo!=null){
            shortSoundCombo.release();
            shortSoundCombo = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Playback stops only if the mode is still STOP_REQUESTED at onStop, so a mode change made
        // between onPause and onStop leaves the music playing.
        if(BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
            //音楽停止
            BgmManager.newIntance(this).playSound(-1);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus change, once the background view has a measured width, and sets its
        // height from that width at a fixed 2436:1125 ratio; a width of 540 gives 540*2436/1125 =
        // 1169 with integer division.
        ImageView backImageView = (ImageView)findViewById(R.id.backImageView);
        int w = backImageView.getWidth();
        int h = w * 2436 / 1125;
        FrameLayout.LayoutParams logParams3 = new FrameLayout.LayoutParams(
                w,
                h);
        logParams3.gravity = Gravity.LEFT | Gravity.TOP;
        logParams3.setMargins(0, 0, 0, 0);
        backImageView.setLayoutParams(logParams3);
        backImageView.invalidate();

    }

    /**
     * Handles OK on the victory panel. A country with no treasure (id 0) goes straight to the
     * conquest check; otherwise its treasure item is granted first and the conquest check runs
     * when that dialog is closed.
     */
    View.OnClickListener okListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
            SharedPreferences.Editor editor = settings.edit();
            Map<String, Object> item;
            // The conquest thresholds count both the countries held under control and the allied
            // countries for region 2; only totals of exactly 8, 9 or 12 get a reward dialog, and
            // any other total returns to the map.
            int treasureItemId = Integer.parseInt(countryMap.get("treasure_item_id").toString());
            if(treasureItemId==0){
                int controlledCount = 0;
                controlledCount = myojiSengoku2UserData.getUnderControllCountry(2)  + myojiSengoku2UserData.getAllianceCountry(2);
                if(controlledCount == 8){//朝鮮制覇
                    //官位を任命
                    int rank = settings.getInt("officeRank",0);
                    String officeName = myojiSengoku2Data.getByRank(rank);
                    // The rank is only raised, never lowered: a player at 150 is moved to 298 with
                    // history entries, while a player already at 299 keeps 299, and the dialog
                    // then names the office they already hold.
                    if(settings.getInt("officeRank",0)<298){
                        editor.putInt("officeRank", 298);
                        editor.commit();

                        officeName = myojiSengoku2Data.getByRank(298);
                        myojiSengoku2UserData.insertOfficeRankHistory(officeName, 298);

                        myojiSengoku2UserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");
                    }
                    // The dialog cannot be cancelled or closed by tapping outside, so its OK
                    // button is the only way on, and it always opens the map screen and finishes
                    // this activity.
                    final Dialog customDialog = new Dialog(AsiaBattleActivity.this);
                    customDialog.setContentView(R.layout.result_dialog);
                    customDialog.setTitle(null);
                    customDialog.setCancelable(false);
                    customDialog.setCanceledOnTouchOutside(false);
                    TextView titleTextView = (TextView) customDialog.findViewById(R.id.titleTextView);
                    titleTextView.setText("朝鮮を制覇！");
                    TextView messageTextView = (TextView) customDialog.findViewById(R.id.messageTextView);
                    messageTextView.setText("おめでとうございます。官位"+officeName+"を手に入れました！");
                    ImageView imageView = (ImageView) customDialog.findViewById(R.id.imageView);
                    imageView.setVisibility(View.GONE);
                    View okButton = customDialog.findViewById(R.id.okButton);
                    okButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            //アジア画面に戻る
                            Intent intent = new Intent( AsiaBattleActivity.this, AsiaActivity.class) ;
                            startActivity(intent);
                            finish();
                        }
                    });
                    customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    customDialog.show();

                }else if(controlledCount == 9){//台湾制覇
                    //官位を任命
                    int rank = settings.getInt("officeRank",0);
                    String officeName = myojiSengoku2Data.getByRank(rank);
                    if(settings.getInt("officeRank",0)<299){
                        editor.putInt("officeRank", 299);
                        editor.commit();

                        officeName = myojiSengoku2Data.getByRank(299);
                        myojiSengoku2UserData.insertOfficeRankHistory(officeName, 299);

                        myojiSengoku2UserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");
                    }
                    final Dialog customDialog = new Dialog(AsiaBattleActivity.this);
                    customDialog.setContentView(R.layout.result_dialog);
                    customDialog.setTitle(null);
                    customDialog.setCancelable(false);
                    customDialog.setCanceledOnTouchOutside(false);
                    TextView titleTextView = (TextView) customDialog.findViewById(R.id.titleTextView);
                    titleTextView.setText("台湾を制覇！");
                    TextView messageTextView = (TextView) customDialog.findViewById(R.id.messageTextView);
                    messageTextView.setText("おめでとうございます。官位"+officeName+"を手に入れました！");
                    ImageView imageView = (ImageView) customDialog.findViewById(R.id.imageView);
                    imageView.setVisibility(View.GONE);
                    View okButton = customDialog.findViewById(R.id.okButton);
                    okButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            //アジア画面に戻る
                            Intent intent = new Intent( AsiaBattleActivity.this, AsiaActivity.class) ;
                            startActivity(intent);
                            finish();
                        }
                    });
                    customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    customDialog.show();

                }else if(controlledCount == 12){//アジア制覇
                    // Reaching 12 always grants item 940 and inserts it again each time this
                    // branch runs; this dialog does not disable cancelling, so it can be dismissed
                    // without moving to the unification screen.
                    item = myojiSengoku2Data.getItem(940);
                    myojiSengoku2UserData.insertItem(item);
                    final Dialog customDialog = new Dialog(AsiaBattleActivity.this);
                    customDialog.setContentView(R.layout.result_dialog);
                    customDialog.setTitle(null);
                    TextView titleTextView = (TextView) customDialog.findViewById(R.id.titleTextView);
                    titleTextView.setText("亜細亜制覇！");
                    TextView messageTextView = (TextView) customDialog.findViewById(R.id.messageTextView);
                    messageTextView.setText("おめでとうございます。"+item.get("item_name").toString()+"を手に入れました！");
                    try {
                        ImageView imageView = (ImageView) customDialog.findViewById(R.id.imageView);
                        File itemFile = null;

                        String dir = "";
                        if(item.get("item_kind").toString().equals("1")){
                            dir = "/item/1/";
                        }else if(item.get("item_kind").toString().equals("2")
                                || item.get("item_kind").toString().equals("3")){
                            dir = "/item/2/";
                        }
                        else if(item.get("item_kind").toString().equals("4")){
                            dir = "/item/4/";
                        }
                        else if(item.get("item_kind").toString().equals("5")){
                            dir = "/item/5/";
                        }

                        itemFile = new File(getFilesDir() + dir + item.get("item_image").toString());

                        if(item.get("item_kind").toString().equals("4")){
                            itemFile = new File(getFilesDir() + dir + item.get("item_image").toString().replace(".png","_1.png"));
                        }
                        Picasso.with(AsiaBattleActivity.this).load(itemFile).fit().centerInside().into(imageView);
                    }catch(Exception e){
                    }
                    View okButton = customDialog.findViewById(R.id.okButton);
                    okButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            //アジア統一画面へ
                            Intent intent = new Intent( AsiaBattleActivity.this, UnityAsiaActivity.class) ;
                            startActivity(intent);
                            finish();
                        }
                    });
                    customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    customDialog.show();

                }else{
                    //アジア画面に戻る
                    Intent intent = new Intent( AsiaBattleActivity.this, AsiaActivity.class) ;
                    startActivity(intent);
                    finish();
                }
            }else{
                // The treasure item is read from master data by id and added to the user's items
                // before the dialog is shown, so it is kept even if the app closes before OK is
                // pressed.
                item = myojiSengoku2Data.getItem(treasureItemId);
                myojiSengoku2UserData.insertItem(item);

                //アイテム獲得
                final Dialog customDialog = new Dialog(new ContextThemeWrapper(AsiaBattleActivity.this, R.style.MyDialogTheme));
                customDialog.setContentView(R.layout.result_dialog);
                customDialog.setTitle(null);
                customDialog.setCancelable(false);
                customDialog.setCanceledOnTouchOutside(false);
                TextView titleTextView = (TextView) customDialog.findViewById(R.id.titleTextView);
                titleTextView.setText(countryMap.get("head_name").toString() + "の家宝" + item.get("item_name").toString() + "を手に入れました！");
                TextView messageTextView = (TextView) customDialog.findViewById(R.id.messageTextView);
                messageTextView.setText("");
                try {
                    ImageView imageView = (ImageView) customDialog.findViewById(R.id.imageView);
                    File itemFile = null;
                    String dir = "";
                    if(item.get("item_kind").toString().equals("1")){
                        dir = "/item/1/";
                    }else if(item.get("item_kind").toString().equals("2")
                            || item.get("item_kind").toString().equals("3")){
                        dir = "/item/2/";
                    }
                    else if(item.get("item_kind").toString().equals("4")){
                        dir = "/item/4/";
                    }
                    else if(item.get("item_kind").toString().equals("5")){
                        dir = "/item/5/";
                    }
                    itemFile = new File(getFilesDir() + dir + item.get("item_image").toString());

                    if(item.get("item_kind").toString().equals("4")){
                        itemFile = new File(getFilesDir() + dir + item.get("item_image").toString().replace(".png","_1.png"));
                    }
                    Picasso.with(AsiaBattleActivity.this).load(itemFile).fit().centerInside().into(imageView);
                }catch(Exception e){
                }
                View okButton = customDialog.findViewById(R.id.okButton);
                // OK on the treasure dialog goes on to resultDialogListener for the conquest check
                // instead of navigating, so a treasure country can still trigger a rank or region
                // reward.
                okButton.setOnClickListener(resultDialogListener);
                customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                customDialog.show();
            }
        }
    };

    View.OnClickListener resultDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int controlledCount = 0;
            // The count is read again when OK is pressed, and it already includes the country
            // saved in battle(); the branches then match okListener's 8, 9 and 12 cases with the
            // same rank rules and destinations.
            controlledCount = myojiSengoku2UserData.getUnderControllCountry(2)  + myojiSengoku2UserData.getAllianceCountry(2);
            //現在のスレッドで処理を行う
            if (controlledCount == 8) {//朝鮮制覇
                //官位を任命
                int rank = settings.getInt("officeRank", 0);
                String officeName = myojiSengoku2Data.getByRank(rank);
                if (settings.getInt("officeRank", 0) < 298) {
                    editor.putInt("officeRank", 298);
                    editor.commit();

                    officeName = myojiSengoku2Data.getByRank(298);
                    myojiSengoku2UserData.insertOfficeRankHistory(officeName, 298);

                    myojiSengoku2UserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");
                }
                final Dialog customDialog = new Dialog(AsiaBattleActivity.this);
                customDialog.setContentView(R.layout.result_dialog);
                customDialog.setTitle(null);
                customDialog.setCancelable(false);
                customDialog.setCanceledOnTouchOutside(false);
                TextView titleTextView = (TextView) customDialog.findViewById(R.id.titleTextView);
                titleTextView.setText("朝鮮を制覇！");
                TextView messageTextView = (TextView) customDialog.findViewById(R.id.messageTextView);
                messageTextView.setText("おめでとうございます。官位" + officeName + "を手に入れました！");
                ImageView imageView = (ImageView) customDialog.findViewById(R.id.imageView);
                imageView.setVisibility(View.GONE);
                View okButton = customDialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //アジア画面に戻る
                        Intent intent = new Intent(AsiaBattleActivity.this, AsiaActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                customDialog.show();
            } else if (controlledCount == 9) {//台湾制覇
                //官位を任命
                int rank = settings.getInt("officeRank", 0);
                String officeName = myojiSengoku2Data.getByRank(rank);
                if (settings.getInt("officeRank", 0) < 299) {
                    editor.putInt("officeRank", 299);
                    editor.commit();

                    officeName = myojiSengoku2Data.getByRank(299);
                    myojiSengoku2UserData.insertOfficeRankHistory(officeName, 299);

                    myojiSengoku2UserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");
                }
                final Dialog customDialog = new Dialog(AsiaBattleActivity.this);
                customDialog.setContentView(R.layout.result_dialog);
                customDialog.setTitle(null);
                customDialog.setCancelable(false);
                customDialog.setCanceledOnTouchOutside(false);
                TextView titleTextView = (TextView) customDialog.findViewById(R.id.titleTextView);
                titleTextView.setText("台湾を制覇！");
                TextView messageTextView = (TextView) customDialog.findViewById(R.id.messageTextView);
                messageTextView.setText("おめでとうございます。官位" + officeName + "を手に入れました！");
                ImageView imageView = (ImageView) customDialog.findViewById(R.id.imageView);
                imageView.setVisibility(View.GONE);
                View okButton = customDialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //アジア画面に戻る
                        Intent intent = new Intent(AsiaBattleActivity.this, AsiaActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                customDialog.show();
            } else if (controlledCount == 12) {//アジア制覇
                Map<String, Object> item = myojiSengoku2Data.getItem(940);
                myojiSengoku2UserData.insertItem(item);

                final Dialog customDialog = new Dialog(AsiaBattleActivity.this);customDialog.setContentView(R.layout.result_dialog);
                customDialog.setTitle(null);
                TextView titleTextView = (TextView) customDialog.findViewById(R.id.titleTextView);
                titleTextView.setText("明国制覇！");
                TextView messageTextView = (TextView) customDialog.findViewById(R.id.messageTextView);
                messageTextView.setText("おめでとうございます。" + item.get("item_name").toString() + "を手に入れました！");
                try {
                    ImageView imageView = (ImageView) customDialog.findViewById(R.id.imageView);
                    File itemFile = null;

                    String dir = "";
                    if(item.get("item_kind").toString().equals("1")){
                        dir = "/item/1/";
                    }else if(item.get("item_kind").toString().equals("2")
                            || item.get("item_kind").toString().equals("3")){
                        dir = "/item/2/";
                    }
                    else if(item.get("item_kind").toString().equals("4")){
                        dir = "/item/4/";
                    }
                    else if(item.get("item_kind").toString().equals("5")){
                        dir = "/item/5/";
                    }
                    itemFile = new File(getFilesDir() + dir + item.get("item_image").toString());

                    if(item.get("item_kind").toString().equals("4")){
                        itemFile = new File(getFilesDir() + dir + item.get("item_image").toString().replace(".png","_1.png"));
                    }
                    Picasso.with(AsiaBattleActivity.this).load(itemFile).fit().centerInside().into(imageView);
                }catch(Exception e){
                }
                View okButton = customDialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //アジア統一画面へ
                        Intent intent = new Intent(AsiaBattleActivity.this, UnityAsiaActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                customDialog.show();
            } else {
                //アジア画面に戻る
                Intent intent = new Intent(AsiaBattleActivity.this, AsiaActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };



    /**
     * Builds a plain-text share intent naming the beaten country and opens the system chooser; any
     * exception is only logged, so a failed share leaves the result panel as it was.
     */
    View.OnClickListener tweetListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            try {
                SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
                String myoji = settings.getString("myoji", "");

                String text = "【戦国村を作ろう2】" + countryMap.get("head_name").toString() + "を制圧しました!! #戦国村2";
                String url = "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";
                String shareMessage = text + " " + url;
                //インテントの生成
                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(AsiaBattleActivity.this);
                builder.setChooserTitle("共有");
                builder.setSubject(text);
                builder.setText(shareMessage);
                builder.setType("text/plain");
                builder.startChooser();

            } catch (Exception e) {
                try {
                    e.printStackTrace();
                }catch(Exception e2){
                    e2.printStackTrace();
                }
            }
        }
    };

    /**
     * Opens a list dialog of the items equipped right now, read fresh on each tap, so it shows the
     * same set that gave the offense and defense totals.
     */
    View.OnClickListener itemListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            //現在のスレッドで処理を行う
            final List<Map<String, Object>> items;
            items = myojiSengoku2UserData.getFitItems();

            final Dialog customDialog = new Dialog(AsiaBattleActivity.this);
            customDialog.setContentView(R.layout.spouse_dialog);
            customDialog.setTitle("装備中アイテム");

            ListView listView = (ListView)customDialog.findViewById(R.id.listView);
            listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null));
            listView.setDividerHeight((int)(6*scaledDensity));

            final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The adapter reads the final items list captured when the dialog opened; its size
            // sets the row count and the position doubles as the id.
            listView.setAdapter(new BaseAdapter(){
                @Override
                public int getCount() {
                    return items.size();
                }
                @Override
                public Object getItem(int position) {
                    return items.get(position);
                }
                @Override
                public long getItemId(int position) {
                    return position;
                }
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row;
                    // Each call inflates a fresh row and ignores convertView; image paths follow
                    // the same kind-to-folder rule as onCreate, and a failed image leaves the row
                    // without one.
                    row = layoutInflater.inflate(R.layout.ine_history_list,null);
                    ImageView imageView = (ImageView)row.findViewById(R.id.imageView);
                    TextView nameTextView = (TextView)row.findViewById(R.id.nameTextView);
                    TextView descriptionTextView = (TextView)row.findViewById(R.id.descriptionTextView);
                    Map<String, Object> history = items.get(position);
                    try {
                        File itemFile = null;
                        String dir = "";
                        if(history.get("item_kind").toString().equals("1")){
                            dir = "/item/1/";
                        }else if(history.get("item_kind").toString().equals("2")
                                || history.get("item_kind").toString().equals("3")){
                            dir = "/item/2/";
                        }
                        else if(history.get("item_kind").toString().equals("4")){
                            dir = "/item/4/";
                        }
                        else if(history.get("item_kind").toString().equals("5")){
                            dir = "/item/5/";
                        }
                        itemFile = new File(getFilesDir() + dir + history.get("item_image").toString());

                        if(history.get("item_kind").toString().equals("4")){
                            itemFile = new File(getFilesDir() + dir + history.get("item_image").toString().replace(".png","_1.png"));
                        }
                        Picasso.with(AsiaBattleActivity.this).load(itemFile).fit().centerInside().into(imageView);
                    }catch(Exception e){
                    }
                    // The count is parsed as an int and formatted for the current locale, so 1234
                    // shows as "x1,234" where the comma is the grouping separator.
                    NumberFormat nf = NumberFormat.getNumberInstance();
                    nameTextView.setText(history.get("item_name").toString() + " x" + nf.format(Integer.parseInt(history.get("item_count").toString())));
                    descriptionTextView.setText(history.get("item_text").toString());
                    return row;
                }
            });

            customDialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });
            customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            customDialog.show();
        }
    };

    /**
     * Back does nothing, so the screen can only be left through the result or defeat dialogs, both
     * of which start the next activity themselves.
     */
    @Override
    public void onBackPressed() {
        //ボタン無効化
    }

    /**
     * Only request code 101, the defeat dialog, is handled; confirming it returns to the map and
     * finishes this activity, and cancelling does nothing.
     */
    @Override
    public void onMyDialogSucceeded(int requestCode, int resultCode, Bundle data) {
        if(requestCode==101){
            //アジア画面に戻る
            Intent intent = new Intent( AsiaBattleActivity.this, AsiaActivity.class) ;
            startActivity(intent);
            finish();

        }
    }

    @Override
    public void onMyDialogCancelled(int requestCode, Bundle data) {
    }
}
