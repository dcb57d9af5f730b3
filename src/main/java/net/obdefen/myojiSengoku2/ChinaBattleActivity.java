/*
 * Runs a timed battle between the player's village and an invading enemy, then applies its outcome
 * to the user database. onCreate reads equipped items, building defense and population to fix both
 * sides' strength and adds two red and blue gauge bars that act as hit points. The start button
 * schedules a Timer whose task posts battle() to the main thread every 1.5 seconds; even turns are
 * player attacks, odd turns enemy attacks, and each shortens one gauge. Taps on the enemy image
 * between attacks add a combo bonus to the next player hit. A win shows a panel whose OK grants
 * the next of items 800–802 and routes on, while a loss or escape may remove residents and ends in
 * onMyDialogSucceeded with request code 101.
 */
package net.obdefen.myojiSengoku2;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class ChinaBattleActivity extends TemplateActivity implements MyDialogFragment.Callback {

	/**
	 * Master-data helper and its database; reward items are looked up here by id in okListener.
	 */
	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	/**
	 * Per-user helper holding population, residents, equipped items and history, read and written
	 * throughout the battle.
	 */
	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;
	MediaPlayer bgm;
	MediaPlayer shortSoundHit;
	MediaPlayer shortSoundWin;
	MediaPlayer shortSoundCombo;
	FontSetTextView attackTextView;
	/**
	 * Even values mean the player attacks, odd values the enemy; battle() increments it once per
	 * tick.
	 */
	int turn;
	/**
	 * Star ratings for both sides, fixed in onCreate and read by battle() on every turn.
	 */
	double itemEffectOffense;
	double enemyItemEffectOffense;
	double itemEffectDefense;
	double enemyItemEffectDefense;
	View enemyGaugeView;
	View villageGaugeView;
	/**
	 * Holds DisplayMetrics.density and converts every dp size in this class to pixels, including
	 * the random attack and defense bases in battle().
	 */
	float scaledDensity;
	/**
	 * Added as a flat amount to every hit in battle() and as a percentage to the enemy strength in
	 * onCreate.
	 */
	int rareBonus = 0;
	int attackLabelAnimationCount;
	int enemyImageWrapAnimationCount;
	/**
	 * Created by startListener and cancelled when either gauge reaches zero or in onDestroy.
	 */
	MyTimerTask timerTask = null;
	Timer mTimer = null;
	/**
	 * Created with the activity on the main thread, so posts from the Timer thread run battle() on
	 * the UI thread.
	 */
	Handler mHandler = new Handler();
	private InterstitialAd interstitial;
	/**
	 * Counts enemy taps since the last player attack; battle() adds it to the player's damage and
	 * then resets it.
	 */
	int comboCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.china_battle);

		if(savedInstanceState != null){
			if(savedInstanceState.isEmpty()){
			}
		}

		// データベース取得
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, this.getResources().getAssets());
		// Both databases are opened read-only; writes go through helper methods such as
		// insertResident and insertItem.
		myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, this.getResources().getAssets());
		myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

		// Each sound is released in onDestroy; the hit, win and combo sounds play only when the
		// "music" preference is "1".
		bgm = MediaPlayer.create(this, R.raw.game_maoudamashii_1_battle25);
		shortSoundHit = MediaPlayer
				.create(this, R.raw.se_maoudamashii_battle18);
		shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);
		shortSoundCombo = MediaPlayer.create(this, R.raw.middle_punch1);

		// プリファレンス読み込み
		SharedPreferences prefs = getSharedPreferences(getText(
				R.string.prefs_name).toString(), MODE_PRIVATE);

		((TextView)this.findViewById(R.id.titleTextView)).setText("明から敵がやってきました");

		// 装備中アイテム表示
		List<Map<String, Object>> items = myojiSengoku2UserData
				.getFitItems();
		String imagePath = "";
		if (items.size() == 0) {
			imagePath += "装備なし";
		} else {
			// Only the first four equipped items get an image, one per fixed ImageView slot; later
			// items are ignored here but still appear in the itemListener dialog.
			for (int i = 0; i < items.size(); i++) {
				if (i < 4) {
					Map<String, Object> item = (Map<String, Object>) items
							.get(i);
					try {
						String dir = "";
						// Kinds 2 and 3 share the /item/2/ folder; any other kind leaves dir
						// empty, so the image name is resolved directly under the files directory.
						if (item.get("item_kind").toString().equals("1")) {
							dir = "/item/1/";
						} else if (item.get("item_kind").toString().equals("2")
								|| item.get("item_kind").toString().equals("3")) {
							dir = "/item/2/";
						} else if (item.get("item_kind").toString().equals("4")) {
							dir = "/item/4/";
						} else if (item.get("item_kind").toString().equals("5")) {
							dir = "/item/5/";
						}
						File imageFile = new File(getFilesDir() + dir
								+ item.get("item_image").toString());
						// Kind 4 uses a "_1" variant of its image, so "bow.png" becomes
						// "bow_1.png".
						if (item.get("item_kind").toString().equals("4")) {
							imageFile = new File(
									getFilesDir()
											+ dir
											+ item.get("item_image").toString()
													.replace(".png", "_1.png"));
						}
						if (i == 0) {
							ImageView imageView = (ImageView) findViewById(R.id.itemImageView1);
							Picasso.with(this).load(imageFile).fit().centerInside().into(imageView);
						} else if (i == 1) {
							ImageView imageView = (ImageView) findViewById(R.id.itemImageView2);
							Picasso.with(this).load(imageFile).fit().centerInside().into(imageView);
						} else if (i == 2) {
							ImageView imageView = (ImageView) findViewById(R.id.itemImageView3);
							Picasso.with(this).load(imageFile).fit().centerInside().into(imageView);
						} else if (i == 3) {
							ImageView imageView = (ImageView) findViewById(R.id.itemImageView4);
							Picasso.with(this).load(imageFile).fit().centerInside().into(imageView);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		turn = 0;
		// Gives each battle a 50% chance of showing the alternate enemy picture.
		if (Math.random() * 2 < 1) {
			((ImageView) findViewById(R.id.enemyImageView))
					.setImageResource(R.drawable.china_enemy2);
		}

		// プレイヤーの攻撃力・防御力
		itemEffectOffense = myojiSengoku2UserData.getFitEffectOffense();
		// Defense combines equipment with building defense. Values are shown rounded up, so 12.1
		// appears as ★x13.
		itemEffectDefense = myojiSengoku2UserData.getFitEffectDefense() + myojiSengoku2UserData.getBuildingDefense();
		((FontFitTextView) this.findViewById(R.id.villageTextView)).setText(prefs.getString("myoji", "") + "家の情報");
		((FontFitTextView) this.findViewById(R.id.villageOffenseTextView)).setText("★x" + Integer.toString((int)Math.ceil(itemEffectOffense)));
		((FontFitTextView) this.findViewById(R.id.villageDefenseTextView)).setText("★x" + Integer.toString((int)Math.ceil(itemEffectDefense)));

		// 敵の攻撃力・防御力
		enemyItemEffectOffense = 0;
		enemyItemEffectDefense = 0;
		double enemyEffect = 0;
		// The divisor shrinks as population grows, so enemy strength rises faster than population.
		// For example, 80 gives 16, 200 gives about 66.7, 2000 gives about 2222 and 60000 gives
		// 120000.
		int population = myojiSengoku2UserData.getPopulation();
		if (population < 100) {
			enemyEffect = population / 5.0;
		} else if (population < 250) {
			enemyEffect = population / 3.0;
		} else if (population < 500) {
			enemyEffect = population / 2.0;
		} else if (population < 1000) {
			enemyEffect = population / 1.0;
		} else if (population < 3000) {
			enemyEffect = population / 0.9;
		} else if (population < 5000) {
			enemyEffect = population / 0.8;
		} else if (population < 10000) {
			enemyEffect = population / 0.7;
		} else if (population < 50000) {
			enemyEffect = population / 0.6;
		} else {
			enemyEffect = population / 0.5;
		}
		// Offense uses the full effect and defense 80% of it, each raised by rareBonus percent and
		// multiplied by a random factor in [1, 2), then by 10. With population 200, a factor of
		// 1.5 and no bonus, offense is 66.7 × 1.5 × 10 = 1000.
		enemyItemEffectOffense = (enemyEffect + enemyEffect * rareBonus / 100) * (1.0 + Math.random());
		enemyItemEffectDefense = (enemyEffect * 0.8 + enemyEffect * 0.8 * rareBonus / 100) * (1.0 + Math.random());
		enemyItemEffectOffense *= 10;
		enemyItemEffectDefense *= 10;

		((FontFitTextView) this.findViewById(R.id.enemyOffenseTextView)).setText("★x" + Integer.toString((int)Math.ceil(enemyItemEffectOffense)));
		((FontFitTextView) this.findViewById(R.id.enemyDefenseTextView)).setText("★x" + Integer.toString((int)Math.ceil(enemyItemEffectDefense)));

		((Button) this.findViewById(R.id.startButton))
				.setOnClickListener(startListener);
		((Button) this.findViewById(R.id.escapeButton))
				.setOnClickListener(escapeListener);
		// All three equipment panels open the same equipped-item list dialog.
		findViewById(R.id.villageOffenseLinearLayout).setOnClickListener(
				itemListener);
		findViewById(R.id.villageDefenseLinearLayout).setOnClickListener(
				itemListener);
		findViewById(R.id.itemLinearLayout).setOnClickListener(itemListener);

		// 画面密度を取得
		scaledDensity = getResources().getDisplayMetrics().density;

		// The bars start at 200×20 dp and are pinned top-left, so shortening their width empties
		// them from the right. battle() treats the current width in pixels as remaining hit
		// points.
		enemyGaugeView = new View(this);
		enemyGaugeView.setBackgroundColor(0xffff0000);
		FrameLayout.LayoutParams enemyGaugeViewLp = new FrameLayout.LayoutParams(
				(int) (200 * scaledDensity), (int) (20 * scaledDensity));
		enemyGaugeViewLp.gravity = Gravity.TOP | Gravity.LEFT;
		enemyGaugeViewLp.setMargins(0, 0, 0, 0);
		enemyGaugeView.setLayoutParams(enemyGaugeViewLp);

		villageGaugeView = new View(this);
		villageGaugeView.setBackgroundColor(0xff0000ff);
		FrameLayout.LayoutParams villageGaugeViewLp = new FrameLayout.LayoutParams(
				(int) (200 * scaledDensity), (int) (20 * scaledDensity));
		villageGaugeViewLp.gravity = Gravity.TOP | Gravity.LEFT;
		villageGaugeViewLp.setMargins(0, 0, 0, 0);
		villageGaugeView.setLayoutParams(villageGaugeViewLp);

		FrameLayout enemyGaugeFrameLayout = (FrameLayout) this
				.findViewById(R.id.enemyGaugeFrameLayout);
		FrameLayout villageGaugeFrameLayout = (FrameLayout) this
				.findViewById(R.id.villageGaugeFrameLayout);
		enemyGaugeFrameLayout.addView(enemyGaugeView);
		villageGaugeFrameLayout.addView(villageGaugeView);

		// The interstitial is requested only when isPremium is "0"; otherwise the field stays null
		// and onMyDialogSucceeded skips the ad.
		if(((MyojiSengoku2Application) this.getApplication()).isPremium.equals("0")){
			loadInterstitial();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the battle track through the shared BgmManager each time the screen returns to
		// the foreground.
		BgmManager.newIntance(this).playSound(
				R.raw.game_maoudamashii_1_battle25);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only marks the music for stopping. onStop does the actual stop, so the track keeps
		// playing if the mode changes before then.
		BgmManager.newIntance(this).setMode(
				BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onDestroy() {
		// The timer and pending handler posts are cleared before the players are released, so no
		// queued battle() call touches a released MediaPlayer or a destroyed view.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mHandler.removeCallbacksAndMessages(null);
		if (bgm != null) {
			bgm.release();
			bgm = null;
		}
		if (shortSoundHit != null) {
			shortSoundHit.release();
			shortSoundHit = null;
		}
		if (shortSoundWin != null) {
			shortSoundWin.release();
			shortSoundWin = null;
		}
		if (shortSoundCombo != null) {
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
		// Stops playback only if the mode is still the STOP_REQUESTED value set in onPause.
		if (BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			BgmManager.newIntance(this).playSound(-1);
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ImageView i = (ImageView)this.findViewById(R.id.backImageView);
		int width = i.getWidth();
		// Keeps the background at a 1125:2436 aspect ratio using integer arithmetic. A width of
		// 540 gives 540 × 2436 / 1125 = 1169.
		int height = (int)(width * 2436 / 1125);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.setMargins(0, 0, 0, 0);
		i.setLayoutParams(lp);
		i.invalidate();
	} 

	OnClickListener escapeListener = new OnClickListener() {
		public void onClick(View view) {
			int population = myojiSengoku2UserData.getPopulation();

			SharedPreferences prefs = getSharedPreferences(getText(
					R.string.prefs_name).toString(), MODE_PRIVATE);
			// プリファレンス書き込み
			SharedPreferences.Editor editor = prefs.edit();
			Map<String, Object> awayResident = null;
			// Taking residents needs a population of at least 1000 and then a 40% roll, since
			// (int)(random × 100) lands in 60–99 for 40 of its 100 values. Otherwise the player
			// escapes without loss.
			if (population >= 1000 && (int) (Math.random() * 100) >= 60) {
				awayResident = myojiSengoku2UserData.getAwayResident();
				if (awayResident != null) {
					awayResident.size();
				}
			}
			if (awayResident == null || awayResident.isEmpty()) {
				// With nobody taken, this goes straight to the same exit path that the dialog's OK
				// button triggers.
				onMyDialogSucceeded(101, 0, null);
				return;
			}

			int escapeNum = Integer.parseInt(awayResident.get("population")
					.toString());
			// Families over 20 lose 10–14 members and families of 11–20 lose 5–7, each recorded as
			// a negative insertResident entry. Smaller families are removed whole. For example, a
			// family of 15 loses 5 + (int)(random × 3), which is 5, 6 or 7.
			if (Integer.parseInt(awayResident.get("population").toString()) > 20) {
				// 連れ去らわれる人数
				escapeNum = 10 + (int) (Math.random() * 5);
				myojiSengoku2UserData.insertResident(awayResident.get("myoji")
						.toString(), -escapeNum, "7", "0", "0");
			} else if (Integer.parseInt(awayResident.get("population")
					.toString()) > 10) {
				// 連れ去らわれる人数
				escapeNum = 5 + (int) (Math.random() * 3);
				myojiSengoku2UserData.insertResident(awayResident.get("myoji")
						.toString(), -escapeNum, "7", "0", "0");
			} else {
				// 連れ去らわれる人数
				escapeNum = Integer.parseInt(awayResident.get("population")
						.toString());
				// 一族削除
				myojiSengoku2UserData.deleteMyoji(awayResident.get("myoji")
						.toString());
			}

			// Request code 101 routes the OK press to onMyDialogSucceeded, which records the event
			// time and returns to the village.
			new MyDialogFragment.Builder(
					ChinaBattleActivity.this).title("").message(
					awayResident.get("myoji").toString() + "家" + escapeNum
							+ "人が連れ去られました").requestCode(101)
					.positive("OK").show();

		}
	};

	OnClickListener startListener = new OnClickListener() {
		// Runs once per battle: it hides both buttons, adds the message balloon and starts the
		// timer.
		public void onClick(View view) {
			SharedPreferences prefs = getSharedPreferences(getText(
					R.string.prefs_name).toString(), MODE_PRIVATE);

			((Button) findViewById(R.id.startButton))
					.setVisibility(View.INVISIBLE);
			((Button) findViewById(R.id.escapeButton))
					.setVisibility(View.INVISIBLE);
						
			FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
						
			attackTextView = new FontSetTextView(ChinaBattleActivity.this);
			FrameLayout.LayoutParams attackTextViewLp = new FrameLayout.LayoutParams(
					(int)(240 * scaledDensity), (int)(60 * scaledDensity));
			attackTextViewLp.gravity = Gravity.BOTTOM | Gravity.CENTER;
			attackTextViewLp.setMargins(0, 0, 0, (int)(20 * scaledDensity));
			attackTextView.setLayoutParams(attackTextViewLp);
			attackTextView.setBackgroundResource(R.drawable.balloon_white);
			frameLayout.addView(attackTextView);
						
			timerTask = new MyTimerTask();
			mTimer = new Timer(true);
			// The daemon timer fires the first attack after 1 second and then every 1.5 seconds
			// until a gauge empties.
			mTimer.schedule(timerTask, 1000, 1500);

			// Combo taps are accepted only after the battle starts, and battle() removes this
			// listener when the battle ends.
			findViewById(R.id.enemyImageView).setOnClickListener(
					new OnClickListener() {
						public void onClick(View clickedView) {
							comboCount++;
							FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
							final FontSetTextView test = new FontSetTextView(ChinaBattleActivity.this);
							test.setText("+" + comboCount);
							test.setTextColor(Color.RED);												
		
							FrameLayout.LayoutParams testLp = new FrameLayout.LayoutParams(
									(int)(30 * scaledDensity), (int)(20 * scaledDensity));
							testLp.gravity = Gravity.BOTTOM | Gravity.CENTER;
							testLp.setMargins(0, 0, 0, (int)(100 * scaledDensity));
							test.setLayoutParams(testLp);
							frameLayout.addView(test);
							// Each "+n" label grows from 1× to 4× over 500 ms. Its listener
							// removes it at the end, so labels from rapid taps do not build up in
							// the layout.
							ScaleAnimation anime = new ScaleAnimation(1f, 4f, 1f, 4f,
									Animation.RELATIVE_TO_PARENT, -0.1f,
									Animation.RELATIVE_TO_PARENT, 0.1f);
							anime.setDuration(500);
							test.startAnimation(anime);
							anime.setAnimationListener(new AnimationListener() {
								public void onAnimationEnd(Animation animation) {
									FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
									frameLayout.removeView(test);
								}
								public void onAnimationRepeat(Animation animation) {
								}
								public void onAnimationStart(Animation animation) {
								}
							});

							SharedPreferences prefs = getSharedPreferences(getText(
									R.string.prefs_name).toString(), MODE_PRIVATE);

							if (shortSoundCombo != null && prefs.getString("music", "1").equals("1")) {
								shortSoundCombo.start();
							}								
						}
					});
		}
	};

	/**
	 * Called on the UI thread for each timer tick. It applies one attack, advances the turn and
	 * checks whether either gauge is empty.
	 */
	void battle() {
		// プリファレンス
		SharedPreferences prefs = getSharedPreferences(getText(
				R.string.prefs_name).toString(), MODE_PRIVATE);

		// プリファレンス書き込み
		SharedPreferences.Editor editor = prefs.edit();

		// 戦闘時刻を記録
		Long timeStamp = System.currentTimeMillis();
		// Overwrites the stored battle time on every tick, so it ends up holding the time of the
		// last exchange.
		myojiSengoku2UserData.insertDefaults("battleTime", Long.toString(timeStamp));

		// Both widths start at their current values, so only the side hit this turn can drop to
		// zero and end the battle.
		int enemyViewWidth = enemyGaugeView.getWidth();
		int villageViewWidth = villageGaugeView.getWidth();
		// One divisor, chosen by the player's offense, scales both sides' star values. An offense
		// of 3000 gives 5000, and 100 or less gives 100.
		double itemDivide = 100.0;
		if (itemEffectOffense > 100000) {
			itemDivide = 500000.0;
		} else if (itemEffectOffense > 10000) {
			itemDivide = 50000.0;
		} else if (itemEffectOffense > 1000) {
			itemDivide = 5000.0;
		} else if (itemEffectOffense > 100) {
			itemDivide = 500.0;
		}
		if (turn % 2 == 0) {
			attackTextView.setText("　"
					+ prefs.getString("myoji", "") + "家の攻撃\n　敵にダメージを与えた");
			enemyImageWrapAnimationCount = 0;

			// The random bases fall in 0–55 dp in pixels. With density 2, bases 60 and 40, offense
			// 3000, enemy defense 800 and divisor 5000: 60 + 36 − 6.4 = 89.6, truncated to 89,
			// then the combo count is added.
			int attackBase = (int) (Math.random() * 55 * scaledDensity);
			int defenseBase = (int) (Math.random() * 55 * scaledDensity);
			int damage = (int) (attackBase
					+ itemEffectOffense * attackBase / itemDivide - enemyItemEffectDefense
					* defenseBase / itemDivide + rareBonus);
			damage += comboCount;
			// Damage is clamped to 1 or more, so every hit makes progress, and to no more than the
			// remaining width, so the new width never goes negative.
			if (damage > enemyGaugeView.getWidth()) {
				damage = enemyGaugeView.getWidth();
			} else if (damage < 1) {
				damage = 1;
			}

			enemyViewWidth = enemyGaugeView.getWidth() - damage;
			// The width is changed through new layout params. getWidth only shows it after the
			// next layout pass, which happens well within the 1.5 s before the next tick.
			FrameLayout.LayoutParams enemyGaugeViewLp = new FrameLayout.LayoutParams(
					(int) (enemyGaugeView.getWidth() - damage),
					(int) (20 * scaledDensity));
			enemyGaugeViewLp.gravity = Gravity.TOP | Gravity.LEFT;
			enemyGaugeViewLp.setMargins(0, 0, 0, 0);
			enemyGaugeView.setLayoutParams(enemyGaugeViewLp);
			enemyGaugeView.invalidate();

			AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
			int audioMode = audio.getRingerMode();
			if (shortSoundHit != null
					&& prefs.getString("music", "1").equals("1")) {
				shortSoundHit.start();
			}
			// The combo is reset only after a player attack. Taps made while the enemy attacks
			// carry over to the next player hit.
			comboCount = 0;
		} else {
			attackTextView.setText("　敵の攻撃\n　敵からダメージを受けた");
			enemyImageWrapAnimationCount = 0;
			
			int attackBase = (int) (Math.random() * 55 * scaledDensity);
			int defenseBase = (int) (Math.random() * 55 * scaledDensity);
			// Uses the same formula with the roles swapped and no combo bonus: enemy offense
			// against village defense.
			int damage = (int) (attackBase
					+ enemyItemEffectOffense * attackBase / itemDivide - itemEffectDefense
					* defenseBase / itemDivide + rareBonus);
			if (damage > villageGaugeView.getWidth()) {
				damage = villageGaugeView.getWidth();
			} else if (damage < 1) {
				damage = 1;
			}

			villageViewWidth = villageGaugeView.getWidth() - damage;
			FrameLayout.LayoutParams villageGaugeViewLp = new FrameLayout.LayoutParams(
					(int) (villageGaugeView.getWidth() - damage),
					(int) (20 * scaledDensity));
			villageGaugeViewLp.gravity = Gravity.TOP | Gravity.LEFT;
			villageGaugeViewLp.setMargins(0, 0, 0, 0);
			villageGaugeView.setLayoutParams(villageGaugeViewLp);
			villageGaugeView.invalidate();

			AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
			int audioMode = audio.getRingerMode();
			if (shortSoundHit != null
					&& prefs.getString("music", "1").equals("1")) {
				shortSoundHit.start();
			}
		}
		// The turn advances before the end checks, but once the timer is cancelled no further tick
		// reads it.
		turn++;
		// On a win, the timer stops and enemy taps are disabled so the battle cannot continue
		// behind the result panel.
		if (enemyViewWidth <= 0) {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			findViewById(R.id.enemyImageView).setOnClickListener(null);
			AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
			int audioMode = audio.getRingerMode();
			if (shortSoundWin != null
					&& prefs.getString("music", "1").equals("1")) {
				shortSoundWin.start();
			}
			// The result panel is a 240×160 dp balloon, brought to the front, holding the win text
			// and the OK and share buttons.
			FrameLayout layout = new FrameLayout(this);
			FrameLayout.LayoutParams layoutLp = new FrameLayout.LayoutParams(
					(int) (240 * scaledDensity), (int) (160 * scaledDensity));
			layoutLp.gravity = Gravity.TOP | Gravity.LEFT;
			layoutLp.setMargins((int) (40 * scaledDensity),
					(int) (10 * scaledDensity), 0, 0);
			layout.setLayoutParams(layoutLp);
			layout.setBackgroundResource(R.drawable.balloon_white);
			TextView textView = new TextView(this);
			FrameLayout.LayoutParams textViewLp = new FrameLayout.LayoutParams(
					(int) (240 * scaledDensity), (int) (220 * scaledDensity));
			textViewLp.gravity = Gravity.TOP | Gravity.LEFT;
			textViewLp.setMargins((int) (20 * scaledDensity),
					(int) (10 * scaledDensity), 0, 0);
			textView.setLayoutParams(textViewLp);
			textView.setText("戦いに勝利!!");
			layout.addView(textView);
			FontSetButton shareButton = new FontSetButton(this);
			FrameLayout.LayoutParams shareLp = new FrameLayout.LayoutParams(
					(int) (200 * scaledDensity), (int) (40 * scaledDensity));
			shareLp.gravity = Gravity.TOP | Gravity.LEFT;
			shareLp.setMargins((int) (20 * scaledDensity),
					(int) (100 * scaledDensity), 0, 0);
			shareButton.setLayoutParams(shareLp);
			shareButton.setText("シェアする");
			shareButton.setTextColor(0xffffffff);
			shareButton.setOnClickListener(shareListener);
			shareButton.setBackgroundResource(R.drawable.button_blue_middle);
			layout.addView(shareButton);
			FontSetButton okButton = new FontSetButton(this);
			FrameLayout.LayoutParams okLp = new FrameLayout.LayoutParams(
					(int) (200 * scaledDensity), (int) (40 * scaledDensity));
			okLp.gravity = Gravity.TOP | Gravity.LEFT;
			okLp.setMargins((int) (20 * scaledDensity),
					(int) (50 * scaledDensity), 0, 0);
			okButton.setLayoutParams(okLp);
			okButton.setText("OK");
			okButton.setTextColor(0xffffffff);
			okButton.setOnClickListener(okListener);
			okButton.setBackgroundResource(R.drawable.button_red_middle);
			layout.addView(okButton);
			FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
			frameLayout.addView(layout);
			layout.bringToFront();
						
			// Logs the victory in the village history with a value of "10".
			myojiSengoku2UserData.insertVillageHistory("明からの敵に勝利しました", "10");
		} else if (villageViewWidth <= 0) {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			findViewById(R.id.enemyImageView).setOnClickListener(null);
			int villagePopulation = myojiSengoku2UserData.getPopulation();
						
			Map<String, Object> awayResident = myojiSengoku2UserData
					.getAwayResident();
			// A village with no family to take loses nobody.
			int escapeNum = 0;
			if (!awayResident.isEmpty()) {
			escapeNum = Integer.parseInt(awayResident.get("population")
					.toString());
			if (Integer.parseInt(awayResident.get("population").toString()) > 20) {
				// 連れ去らわれる人数
				escapeNum = 10 + (int) (Math.random() * 5);
				myojiSengoku2UserData.insertResident(awayResident.get("myoji")
						.toString(), -escapeNum, "7", "0", "0");
			} else {
				// 一族削除
				myojiSengoku2UserData.deleteMyoji(awayResident.get("myoji")
						.toString());
			}
			}
			
			// The added line naming the taken family appears only when a family was chosen. OK
			// leads to onMyDialogSucceeded through request code 101.
			new MyDialogFragment.Builder(
					ChinaBattleActivity.this).title("戦いに敗北・・・").message(
					"次回の戦いに向け、装備を強化してください！" + (awayResident.isEmpty() ? "" : "\n" + awayResident.get("myoji").toString() + "家" + escapeNum
							+ "人が連れ去られました")).requestCode(101)
					.positive("OK").show();
		}
	}

	/**
	 * Timer callbacks run on the timer's background thread, so the work is posted to mHandler
	 * because battle() changes views.
	 */
	class MyTimerTask extends TimerTask {
		public void run() {
			mHandler.post(new Runnable() {
				public void run() {
					battle();
				}
			});
		}
	}

	OnClickListener okListener = new OnClickListener() {
		public void onClick(View view) {
			SharedPreferences prefs = getSharedPreferences(getText(
					R.string.prefs_name).toString(), MODE_PRIVATE);
			// プリファレンス書き込み
			SharedPreferences.Editor editor = prefs.edit();

			// 報酬アイテムを決定
			Map<String, Object> item = myojiSengoku2Data.getItem(800);
			// The reward is item 800, or 801 once 800 is owned. If 800 and 801 are both owned, 802
			// is chosen whether or not it is owned already.
			if (myojiSengoku2UserData.isOwnedItem(800)) {
				item = myojiSengoku2Data.getItem(801);
				if (myojiSengoku2UserData.isOwnedItem(801)) {
					item = myojiSengoku2Data.getItem(802);
				}
			}
			myojiSengoku2UserData.insertItem(item);
			final Dialog dialog = new Dialog(ChinaBattleActivity.this);

			dialog.setContentView(R.layout.result_dialog);
			dialog.setTitle(null);
			// The dialog cannot be cancelled, so its OK button, which runs resultDialogListener,
			// is the only way forward.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			TextView titleTextView = (TextView) dialog
					.findViewById(R.id.titleTextView);
			titleTextView.setText(item.get("item_name").toString() + "を手に入れました！");
			TextView messageTextView = (TextView) dialog
					.findViewById(R.id.messageTextView);
			messageTextView.setText("");
			try {
				ImageView imageView = (ImageView) dialog
						.findViewById(R.id.imageView);
				File imageFile;
				String dir = "";
				if (item.get("item_kind").toString().equals("1")) {
					dir = "/item/1/";
				} else if (item.get("item_kind").toString().equals("2")
						|| item.get("item_kind").toString().equals("3")) {
					dir = "/item/2/";
				} else if (item.get("item_kind").toString().equals("4")) {
					dir = "/item/4/";
				} else if (item.get("item_kind").toString().equals("5")) {
					dir = "/item/5/";
				}
				imageFile = new File(getFilesDir() + dir
						+ item.get("item_image").toString());
				if (item.get("item_kind").toString().equals("4")) {
					imageFile = new File(
							getFilesDir()
									+ dir
									+ item.get("item_image").toString()
											.replace(".png", "_1.png"));
				}
				Picasso.with(ChinaBattleActivity.this).load(imageFile).fit()
						.centerInside().into(imageView);
			} catch (Exception ex) {
			}
			dialog.findViewById(R.id.okButton).setOnClickListener(
					resultDialogListener);

			dialog.getWindow()
					.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.show();
		}
	};

	OnClickListener shareListener = new OnClickListener() {
		public void onClick(View view) {
			try {
				SharedPreferences prefs = getSharedPreferences(getText(
						R.string.prefs_name).toString(), MODE_PRIVATE);
				String myoji = prefs.getString("myoji", "");
				// Sends a fixed brag text with a hashtag and the app's store page, using the
				// system chooser titled "共有".
				String subject = "【戦国村を作ろう2】" + "明からの敵に勝ちました!!" + " #"
						+ "戦国村2";
				String sendText = subject + " " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";

				ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder
						.from(ChinaBattleActivity.this);
				intentBuilder.setChooserTitle("共有");
				intentBuilder.setSubject(subject);
				intentBuilder.setText(sendText);
				intentBuilder.setType("text/plain");
				intentBuilder.startChooser();
			} catch (Exception ex) {
				try {
					ex.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	OnClickListener resultDialogListener = new OnClickListener() {
		public void onClick(View view) {
			// アイテム800・801・802を全て所持していればChinaEnvoyActivityへ
			if (myojiSengoku2UserData.isOwnedItem(800)
					&& myojiSengoku2UserData.isOwnedItem(801)
					&& myojiSengoku2UserData.isOwnedItem(802)) {
				Intent intent = new Intent(ChinaBattleActivity.this,
						ChinaEnvoyActivity.class);
				startActivity(intent);
				finish();
			} else {
				Intent intent = new Intent(ChinaBattleActivity.this,
						VillageActivity.class);
				startActivity(intent);
				finish();
			}
		}
	};

	/**
	 * Shared exit for escape and defeat. It stores lastEventTime with a synchronous commit before
	 * leaving, then shows the ad only if one has finished loading.
	 */
	public void onMyDialogSucceeded(int requestCode, int which, Bundle values) {
		if (requestCode == 101) {
			// プリファレンス読み込み
			SharedPreferences prefs = getSharedPreferences(getText(
					R.string.prefs_name).toString(), MODE_PRIVATE);
			// プリファレンス書き込み
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("lastEventTime", System.currentTimeMillis());
			editor.commit();
			Intent intent = new Intent(ChinaBattleActivity.this,
					VillageActivity.class);
			startActivity(intent);
			finish();
			if (interstitial != null) {
				showInterstitial();
			}
		}
	}

	public void onMyDialogCancelled(int which, Bundle values) {

	}

	OnClickListener itemListener = new OnClickListener() {
		public void onClick(View v) {
			// 装備中アイテム一覧を表示
			List<Map<String, Object>> list = myojiSengoku2UserData
					.getFitItems();

			// カスタムレイアウトを設定したダイアログの作成
			final Dialog dialog = new Dialog(ChinaBattleActivity.this);
			// Reuses the spouse_dialog layout, with a tiled separator 6 dp high between rows.
			dialog.setContentView(R.layout.spouse_dialog);
			dialog.setTitle("装備中アイテム");
			ListView dialogListView = (ListView) dialog
					.findViewById(R.id.listView);
			dialogListView.setDivider(ResourcesCompat.getDrawable(getResources(),R.drawable.separator_tile, null));
			dialogListView.setDividerHeight((int) (6 * scaledDensity));
						
			final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(ChinaBattleActivity.LAYOUT_INFLATER_SERVICE);

			// The adapter reads the list fetched when the dialog opened, so changes made to the
			// equipment afterwards do not appear until it is reopened.
			BaseAdapter baseAdapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return list.size();
				}

				@Override
				public Object getItem(int position) {
					return list.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View view, ViewGroup parent) {
					View newView = layoutInflater.inflate(
							R.layout.ine_history_list, null);

					ImageView imageView = (ImageView) newView
							.findViewById(R.id.imageView);
					TextView nameTextView = (TextView) newView
							.findViewById(R.id.nameTextView);
					TextView descriptionTextView = (TextView) newView
							.findViewById(R.id.descriptionTextView);
					Map<String, Object> map = (Map<String, Object>) list
							.get(position);
					try {
						File imageFile;
						String dir = "";
						if (map.get("item_kind").toString().equals("1")) {
							dir = "/item/1/";
						} else if (map.get("item_kind").toString().equals("2")
								|| map.get("item_kind").toString().equals("3")) {
							dir = "/item/2/";
						} else if (map.get("item_kind").toString().equals("4")) {
							dir = "/item/4/";
						} else if (map.get("item_kind").toString().equals("5")) {
							dir = "/item/5/";
						}
						imageFile = new File(getFilesDir() + dir
								+ map.get("item_image").toString());
						// Uses the same kind-to-folder mapping and kind 4 "_1" variant as
						// onCreate. A failed lookup leaves that row without an image.
						if (map.get("item_kind").toString().equals("4")) {
							imageFile = new File(
									getFilesDir()
											+ dir
											+ map.get("item_image").toString()
													.replace(".png", "_1.png"));
						}
						Picasso.with(ChinaBattleActivity.this).load(imageFile)
								.fit().centerInside().into(imageView);
					} catch (Exception ex) {
					}

					// The count uses locale grouping, so 12345 shows as "12,345" in English
					// locales. A non-numeric item_count would throw here, outside the try block.
					NumberFormat nf = NumberFormat.getNumberInstance();
					nameTextView.setText(map.get("item_name").toString()
							+ " x"
							+ nf.format(Integer.parseInt(map.get("item_count")
									.toString())));
					descriptionTextView.setText(map.get("item_text").toString());

					return newView;
				}
			};
			dialogListView.setAdapter(baseAdapter);

			dialog.findViewById(R.id.close_button).setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

			dialog.getWindow()
					.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.show();
		}
	};

	/**
	 * Back is ignored, so the screen can only be left through escape, a win's OK path or the
	 * defeat dialog, each of which records its result first.
	 */
	@Override
	public void onBackPressed() {
		//これで何もしなくなる
	}

	/**
	 * Requests a video-type interstitial through the nend mediation adapter's extras bundle.
	 * Loading is asynchronous, which is why showInterstitial checks isLoaded.
	 */
	public void loadInterstitial() {
		interstitial = new InterstitialAd(ChinaBattleActivity.this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		Bundle bundle = new Bundle();
		bundle.putSerializable("key_interstitial_type", NendAdapter.InterstitialType.TYPE_VIDEO);
		adRequestBuilder.addNetworkExtrasBundle(NendAdapter.class, bundle);
		AdRequest adRequest = adRequestBuilder.build();
		interstitial.loadAd(adRequest);
	}

	public void showInterstitial() {
		// If the ad has not finished loading, nothing is shown and the navigation that was already
		// started continues.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

}
