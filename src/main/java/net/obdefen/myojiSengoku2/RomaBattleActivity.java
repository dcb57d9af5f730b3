/*
 * Runs a timed, turn-based battle against an enemy whose attack and defense are derived from the
 * player's population, with each side's remaining strength shown as the pixel width of a colored
 * gauge view. onCreate reads the equipped items and their effect values from the user database,
 * computes the enemy's stats and builds both gauges. The start button schedules a daemon Timer
 * whose task posts battle() to the main-thread Handler, and battle() alternates player and enemy
 * turns by the parity of turn. Taps on the enemy image build up comboCount, which is added to the
 * next player hit. A win leads through a reward-item dialog to the envoy or village screen, while
 * a loss or a retreat can remove residents and returns to the village through the request-code-101
 * dialog callback.
 */
package net.obdefen.myojiSengoku2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.mediation.nend.NendAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.util.widget.FontFitTextView;
import net.obdefen.util.widget.MyDialogFragment;

/**
 * Implements MyDialogFragment.Callback so that the dialogs built here with requestCode 101 hand
 * their OK press back to onMyDialogSucceeded, which leaves the screen.
 */
public class RomaBattleActivity extends TemplateActivity implements MyDialogFragment.Callback {
	/**
	 * timerTask and mTimer are created only in startListener; mTimer is set back to null when the
	 * battle ends or the activity is destroyed.
	 */
	MyTimerTask  timerTask = null;
	Timer mTimer = null;
	/**
	 * Created while the activity is constructed on the main thread, so it posts to the main
	 * looper; this lets battle() touch views even though the Timer fires on its own thread.
	 */
	Handler mHandler = new Handler();
	
	/**
	 * Created only when the start button is pressed; battle() writes to it every turn, which works
	 * because the timer is scheduled only after it exists.
	 */
	FontSetTextView attackTextView;
	
	/**
	 * Holds the display density, used to turn dp sizes into pixels; for example, a 200 dp gauge at
	 * density 2.0 is 400 px wide.
	 */
	float scaledDensity;
	
	/**
	 * A flat amount added to the damage on both sides in battle().
	 */
	int rareBonus = 0;
	
	int attackLabelAnimationCount;
	int enemyImageWrapAnimationCount;
	
	/**
	 * The current width in pixels of each gauge is that side's remaining strength; battle()
	 * shrinks it and checks for zero.
	 */
	View enemyGaugeView;
	View villageGaugeView;
	
	/**
	 * The player's values come from equipment (plus building defense); the enemy's are computed
	 * from population in onCreate. itemEffectOffense also picks the damage divisor in battle().
	 */
	double itemEffectOffense;
	double itemEffectDefense;
	double enemyItemEffectOffense;
	double enemyItemEffectDefense;
	
	/**
	 * Even values are player turns and odd values are enemy turns.
	 */
	int turn;
	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;

	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;
	
	MediaPlayer bgm;
	MediaPlayer shortSoundHit;
	MediaPlayer shortSoundWin;
	MediaPlayer shortSoundCombo;
    
