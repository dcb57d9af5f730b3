/*
 * Runs one timed battle against the country whose data arrives in the launching intent's
 * "countryMap" extra. onCreate loads the equipped items, the population and any ally from the user
 * database, then derives both sides' offense and defense and builds the two gauge bars. The start
 * button schedules a Timer whose task posts battle() to the main thread every 1.5 seconds. Taps on
 * the enemy image raise comboCount, which the next player turn adds to its damage and then clears.
 * When a gauge runs out, battle() cancels the timer and sets mTimer to null, which onPause and
 * onResume read as "no battle running". A win records the conquest and rewards, and okListener and
 * resultDialogListener then choose a milestone dialog from the count of controlled plus allied
 * countries.
 */
package net.obdefen.myojiSengoku2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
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
 * Implements MyDialogFragment.Callback so that dialogs shown with a request code report back
 * through onMyDialogSucceeded; only code 101 (the defeat dialog) is acted on.
 */
public class JapanBattleActivity extends TemplateActivity implements MyDialogFragment.Callback {
    /**
     * Holds the display density, assigned in onCreate before the gauges are built; every dp size
     * below is multiplied by it. Random damage is also scaled by it, so a hit takes the same share
     * of a gauge whose pixel width is 200 times this value on any screen.
     */
    float scaledDensity;
    /**
     * BGM.
     */
    MediaPlayer bgm;
    /**
     * SHORT_SOUND.
     */
    MediaPlayer shortSoundHit;
    /**
     * Played once when the enemy gauge reaches zero, and only if the "music" preference is "1".
     */
    MediaPlayer shortSoundWin;
    /**
     * Played on each tap on the enemy image while the battle runs, subject to the same "music"
     * preference.
     */
    MediaPlayer shortSoundCombo;

    /**
     * DBのインスタンス.
     */
    MyojiSengoku2Data myojiSengoku2Data;
    SQLiteDatabase myojiSengoku2DataDb;
    /**
     * DBのインスタンス.
     */
    MyojiSengoku2UserData myojiSengoku2UserData;
    SQLiteDatabase myojiSengoku2UserDataDb;
    /**
     * Flat amount added to every computed hit on both sides before clamping; at 0 it has no
     * effect.
     */
    int rareBonus = 0;
    /**
     * 攻め込む国。
     */
    Map countryMap;
    /**
     * ターン。奇数の場合、敵の攻撃となる。
     */
    int turn;
    /**
     * 内部効果(攻撃).
     */
    double itemEffectOffense;
    /**
     * 内部効果(防御).
     */
    double itemEffectDefense;
    /**
     * 敵の内部効果(攻撃).
     */
    double enemyItemEffectOffense;
    /**
     * 敵の内部効果(防御).
     */
    double enemyItemEffectDefense;
    /**
     * 攻撃ラベル.
     */
    FontSetTextView attackTextView;
    int attackLabelAnimationCount;
    int enemyImageWrapAnimationCount;