    private InterstitialAd interstitial;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.roma_battle);

	    if (savedInstanceState == null) {
	    } else if (savedInstanceState.isEmpty()) {
	    }
		
		// Gets read handles for the static game data and for the player's save data; both helpers
		// are used throughout the battle and its result handlers.
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
		myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
		
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
		myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();
		
		// MediaPlayer.create returns null when it fails, which is why every start() and release()
		// below is guarded by a null check.
		bgm = MediaPlayer.create(this, R.raw.game_maoudamashii_1_battle25);
		shortSoundHit = MediaPlayer.create(this, R.raw.se_maoudamashii_battle18);
		shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);
		shortSoundCombo = MediaPlayer.create(this, R.raw.middle_punch1);
		
	    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
	    
	    TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
	    titleTextView.setText("南蛮から敵がやってきました");
	    
		// The equipped items; each map supplies at least item_kind and item_image here, and
		// item_name, item_count and item_text in the item list dialog.
		List<Map<String, Object>> itemList = myojiSengoku2UserData.getFitItems(); 	//装着中アイテム

	    String consume = "";
	    if(itemList.size() == 0){
	    	consume += "装備なし";
	    }else{
			for(int i=0;i<itemList.size();i++){
				// The layout has four item slots, so any equipped items beyond the first four get
				// no image on this screen.
				if(i < 4){
					Map<String, Object> map = itemList.get(i);

					try {
						String itemPath = "";
						// item_kind selects the subfolder under the app's files directory, and
						// kinds 2 and 3 share one folder; any other kind leaves itemPath empty.
						if(map.get("item_kind").toString().equals("1")){
							itemPath = "/item/1/";
						}else if(map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")){
							itemPath = "/item/2/";
						}else if(map.get("item_kind").toString().equals("4")){
							itemPath = "/item/4/";
						}else if(map.get("item_kind").toString().equals("5")){
							itemPath = "/item/5/";
						}

						File itemFileClose = new File(getFilesDir() + itemPath + map.get("item_image").toString());
						if(map.get("item_kind").toString().equals("4")){		//種別4は「_1」付きの画像を使う
							// Swaps the extension suffix, so "sword.png" becomes "sword_1.png".
							itemFileClose = new File(getFilesDir() + itemPath + map.get("item_image").toString().replace(".png", "_1.png"));
						}
						if(i == 0){
							ImageView itemImageView1 = (ImageView)findViewById(R.id.itemImageView1);
							Picasso.with(this).load(itemFileClose).fit().centerInside().into(itemImageView1);
						}else if (i == 1){
							ImageView itemImageView2 = (ImageView)findViewById(R.id.itemImageView2);
							Picasso.with(this).load(itemFileClose).fit().centerInside().into(itemImageView2);
						}else if (i == 2){
							ImageView itemImageView3 = (ImageView)findViewById(R.id.itemImageView3);
							Picasso.with(this).load(itemFileClose).fit().centerInside().into(itemImageView3);
						}else if (i == 3){
							ImageView itemImageView4 = (ImageView)findViewById(R.id.itemImageView4);
							Picasso.with(this).load(itemFileClose).fit().centerInside().into(itemImageView4);
						}
					} catch (Exception e) {
						// A failure here, such as a missing map key, is only logged, so one bad
						// item does not stop the screen from opening.
						e.printStackTrace();
					}
				}
			}
			
	    }
	    
	    //ターン初期化
	    turn = 0;
	    
	    itemEffectOffense = myojiSengoku2UserData.getFitEffectOffense();
	    // Defense combines equipment with building defense; both totals are shown rounded up, so
	    // 12.3 is displayed as "★x13".
	    itemEffectDefense = myojiSengoku2UserData.getFitEffectDefense() + myojiSengoku2UserData.getBuildingDefense();
	    
	    FontFitTextView villageTextView = (FontFitTextView)findViewById(R.id.villageTextView);
	    villageTextView.setText(prefs.getString("myoji", "") + "家の情報");
	    
	    FontFitTextView villageOffenseTextView = (FontFitTextView)findViewById(R.id.villageOffenseTextView);
	    villageOffenseTextView.setText("★x" + Integer.toString((int)Math.ceil(itemEffectOffense)));
	    FontFitTextView villageDefenseTextView = (FontFitTextView)findViewById(R.id.villageDefenseTextView);
	    villageDefenseTextView.setText("★x" + Integer.toString((int)Math.ceil(itemEffectDefense)));
	    
        enemyItemEffectOffense = 0;
        enemyItemEffectDefense = 0;
        
        //自分の人口による計算
        int population = myojiSengoku2UserData.getPopulation();
        double offensePopulation = 0;
        
    	// The divisor shrinks and then drops below 1 as population grows, so large villages face
    	// stronger enemies; for example, 300 becomes 150, 2000 becomes about 2222 and 60000
    	// becomes 120000.
    	if(population < 100){
	    	offensePopulation = population / 5.0;
	    }else if(population < 250){
	    	offensePopulation = population / 3.0;
	    }else if(population < 500){
	    	offensePopulation = population / 2.0;
	    }else if(population < 1000){
	    	offensePopulation = population;
	    }else if(population < 3000){
	    	offensePopulation = (population / 0.9);
	    }else if(population < 5000){
	    	offensePopulation = (population / 0.8);
	    }else if(population < 10000){
	    	offensePopulation = (population / 0.7);
	    }else if(population < 50000){
	    	offensePopulation = (population / 0.6);
	    }else{
	    	offensePopulation = (population / 0.5);
	    }
	    
	    // Offense is offensePopulation times a random factor in [1, 2) times 50, because the
	    // percentage term is multiplied by 0. For example, 150 with a factor of 1.5 gives 11250;
	    // defense does the same from 80% of that base.
	    enemyItemEffectOffense += ((offensePopulation + (offensePopulation * 0 / 100.0)) * (1 + Math.random()) * 50);
	    enemyItemEffectDefense += (((offensePopulation * 0.8) + ((offensePopulation * 0.8) * 0 / 100.0)) * (1 + Math.random()) * 50);
	    
	    FontFitTextView enemyOffenseTextView = (FontFitTextView)findViewById(R.id.enemyOffenseTextView);
	    enemyOffenseTextView.setText("★x" + Integer.toString((int)Math.ceil(enemyItemEffectOffense)));
	    FontFitTextView enemyDefenseTextView = (FontFitTextView)findViewById(R.id.enemyDefenseTextView);
	    enemyDefenseTextView.setText("★x" + Integer.toString((int)Math.ceil(enemyItemEffectDefense)));
	    
	    Button startButton = (Button)findViewById(R.id.startButton);
	    startButton.setOnClickListener(startListener);
	    
	    Button escapeButton = (Button)findViewById(R.id.escapeButton);
	    escapeButton.setOnClickListener(escapeListener);
	    
	    // Tapping the offense, defense or item area opens the list of equipped items.
	    findViewById(R.id.villageOffenseLinearLayout).setOnClickListener(itemListener);
	    findViewById(R.id.villageDefenseLinearLayout).setOnClickListener(itemListener);
	    findViewById(R.id.itemLinearLayout).setOnClickListener(itemListener);
	    
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
		scaledDensity = metrics.density;
		
	    //敵要素のゲージを作成
		enemyGaugeView = new View(this);
		enemyGaugeView.setBackgroundColor(Color.RED);
	    
	    // Both gauges start at 200 dp by 20 dp, pinned top-left, so damage shortens them from the
	    // right.
	    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(200 * scaledDensity),  (int)(20 * scaledDensity));
	    params.gravity = Gravity.TOP | Gravity.LEFT;
	    params.setMargins(0, 0, 0, 0);
	    enemyGaugeView.setLayoutParams(params);
	    
	    //自軍要素のゲージを作成
	    villageGaugeView = new View(this);
	    villageGaugeView.setBackgroundColor(Color.BLUE);
	    
	    FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int)(200 * scaledDensity),  (int)(20 * scaledDensity));
	    params2.gravity = Gravity.TOP | Gravity.LEFT;
	    params2.setMargins(0, 0, 0, 0);
	    villageGaugeView.setLayoutParams(params2);
	    
	    FrameLayout frameLayout1 = (FrameLayout)findViewById(R.id.enemyGaugeFrameLayout);
	    FrameLayout frameLayout2 = (FrameLayout)findViewById(R.id.villageGaugeFrameLayout);
	    
	    frameLayout1.addView(enemyGaugeView);
	    frameLayout2.addView(villageGaugeView);
	    
		MyojiSengoku2Application application = (MyojiSengoku2Application)getApplication();
		// Only a non-premium user ("0") gets an interstitial loaded; otherwise interstitial stays
		// null and onMyDialogSucceeded skips showing it.
		if(application.isPremium.equals("0")){
		    loadInterstitial();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    // Battle music is played through BgmManager when the screen comes to the front.
	    BgmManager.newIntance(this).playSound(R.raw.game_maoudamashii_1_battle25);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
	    // Only requests a stop; the actual stop is decided in onStop.
	    BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}
	
	@Override
	public void onDestroy() {
	    // Cancel the timer first so no new battle() posts are made, then clear the Handler queue
	    // so a battle() already posted cannot run against a destroyed activity.
	    if(mTimer != null){
	    	mTimer.cancel();
	    	mTimer = null;
	    }
	    mHandler.removeCallbacksAndMessages(null);
	    if(bgm != null){
	    	bgm.release();
	    	bgm = null;
	    }
	    if(shortSoundHit != null){
	    	shortSoundHit.release();
	    	shortSoundHit = null;
	    }
	    if(shortSoundWin != null){
	    	shortSoundWin.release();
	    	shortSoundWin = null;
	    }
	    if(shortSoundCombo != null){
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
		// onStop runs after the next activity's onResume, so the music is stopped only if the mode
		// is still STOP_REQUESTED; anything that changed the mode in between skips the stop.
		if(BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED){
			BgmManager.newIntance(this).playSound(-1);
		}

	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);

	    ImageView backImageView = (ImageView)findViewById(R.id.backImageView);
	    int nWidth = backImageView.getWidth();
        // Keeps the background at a 1125:2436 aspect ratio; a width of 540 px gives 540 * 2436 /
        // 1125 = 1169 px. The multiplication happens before the division so little precision is
        // lost, and this runs on every focus change.
        int nHeight = nWidth * 2436 / 1125;						//画像サイズを決め打ち
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(nWidth, nHeight);
        backParams.gravity = Gravity.TOP | Gravity.LEFT;
        backParams.setMargins(0, 0, 0, 0);
	    backImageView.setLayoutParams(backParams);
	    backImageView.invalidate();

	}
	
	//////////////////////////////////////////////////////////////////////////
	//広告
	//////////////////////////////////////////////////////////////////////////
	
	public void loadInterstitial() {
		// Create an interstitial.
		interstitial = new InterstitialAd(this);
		// Loading is asynchronous; showInterstitial later displays the ad only if loading has
		// finished by then.
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		// Create ad request.
		AdRequest.Builder builder = new AdRequest.Builder();
		
		// nend interstitial settings
		Bundle bundle = new Bundle();
		// Passes the mediation adapter a network-extras bundle that asks for the video type of
		// interstitial.
		bundle.putSerializable("key_interstitial_type", NendAdapter.InterstitialType.TYPE_VIDEO);
		
		// Add the parameters to builder
		builder.addNetworkExtrasBundle(NendAdapter.class, bundle);

		// Begin loading your interstitial.
		interstitial.loadAd(builder.build());
	}
	
	/**
	 * Does nothing if the ad has not finished loading, and it does not retry; callers must make
	 * sure interstitial is non-null.
	 */
	public void showInterstitial() {
	    if (interstitial.isLoaded()) {
	      interstitial.show();
	    }
	}
	
	/**
	 * Retreat handler: it may take away one resident family before returning to the village.
	 */
	View.OnClickListener escapeListener = new View.OnClickListener() {
	    public void onClick(View v) {
			int population = myojiSengoku2UserData.getPopulation();

			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = prefs.edit();
	        
	        //住人が連れ去られる場合のロジック
	        Map<String, Object> residentMap = null;
	        
	        // Only villages of 1000 or more can lose residents on retreat; escapeRand is 0 to 99,
	        // so values 60 to 99 give the 40% chance.
	        if(population >= 1000){
	        	int escapeRand = (int)(Math.random() * 100);
	        	if(escapeRand >= 60){	//40%の確率で連れ去られる
		        	residentMap = myojiSengoku2UserData.getAwayResident();
		        	if(residentMap != null){
		        		residentMap.size();
		        	}
	        	}
	        }

	        if(residentMap == null || residentMap.isEmpty()){	//連れ去られる住人がいなければそのまま村へ戻る
	        	onMyDialogSucceeded(101, 0, null);
	        	return;
	        }

	    	// A family of more than 20 loses 10 to 14 people through a negative insertResident, a
	    	// family of 11 to 20 loses 5 to 7, and a family of 10 or fewer is deleted entirely,
	    	// with its whole population reported.
	    	int escapeCount = Integer.parseInt(residentMap.get("population").toString());
	        if(Integer.parseInt(residentMap.get("population").toString()) > 20){
	        	escapeCount = (int)(Math.random() * 5) + 10;
	        	myojiSengoku2UserData.insertResident(residentMap.get("myoji").toString(), -escapeCount, "7", "0", "0");
	        }else if(Integer.parseInt(residentMap.get("population").toString()) > 10){
	        	escapeCount = (int)(Math.random() * 3) + 5;
	        	myojiSengoku2UserData.insertResident(residentMap.get("myoji").toString(), -escapeCount, "7", "0", "0");
	        }else{
	        	myojiSengoku2UserData.deleteMyoji(residentMap.get("myoji").toString());
	        }

	        // requestCode 101 sends the OK press to onMyDialogSucceeded, which records the event
	        // time and moves to the village.
	        new MyDialogFragment.Builder(RomaBattleActivity.this)
					.title("")
					.message(residentMap.get("myoji").toString() + "家" + escapeCount + "人が連れ去られました")
		        	.requestCode(101)
					.positive("OK").show();
	    }
	};
	
	View.OnClickListener startListener = new View.OnClickListener() {
	    public void onClick(View v) {
		    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		    
		    Button startButton = (Button)findViewById(R.id.startButton);
		    // Hiding both buttons keeps the battle from being started a second time with another
		    // Timer, and keeps the player from retreating mid-fight.
		    startButton.setVisibility(View.INVISIBLE);
		    Button escapeButton = (Button)findViewById(R.id.escapeButton);
		    escapeButton.setVisibility(View.INVISIBLE);
		    
		    FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
		    
		    //吹き出し風のテキストを作成
			attackTextView = new FontSetTextView(RomaBattleActivity.this);
		    
		    // A 240 dp by 60 dp balloon at the bottom centre that battle() reuses for each turn's
		    // message.
		    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(240 * scaledDensity),  (int)(60 * scaledDensity));
		    params.gravity = Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL;
		    params.setMargins(0, 0, 0, (int)(20 * scaledDensity));
		    attackTextView.setLayoutParams(params);
		    attackTextView.setBackgroundResource(R.drawable.balloon_white);
		    frameLayout.addView(attackTextView);
		    
			//タイマーの開始
    		timerTask = new MyTimerTask();
    		
			// The timer thread is a daemon thread, and its task does not touch views itself; see
			// MyTimerTask.
			mTimer = new Timer(true);//デーモンスレッドで生成

			//スケジュール設定
			mTimer.schedule(timerTask, 1000, 1500);
			
			//イベントリスナーの設定
			findViewById(R.id.enemyImageView).setOnClickListener(new View.OnClickListener() {
				// Each tap adds 1 to comboCount, which battle() adds to the next player hit; for
				// example, three taps add 3 px of damage.
				public void onClick(View v) {
					comboCount++;
					
				    FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
				    
				    final FontSetTextView textView = new FontSetTextView(RomaBattleActivity.this);
				    textView.setText("+"+comboCount);
				    textView.setTextColor(Color.RED);
				    
				    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(30 * scaledDensity),  (int)(20 * scaledDensity));
				    params.gravity = Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL;
				    params.setMargins(0, 0, 0, (int)(100 * scaledDensity));
				    textView.setLayoutParams(params);
				    frameLayout.addView(textView);
					
				    //アニメーション
				    ScaleAnimation scaleAnimation = new ScaleAnimation(1, 4, 1, 4, Animation.RELATIVE_TO_PARENT, -0.1f, Animation.RELATIVE_TO_PARENT, 0.1f);
				    scaleAnimation.setDuration(500);
				    textView.startAnimation(scaleAnimation);
				    
				    // Setting the listener after startAnimation still works, because the animation
				    // begins only on the next draw.
				    scaleAnimation.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
							frameLayout.removeView(textView);
						}
					});
				    
				    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
	    	        // Sound effects play only while the "music" preference is "1", which is also
	    	        // the default.
	    	        if(shortSoundCombo != null && prefs.getString("music", "1").equals("1")){
	    	        	shortSoundCombo.start();
	    	        }
				}
		    });
	    }
	};
	
	//SNSのシェア用リスナー
    View.OnClickListener shareListener = new View.OnClickListener() {
        public void onClick(View v) {
                try {
            	    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        		    String myoji = prefs.getString("myoji", "");
        			
                	String text = "【戦国村を作ろう2】" + "南蛮からの敵に勝ちました!! #戦国村2" + " " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";

					ShareCompat.IntentBuilder intent = ShareCompat.IntentBuilder.from(RomaBattleActivity.this);
					intent.setChooserTitle("共有");
					intent.setSubject("【戦国村を作ろう2】" + "南蛮からの敵に勝ちました!! #戦国村2");
					intent.setText(text);
					intent.setType("text/plain");
					intent.startChooser();

                } catch (Exception e) {
                        try {
                                e.printStackTrace();

                        } catch (Exception e2) {
                                e2.printStackTrace();
                        }
                }
        }
    };
    
    
    /**
     * OK after a victory: gives the player item 836 from the game data, then shows a result dialog
     * with its name and image.
     */
    View.OnClickListener okListener = new View.OnClickListener() {
	    public void onClick(View v) {
		    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = prefs.edit();
		    
		    //賞与アイテムを追加
		    Map<String, Object> insertItemMap = myojiSengoku2Data.getItem(836);
		    
	    	myojiSengoku2UserData.insertItem(insertItemMap);
	    	
		    final Dialog dialog = new Dialog(RomaBattleActivity.this);
		    dialog.setContentView(R.layout.result_dialog);
		    
	        dialog.setTitle(null);
		    // The dialog cannot be cancelled, so its OK button is the only way out and the
		    // navigation in resultDialogListener always runs.
		    dialog.setCancelable(false);
		    dialog.setCanceledOnTouchOutside(false);
		    
		    TextView titleTextView = (TextView)dialog.findViewById(R.id.titleTextView);
		    titleTextView.setText(insertItemMap.get("item_name").toString() + "を手に入れました！");
	        
		    TextView messageTextView = (TextView)dialog.findViewById(R.id.messageTextView);
		    String messageStr = "";
		    messageTextView.setText(messageStr);
		    
			try {
				ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
				String itemPath = "";
				if(insertItemMap.get("item_kind").toString().equals("1")){
					itemPath = "/item/1/";
				}else if(insertItemMap.get("item_kind").toString().equals("2") || insertItemMap.get("item_kind").toString().equals("3")){
					itemPath = "/item/2/";
				}else if(insertItemMap.get("item_kind").toString().equals("4")){
					itemPath = "/item/4/";
				}else if(insertItemMap.get("item_kind").toString().equals("5")){
					itemPath = "/item/5/";
				}

				File itemFile = new File(getFilesDir() + itemPath + insertItemMap.get("item_image").toString());
				
				if(insertItemMap.get("item_kind").toString().equals("4")){		//種別4は「_1」付きの画像を使う
					itemFile = new File(getFilesDir() + itemPath + insertItemMap.get("item_image").toString().replace(".png", "_1.png"));
					
				}
				
				Picasso.with(RomaBattleActivity.this).load(itemFile).fit().centerInside().into(imageView);
			} catch (Exception e) {
				//エラーの場合は非表示
			}
			
		    View okButton = dialog.findViewById(R.id.okButton);
		    okButton.setOnClickListener(resultDialogListener);
		    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		    dialog.show();
	    }
	};
	
	//アイテム獲得時のダイアログのリスナー
	View.OnClickListener resultDialogListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    //アイテムが10個になったら次のケースへ
		    if(myojiSengoku2UserData.getItemCount(836) == 10){
    	    	Intent nextIntent = new Intent(RomaBattleActivity.this, RomaEnvoyActivity.class);
    	    	startActivity(nextIntent);
    		    finish();
		    }else{
	        	Intent nextIntent = new Intent(RomaBattleActivity.this, VillageActivity.class);
	            startActivity(nextIntent);
	            finish();
		    }
	    }
	    
	};
	
	//装着中アイテムリスナー
    View.OnClickListener itemListener = new View.OnClickListener() {
        public void onClick(View v) {
    	    // The list is read at click time, so the dialog shows the current equipment each time
    	    // it opens.
    	    final List<Map<String, Object>> list = myojiSengoku2UserData.getFitItems();

    	    final Dialog dialog = new Dialog(RomaBattleActivity.this);
    	    dialog.setContentView(R.layout.spouse_dialog);
            dialog.setTitle("装備中アイテム");
    	    
    	    ListView listView = (ListView)dialog.findViewById(R.id.listView);
    	    Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null);
    		listView.setDivider(drawable);
    		listView.setDividerHeight((int)(6 * scaledDensity));

    	    //ListViewで装備中アイテム一覧表示

           final LayoutInflater layoutInflater;
           layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

           listView.setAdapter(new BaseAdapter() {
               public int getCount() {
                   return list.size();
               }
               public Object getItem(int position) {
                   return list.get(position);
               }
               public long getItemId(int position) {
                   return position;
               }
               public View getView(int position, View convertView, ViewGroup parent) {
                   // Each row shows the item image, its name with its count and its description.
                   View view = layoutInflater.inflate(R.layout.ine_history_list, null);

                   ImageView iv1 = (ImageView) view.findViewById(R.id.imageView);
                   TextView t1 = (TextView) view.findViewById(R.id.nameTextView);
                   TextView t2 = (TextView) view.findViewById(R.id.descriptionTextView);

                   final Map<String, Object> map = list.get(position);
                   
                   try {
                       String itemPath = "";
                       if(map.get("item_kind").toString().equals("1")){
                           itemPath = "/item/1/";
                       }else if(map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")){
                           itemPath = "/item/2/";
                       }else if(map.get("item_kind").toString().equals("4")){
                           itemPath = "/item/4/";
                       }else if(map.get("item_kind").toString().equals("5")){
                           itemPath = "/item/5/";
                       }

                       File itemFileClose = new File(getFilesDir() + itemPath + map.get("item_image").toString());
                       if(map.get("item_kind").toString().equals("4")){        //種別4は「_1」付きの画像を使う
                       	itemFileClose = new File(getFilesDir() + itemPath + map.get("item_image").toString().replace(".png", "_1.png"));
                       }
                       Picasso.with(RomaBattleActivity.this).load(itemFileClose).fit().centerInside().into(iv1);
                   } catch (Exception e) {
                       
                   }

                   NumberFormat nf = NumberFormat.getNumberInstance();
                   // The count is formatted with the locale's grouping, so 1234 shows as "1,234"
                   // in an English locale.
                   t1.setText(map.get("item_name").toString() + " x" + nf.format(Integer.parseInt(map.get("item_count").toString())));
                   t2.setText(map.get("item_text").toString());

           		    
                   return view;
               }
           });
    	    
    	    //閉じるボタンのリスナー
    	    View closeButton = dialog.findViewById(R.id.close_button);
    	    // Closing only dismisses the dialog; the battle screen stays as it was.
    	    closeButton.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				dialog.dismiss();
    			}
    	    });
    	    
    	    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	    dialog.show();
        }
    };
	
    /**
     * Runs on the Timer's thread, where views must not be touched, so it only queues battle() on
     * the main-thread Handler.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            // handlerを使って処理をキューイングする
            mHandler.post(new Runnable() {
                    public void run() {
                        battle();
                    }
            });
        }
    }
    
    /**
     * Shared by the tap listener and battle(); both run on the main thread, so no locking is
     * needed.
     */
    int comboCount = 0;
    
    /**
     * Plays one turn: it shrinks one gauge by a random damage amount, then ends the battle if
     * either gauge has reached zero width.
     */
    void battle(){
	    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
    	
    	long longDate = System.currentTimeMillis();
		
		//戦の時間を保存しておく
		myojiSengoku2UserData.insertDefaults("battleTime", Long.toString(longDate));
    	
        // getWidth reflects the last completed layout, so the previous turn's shrink must already
        // be laid out; the 1.5 s period leaves time for that.
        int enemyGaugeWidth = enemyGaugeView.getWidth();
        int villageGaugeWidth = villageGaugeView.getWidth();
        
        // The divisor grows with player offense, which keeps effect values from swamping the
        // dp-based damage: offense of 100 or less divides by 100, 101 to 1000 by 500, and so on up
        // to 500000 above 100000.
        double downRate = 100;
        if(itemEffectOffense > 100000){
        	downRate = 500000;
        }else if(itemEffectOffense > 10000){
        	downRate = 5*10000;
        }else if(itemEffectOffense > 1000){
        	downRate = 5000;
        }else if(itemEffectOffense > 100){
        	downRate = 500;
        }
        
    	if(turn % 2 == 0){
    		attackTextView.setText("　" + prefs.getString("myoji", "") + "家の攻撃\n　敵にダメージを与えた");
    		enemyImageWrapAnimationCount = 0;
    		
    		int comboDamage = comboCount;
    		
    		//自分のターン＝敵に対するダメージ
    		int baseDamage = (int)(Math.random() * 55 * scaledDensity);
    		int defenseDamage = (int)(Math.random() * 55 * scaledDensity);
    		// Example: base 50, defense roll 40, itemEffectOffense 50 (divisor 100), enemy defense
    		// 100 and combo 3 give 50 + 25 - 40 + 0 + 3 = 38 px. Combo is added before the clamp,
    		// so a high enemy defense can cancel it.
    		int maxDamage = (int)(baseDamage + itemEffectOffense * baseDamage / downRate - defenseDamage * enemyItemEffectDefense / downRate + rareBonus) + comboDamage;
    		// Capping at the current width keeps the new width from going negative, and the floor
    		// of 1 makes every hit shrink the gauge.
    		if(maxDamage > enemyGaugeView.getWidth()){	//敵のいるエリアよりもダメージが大きかったら
    			maxDamage = enemyGaugeView.getWidth();
    		}else if(maxDamage < 1){
        		maxDamage = 1;
        	}

    		// The width reaches 0 only when the damage equals the whole remaining width, which is
    		// the victory check below.
    		enemyGaugeWidth = enemyGaugeView.getWidth() - maxDamage;
	    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(enemyGaugeView.getWidth() - maxDamage,  (int)(20 * scaledDensity));
		    params.gravity = Gravity.TOP | Gravity.LEFT;
		    params.setMargins(0, 0, 0, 0);
		    enemyGaugeView.setLayoutParams(params);
	    	enemyGaugeView.invalidate();
	    	
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			audioManager.getRingerMode();
	        if(shortSoundHit != null && prefs.getString("music", "1").equals("1")){
	        	shortSoundHit.start();
	        }
	        
	        // Reset only after the player's turn, so taps made during the enemy's turn count
	        // toward the next player hit.
	        comboCount = 0;
    		
    	}else{
    		attackTextView.setText("　敵の攻撃\n　敵からダメージを受けた");
    		enemyImageWrapAnimationCount = 0;
    		
    		//敵のターン＝自分に対するダメージ
    		int baseDamage = (int)(Math.random() * 55 * scaledDensity);
    		int defenseDamage = (int)(Math.random() * 55 * scaledDensity);
    		// Same formula as the player's hit with the roles swapped, but without the combo
    		// bonus.
    		int maxDamage = (int)(baseDamage + enemyItemEffectOffense * baseDamage / downRate - defenseDamage * itemEffectDefense / downRate + rareBonus);
    		if(maxDamage > villageGaugeView.getWidth()){	//自軍のいるエリアよりもダメージが大きかったら
    			maxDamage = villageGaugeView.getWidth();
    		}else if(maxDamage < 1){
        		maxDamage = 1;
        	}

    		villageGaugeWidth = villageGaugeView.getWidth() - maxDamage;
	    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(villageGaugeView.getWidth() - maxDamage,  (int)(20 * scaledDensity));
		    params.gravity = Gravity.TOP | Gravity.LEFT;
		    params.setMargins(0, 0, 0, 0);
		    villageGaugeView.setLayoutParams(params);
	    	villageGaugeView.invalidate();
	    	
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			audioManager.getRingerMode();
	        if(shortSoundHit != null && prefs.getString("music", "1").equals("1")){
	        	shortSoundHit.start();
	        }
    	}
    	
    	//ターンをインクリメント
    	turn += 1;
    	
    	//ゲージの残量チェック
	    if (enemyGaugeWidth <= 0) {
	    	if(mTimer != null){
	    		mTimer.cancel();
	    		mTimer = null;
	    	}
	    	
			// Removing the listener stops combo taps once the battle is over.
			findViewById(R.id.enemyImageView).setOnClickListener(null);
	    	
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			audioManager.getRingerMode();
	        if(shortSoundWin != null && prefs.getString("music", "1").equals("1")){
	        	shortSoundWin.start();
	        }
	    	
		    //枠フレームを作成
		    FrameLayout frameLayout = new FrameLayout(this);
		    
		    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(240 * scaledDensity),  (int)(160 * scaledDensity));
		    params.gravity = Gravity.TOP| Gravity.LEFT;
		    params.setMargins((int)(40 * scaledDensity), (int)(10 * scaledDensity), 0, 0);
		    frameLayout.setLayoutParams(params);
		    frameLayout.setBackgroundResource(R.drawable.balloon_white);
		    
		    TextView textView = new TextView(this);
		    
		    FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int)(240 * scaledDensity),  (int)(220 * scaledDensity));
		    params2.gravity = Gravity.TOP| Gravity.LEFT;
		    params2.setMargins((int)(20 * scaledDensity), (int)(10 * scaledDensity), 0, 0);
		    textView.setLayoutParams(params2);
		    textView.setText("戦いに勝利!!");
		    
		    frameLayout.addView(textView);
		    
		    FontSetButton button1 = new FontSetButton(this);
		    
		    FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams((int)(200 * scaledDensity),  (int)(40 * scaledDensity));
		    params3.gravity = Gravity.TOP| Gravity.LEFT;
		    params3.setMargins((int)(20 * scaledDensity), (int)(100 * scaledDensity), 0, 0);
		    button1.setLayoutParams(params3);
		    button1.setText("シェアする");
		    button1.setTextColor(Color.WHITE);
		    button1.setOnClickListener(shareListener);
		    button1.setBackgroundResource(R.drawable.button_blue_middle);
		    
		    frameLayout.addView(button1);
		    
		    FontSetButton button2 = new FontSetButton(this);
		    
		    FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams((int)(200 * scaledDensity),  (int)(40 * scaledDensity));
		    params4.gravity = Gravity.TOP| Gravity.LEFT;
		    params4.setMargins((int)(20 * scaledDensity), (int)(50 * scaledDensity), 0, 0);
		    button2.setLayoutParams(params4);
		    button2.setText("OK");
		    button2.setTextColor(Color.WHITE);
		    button2.setOnClickListener(okListener);
		    button2.setBackgroundResource(R.drawable.button_red_middle);
		    
		    frameLayout.addView(button2);
		    
		    FrameLayout frameLayout1 = (FrameLayout)findViewById(R.id.frameLayout);
		    
		    frameLayout1.addView(frameLayout);
		    
	    	// Raised above the gauges and the enemy so its buttons receive taps.
	    	frameLayout.bringToFront();
	    	
	    	// Records the victory in the village history.
	    	myojiSengoku2UserData.insertVillageHistory("南蛮からの敵に勝利しました", "10");
	    } else if (villageGaugeWidth <= 0) {
	    	if(mTimer != null){
	    		mTimer.cancel();
	    		mTimer = null;
	    	}
	    	
			findViewById(R.id.enemyImageView).setOnClickListener(null);
	    	
	        myojiSengoku2UserData.getPopulation();

	        //住人が連れ去られる場合のロジック
	        Map<String, Object> residentMap = null;
        	// On defeat a family is taken whatever the population; there is no 11-to-20 tier here,
        	// so a family of 20 or fewer is deleted outright.
        	residentMap = myojiSengoku2UserData.getAwayResident();
	        
	        // A village with no family to take loses nobody.
	        int escapeCount = 0;
	        if(!residentMap.isEmpty()){
	        escapeCount = Integer.parseInt(residentMap.get("population").toString());
	        if(Integer.parseInt(residentMap.get("population").toString()) > 20){
	        	escapeCount = (int)(Math.random() * 5) + 10;
	        	myojiSengoku2UserData.insertResident(residentMap.get("myoji").toString(), -escapeCount, "7", "0", "0");
	        }else{
	        	myojiSengoku2UserData.deleteMyoji(residentMap.get("myoji").toString());
	        }
	        }
	        
	        new MyDialogFragment.Builder(RomaBattleActivity.this)
					.title("戦いに敗北・・・")
					.message("次回の戦いに向け、装備を強化してください！" + (residentMap.isEmpty() ? "" : "\n" + residentMap.get("myoji").toString() + "家" + escapeCount + "人が連れ去られました"))
		        	.requestCode(101)
					.positive("OK").show();
	    }
    }
    
    /**
     * With the back key doing nothing, this screen is left only by retreating or through a battle
     * result.
     */
    @Override
	public void onBackPressed() {
		// 戻るキーを押しても戻れないようにしている
	}
    
	@Override
    public void onMyDialogSucceeded(int requestCode, int resultCode, Bundle data) {
    	// Both the retreat and the defeat dialogs use 101. The event time is committed
    	// synchronously before moving to the village.
    	if (requestCode == 101) {
    		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putLong("lastEventTime", System.currentTimeMillis());
    		editor.commit();
    		
	    	Intent nextIntent = new Intent(RomaBattleActivity.this, VillageActivity.class);
	        startActivity(nextIntent);
	        finish();
	        
	        // The ad is shown after finish(); it exists only for non-premium users.
	        if(interstitial != null){
	            showInterstitial();
	        }
	        
    	}
    }

    /**
     * Cancelling a dialog does nothing, so the screen stays until OK is pressed.
     */
    @Override
    public void onMyDialogCancelled(int requestCode, Bundle data) {
    }
	
}