    /**
     * Timer and task are replaced together in onResume, because a cancelled java.util.Timer cannot
     * take new tasks.
     */
    MyTimerTask timerTask = null;
    /**
     * Null before the start button is pressed and again after the battle ends; non-null means a
     * battle is in progress, which onPause and onResume rely on.
     */
    Timer mTimer = null;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted here run on
     * the UI thread.
     */
    Handler mHandler = new Handler();
    /**
     * Counts enemy-image taps since the last player turn; battle() adds it to the player's damage
     * and then resets it to 0.
     */
    int comboCount=0;
    /**
     * Starts the battle. Hiding the button keeps a second tap from creating a second Timer that
     * would run battle() twice per period.
     */
    View.OnClickListener startListener = new View.OnClickListener(){
        public void onClick(View v) {
            SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

            Button startButton = (Button)findViewById(R.id.startButton);
            startButton.setVisibility(View.INVISIBLE);

            FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
            // attackTextView must exist before the first timer tick, because battle() writes each
            // turn's message into it without a null check.
            attackTextView = new FontSetTextView(JapanBattleActivity.this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    (int)(240 * scaledDensity), (int)(60 * scaledDensity));
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            lp.setMargins(0, 0, 0, (int)(20 * scaledDensity));
            attackTextView.setLayoutParams(lp);
            attackTextView.setBackgroundResource(R.drawable.balloon_white);
            frameLayout.addView(attackTextView);

            // First tick after 1000 ms, then every 1500 ms; Timer(true) runs on a daemon thread,
            // so it does not keep the process alive.
            timerTask = new MyTimerTask();
            mTimer = new Timer(true);
            mTimer.schedule(timerTask, 1000, 1500);

            // Taps only count after start, because the listener is attached here; battle() removes
            // it when either side wins.
            findViewById(R.id.enemyImageView).setOnClickListener(new Button.OnClickListener(){
                public void onClick(View v) {
                    comboCount++;

                    FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
                    // Each tap adds a fresh "+n" label 100dp above the bottom; it is removed again
                    // when its animation ends, so labels do not pile up in the frame.
                    final FontSetTextView hitTextView = new FontSetTextView(JapanBattleActivity.this);

                    hitTextView.setText("+" + comboCount);
                    hitTextView.setTextColor(Color.RED);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            (int)(30 * scaledDensity), (int)(20 * scaledDensity));
                    lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

                    lp.setMargins(0, 0, 0, (int)(100 * scaledDensity));
                    hitTextView.setLayoutParams(lp);
                    frameLayout.addView(hitTextView);

                    // Grows the label from 1x to 4x over 500 ms around a pivot offset from the
                    // parent's origin, which gives a burst effect.
                    ScaleAnimation animation = new ScaleAnimation(1f, 4f, 1f, 4f,Animation.RELATIVE_TO_PARENT, -0.1f, Animation.RELATIVE_TO_PARENT, 0.1f);
                    animation.setDuration(500);
                    hitTextView.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {

                        // Looks the frame up again instead of capturing the outer variable; both
                        // refer to the same R.id.frameLayout view.
                        public void onAnimationEnd(Animation arg0) {
                            FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
                            frameLayout.removeView(hitTextView);
                        }

                        public void onAnimationRepeat(Animation arg0) {
                        }

                        public void onAnimationStart(Animation arg0) {
                        }
                    });
                    // A missing "music" preference defaults to "1", so sound is on unless it was
                    // set to something else.
                    SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                    if(shortSoundCombo!=null && settings.getString("music", "1").equals("1")){
                        shortSoundCombo.start();
                    }
                }
            });

        }
    };
    /**
     * Fires on the Timer's background thread, where views must not be touched, so it only forwards
     * the work to mHandler.
     */
    class MyTimerTask extends TimerTask{
        @Override
        public void run() {

            // Posting to the main-thread handler serialises battle() with click handlers, so
            // comboCount and the gauges are never changed from two threads.
            mHandler.post(new Runnable() {
                public void run() {
                    //戦い
                    battle();
                } });
        }
    }

    /**
     * Sets up the whole screen in one pass: it validates the intent, opens the databases and
     * sounds, fills the item slots and enemy image, computes both sides' stats, wires the
     * listeners and adds the gauges. Each later step depends on countryMap being present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // 親メッソッド呼び出し
        super.onCreate(savedInstanceState);
        // コンテンツビュー設定
        setContentView(R.layout.japan_battle);

        // countryMap is read from the launching intent, which is kept on recreation. If the extras
        // lack it, the screen goes back to JapanActivity. The return keeps the rest of onCreate
        // from dereferencing a missing map.
        if(getIntent().getExtras()==null || getIntent().getExtras().get("countryMap")==null){
            Intent intent = new Intent(JapanBattleActivity.this, JapanActivity.class);
            startActivity(intent);
            finish();
            return;
        }else{
            // The map's values are read with toString() throughout, so each key used here
            // ("head_name", "country_name", "country_id", "power", "treasure_item_id") must be
            // present or a NullPointerException follows.
            countryMap = (Map)getIntent().getExtras().getSerializable("countryMap");
        }

        // DB取得
        myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
        // Both helpers are obtained as instances with the asset manager; writes later go through
        // their methods, not through these handles.
        myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
        myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
        myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

        // BGM準備
        bgm = MediaPlayer.create(this, R.raw.game_maoudamashii_1_battle19);

        // SE準備
        shortSoundHit = MediaPlayer.create(this, R.raw.se_maoudamashii_battle18);
        shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);
        shortSoundCombo = MediaPlayer.create(this, R.raw.middle_punch1);

        SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

        TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
        // Builds the title from the enemy head's family name and the country name.
        titleTextView.setText(countryMap.get("head_name").toString() + "家(" + countryMap.get("country_name").toString() + ")に攻め込みました");

        String myItemStr = "";
        // The same equipped-item list is read again in itemListener when the stats panel is
        // tapped, so the dialog reflects the data at that moment.
        List itemList = myojiSengoku2UserData.getFitItems();

        // With no items, myItemStr gets the "no equipment" text and the four image slots keep
        // their layout defaults.
        if (itemList.size()==0){
            myItemStr += "装備なし";
        }else{
            for(int i=0; i < itemList.size(); i++){

                // Only four image slots exist, so items after the fourth are not shown here; they
                // still appear in the itemListener dialog.
                if(i >= 4) {
                    break;
                }

                Map itemMap =  (Map) itemList.get(i);

                try{
                    String imageFileFolder="";
                    // Kinds 2 and 3 share one folder; any other kind leaves the folder empty, so
                    // the path points directly under the files directory.
                    if(itemMap.get("item_kind").toString().equals("1")){
                        imageFileFolder="/item/1/";
                    }else if(itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3")){
                        imageFileFolder="/item/2/";
                    }else if(itemMap.get("item_kind").toString().equals("4")){
                        imageFileFolder="/item/4/";
                    }else if(itemMap.get("item_kind").toString().equals("5")){
                        imageFileFolder="/item/5/";
                    }
                    File imgFile = new File(getFilesDir() + imageFileFolder  + itemMap.get("item_image").toString() );
                    // Kind 4 images are stored with a "_1" suffix, e.g. "abc.png" becomes
                    // "abc_1.png"; the same rule is repeated in each image-loading block below.
                    if (itemMap.get("item_kind").toString().equals("4")){
                        imgFile = new File(getFilesDir() + imageFileFolder + itemMap.get("item_image").toString().replace(".png", "_1.png"));
                    }
                    // The index i picks the slot: item 0 goes to itemImageView1, and so on up to
                    // item 3. A failure in one item is logged inside the try and the loop moves on
                    // to the next.
                    if(i == 0){
                        ImageView itemImageView = (ImageView)findViewById(R.id.itemImageView1);
                        Picasso.with(this)
                                .load(imgFile)
                                .fit()
                                .centerInside()
                                .into(itemImageView);
                    }
                    else if(i == 1){
                        ImageView itemImageView = (ImageView)findViewById(R.id.itemImageView2);
                        Picasso.with(this)
                                .load(imgFile)
                                .fit()
                                .centerInside()
                                .into(itemImageView);
                    }
                    else if(i == 2){
                        ImageView itemImageView = (ImageView)findViewById(R.id.itemImageView3);
                        Picasso.with(this)
                                .load(imgFile)
                                .fit()
                                .centerInside()
                                .into(itemImageView);
                    }
                    else if(i == 3){
                        ImageView itemImageView = (ImageView)findViewById(R.id.itemImageView4);
                        Picasso.with(this)
                                .load(imgFile)
                                .fit()
                                .centerInside()
                                .into(itemImageView);
                    }
                }catch(Exception e){e.printStackTrace();}

            }
        }
        //自ターンからとする
        turn = 0;

        // The enemy portrait is decoded from an asset; on any failure the stack trace is printed
        // and the image view keeps whatever the layout gave it.
        try {
            final ImageView resultImageView = (ImageView)findViewById(R.id.enemyImageView);
            AssetManager as = getResources().getAssets();
            // The asset name is built from the country id, e.g. id 12 gives
            // "country/enemy_country12.png".
            InputStream is = as.open("country/enemy_country" +  countryMap.get("country_id").toString() + ".png");
            Bitmap bmp = BitmapFactory.decodeStream(is);
            SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bmp);
            bmp = softRef.get();
            resultImageView.setImageBitmap(bmp);
            is.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // 内部効果計算(攻撃)
        itemEffectOffense = myojiSengoku2UserData.getFitEffectOffense();
        // 内部効果計算(防御)
        itemEffectDefense = myojiSengoku2UserData.getFitEffectDefense();


        //同盟であれば援軍の分を加算
        double power = 1.0;

        FontFitTextView villageTextView = (FontFitTextView)findViewById(R.id.villageTextView);

        // Reinforcements are possible only with at least one alliance; with one, Math.random() >
        // 0.5 gives roughly even odds per battle.
        if(myojiSengoku2UserData.getAllianceCountry(1) > 0){
            if(Math.random() > 0.5){
                int unionCountryId = myojiSengoku2UserData.getRandomAllianceCountry(1);
                Map unionCountryMap = myojiSengoku2Data.getCountry(unionCountryId);

                // The ally's "power" becomes a multiplier of 1 + power/100, e.g. power 30 gives
                // 1.3; power stays 1.0 when no ally comes.
                power = Integer.parseInt(unionCountryMap.get("power").toString());

                villageTextView.setText(settings.getString("myoji", "") + "家の情報" + "\n"+
                        "援軍:" + unionCountryMap.get("head_name").toString() +"家" );
                power = power/100.0;
                power = power+1;

                // Request code 100 is ignored by onMyDialogSucceeded, so closing this notice just
                // returns to the battle screen.
                new MyDialogFragment.Builder(this)
                        .title("援軍")
                        .message("同盟を結んでいる" + unionCountryMap.get("head_name").toString() + "家が援軍を送ってくれました")
                        .requestCode(100)
                        .positive("OK")
                        .show();

            }else{
                villageTextView.setText(settings.getString("myoji", "") + "家の情報");
            }
        }else{
            villageTextView.setText(settings.getString("myoji", "") + "家の情報");
        }

        // The ally multiplier scales both player stats, e.g. offense 200 with power 1.3 becomes
        // 260.
        itemEffectOffense = itemEffectOffense * power;
        itemEffectDefense = itemEffectDefense * power;

        FontFitTextView villageOffenseTextView = (FontFitTextView)findViewById(R.id.villageOffenseTextView);
        // Stats are shown rounded up, e.g. 12.2 displays as "★x13", while battle() uses the
        // unrounded value.
        villageOffenseTextView.setText("★x" + Integer.toString((int)Math.ceil(itemEffectOffense)));
        FontFitTextView villageDefenseTextView = (FontFitTextView)findViewById(R.id.villageDefenseTextView);
        villageDefenseTextView.setText("★x" + Integer.toString((int)Math.ceil(itemEffectDefense)));

        // The enemy values are computed below; the zeroing has no effect on the result.
        enemyItemEffectOffense = 0;
        enemyItemEffectDefense = 0;

        // The enemy's strength is derived from the player's own population, not from the enemy's.
        // The tiers divide by a shrinking number, so larger villages face sharply stronger
        // enemies: 80 gives 16, 600 stays 600, and 2000 gives about 2222.
        int population = myojiSengoku2UserData.getPopulation();
        double populationPower;

        //人口
        if(population < 100){
            populationPower = population / 5.0;
        }else if(population < 250){
            populationPower = population / 3.0;
        }else if(population < 500){
            populationPower = population / 2.0;
        }else if(population < 1000){
            populationPower = population;
        }else if(population < 3000){
            populationPower = population / 0.9;
        }else if(population < 5000){
            populationPower = population / 0.8;
        }else if(population < 10000){
            populationPower = population / 0.7;
        }else if(population < 50000){
            populationPower = population / 0.6;
        }else {
            populationPower = population / 0.5;
        }


        // The target country's "power" is reused as a percentage bonus on top of the population
        // base.
        power = Integer.parseInt(countryMap.get("power").toString());
        // Offense is base × (1 + power/100) × a random factor from 1 up to (but not including) 2.
        // With base 2222 and power 50 this gives about 3333 before the random factor, so the
        // result falls between 3333 and 6666.
        enemyItemEffectOffense = (Math.random() + 1) * (populationPower + (populationPower * power / 100.0));
        // Defense follows the same formula with the base cut to 80 percent, so with the same
        // inputs it is 0.8 times what offense would be for an equal random roll.
        enemyItemEffectDefense = (Math.random() + 1) * (populationPower * 0.8 + (populationPower * 0.8 * power / 100.0));

        FontFitTextView enemyOffenseTextView = (FontFitTextView)findViewById(R.id.enemyOffenseTextView);
        enemyOffenseTextView.setText("★x" + Integer.toString((int)Math.ceil(enemyItemEffectOffense)));
        FontFitTextView enemyDefenseTextView = (FontFitTextView)findViewById(R.id.enemyDefenseTextView);
        enemyDefenseTextView.setText("★x" + Integer.toString((int)Math.ceil(enemyItemEffectDefense)));

        // Nothing moves until this button is tapped; the timer and the tap listener are both
        // created in startListener.
        Button startButton = (Button)findViewById(R.id.startButton);
        startButton.setOnClickListener(startListener);

        // All three areas open the same equipped-item dialog.
        findViewById(R.id.villageOffenseLinearLayout).setOnClickListener(itemListener);
        findViewById(R.id.villageDefenseLinearLayout).setOnClickListener(itemListener);
        findViewById(R.id.itemLinearLayout).setOnClickListener(itemListener);

        //  端末のscaledDensityを取得してscaledDensityに格納
        scaledDensity = this.getResources().getDisplayMetrics().density;

        // gauge
        enemyGaugeView = new View(this);
        // The gauge starts 200dp wide; battle() shrinks its width on each hit, and reaching zero
        // decides the battle. The red bar is the enemy's and the blue bar below is the village's.
        enemyGaugeView.setBackgroundColor(Color.RED);

        // Gravity TOP|LEFT anchors the bar on the left, so shrinking its width makes it empty from
        // the right.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                (int)(200 * scaledDensity), (int)(20 * scaledDensity));

        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.setMargins(0, 0, 0, 0);
        enemyGaugeView.setLayoutParams(lp);

        // gauge
        villageGaugeView = new View(this);
        villageGaugeView.setBackgroundColor(Color.BLUE);

        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
                (int)(200 * scaledDensity), (int)(20 * scaledDensity));

        lp2.gravity = Gravity.TOP | Gravity.LEFT;
        lp2.setMargins(0, 0, 0, 0);
        villageGaugeView.setLayoutParams(lp2);

        // Each bar is placed in its own frame from the layout, so changing a bar's size does not
        // shift other views.
        FrameLayout enemyGsugeFrameLayout = (FrameLayout)findViewById(R.id.enemyGaugeFrameLayout);
        FrameLayout villageGsugeFrameLayout = (FrameLayout)findViewById(R.id.villageGaugeFrameLayout);

        enemyGsugeFrameLayout.addView(enemyGaugeView);
        villageGsugeFrameLayout.addView(villageGaugeView);
    }

    /**
     * Shares a victory message through the system chooser; only reachable from the result balloon
     * built after a win.
     */
    View.OnClickListener tweetListener = new View.OnClickListener(){
        public void onClick(View v) {
            try{
                SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                final String myoji = settings.getString("myoji", "");
                // The message names the conquered family taken from countryMap and is followed by
                // the store link.
                String title = "【戦国村を作ろう2】" + countryMap.get("head_name").toString() + "家を制圧しました!! #戦国村2";
                String message =title+ " https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";
                //一応例外処理しておく
                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(JapanBattleActivity.this);
                builder.setChooserTitle("共有");
                builder.setSubject(title); //Mailの件名の部分
                builder.setText(message);//Mailの内容や、twitterの内容など
                builder.setType("text/plain");//必須項目

                // Any exception while building or starting the chooser is caught and logged, so a
                // failed share leaves the result balloon in place.
                builder.startChooser();
            }catch (Exception e) {
                try {
                    e.printStackTrace();
                }catch (Exception e2)
                {
                    e2.printStackTrace();
                }
            }
        }
    };

    /**
     * Music restarts on every resume, whether or not a battle is running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // BGM再生
        BgmManager.newIntance(this).playSound(R.raw.game_maoudamashii_1_battle19);

        // 戦闘中であればタイマーを再開
        if(mTimer != null){
            // A new Timer is needed because onPause cancelled the old one and a cancelled Timer
            // throws if scheduled again. Before start or after the end mTimer is null and nothing
            // is scheduled, so a finished battle never restarts.
            timerTask = new MyTimerTask();
            mTimer = new Timer(true);
            mTimer.schedule(timerTask, 1000, 1500);
        }
    }

    /**
     * Cancelling without nulling is deliberate: mTimer stays non-null so onResume knows to start a
     * new Timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // BGM停止
        BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
        // 戦闘中であればタイマーを停止(onResumeで再開)
        if(mTimer != null){
            mTimer.cancel();
        }
    }

    /**
     * Releases the four players made in onCreate; each is checked because MediaPlayer.create
     * returns null when it cannot create a player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(bgm != null){
            bgm.release();
        }
        if(shortSoundHit != null){
            shortSoundHit.release();
        }
        if(shortSoundWin != null){
            shortSoundWin.release();
        }
        if(shortSoundCombo != null){
            shortSoundCombo.release();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Music is stopped only if the manager still reports STOP_REQUESTED, the mode onPause set.
     */
    @Override
    public void onStop() {
        super.onStop();

        // アクティブ状態でなければ
        if (BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
            // 曲を停止
            BgmManager.newIntance(this).playSound(-1);
        }
    }
    /**
     * Keeps the background image at a 1125:2436 aspect ratio once it has a width, e.g. width 1080
     * gives height 1080 × 2436 / 1125 = 2338 in integer math. Runs on every focus change, both
     * gained and lost.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        ImageView backImageView = (ImageView)findViewById(R.id.backImageView);

        FrameLayout.LayoutParams lp = null;
        lp = new FrameLayout.LayoutParams(backImageView.getWidth(), backImageView.getWidth() * 2436 / 1125);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.setMargins(0, 0, 0, 0);
        backImageView.setLayoutParams(lp);

        backImageView.invalidate();
    }

    /**
     * Plays one turn per timer tick: even turns are the player's, odd turns the enemy's. It
     * computes a random hit, shrinks the defender's gauge by it, and then checks whether either
     * gauge is empty. Must run on the main thread, which MyTimerTask ensures.
     */
    void battle(){

        SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The current time is stored as "battleTime" through the user-data helper on every tick.
        myojiSengoku2UserData.insertDefaults("battleTime", Long.toString(System.currentTimeMillis()));
        editor.commit();

        // Both widths are the gauges' current widths. Only the side that is hit gets a new value
        // below, so the other side's width stays positive and cannot trigger an end by itself.
        int gaugeWidth = enemyGaugeView.getWidth();

        int gaugeWidth2 = villageGaugeView.getWidth();

        // The divider follows the player's offense on both sides' turns: above 100 it is 500,
        // above 1000 it is 5000, and so on; it stays 100 at 100 or less.
        int divider = 100;

        if(itemEffectOffense > 100000) {
            divider = 500000;
        } else if(itemEffectOffense > 10000){
            divider = 50000;
        } else if(itemEffectOffense > 1000){
            divider = 5000;
        } else if(itemEffectOffense > 100){
            divider = 500;
        }

        int baseDamage = 0;

        // turn starts at 0, so the player always strikes first.
        if(turn % 2 == 0){
            final String myoji = settings.getString("myoji", "");
            attackTextView.setText("　" + myoji + "家の攻撃" + "\n"+ "　敵にダメージを与えた");

            enemyImageWrapAnimationCount = 0;
            // The raw roll is from 0 up to 55 × density pixels, e.g. 0 to 109 at density 2.
            baseDamage = (int)(Math.random() * 55 * scaledDensity);
            // The hit is roll + roll × offense / divider − roll2 × enemyDefense / divider +
            // rareBonus. Example: roll 60, offense 250 (divider 500), roll2 40, enemy defense 400
            // gives 60 + 30 − 32 = 58.
            baseDamage = (int)(baseDamage + (baseDamage * itemEffectOffense / divider) - ((int)(Math.random() * 55 * scaledDensity) * enemyItemEffectDefense / divider) + rareBonus);

            // Each tap since the last player turn adds one pixel, e.g. 3 taps turn 58 into 61.
            baseDamage = baseDamage + comboCount;

            // Clamped to at least 1 pixel and at most the bar's current width, so the new width
            // never goes below zero and every turn does some damage.
            if(baseDamage > enemyGaugeView.getWidth()){
                baseDamage = enemyGaugeView.getWidth();
            }else if(baseDamage < 1){
                baseDamage = 1;
            }

            // gauge
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    enemyGaugeView.getWidth() - baseDamage, (int)(20 * scaledDensity));
            // Recorded separately because the new layout params are not applied until the next
            // layout pass, so getWidth() would still return the old width here.
            gaugeWidth = enemyGaugeView.getWidth() - baseDamage;
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.setMargins(0, 0, 0, 0);
            enemyGaugeView.setLayoutParams(lp);
            enemyGaugeView.invalidate();

            AudioManager am =(AudioManager)getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = am.getRingerMode();
            if(shortSoundHit!=null && settings.getString("music", "1").equals("1")){
                shortSoundHit.start();
            }
            // Taps are only credited to the player turn right after them; the counter is cleared
            // whether or not any taps occurred.
            comboCount = 0;

        }else{
            // The enemy turn mirrors the player's, using enemy offense against player defense and
            // the same player-based divider; combo taps do not reduce enemy damage.
            attackTextView.setText("　敵の攻撃" + "\n"+ "　敵からダメージを受けた");
            enemyImageWrapAnimationCount = 0;
            baseDamage = (int)(Math.random() * 55 * scaledDensity);
            baseDamage = (int)(baseDamage + (baseDamage * enemyItemEffectOffense / divider) - ((int)(Math.random() * 55 * scaledDensity) * itemEffectDefense /divider) + rareBonus);

            // The same clamp keeps the village bar from going negative and guarantees at least 1
            // pixel of damage.
            if(baseDamage > villageGaugeView.getWidth()){
                baseDamage = villageGaugeView.getWidth();
            }else if(baseDamage < 1){
                baseDamage = 1;
            }
            // gauge2
            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
                    villageGaugeView.getWidth() - baseDamage, (int)(20 * scaledDensity));
            gaugeWidth2 = villageGaugeView.getWidth() - baseDamage;
            lp2.gravity = Gravity.TOP | Gravity.LEFT;
            lp2.setMargins(0, 0, 0, 0);
            villageGaugeView.setLayoutParams(lp2);
            villageGaugeView.invalidate();

            AudioManager am =(AudioManager)getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = am.getRingerMode();
            if(shortSoundHit!=null && settings.getString("music", "1").equals("1")){
                shortSoundHit.start();
            }
        }

        // Incremented after the hit, so the next tick switches sides.
        turn++;

        // The enemy check comes first; only one gauge changes per tick, so at most one can newly
        // reach zero.
        if(gaugeWidth <= 0){
            if(mTimer!=null) {
                mTimer.cancel();
                mTimer = null;
            }
            // Cancelling the timer and removing the tap listener freeze the battle; with mTimer
            // null, onResume will not restart it.
            findViewById(R.id.enemyImageView).setOnClickListener(null);

            // 勝利の効果音
            AudioManager am =(AudioManager)getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = am.getRingerMode();
            if(shortSoundWin!=null && settings.getString("music", "1").equals("1")){
                shortSoundWin.start();
            }

            // The result balloon is built in code, 240×160dp placed 40dp from the left and 100dp
            // from the top, holding the text and the share and OK buttons; bringToFront keeps it
            // above the gauges and the label.
            FrameLayout frameLayout = new FrameLayout(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    (int)(240 * scaledDensity), (int)(160* scaledDensity));
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.setMargins((int)(40 * scaledDensity), (int)(100 * scaledDensity), 0, 0);

            frameLayout.setLayoutParams(lp);
            frameLayout.setBackgroundResource(R.drawable.balloon_white);

            TextView textView = new TextView(this);
            lp = new FrameLayout.LayoutParams(
                    (int)(240 * scaledDensity), (int)(220 * scaledDensity));
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.setMargins((int)(20 * scaledDensity), (int)(10 * scaledDensity), 0, 0);
            textView.setLayoutParams(lp);
            // The displayed 10,000 matches the points added below; change both together.
            textView.setText("戦いに勝利!!" + "10,000稲獲得");
            frameLayout.addView(textView);

            //ツイートボタン
            FontSetButton tweetButton = new FontSetButton(this);
            lp = new FrameLayout.LayoutParams(
                    (int)(200 * scaledDensity), (int)(40 * scaledDensity));
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.setMargins((int)(20 * scaledDensity), (int)(100 * scaledDensity), 0, 0);
            tweetButton.setLayoutParams(lp);
            tweetButton.setText("シェアする");
            tweetButton.setTextColor(Color.WHITE);
            tweetButton.setOnClickListener(tweetListener);
            tweetButton.setBackgroundResource(R.drawable.button_blue_middle);
            frameLayout.addView(tweetButton);

            //OKボタン
            FontSetButton okButton = new FontSetButton(this);
            lp = new FrameLayout.LayoutParams(
                    (int)(200 * scaledDensity), (int)(40 * scaledDensity));
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.setMargins((int)(20 * scaledDensity), (int)(50 * scaledDensity), 0, 0);
            okButton.setLayoutParams(lp);
            okButton.setText("OK");
            okButton.setTextColor(Color.WHITE);
            okButton.setOnClickListener(okListener);
            okButton.setBackgroundResource(R.drawable.button_red_middle);
            frameLayout.addView(okButton);

            FrameLayout layout = (FrameLayout)findViewById(R.id.frameLayout);
            layout.addView(frameLayout);

            frameLayout.bringToFront();

            // The conquest is saved before the player presses OK, so okListener's country count
            // already includes this country.
            myojiSengoku2UserData.insertCountry(Integer.parseInt(countryMap.get("country_id").toString()), countryMap.get("head_name").toString(), "2", 1);
            myojiSengoku2UserData.insertVillageHistory(countryMap.get("head_name").toString() + "家を制圧しました!!", "21");

            // Points are read, raised by 10000 and written back; the history row records both the
            // amount and the resulting total.
            long inePoints = IneCrypt.getInePoints(this) + 10000;
            IneCrypt.setInePoints(this, inePoints);
            myojiSengoku2UserData.insertIneUseHistory("6", "制圧特典", "", "ine1.png", 10000L, inePoints);

            //ミッション
            myojiSengoku2UserData.updateMission(8);

        }else if(gaugeWidth2 <= 0){

            // Defeat: the battle stops the same way as after a win, and one resident family may be
            // taken.
            if(mTimer!=null) {
                mTimer.cancel();
                mTimer = null;
            }
            findViewById(R.id.enemyImageView).setOnClickListener(null);

            Map residentMap = myojiSengoku2UserData.getAwayResident();

            // If the resident family has more than 20 members, 10 to 14 of them are removed,
            // because (int)(Math.random()*5) is 0 to 4. With 20 or fewer, the whole family is
            // deleted, and the message shows its full population.
            // A village with no family to take loses nobody.
            int populationCount = 0;
            if(!residentMap.isEmpty()){
            populationCount = Integer.parseInt(residentMap.get("population").toString());
            if(Integer.parseInt(residentMap.get("population").toString()) > 20){
                populationCount = (int)(Math.random() * 5) + 10;
                myojiSengoku2UserData.insertResident(residentMap.get("myoji").toString(), -populationCount, "7", "0", "0");
            }else{
                myojiSengoku2UserData.deleteMyoji(residentMap.get("myoji").toString());
            }
            }

            // Request code 101 sends the player back to JapanActivity when OK is pressed, through
            // onMyDialogSucceeded.
            new MyDialogFragment.Builder(this)
                    .title("戦いに敗北・・・")
                    .message("次回の戦いに向け、装備を強化してください！" + (residentMap.isEmpty() ? "" : "\n" + residentMap.get("myoji").toString() + "家" + populationCount  + "人が連れ去られました"))
                    .requestCode(101)
                    .positive("OK")
                    .show();

        }

    }
    /**
     * Created in onCreate; battle() reads their widths as each side's remaining strength.
     */
    View villageGaugeView;
    View enemyGaugeView;

    /**
     * Runs after a win. When the country has a family treasure, that item is granted first and the
     * milestone check is left to resultDialogListener. Otherwise the milestone check runs here
     * directly.
     */
    View.OnClickListener okListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            //家宝
            int treasureItemId = Integer.parseInt(countryMap.get("treasure_item_id").toString());
            // A treasure id of 0 means the country has none.
            if(treasureItemId !=0){
                Map itemMap = myojiSengoku2Data.getItem(treasureItemId);
                myojiSengoku2UserData.insertItem(itemMap);

                // The dialog cannot be dismissed by back or outside taps, so its OK button, which
                // leads to resultDialogListener, is the only way on.
                Dialog dialog2 = new Dialog(new ContextThemeWrapper(JapanBattleActivity.this, R.style.MyDialogTheme));
                dialog2.setContentView(R.layout.result_dialog);
                dialog2.setTitle(null);
                dialog2.setCancelable(false);
                dialog2.setCanceledOnTouchOutside(false);

                TextView titleTextView = (TextView)dialog2.findViewById(R.id.titleTextView);

                titleTextView.setText( countryMap.get("head_name").toString() + "家の家宝" + itemMap.get("item_name").toString() + "を手に入れました！");

                TextView messageTextView = (TextView)dialog2.findViewById(R.id.messageTextView);
                messageTextView.setText("");
                try{
                    ImageView imageView = (ImageView)dialog2.findViewById(R.id.imageView);
                    String filePath = "";
                    if(itemMap.get("item_kind").toString().equals("1")){
                        filePath = "/item/1/";
                    }else if(itemMap.get("item_kind").toString().equals("2")|| itemMap.get("item_kind").toString().equals("3")){
                        filePath = "/item/2/";
                    }else if(itemMap.get("item_kind").toString().equals("4")){
                        filePath = "/item/4/";
                    }else if(itemMap.get("item_kind").toString().equals("5")){
                        filePath = "/item/5/";
                    }

                    File imgFile = new File(getFilesDir() + filePath + itemMap.get("item_image").toString());
                    if (itemMap.get("item_kind").toString().equals("4")){
                        imgFile = new File(getFilesDir() + filePath + itemMap.get("item_image").toString().replace(".png", "_1.png"));
                    }

                    Picasso.with(JapanBattleActivity.this)
                            .load(imgFile)
                            .fit()
                            .centerInside()
                            .into(imageView);

                }catch(Exception e){
                }
                // OK continues with the same milestone check as the else branch below, so both
                // paths end the same way.
                View okButton = dialog2.findViewById(R.id.okButton);
                okButton.setOnClickListener(resultDialogListener);
                dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog2.show();


            }else{
                // The total counts controlled plus allied countries. Milestones use exact
                // equality, so only a total of exactly 5, 15, 25, 35, 45, 55 or 60 shows a dialog;
                // any other total returns straight to JapanActivity.
                int countryCount = myojiSengoku2UserData.getUnderControllCountry(1);
                countryCount += myojiSengoku2UserData.getAllianceCountry(1);

                if(countryCount == 5) {
                    Map itemMap = myojiSengoku2Data.getItem(161);

                    int rank = settings.getInt("officeRank", 0);
                    String officeName = myojiSengoku2Data.getByRank(rank);

                    // The rank is only raised, never lowered. With officeRank 20, reaching 5
                    // countries sets it to 38 and logs it; with 50 it stays 50, and the dialog
                    // names rank 50.
                    if(settings.getInt("officeRank", 0) < 38){
                        editor.putInt("officeRank", 38);
                        editor.commit();
                        officeName = myojiSengoku2Data.getByRank(38);
                        myojiSengoku2UserData.insertOfficeRankHistory(officeName, 38);
                        myojiSengoku2UserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");
                    }
                    // These milestone dialogs are non-cancelable; their OK button is the only way
                    // back to JapanActivity.
                    Dialog dialog2 = new Dialog(JapanBattleActivity.this);
                    dialog2.setContentView(R.layout.result_dialog);
                    dialog2.setTitle(null);
                    dialog2.setCancelable(false);
                    dialog2.setCanceledOnTouchOutside(false);

                    TextView titleTextView = (TextView)dialog2.findViewById(R.id.titleTextView);

                    titleTextView.setText( "5ヶ国を制覇！");

                    TextView messageTextView = (TextView)dialog2.findViewById(R.id.messageTextView);
                    messageTextView.setText("おめでとうございます。官位" + officeName + "を手に入れました！" + "\n" + "またいくつかの条件をクリアすると、次の地域に行けるようになります。");

                    ImageView imageView = (ImageView)dialog2.findViewById(R.id.imageView);
                    imageView.setVisibility(View.GONE);

                    View okButton = dialog2.findViewById(R.id.okButton);
                    okButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent achievement = new Intent(JapanBattleActivity.this, JapanActivity.class) ;
                            startActivity(achievement);

                            finish();
                        }
                    });
                    dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog2.show();

                }else if(countryCount == 15) {
                    Map itemMap = myojiSengoku2Data.getItem(161);

                    int rank = settings.getInt("officeRank", 0);
                    String officeName = myojiSengoku2Data.getByRank(rank);

                    // At 15 countries the floor is rank 87; the later tiers use 137, 187, 237 and
                    // 287 for 25 to 55 countries.
                    if(settings.getInt("officeRank", 0) < 87){
                        editor.putInt("officeRank", 87);
                        editor.commit();
                        officeName = myojiSengoku2Data.getByRank(87);
                        myojiSengoku2UserData.insertOfficeRankHistory(officeName, 87);
                        myojiSengoku2UserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");
                    }
                    Dialog dialog2 = new Dialog(JapanBattleActivity.this);
                    dialog2.setContentView(R.layout.result_dialog);
                    dialog2.setTitle(null);
                    dialog2.setCancelable(false);
                    dialog2.setCanceledOnTouchOutside(false);

                    TextView titleTextView = (TextView)dialog2.findViewById(R.id.titleTextView);

                    titleTextView.setText( "15ヶ国を制覇！");

                    TextView messageTextView = (TextView)dialog2.findViewById(R.id.messageTextView);
                    messageTextView.setText("おめでとうございます。官位" + officeName + "を手に入れました！" + "\n" + "またいくつかの条件をクリアすると、次の地域に行けるようになります。");

                    ImageView imageView = (ImageView)dialog2.findViewById(R.id.imageView);
                    imageView.setVisibility(View.GONE);

                    View okButton = dialog2.findViewById(R.id.okButton);
                    okButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent achievement = new Intent(JapanBattleActivity.this, JapanActivity.class) ;
                            startActivity(achievement);

                            finish();
                        }
                    });
                    dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog2.show();

                }else if(countryCount == 25) {
                    Map itemMap = myojiSengoku2Data.getItem(161);

                    int rank = settings.getInt("officeRank", 0);
                    String officeName = myojiSengoku2Data.getByRank(rank);

                    if(settings.getInt("officeRank", 0) < 137){
                        editor.putInt("officeRank", 137);
                        editor.commit();
                        officeName = myojiSengoku2Data.getByRank(137);
                        myojiSengoku2UserData.insertOfficeRankHistory(officeName, 137);
                        myojiSengoku2UserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");
                    }
                    Dialog dialog2 = new Dialog(JapanBattleActivity.this);
                    dialog2.setContentView(R.layout.result_dialog);
                    dialog2.setTitle(null);
                    dialog2.setCancelable(false);
                    dialog2.setCanceledOnTouchOutside(false);

                    TextView titleTextView = (TextView)dialog2.findViewById(R.id.titleTextView);

                    titleTextView.setText( "25ヶ国を制覇！");

                    TextView messageTextView = (TextView)dialog2.findViewById(R.id.messageTextView);
                    messageTextView.setText("おめでとうございます。官位" + officeName + "を手に入れました！" + "\n" + "またいくつかの条件をクリアすると、次の地域に行けるようになります。");

                    ImageView imageView = (ImageView)dialog2.findViewById(R.id.imageView);
                    imageView.setVisibility(View.GONE);

                    View okButton = dialog2.findViewById(R.id.okButton);
                    okButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent achievement = new Intent(JapanBattleActivity.this, JapanActivity.class) ;
                            startActivity(achievement);

                            finish();
                        }
                    });
                    dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog2.show();

                }else if(countryCount == 35) {
                    Map itemMap = myojiSengoku2Data.getItem(161);

                    int rank = settings.getInt("officeRank", 0);
                    String officeName = myojiSengoku2Data.getByRank(rank);

                    if(settings.getInt("officeRank", 0) < 187){
                        editor.putInt("officeRank", 187);
                        editor.commit();
                        officeName = myojiSengoku2Data.getByRank(187);
                        myojiSengoku2UserData.insertOfficeRankHistory(officeName, 187);
                        myojiSengoku2UserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");
                    }
                    Dialog dialog2 = new Dialog(JapanBattleActivity.this);
                    dialog2.setContentView(R.layout.result_dialog);
                    dialog2.setTitle(null);
                    dialog2.setCancelable(false);
                    dialog2.setCanceledOnTouchOutside(false);

                    TextView titleTextView = (TextView)dialog2.findViewById(R.id.titleTextView);

                    titleTextView.setText( "35ヶ国を制覇！");

                    TextView messageTextView = (TextView)dialog2.findViewById(R.id.messageTextView);
                    messageTextView.setText("おめでとうございます。官位" + officeName + "を手に入れました！" + "\n" + "またいくつかの条件をクリアすると、次の地域に行けるようになります。");

                    ImageView imageView = (ImageView)dialog2.findViewById(R.id.imageView);
                    imageView.setVisibility(View.GONE);

                    View okButton = dialog2.findViewById(R.id.okButton);
                    okButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent achievement = new Intent(JapanBattleActivity.this, JapanActivity.class) ;
                            startActivity(achievement);

                            finish();
                        }
                    });
                    dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog2.show();

                }else if(countryCount == 45) {
                    Map itemMap = myojiSengoku2Data.getItem(161);

                    int rank = settings.getInt("officeRank", 0);
                    String officeName = myojiSengoku2Data.getByRank(rank);

                    if(settings.getInt("officeRank", 0) < 237){
                        editor.putInt("officeRank", 237);
                        editor.commit();
                        officeName = myojiSengoku2Data.getByRank(237);
                        myojiSengoku2UserData.insertOfficeRankHistory(officeName, 237);
                        myojiSengoku2UserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");
                    }
                    Dialog dialog2 = new Dialog(JapanBattleActivity.this);
                    dialog2.setContentView(R.layout.result_dialog);
                    dialog2.setTitle(null);
                    dialog2.setCancelable(false);
                    dialog2.setCanceledOnTouchOutside(false);

                    TextView titleTextView = (TextView)dialog2.findViewById(R.id.titleTextView);

                    titleTextView.setText( "45ヶ国を制覇！");

                    TextView messageTextView = (TextView)dialog2.findViewById(R.id.messageTextView);
                    messageTextView.setText("おめでとうございます。官位" + officeName + "を手に入れました！" + "\n" + "またいくつかの条件をクリアすると、次の地域に行けるようになります。");

                    ImageView imageView = (ImageView)dialog2.findViewById(R.id.imageView);
                    imageView.setVisibility(View.GONE);

                    View okButton = dialog2.findViewById(R.id.okButton);
                    okButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent achievement = new Intent(JapanBattleActivity.this, JapanActivity.class) ;
                            startActivity(achievement);

                            finish();
                        }
                    });
                    dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog2.show();

                }else if(countryCount == 55) {
                    Map itemMap = myojiSengoku2Data.getItem(161);

                    int rank = settings.getInt("officeRank", 0);
                    String officeName = myojiSengoku2Data.getByRank(rank);

                    if(settings.getInt("officeRank", 0) < 287){
                        editor.putInt("officeRank", 287);
                        editor.commit();
                        officeName = myojiSengoku2Data.getByRank(287);
                        myojiSengoku2UserData.insertOfficeRankHistory(officeName, 287);
                        myojiSengoku2UserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");
                    }
                    Dialog dialog2 = new Dialog(JapanBattleActivity.this);
                    dialog2.setContentView(R.layout.result_dialog);
                    dialog2.setTitle(null);
                    dialog2.setCancelable(false);
                    dialog2.setCanceledOnTouchOutside(false);

                    TextView titleTextView = (TextView)dialog2.findViewById(R.id.titleTextView);

                    titleTextView.setText( "55ヶ国を制覇！");

                    TextView messageTextView = (TextView)dialog2.findViewById(R.id.messageTextView);
                    messageTextView.setText("おめでとうございます。官位" + officeName + "を手に入れました！" + "\n" + "またいくつかの条件をクリアすると、次の地域に行けるようになります。");

                    ImageView imageView = (ImageView)dialog2.findViewById(R.id.imageView);
                    imageView.setVisibility(View.GONE);

                    View okButton = dialog2.findViewById(R.id.okButton);
                    okButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent achievement = new Intent(JapanBattleActivity.this, JapanActivity.class) ;
                            startActivity(achievement);

                            finish();
                        }
                    });
                    dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog2.show();

                }else if(countryCount==60){
                    //天下統一
                    //家宝
                    Map itemMap = myojiSengoku2Data.getItem(973);
                    // At 60 countries the player receives item 973 instead of a rank, and OK leads
                    // to UnityJapanActivity rather than JapanActivity.
                    myojiSengoku2UserData.insertItem(itemMap);

                    Dialog dialog2 = new Dialog(JapanBattleActivity.this);
                    dialog2.setContentView(R.layout.result_dialog);
                    dialog2.setTitle(null);

                    TextView titleTextView = (TextView)dialog2.findViewById(R.id.titleTextView);

                    titleTextView.setText( "天下統一！");

                    TextView messageTextView = (TextView)dialog2.findViewById(R.id.messageTextView);
                    messageTextView.setText("おめでとうございます。" + itemMap.get("item_name").toString() + "を手に入れました！");

                    try{
                        ImageView imageView = (ImageView)dialog2.findViewById(R.id.imageView);
                        String filePath = "";
                        if(itemMap.get("item_kind").toString().equals("1")){
                            filePath = "/item/1/";
                        }else if(itemMap.get("item_kind").toString().equals("2")|| itemMap.get("item_kind").toString().equals("3")){
                            filePath = "/item/2/";
                        }else if(itemMap.get("item_kind").toString().equals("4")){
                            filePath = "/item/4/";
                        }else if(itemMap.get("item_kind").toString().equals("5")){
                            filePath = "/item/5/";
                        }

                        File imgFile = new File(getFilesDir() + filePath + itemMap.get("item_image").toString());
                        if (itemMap.get("item_kind").toString().equals("4")){
                            imgFile = new File(getFilesDir() + filePath + itemMap.get("item_image").toString().replace(".png", "_1.png"));
                        }

                        Picasso.with(JapanBattleActivity.this)
                                .load(imgFile)
                                .fit()
                                .centerInside()
                                .into(imageView);

                    }catch(Exception e){
                    }
                    View okButton = dialog2.findViewById(R.id.okButton);
                    okButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent achievement = new Intent(JapanBattleActivity.this, UnityJapanActivity.class) ;
                            startActivity(achievement);

                            finish();
                        }
                    });
                    dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog2.show();
                }else {

                    // A total that matches no milestone ends the screen at once, with no dialog.
                    Intent first = new Intent(JapanBattleActivity.this, JapanActivity.class) ;
                    startActivity(first);

                    finish();

                }

            }

        }
    };
    /**
     * リザルトダイアログのリスナー.
     */
    View.OnClickListener resultDialogListener = new View.OnClickListener() {

        // Runs when the treasure dialog's OK is pressed. It repeats okListener's milestone
        // branches with the same thresholds and ranks, so a change to one copy must be made in the
        // other.
        @Override
        public void onClick(View v) {
            int countryCount = myojiSengoku2UserData.getUnderControllCountry(1);
            countryCount += myojiSengoku2UserData.getAllianceCountry(1);

            // settings and editor here are not locals of this method; they must point to the same
            // preferences file okListener uses, or officeRank would diverge.
            if(countryCount == 5) {
                Map itemMap = myojiSengoku2Data.getItem(161);

                int rank = settings.getInt("officeRank", 0);
                String officeName = myojiSengoku2Data.getByRank(rank);

                if(settings.getInt("officeRank", 0) < 38){
                    editor.putInt("officeRank", 38);
                    editor.commit();
                    officeName = myojiSengoku2Data.getByRank(38);
                    myojiSengoku2UserData.insertOfficeRankHistory(officeName, 38);
                    myojiSengoku2UserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");
                }
                Dialog dialog2 = new Dialog(JapanBattleActivity.this);
                dialog2.setContentView(R.layout.result_dialog);
                dialog2.setTitle(null);
                dialog2.setCancelable(false);
                dialog2.setCanceledOnTouchOutside(false);

                TextView titleTextView = (TextView)dialog2.findViewById(R.id.titleTextView);

                titleTextView.setText( "5ヶ国を制覇！");

                TextView messageTextView = (TextView)dialog2.findViewById(R.id.messageTextView);
                messageTextView.setText("おめでとうございます。官位" + officeName + "を手に入れました！" + "\n" + "またいくつかの条件をクリアすると、次の地域に行けるようになります。");

                ImageView imageView = (ImageView)dialog2.findViewById(R.id.imageView);
                imageView.setVisibility(View.GONE);

                View okButton = dialog2.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent achievement = new Intent(JapanBattleActivity.this, JapanActivity.class) ;
                        startActivity(achievement);

                        finish();
                    }
                });
                dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog2.show();

            }else if(countryCount == 15) {
                Map itemMap = myojiSengoku2Data.getItem(161);

                int rank = settings.getInt("officeRank", 0);
                String officeName = myojiSengoku2Data.getByRank(rank);

                if(settings.getInt("officeRank", 0) < 87){
                    editor.putInt("officeRank", 87);
                    editor.commit();
                    officeName = myojiSengoku2Data.getByRank(87);
                    myojiSengoku2UserData.insertOfficeRankHistory(officeName, 87);
                    myojiSengoku2UserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");
                }
                Dialog dialog2 = new Dialog(JapanBattleActivity.this);
                dialog2.setContentView(R.layout.result_dialog);
                dialog2.setTitle(null);
                dialog2.setCancelable(false);
                dialog2.setCanceledOnTouchOutside(false);

                TextView titleTextView = (TextView)dialog2.findViewById(R.id.titleTextView);

                titleTextView.setText( "15ヶ国を制覇！");

                TextView messageTextView = (TextView)dialog2.findViewById(R.id.messageTextView);
                messageTextView.setText("おめでとうございます。官位" + officeName + "を手に入れました！" + "\n" + "またいくつかの条件をクリアすると、次の地域に行けるようになります。");

                ImageView imageView = (ImageView)dialog2.findViewById(R.id.imageView);
                imageView.setVisibility(View.GONE);

                View okButton = dialog2.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent achievement = new Intent(JapanBattleActivity.this, JapanActivity.class) ;
                        startActivity(achievement);

                        finish();
                    }
                });
                dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog2.show();

            }else if(countryCount == 25) {
                Map itemMap = myojiSengoku2Data.getItem(161);

                int rank = settings.getInt("officeRank", 0);
                String officeName = myojiSengoku2Data.getByRank(rank);

                if(settings.getInt("officeRank", 0) < 137){
                    editor.putInt("officeRank", 137);
                    editor.commit();
                    officeName = myojiSengoku2Data.getByRank(137);
                    myojiSengoku2UserData.insertOfficeRankHistory(officeName, 137);
                    myojiSengoku2UserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");
                }
                Dialog dialog2 = new Dialog(JapanBattleActivity.this);
                dialog2.setContentView(R.layout.result_dialog);
                dialog2.setTitle(null);
                dialog2.setCancelable(false);
                dialog2.setCanceledOnTouchOutside(false);

                TextView titleTextView = (TextView)dialog2.findViewById(R.id.titleTextView);

                titleTextView.setText( "25ヶ国を制覇！");

                TextView messageTextView = (TextView)dialog2.findViewById(R.id.messageTextView);
                messageTextView.setText("おめでとうございます。官位" + officeName + "を手に入れました！" + "\n" + "またいくつかの条件をクリアすると、次の地域に行けるようになります。");

                ImageView imageView = (ImageView)dialog2.findViewById(R.id.imageView);
                imageView.setVisibility(View.GONE);

                View okButton = dialog2.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent achievement = new Intent(JapanBattleActivity.this, JapanActivity.class) ;
                        startActivity(achievement);

                        finish();
                    }
                });
                dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog2.show();

            }else if(countryCount == 35) {
                Map itemMap = myojiSengoku2Data.getItem(161);

                int rank = settings.getInt("officeRank", 0);
                String officeName = myojiSengoku2Data.getByRank(rank);

                if(settings.getInt("officeRank", 0) < 187){
                    editor.putInt("officeRank", 187);
                    editor.commit();
                    officeName = myojiSengoku2Data.getByRank(187);
                    myojiSengoku2UserData.insertOfficeRankHistory(officeName, 187);
                    myojiSengoku2UserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");
                }
                Dialog dialog2 = new Dialog(JapanBattleActivity.this);
                dialog2.setContentView(R.layout.result_dialog);
                dialog2.setTitle(null);
                dialog2.setCancelable(false);
                dialog2.setCanceledOnTouchOutside(false);

                TextView titleTextView = (TextView)dialog2.findViewById(R.id.titleTextView);

                titleTextView.setText( "35ヶ国を制覇！");

                TextView messageTextView = (TextView)dialog2.findViewById(R.id.messageTextView);
                messageTextView.setText("おめでとうございます。官位" + officeName + "を手に入れました！" + "\n" + "またいくつかの条件をクリアすると、次の地域に行けるようになります。");

                ImageView imageView = (ImageView)dialog2.findViewById(R.id.imageView);
                imageView.setVisibility(View.GONE);

                View okButton = dialog2.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent achievement = new Intent(JapanBattleActivity.this, JapanActivity.class) ;
                        startActivity(achievement);

                        finish();
                    }
                });
                dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog2.show();

            }else if(countryCount == 45) {
                Map itemMap = myojiSengoku2Data.getItem(161);

                int rank = settings.getInt("officeRank", 0);
                String officeName = myojiSengoku2Data.getByRank(rank);

                if(settings.getInt("officeRank", 0) < 237){
                    editor.putInt("officeRank", 237);
                    editor.commit();
                    officeName = myojiSengoku2Data.getByRank(237);
                    myojiSengoku2UserData.insertOfficeRankHistory(officeName, 237);
                    myojiSengoku2UserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");
                }
                Dialog dialog2 = new Dialog(JapanBattleActivity.this);
                dialog2.setContentView(R.layout.result_dialog);
                dialog2.setTitle(null);
                dialog2.setCancelable(false);
                dialog2.setCanceledOnTouchOutside(false);

                TextView titleTextView = (TextView)dialog2.findViewById(R.id.titleTextView);

                titleTextView.setText( "45ヶ国を制覇！");

                TextView messageTextView = (TextView)dialog2.findViewById(R.id.messageTextView);
                messageTextView.setText("おめでとうございます。官位" + officeName + "を手に入れました！" + "\n" + "またいくつかの条件をクリアすると、次の地域に行けるようになります。");

                ImageView imageView = (ImageView)dialog2.findViewById(R.id.imageView);
                imageView.setVisibility(View.GONE);

                View okButton = dialog2.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent achievement = new Intent(JapanBattleActivity.this, JapanActivity.class) ;
                        startActivity(achievement);

                        finish();
                    }
                });
                dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog2.show();

            }else if(countryCount == 55) {
                Map itemMap = myojiSengoku2Data.getItem(161);

                int rank = settings.getInt("officeRank", 0);
                String officeName = myojiSengoku2Data.getByRank(rank);

                if(settings.getInt("officeRank", 0) < 287){
                    editor.putInt("officeRank", 287);
                    editor.commit();
                    officeName = myojiSengoku2Data.getByRank(287);
                    myojiSengoku2UserData.insertOfficeRankHistory(officeName, 287);
                    myojiSengoku2UserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");
                }
                Dialog dialog2 = new Dialog(JapanBattleActivity.this);
                dialog2.setContentView(R.layout.result_dialog);
                dialog2.setTitle(null);
                dialog2.setCancelable(false);
                dialog2.setCanceledOnTouchOutside(false);

                TextView titleTextView = (TextView)dialog2.findViewById(R.id.titleTextView);

                titleTextView.setText( "55ヶ国を制覇！");

                TextView messageTextView = (TextView)dialog2.findViewById(R.id.messageTextView);
                messageTextView.setText("おめでとうございます。官位" + officeName + "を手に入れました！" + "\n" + "またいくつかの条件をクリアすると、次の地域に行けるようになります。");

                ImageView imageView = (ImageView)dialog2.findViewById(R.id.imageView);
                imageView.setVisibility(View.GONE);

                View okButton = dialog2.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent achievement = new Intent(JapanBattleActivity.this, JapanActivity.class) ;
                        startActivity(achievement);

                        finish();
                    }
                });
                dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog2.show();

            }else if(countryCount==60){
                //天下統一
                //家宝
                Map itemMap = myojiSengoku2Data.getItem(973);
                // At 60, the unification item is inserted here as well, so reaching 60 on a
                // treasure win still grants it.
                myojiSengoku2UserData.insertItem(itemMap);

                Dialog dialog2 = new Dialog(new ContextThemeWrapper(JapanBattleActivity.this, R.style.MyDialogTheme));
                dialog2.setContentView(R.layout.result_dialog);
                dialog2.setTitle(null);

                TextView titleTextView = (TextView)dialog2.findViewById(R.id.titleTextView);

                titleTextView.setText( "天下統一！");

                TextView messageTextView = (TextView)dialog2.findViewById(R.id.messageTextView);
                messageTextView.setText("おめでとうございます。" + itemMap.get("item_name").toString() + "を手に入れました！");

                try{
                    ImageView imageView = (ImageView)dialog2.findViewById(R.id.imageView);
                    String filePath = "";
                    if(itemMap.get("item_kind").toString().equals("1")){
                        filePath = "/item/1/";
                    }else if(itemMap.get("item_kind").toString().equals("2")|| itemMap.get("item_kind").toString().equals("3")){
                        filePath = "/item/2/";
                    }else if(itemMap.get("item_kind").toString().equals("4")){
                        filePath = "/item/4/";
                    }else if(itemMap.get("item_kind").toString().equals("5")){
                        filePath = "/item/5/";
                    }

                    File imgFile = new File(getFilesDir() + filePath + itemMap.get("item_image").toString());
                    if (itemMap.get("item_kind").toString().equals("4")){
                        imgFile = new File(getFilesDir() + filePath + itemMap.get("item_image").toString().replace(".png", "_1.png"));
                    }

                    Picasso.with(JapanBattleActivity.this)
                            .load(imgFile)
                            .fit()
                            .centerInside()
                            .into(imageView);

                }catch(Exception e){
                }
                View okButton = dialog2.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent achievement = new Intent(JapanBattleActivity.this, UnityJapanActivity.class) ;
                        startActivity(achievement);

                        finish();
                    }
                });
                dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog2.show();
            }else {

                // No milestone: the player goes back to the map.
                Intent first = new Intent(JapanBattleActivity.this, JapanActivity.class) ;
                startActivity(first);

                finish();

            }

        }
    };

    /**
     * Shows every equipped item, not only the first four, in a list dialog that can be closed with
     * its close button.
     */
    View.OnClickListener itemListener = new View.OnClickListener(){

        public void onClick(View v) {

            // Read on each tap, so the list reflects the equipment at that moment; the adapter
            // below works on this snapshot.
            List itemList = myojiSengoku2UserData.getFitItems();
            final Dialog dialog = new Dialog(JapanBattleActivity.this);
            dialog.setContentView(R.layout.spouse_dialog);
            dialog.setTitle("装備中アイテム");

            final ListView listView = (ListView)dialog.findViewById(R.id.listView);
            listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null));
            listView.setDividerHeight((int)(6 * scaledDensity));

            LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            BaseAdapter baseAdapter = new BaseAdapter() {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    // A new row is inflated for each position and convertView is not reused, which
                    // is simple but inflates again on every scroll.
                    View itemView = layoutInflater.inflate(R.layout.ine_history_list, null);
                    ImageView imageView = (ImageView)itemView.findViewById(R.id.imageView);
                    TextView nameTextView = (TextView)itemView.findViewById(R.id.nameTextView);
                    TextView dateTextView = (TextView)itemView.findViewById(R.id.descriptionTextView);

                    Map itemMap =  (Map) itemList.get(position);

                    try{
                        String filePath="";
                        if(itemMap.get("item_kind").toString().equals("1")){
                            filePath="/item/1/";
                        }else if(itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3")){
                            filePath="/item/2/";
                        }else if(itemMap.get("item_kind").toString().equals("4")){
                            filePath="/item/4/";
                        }else if(itemMap.get("item_kind").toString().equals("5")){
                            filePath="/item/5/";
                        }

                        File imgFile = new File(getFilesDir() + filePath+ itemMap.get("item_image").toString());
                        if (itemMap.get("item_kind").toString().equals("4")){
                            imgFile = new File(getFilesDir() + filePath + itemMap.get("item_image").toString().replace(".png", "_1.png"));
                        }
                        Picasso.with(JapanBattleActivity.this)
                                .load(imgFile)
                                .fit()
                                .centerInside()
                                .into(imageView);

                    }catch(Exception e){
                    }
                    NumberFormat nf = NumberFormat.getNumberInstance();
                    // item_count is formatted with the device locale's grouping, e.g. 12345 shows
                    // as "12,345" where commas group digits.
                    nameTextView.setText(itemMap.get("item_name").toString() + " x" + nf.format(Integer.parseInt(itemMap.get("item_count").toString())));
                    dateTextView.setText(itemMap.get("item_text").toString());
                    return itemView;
                }

                @Override
                public Object getItem(int position) {
                    return itemList.get(position);
                }

                @Override
                public int getCount() {
                    return itemList.size();
                }

                @Override
                public long getItemId(int position) {
                    // The row position doubles as the id; the list has no stable item ids.
                    return position;
                }
            };
            listView.setAdapter(baseAdapter);

            View closeButton = dialog.findViewById(R.id.close_button);
            closeButton.setOnClickListener(new Button.OnClickListener(){
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();

        }
    };
    /**
     * Only the defeat dialog (code 101) acts here; the ally notice (100) falls through and leaves
     * the battle running.
     */
    @Override public void onMyDialogSucceeded(final int requestCode, final int resultCode, final Bundle bundle) {
        if(requestCode == 101){
            Intent first = new Intent(JapanBattleActivity.this, JapanActivity.class) ;
            startActivity(first);
            finish();
        }
    }

    /**
     * Cancelling any of these dialogs does nothing.
     */
    @Override public void onMyDialogCancelled(final int requestCode, final Bundle bundle) {
    }
    /**
     * The back key is swallowed and super is not called, so the screen can only be left through
     * the result dialogs or the defeat notice.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onBackPressed() {return;}
}
