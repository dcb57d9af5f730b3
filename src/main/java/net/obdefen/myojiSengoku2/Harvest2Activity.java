/*
 * Runs the rice-paddy screen, where 30 plants appear in a fixed grid and are harvested by tapping
 * or swiping. onCreate restores each slot's face from the "ineFace2" preference string and the
 * last spawn time. It then applies the growth or withering due for the time passed and builds one
 * ImageView per slot. A 500 ms timer calls update() to grow a plant in a random empty slot, and a
 * 10 s timer calls update2() to refresh item effects and the seller flag. The touch listener turns
 * a hit plant into points, stores them through IneCrypt and re-saves the face string; side menus
 * and HTTP-fetched notices open dialogs or other screens.
 */
package net.obdefen.myojiSengoku2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.MyDialogFragment;
import net.obdefen.util.widget.MyListDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Harvest2Activity extends TemplateGameMainActivity implements MyDialogFragment.Callback, MyListDialogFragment.Callback {

	/**
	 * Slot count for the field; the grid layout, the face strings (one char per slot) and
	 * update()'s random pick of 0..29 all assume 30.
	 */
	int NUMBER_OF_INE = 30;
	Bitmap ine0Bitmap;
	Bitmap ine1Bitmap;
	Bitmap ine2Bitmap;
	Bitmap ine3Bitmap;
	Bitmap ine4Bitmap;
	/**
	 * One map per slot, in slot order, with keys face (ine0..ine4, none, damage), status (appear,
	 * waiting, moving), commingUpTime, x, y (pixel margins) and ineImageView; touch, timers and
	 * onPause all read and write these shared maps on the main thread.
	 */
	List<Map> ine = new ArrayList<Map>();
	/**
	 * Current rice points, loaded from IneCrypt in onCreate and written back after every harvest.
	 */
	long inePoints = 0;
	/**
	 * Time in ms of the last spawn or harvest; update() only grows a new plant once the spawn
	 * interval has passed since this moment, and it is persisted as "lastCommingUpTime2".
	 */
	long lastCommingUpTime = 0;
	/**
	 * Face string built by update() on its last spawn tick; the touch handler writes it to
	 * ineFace2.txt.
	 */
	String ineFace = "";
	/**
	 * Sum of item_effect_percent over items with item_effect "2"; it shortens the spawn interval,
	 * e.g. 50 turns 7500 ms into 750000/150 = 5000 ms.
	 */
	double itemEffect;
	/**
	 * Lowers the thresholds in the rarity rolls, so more rare plants appear as it grows.
	 */
	double premiumEffect; // プレミアム肥料使用時の効果の合計。

	/**
	 * The first timer drives update() every 500 ms and the second drives update2() every 10 s;
	 * both post to main-thread handlers because views may only be touched on that thread.
	 */
	MyTimerTask timerTask = null;
	Timer mTimer = null;
	Handler mHandler = new Handler();

	MyTimerTask2 timerTask2 = null;
	Timer mTimer2 = null;
	Handler mHandler2 = new Handler();

	MyojiSengoku2Data myojiSengoku2Data;
	MyojiSengoku2UserData myojiSengoku2UserData;

	MediaPlayer shortSound;
	MediaPlayer shortSound2;

	/**
	 * Active items from getIncreaseItems(), reloaded by update2() on each tick.
	 */
	List increaseItems;
	/**
	 * Storage cap read once in onCreate; below 1000, harvesting stops adding points once 1000 are
	 * held.
	 */
	int maxIne;
	/**
	 * Set true when an item with item_effect "1" was activated more than 11 hours ago; while it is
	 * true, the offline withering in onCreate is skipped. No code here sets it back to false.
	 */
	boolean hasManure;
	/**
	 * Notices from the server, starting empty; getInformationList() replaces it on success, and
	 * the notice dialog adapter reads it by position.
	 */
	List informationList = new ArrayList();

	/**
	 * True while the side menu is slid in; it flips only when the slide animation ends.
	 */
	boolean isAddMenuShowing = false;

	// 使用中アイテムをクリックした時の処理
	View.OnClickListener itemListListener = new View.OnClickListener() {
		// Opens a list of active items, each showing its image, its expiry time or "no limit", and
		// its text.
		public void onClick(View src) {
			isEvent = true;

			float dp = getResources().getDisplayMetrics().density;
			// Snapshot of the items taken when the dialog opens; the adapter below reads only this
			// final list.
			final List increaseItemsForDialog = myojiSengoku2UserData.getIncreaseItemsForDialog();
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			final Dialog dialog = new Dialog(Harvest2Activity.this);
			dialog.setContentView(R.layout.spouse_dialog);

			FontSetTextView title = (FontSetTextView) dialog.findViewById(R.id.title);
			title.setText("使用中アイテム(" + sdf.format(new Date()) + "現在)");

			ListView listView = (ListView) dialog.findViewById(R.id.listView);
			listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null));
			listView.setDividerHeight((int) (6 * dp));

			final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			listView.setAdapter(new BaseAdapter() {
				public View getView(int i, View view, ViewGroup viewGroup) {
					// A new row is inflated for every call and the recycled view is ignored, so
					// rows never carry state from earlier positions.
					View convertView = layoutInflater.inflate(R.layout.harvest_item_list, null);
					ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
					net.obdefen.util.widget.FontFitTextView nameTextView = (net.obdefen.util.widget.FontFitTextView) convertView.findViewById(R.id.nameTextView);
					net.obdefen.util.widget.FontFitTextView descriptionTextView = (net.obdefen.util.widget.FontFitTextView) convertView.findViewById(R.id.descriptionTextView);

					Map map = (Map) increaseItemsForDialog.get(i);
					try {
						String directoryName = "";
						// The image folder depends on item_kind: 1 uses /item/1/, 2 and 3 share
						// /item/2/, 4 uses /item/4/ and 5 uses /item/5/; any other kind leaves the
						// folder empty. Failures while loading are swallowed, so the row simply
						// has no image.
						if (map.get("item_kind").toString().equals("1")) {
							directoryName = "/item/1/";
						} else if (map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")) {
							directoryName = "/item/2/";
						} else if (map.get("item_kind").toString().equals("4")) {
							directoryName = "/item/4/";
						} else if (map.get("item_kind").toString().equals("5")) {
							directoryName = "/item/5/";
						}
						File imageFile = new File(getFilesDir() + directoryName + map.get("item_image").toString());
						// Kind 4 images are stored with a "_1" suffix, e.g. a.png is loaded as
						// a_1.png.
						if (map.get("item_kind").toString().equals("4")) {
							imageFile = new File(getFilesDir() + directoryName + map.get("item_image").toString().replace(".png", "_1.png"));
						}
						Picasso.with(Harvest2Activity.this).load(imageFile).fit().centerInside().into(imageView);
					} catch (Exception e) {
					}

					// 有効期限
					long validTo = (long) Double.parseDouble(map.get("item_from").toString()) + (long) Double.parseDouble(map.get("item_effect_time").toString()) * 1000L;
					// validTo is item_from in ms plus item_effect_time in seconds times 1000, e.g.
					// 1,000,000 ms plus 3600 s gives 4,600,000 ms.
					Date date = new Date(validTo);
					nameTextView.setText(map.get("item_name").toString() + " (" + sdf.format(date) + "まで有効)");
					// An effect time of exactly 9999999999 overrides the date text with the
					// no-expiry label.
					if (Long.parseLong(map.get("item_effect_time").toString()) == 9999999999L) {
						nameTextView.setText(map.get("item_name").toString() + "　(有効期限なし)");
					}

					// 残り日数が少ない場合は赤字で表示する
					int remainingDays = (int) ((validTo - new Date().getTime()) / 24L / 60L / 60L / 1000L);
					// remainingDays truncates toward zero, e.g. 4.9 days left gives 4; only
					// item_id 41 turns red, and only below 5 days.
					if (Integer.parseInt(map.get("item_id").toString()) == 41 && remainingDays < 5) {
						nameTextView.setTextColor(Color.RED);
					}
					descriptionTextView.setText(map.get("item_text").toString());
					return convertView;
				}

				public long getItemId(int i) {
					return i;
				}

				public Object getItem(int i) {
					return increaseItemsForDialog.get(i);
				}

				public int getCount() {
					return increaseItemsForDialog.size();
				}
			});

			View dialogCloseButton = dialog.findViewById(R.id.close_button);
			dialogCloseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); // 外枠指定・背景透過
			dialog.show();
		}
	};

	/**
	 * Builds the screen: it loads data, sounds and bitmaps, wires every button, restores and
	 * advances the field, persists it at once, and finally starts both timers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.harvest);

		// Shared game data and user data singletons; all later reads of items, spouse and
		// population go through these two objects.
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());

		// raw resource にある音声ファイルを読み込み
		shortSound = MediaPlayer.create(this, R.raw.extracting_knife);
		shortSound2 = MediaPlayer.create(this, R.raw.coins);

		// Bitmap読み込み
		ine0Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine0);
		// All five plant bitmaps are decoded once; ine0Bitmap's size also sets every slot's view
		// size and the touch hit box.
		ine1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine1);
		ine2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine2);
		ine3Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine3);
		ine4Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine4);

		// 運営からのお知らせ取得
		getInformationList();

		// --------------------------------------------------------------ここから追加メニュー
		// 追加メニュー表示ボタンを押した時の処理
		Button addMenuButton = (Button) findViewById(R.id.addMenuButton);
		// Toggles the side menu with a 500 ms animation that sets the final margin on each frame
		// instead of interpolating it.
		addMenuButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// 追加メニュー表示ボタンを押した時の処理

				final LinearLayout addMenuLinearLayout = (LinearLayout) findViewById(R.id.addMenuLinearLayout);

				Animation animation = new Animation() {
					protected void applyTransformation(float time, Transformation t) {
						float dp = getResources().getDisplayMetrics().density;
						FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) addMenuLinearLayout.getLayoutParams();
						if (isAddMenuShowing) {
							// While shown, the right margin of -184dp pushes the menu off screen;
							// while hidden, a margin of 0 brings it in.
							layoutParams.rightMargin = (int) (-184 * dp);
						} else {
							layoutParams.rightMargin = 0;
						}
						addMenuLinearLayout.setLayoutParams(layoutParams);
						addMenuLinearLayout.requestLayout();
					}

					@Override
					public boolean willChangeBounds() {
						return true;
					}
				};
				// The state only flips when the animation ends, so applyTransformation reads the
				// pre-tap value for the whole run.
				animation.setDuration(500);
				animation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						// Clearing the animation afterwards stops it from being applied again to
						// the view.
						isAddMenuShowing = !isAddMenuShowing;
						addMenuLinearLayout.setAnimation(null);
					}
				});
				addMenuLinearLayout.startAnimation(animation);
			}
		});

		// 運営からのお知らせボタンを押した時の処理
		Button addMenuInfoButton = (Button) findViewById(R.id.addMenuInfoButton);
		// Shows the notice list loaded by getInformationList(); if that fetch failed, the list is
		// empty.
		addMenuInfoButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View src) {
				// 運営からのお知らせボタンを押した時の処理

				final Dialog dialog = new Dialog(Harvest2Activity.this);
				dialog.setContentView(R.layout.spouse_dialog);

				FontSetTextView title = (FontSetTextView) dialog.findViewById(R.id.title);
				title.setText("お知らせ");

				ListView listView = (ListView) dialog.findViewById(R.id.listView);
				final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				listView.setAdapter(new BaseAdapter() {
					public View getView(int i, View view, ViewGroup viewGroup) {
						View convertView = layoutInflater.inflate(R.layout.information_list, null);
						ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
						FontSetTextView textView = (FontSetTextView) convertView.findViewById(R.id.textView);
						FontSetTextView dateTextView = (FontSetTextView) convertView.findViewById(R.id.dateTextView);

						// Each row parses validFrom as epoch ms; any parse or load error is
						// swallowed, leaving the row partly filled.
						Map map = (Map) informationList.get(i);
						try {
							Date date = new Date(Long.parseLong(map.get("validFrom").toString()));
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
							textView.setText(map.get("title").toString());
							dateTextView.setText(sdf.format(date));

							float dp = getResources().getDisplayMetrics().density;
							// Notice images are fetched from the server by informationId and
							// scaled to fit 130x50dp.
							Picasso.with(Harvest2Activity.this)
									.load(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/informationImages/" + map.get("informationId").toString() + ".png")
									.resize((int) (130 * dp), (int) (50 * dp)).centerInside().into(imageView);
						} catch (Exception e) {
						}
						return convertView;
					}

					public long getItemId(int i) {
						return i;
					}

					public Object getItem(int i) {
						return informationList.get(i);
					}

					public int getCount() {
						return informationList.size();
					}
				});
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						Map map = (Map) informationList.get(position);

						// Tapping a notice opens its detail with a separate fetch and closes this
						// list.
						infoDetail(Integer.parseInt(map.get("informationId").toString()));

						dialog.dismiss();
					}
				});

				View dialogCloseButton = dialog.findViewById(R.id.close_button);
				dialogCloseButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

				dialog.show();
			}

		});

		// 遊び方ボタンを押した時の処理
		Button addMenuHowtoButton = (Button) findViewById(R.id.addMenuHowtoButton);
		// Opens the how-to screen and finishes this activity, so the timers and sounds are
		// released in onDestroy.
		addMenuHowtoButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View src) {
				// 遊び方ボタンを押した時の処理

				Intent intent = new Intent(Harvest2Activity.this, HowToUseActivity.class);
				startActivity(intent);
				finish();
			}
		});

		// 音ボタンを押した時の処理
		final Button addMenuSoundButton = (Button) findViewById(R.id.addMenuSoundButton);
		// The "music" preference is "1" when sound is on, with "1" as the default; the button
		// image mirrors it.
		if (settings.getString("music", "1").equals("1")) {
			addMenuSoundButton.setBackgroundResource(R.drawable.add_menu_sound_on);
		} else {
			addMenuSoundButton.setBackgroundResource(R.drawable.add_menu_sound_off);
		}
		addMenuSoundButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View src) {
				// 音ボタンを押した時の処理

				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// Each tap flips the preference and commits it before changing playback; -1 is
				// passed to stop the music, and the event BGM is started otherwise.
				if (settings.getString("music", "1").equals("1")) {
					editor.putString("music", "0");
					editor.commit();
					BgmManager.newIntance(Harvest2Activity.this).playSound(-1);
					addMenuSoundButton.setBackgroundResource(R.drawable.add_menu_sound_off);
				} else {
					editor.putString("music", "1");
					editor.commit();
					BgmManager.newIntance(Harvest2Activity.this).playSound(R.raw.game_maoudamashii_7_event09b);
					addMenuSoundButton.setBackgroundResource(R.drawable.add_menu_sound_on);
				}
			}
		});

		// タイトル画面ボタンを押した時の処理
		Button addMenuTitleButton = (Button) findViewById(R.id.addMenuTitleButton);
		// Asks for confirmation with request code 101; onMyDialogSucceeded returns to the title
		// screen only on the positive button.
		addMenuTitleButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View src) {
				// タイトル画面ボタンを押した時の処理

				new MyDialogFragment.Builder(Harvest2Activity.this).title("タイトル画面").message("タイトル画面に戻ります。よろしいですか？").requestCode(101).positive("OK")
						.negative("キャンセル").show();
			}
		});
		// --------------------------------------------------------------ここまで追加メニュー

		View itemButton = findViewById(R.id.itemButton);
		itemButton.setOnClickListener(itemListener);

		View itemGaugeImageView = findViewById(R.id.itemGaugeImageView);
		itemGaugeImageView.setOnClickListener(itemListListener);

		View missionButton = findViewById(R.id.missionButton);
		missionButton.setOnClickListener(missionListener);

		View villageButton = findViewById(R.id.villageButton);
		villageButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View src) {
				// 村ボタンを押した時の処理

				Intent intent = new Intent(Harvest2Activity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}
		});

		View harvestButton = findViewById(R.id.harvestButton);
		harvestButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View src) {
				// 収穫ボタンを押した時の処理

				Intent intent = new Intent(Harvest2Activity.this, HarvestActivity.class);
				startActivity(intent);
				finish();
			}
		});
		// Marks the harvest tab as the current one.
		harvestButton.setBackgroundResource(R.drawable.button_harvest1);

		// 伴侶画像をタッチした時の処理
		View spouseView = findViewById(R.id.spouseImageView);
		// Shows the spouse picture and a level gauge built from buildings plus items.
		spouseView.setOnClickListener(new ImageView.OnClickListener() {
			public void onClick(View src) {

				// 伴侶画像をタッチした時の処理

				final Dialog dialog = new Dialog(Harvest2Activity.this);
				dialog.setContentView(R.layout.satisfaction_dialog);

				String spouseKind = myojiSengoku2UserData.getDefaults("spouseKind");
				String spouseSex = myojiSengoku2UserData.getDefaults("spouseSex");
				ImageView imageView = (ImageView) dialog.findViewById(R.id.satisfactionImageView);
				// Sex "0" selects the male image set and any other value the female set; the
				// drawable is found by name with the kind appended.
				if (spouseSex.equals("0")) {
					// (男性)
					imageView.setImageResource(getResources().getIdentifier("spouse_man" + spouseKind, "drawable", getPackageName()));
				} else {
					// (女性)
					imageView.setImageResource(getResources().getIdentifier("spouse_woman" + spouseKind, "drawable", getPackageName()));
				}

				int satisfaction = 0;
				// 充足度(satisfaction)には、
				// ・建物
				// ・アイテム効果
				// が反映されている
				satisfaction += myojiSengoku2UserData.getSatisfactionBuildings();
				satisfaction += myojiSengoku2UserData.getSatisfactionItem();

				// Every 100 points is one level and the rest is the percent, e.g. 250 shows level
				// 2 at 50%.
				if (satisfaction >= 100) {
					TextView countTextView = (TextView) dialog.findViewById(R.id.countTextView);
					countTextView.setText("レベル" + (satisfaction / 100) + ":" + (satisfaction % 100) + "%");
				} else {
					TextView countTextView = (TextView) dialog.findViewById(R.id.countTextView);
					countTextView.setText("レベル0" + ":" + (satisfaction % 100) + "%");
				}

				float dp = getResources().getDisplayMetrics().density;
				View gaugeView = (View) dialog.findViewById(R.id.gaugeView);
				// The gauge is 2dp per percent, so 50% gives a 100dp bar; the height is fixed at
				// 20dp.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (satisfaction % 100 * 2 * dp), (int) (20 * dp));
				gaugeView.setLayoutParams(layoutParams);

				View dialogCloseButton = dialog.findViewById(R.id.close_button);
				dialogCloseButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); // 外枠指定・背景透過
				dialog.show();
			}
		});

		View menuMoveButton = findViewById(R.id.menuMoveButton);
		menuMoveButton.setOnClickListener(menuMoveListener);

		View menuVillageDetailButton = findViewById(R.id.menuVillageDetailButton);
		menuVillageDetailButton.setOnClickListener(menuVillageDetailListener);

		View menuRankingButton = findViewById(R.id.menuRankingButton);
		menuRankingButton.setOnClickListener(menuRankingListener);

		View menuChargeButton = findViewById(R.id.menuChargeButton);
		menuChargeButton.setOnClickListener(menuChargeListener);

		View menuVillageButton = findViewById(R.id.menuVillageButton);
		menuVillageButton.setOnClickListener(menuVillageListener);

		View menuBbsButton = findViewById(R.id.menuBbsButton);
		menuBbsButton.setOnClickListener(menuBbsListener);

		int personCount = myojiSengoku2UserData.getPopulation();
		int officeRank = 0;
		// A stored officeRank of 0 means no rank and skips the lookup in the rank table.
		if (settings.getInt("officeRank", 0) != 0) {
			officeRank = settings.getInt("officeRank", 0);
		}

		FontFitTextView ineTextView = (FontFitTextView) findViewById(R.id.ineTextView);
		// Points are read through IneCrypt and written back the same way after harvests, so they
		// are never kept in plain preferences here.
		inePoints = IneCrypt.getInePoints(this);
		ineTextView.setText(inePoints + "稲");

		FontFitTextView personCountTextView = (FontFitTextView) findViewById(R.id.personCountTextView);
		personCountTextView.setText(personCount + "人");

		FontFitTextView officeRankTextView = (FontFitTextView) findViewById(R.id.officeRankTextView);
		if (officeRank == 0) {
			officeRankTextView.setText("官位なし");
		} else {
			Map map = myojiSengoku2Data.getByRankInfo(officeRank);
			officeRankTextView.setText(map.get("name").toString());
		}

		// 稲をクリックした時の処理
		LinearLayout ineLinearLayout = (LinearLayout) findViewById(R.id.ineLinearLayout);
		// Shows the history of rice use, with the item image, amount, date and the balance at that
		// time.
		ineLinearLayout.setOnClickListener(new LinearLayout.OnClickListener() {
			public void onClick(View src) {

				// 稲をクリックした時の処理

				float dp = getResources().getDisplayMetrics().density;
				final List ineUseHistory = myojiSengoku2UserData.getIneUseHistory();
				final Dialog dialog = new Dialog(Harvest2Activity.this);
				dialog.setContentView(R.layout.spouse_dialog);

				FontSetTextView title = (FontSetTextView) dialog.findViewById(R.id.title);
				title.setText("村の財政記録");

				ListView listView = (ListView) dialog.findViewById(R.id.listView);
				listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null));
				listView.setDividerHeight((int) (6 * dp));

				final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				listView.setAdapter(new BaseAdapter() {
					public View getView(int i, View view, ViewGroup viewGroup) {
						View convertView = layoutInflater.inflate(R.layout.item_list, null);
						ImageView itemImageView = (ImageView) convertView.findViewById(R.id.itemImageView);
						net.obdefen.util.widget.FontFitTextView nameTextView = (net.obdefen.util.widget.FontFitTextView) convertView.findViewById(R.id.nameTextView);
						net.obdefen.util.widget.FontFitTextView descriptionTextView = (net.obdefen.util.widget.FontFitTextView) convertView.findViewById(R.id.descriptionTextView);

						final Map map = (Map) ineUseHistory.get(i);
						// getIdentifier returns 0 when no drawable has that name, so values under
						// 1000 fall back to the item files on disk.
						int fileId = getResources().getIdentifier(map.get("item_image").toString().replace(".png", ""), "drawable", getPackageName());
						if (fileId < 1000) {
							try {
								String directoryName = "";
								if (map.get("item_kind").toString().equals("1")) {
									directoryName = "/item/1/";
								} else if (map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")) {
									directoryName = "/item/2/";
								} else if (map.get("item_kind").toString().equals("4")) {
									directoryName = "/item/4/";
								} else if (map.get("item_kind").toString().equals("5")) {
									directoryName = "/item/5/";
								}
								File imageFile = new File(getFilesDir() + directoryName + map.get("item_image").toString());
								if (map.get("item_kind").toString().equals("4")) {
									imageFile = new File(getFilesDir() + directoryName + map.get("item_image").toString().replace(".png", "_1.png"));
								}
								Picasso.with(Harvest2Activity.this).load(imageFile).fit().centerInside().into(itemImageView);
							} catch (Exception e) {
							}
						} else {
							itemImageView.setImageResource(fileId);
						}

						nameTextView.setText(map.get("item_name").toString() + "(" + map.get("ine").toString() + "稲)");

						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
						// ine_use_date may be stored in decimal form, so it is parsed as a double
						// before being truncated to ms.
						Date date = new Date((long) Double.parseDouble(map.get("ine_use_date").toString()));
						descriptionTextView.setText(sdf.format(date) + " " + map.get("current_ine").toString() + "稲");
						return convertView;
					}

					public long getItemId(int i) {
						return i;
					}

					public Object getItem(int i) {
						return ineUseHistory.get(i);
					}

					public int getCount() {
						return ineUseHistory.size();
					}
				});

				View dialogCloseButton = dialog.findViewById(R.id.close_button);
				dialogCloseButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); // 外枠指定・背景透過
				dialog.show();
			}
		});

		// 官位をクリックした時の処理
		LinearLayout officeRankLinearLayout = (LinearLayout) findViewById(R.id.officeRankLinearLayout);
		// Offers rank history or the full rank list, handled under request code 111.
		officeRankLinearLayout.setOnClickListener(new LinearLayout.OnClickListener() {
			public void onClick(View src) {
				// 官位をクリックした時の処理

				new MyListDialogFragment.Builder(Harvest2Activity.this).title("官位").requestCode(111).items("これまでにもらった官位", "官位一覧").negative("キャンセル").show();
			}
		});

		// 人口をクリックした時の処理
		LinearLayout personCountLinearLayout = (LinearLayout) findViewById(R.id.personCountLinearLayout);
		// Offers the resident or famous-resident list, handled under request code 112.
		personCountLinearLayout.setOnClickListener(new LinearLayout.OnClickListener() {
			public void onClick(View src) {
				// 人口をクリックした時の処理

				new MyListDialogFragment.Builder(Harvest2Activity.this).title("村人・有名武将").requestCode(112).items("村人一覧", "有名武将一覧").negative("キャンセル").show();
			}
		});

		increaseItems = myojiSengoku2UserData.getIncreaseItems();
		// 1.肥料があるかチェックする。
		// 2.アイテム(使用期限)の効果をチェックする。
		itemEffect = 0.0;
		// Sums the speed bonus (effect "2"), checks for manure (effect "1") and sums the premium
		// bonus (effect "30"); items with other effect codes are ignored.
		for (int i = 0; i < increaseItems.size(); i++) {
			Map map = (Map) increaseItems.get(i);
			if (map.get("item_effect").toString().equals("2")) {
				// 加速
				itemEffect += (double) Double.parseDouble(map.get("item_effect_percent").toString());
			} else if (map.get("item_effect").toString().equals("1")) {
				// 肥料
				if (Long.parseLong(map.get("item_from").toString()) + (long) (11 * 3600 * 1000) < System.currentTimeMillis()) {
					// 有効化されてから11時間後
					hasManure = true;
				}
			} else if (map.get("item_effect").toString().equals("30")) {
				// 高級肥料
				premiumEffect += (double) Double.parseDouble(map.get("item_effect_percent").toString());
			}
		}

		// Read once here, so a storage cap gained while this screen is open is not seen until it
		// is rebuilt.
		maxIne = myojiSengoku2UserData.getMaxIne();

		FontFitTextView spouseNameTextView = (FontFitTextView) findViewById(R.id.spouseNameTextView);
		spouseNameTextView.setText("伴侶 " + (String) myojiSengoku2UserData.getDefaults("spouseName"));

		String spouseKind = myojiSengoku2UserData.getDefaults("spouseKind");
		String message = (String) settings.getString("nickname", "") + "さん" + "\n";
		// number is 0..3, so the rare message is picked with a chance of 1 in 4.
		int number = (int) (Math.random() * 4);
		String spouseSex = myojiSengoku2UserData.getDefaults("spouseSex");
		if (number == 0) {
			// 低確率で激レアメッセージが流れる。
			message += myojiSengoku2Data.getSpouseMessageRare(spouseSex);
		} else {
			message += myojiSengoku2Data.getSpouseMessageNormal(spouseSex);
		}
		TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
		messageTextView.setText(message);
		ImageView spouseImageView = (ImageView) findViewById(R.id.spouseImageView);
		if (spouseSex.equals("0")) {
			// (男性)
			spouseImageView.setImageResource(getResources().getIdentifier("spouse_man" + spouseKind, "drawable", getPackageName()));
		} else {
			// (女性)
			spouseImageView.setImageResource(getResources().getIdentifier("spouse_woman" + spouseKind, "drawable", getPackageName()));
		}

		// Once the seller flag is set, the item button keeps the seller image on every later
		// visit.
		if (settings.getBoolean("seller", false)) {
			Button itemButton2 = (Button) findViewById(R.id.itemButton);
			itemButton2.setBackgroundResource(R.drawable.button_item_seller);
		}

		// /////////////////////////////////////////
		// 畑の描画 //
		// /////////////////////////////////////////

		final float dp = getResources().getDisplayMetrics().density;

		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
		// One listener on the whole field handles both taps and swipes; the plant views themselves
		// have no listeners.
		frameLayout.setOnTouchListener(new TouchListener());

		// Saved faces, one char per slot: 0-4 for faces, d for damage and n for an empty slot; it
		// is empty on the first visit.
		String ineFace2 = settings.getString("ineFace2", "");
		String lastCommingUpTimeString = myojiSengoku2UserData.getDefaults("lastCommingUpTime2");
		// With no saved time, the current time is used, so no time has passed and nothing grows or
		// withers offline.
		if (lastCommingUpTimeString == null || lastCommingUpTimeString.length() == 0) {
			lastCommingUpTime = System.currentTimeMillis();
		} else {
			lastCommingUpTime = Long.parseLong(lastCommingUpTimeString);
		}

		// Full refill time is 30 x 7500 ms = 225,000 ms at no bonus; dividing by (100 +
		// itemEffect) and multiplying by 100 gives 22,500,000 / 100 = 225,000, or 150,000 with a
		// bonus of 50.
		double z = NUMBER_OF_INE * 7500 * 100; // 総量
		z = z / (100 + itemEffect);
		long a = System.currentTimeMillis() - lastCommingUpTime;
		// percent is the share of that time that has passed, e.g. 112,500 ms of 225,000 gives 50;
		// values over 100 are capped so each empty slot's refill roll below stays a probability.
		long percent = (a * 100) / (long) z;
		if (percent > 100) {
			percent = 100;
		}

		// Builds each slot: it decides the face and status, computes the grid position, and
		// creates and adds the view.
		for (int i = 0; i < NUMBER_OF_INE; i++) {

			Map map = new HashMap();
			// The first visit uses a fixed start pattern: slot 29 gets ine4, 10 and 20 get ine3,
			// 0, 5, 15 and 25 get ine2, and the rest get ine1, all visible.
			if (ineFace2 == null || ineFace2.length() == 0) {
				if (i == 29) {
					map.put("face", (String) "ine4");
				} else if (i == 10 || i == 20) {
					map.put("face", (String) "ine3");
				} else if (i == 0 || i == 5 || i == 15 || i == 25) {
					map.put("face", (String) "ine2");
				} else {
					map.put("face", (String) "ine1");
				}
				map.put("status", (String) "appear"); // appear, waiting, moving
				map.put("commingUpTime", System.currentTimeMillis());
			} else {
				// Each known char maps back to its face; n gives an empty slot with status waiting
				// and a time of 0.
				if (ineFace2.charAt(i) == '0') {
					map.put("face", (String) "ine0");
					map.put("status", (String) "appear");
					map.put("commingUpTime", lastCommingUpTime);
				} else if (ineFace2.charAt(i) == '1') {
					map.put("face", (String) "ine1");
					map.put("status", (String) "appear");
					map.put("commingUpTime", lastCommingUpTime);
				} else if (ineFace2.charAt(i) == '2') {
					map.put("face", (String) "ine2");
					map.put("status", (String) "appear");
					map.put("commingUpTime", lastCommingUpTime);
				} else if (ineFace2.charAt(i) == '3') {
					map.put("face", (String) "ine3");
					map.put("status", (String) "appear");
					map.put("commingUpTime", lastCommingUpTime);
				} else if (ineFace2.charAt(i) == '4') {
					map.put("face", (String) "ine4");
					map.put("status", (String) "appear");
					map.put("commingUpTime", lastCommingUpTime);
				} else if (ineFace2.charAt(i) == 'd') {
					map.put("face", (String) "damage");
					map.put("status", (String) "appear");
					map.put("commingUpTime", lastCommingUpTime);
				} else if (ineFace2.charAt(i) == 'n') {
					map.put("face", (String) "none");
					map.put("status", (String) "waiting");
					map.put("commingUpTime", 0);
				}

				// Without manure, the offline time decides withering: after 24 h every slot
				// becomes ine0, after 18 h each slot does so with a 75% chance and after 12 h with
				// a 50% chance; ine0 earns no points on harvest.
				if (hasManure == false && lastCommingUpTime + 24 * 3600 * 1000 < System.currentTimeMillis()) {
					map.put("face", (String) "ine0");
					map.put("status", (String) "appear");
					map.put("commingUpTime", lastCommingUpTime + 24 * 3600 * 1000);
				} else if (hasManure == false && lastCommingUpTime + 18 * 3600 * 1000 < System.currentTimeMillis()) {
					if (Math.random() < 0.75) {
						map.put("face", (String) "ine0");
						map.put("status", (String) "appear");
						map.put("commingUpTime", lastCommingUpTime + 18 * 3600 * 1000);
					}
				} else if (hasManure == false && lastCommingUpTime + 12 * 3600 * 1000 < System.currentTimeMillis()) {
					if (Math.random() < 0.5) {
						map.put("face", (String) "ine0");
						map.put("status", (String) "appear");
						map.put("commingUpTime", lastCommingUpTime + 12 * 3600 * 1000);
					}
				} else if (ineFace2.charAt(i) == 'n') {
					// Only when no withering applied does each empty slot refill with a chance of
					// percent, e.g. 50% after half the refill time.
					if (Math.random() * 100 < percent) {

						// Rarity roll on 0..99: with spouseKind "1" and no premium, below 88 gives
						// ine1 and below 98 gives ine2, and the last 2% splits 2:1 between ine3
						// and ine4; a premium of 100 moves the thresholds to 76 and 96. Other
						// spouses use 94 and 99, which a premium of 100 moves to 88 and 98.
						int number2 = (int) (Math.random() * 100);
						if (myojiSengoku2UserData.getDefaults("spouseKind").equals("1")) {
							if (number2 < (88 - premiumEffect * 12 / 100)) {
								map.put("face", (String) "ine1");
							} else if (number2 < (98 - premiumEffect * 2 / 100)) {
								map.put("face", (String) "ine2");
							} else if (Math.random() * 3 < 2) {
								map.put("face", (String) "ine3");
							} else {
								map.put("face", (String) "ine4");
							}
						} else {
							if (number2 < (94 - premiumEffect * 6 / 100)) {
								map.put("face", (String) "ine1");
							} else if (number2 < (99 - premiumEffect * 1 / 100)) {
								map.put("face", (String) "ine2");
							} else if (Math.random() * 3 < 2) {
								map.put("face", (String) "ine3");
							} else {
								map.put("face", (String) "ine4");
							}
						}
						map.put("status", "appear");
						map.put("commingUpTime", System.currentTimeMillis());
					}
				}
			}
			// Four staggered rows spaced 35dp apart (25dp x 1.4): slots 0-7 at y 55dp, 8-14 at
			// 95dp, 15-22 at 135dp and 23-29 at 175dp, with the odd rows shifted 10dp right; e.g.
			// slot 10 sits at x 120dp, y 95dp.
			if (i < 8) {
				map.put("x", (int) (float) (40 * dp + i * 25 * dp * 1.4));
				map.put("y", (int) (55 * dp));
			} else if (i < 15) {
				map.put("x", (int) (50 * dp + (i - 8) * 25 * dp * 1.4));
				map.put("y", (int) (95 * dp));
			} else if (i < 23) {
				map.put("x", (int) (40 * dp + (i - 15) * 25 * dp * 1.4));
				map.put("y", (int) (135 * dp));
			} else {
				map.put("x", (int) (50 * dp + (i - 23) * 25 * dp * 1.4));
				map.put("y", (int) (175 * dp));
			}

			// Every slot gets a view even when empty; it starts with the ine0 image and stays
			// invisible until shown.
			Bitmap ineBitmap = ine0Bitmap;
			ImageView ineImageView = new ImageView(Harvest2Activity.this);
			ineImageView.setImageBitmap(ineBitmap);
			// Ids 1000+i keep the slot views apart from each other.
			ineImageView.setId(1000 + i);
			ineImageView.setVisibility(View.INVISIBLE);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ine0Bitmap.getWidth(), ine0Bitmap.getHeight());
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			// x and y become top-left margins in pixels, and the touch hit test reads the same
			// values.
			layoutParams.setMargins((Integer) Integer.parseInt(map.get("x").toString()), (Integer) Integer.parseInt(map.get("y").toString()), 0, 0);
			ineImageView.setLayoutParams(layoutParams);
			map.put("ineImageView", ineImageView);
			frameLayout.addView(ineImageView);
			ineImageView.bringToFront();

			// Faces with no branch here (ine0, damage) keep the default ine0 image while still
			// being shown.
			if (map.get("status").equals("appear")) {
				if (map.get("face").equals("ine1")) {
					ineImageView.setImageBitmap(ine1Bitmap);
				} else if (map.get("face").equals("ine2")) {
					ineImageView.setImageBitmap(ine2Bitmap);
				} else if (map.get("face").equals("ine3")) {
					ineImageView.setImageBitmap(ine3Bitmap);
				} else if (map.get("face").equals("ine4")) {
					ineImageView.setImageBitmap(ine4Bitmap);
				}

				ineImageView.setVisibility(View.VISIBLE);
				// The rise lifts the view 25dp above its margin, so it sits above the y kept in
				// the map.
				final ObjectAnimator animation = ObjectAnimator.ofFloat(ineImageView, "translationY", -25 * dp);
				animation.setDuration(1000);
				animation.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animator) {

					}
				});
				animation.start();
			}
			ine.add(map);
		}

		// --------------------------------------------------------------------------------------

		String faceString = "";
		// Saves the restored field at once: any slot not in "appear" and any face other than
		// ine0-ine4 is written as n, which turns damage into an empty slot.
		for (int i = 0; i < NUMBER_OF_INE; i++) {
			if (ine.get(i).get("status").toString().equals("appear") == false) {
				faceString += "n";
			} else if (ine.get(i).get("face").toString().equals("ine0")) {
				faceString += "0";
			} else if (ine.get(i).get("face").toString().equals("ine1")) {
				faceString += "1";
			} else if (ine.get(i).get("face").toString().equals("ine2")) {
				faceString += "2";
			} else if (ine.get(i).get("face").toString().equals("ine3")) {
				faceString += "3";
			} else if (ine.get(i).get("face").toString().equals("ine4")) {
				faceString += "4";
			} else {
				faceString += "n";
			}
		}

		// The saved time is the old spawn time, not now, so a quick return keeps the same offline
		// progress.
		myojiSengoku2UserData.insertDefaults("lastCommingUpTime2", Long.toString(lastCommingUpTime));

		editor.putString("ineFace2", faceString);
		editor.commit();

		// チュートリアルの表示
		if (settings.getBoolean("isTutorial", false) == true && settings.getInt("tutorialScene", 0) == 2) {
			// Tutorial step 2 shows the field help once, then moves to step 3 and starts the arrow
			// animation.
			StringBuilder sb = new StringBuilder();
			sb.append("水田画面では、稲を刈り取ることができます。\n");
			sb.append("\n");
			sb.append("水田に稲が生えてきたら、タップしたりスワイプすると刈り取ることができます。\n");
			sb.append("稲を刈り取ると、稲ポイントが増えていきます。\n");
			sb.append("普通の稲は1つ1稲ポイントですが、ときどき珍しい稲も生えてきます。\n");
			sb.append("銀の稲は10、金の稲は20、プラチナ稲は100稲ポイントになります。\n");
			sb.append("なお、稲を長期間放っておくと、稲が枯れてしまいます。枯れた稲はポイントになりませんのでご注意ください。\n");
			sb.append("\n");
			sb.append("まずは1000稲になるまで刈り取ってみましょう。\n");
			new MyDialogFragment.Builder(this).title("チュートリアル2").message(sb.toString()).requestCode(100).positive("OK").show();

			editor.putInt("tutorialScene", 3);
			editor.commit();

			(findViewById(R.id.tutorialArrowImageView)).setVisibility(View.VISIBLE);
			AnimationDrawable frameAnimation = (AnimationDrawable) (findViewById(R.id.tutorialArrowImageView).getBackground());
			frameAnimation.start();
		}

		ImageView itemImageView = (ImageView) findViewById(R.id.itemImageView);
		itemImageView.setOnClickListener(itemListListener);

		// update() starts after 2 s and runs every 500 ms; update2() starts after 1 s and runs
		// every 10 s. Both timers are daemon timers and are cancelled in onDestroy.
		timerTask = new MyTimerTask();
		mTimer = new Timer(true);
		mTimer.schedule(timerTask, (long) 2000, (long) 500);

		timerTask2 = new MyTimerTask2();
		mTimer2 = new Timer(true);
		mTimer2.schedule(timerTask2, (long) 1000, (long) 10000);
	}

	/**
	 * Runs on the timer thread and only posts update() to the main thread.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			mHandler.post(new Runnable() {
				public void run() {
					update();
				}
			});
		}
	}

	/**
	 * Harvests every visible plant under the finger on DOWN and MOVE events, so one swipe can cut
	 * several plants.
	 */
	private class TouchListener implements View.OnTouchListener {

		@SuppressLint("NewApi")
		public boolean onTouch(View v, MotionEvent e) {
			float dp = getResources().getDisplayMetrics().scaledDensity;

			switch (e.getAction()) {
			// DOWN and MOVE share one path; UP and any other action do nothing.
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				int x = (int) e.getX();
				int y = (int) e.getY();

				for (int i = 0; i < NUMBER_OF_INE; i++) {
					Map map = ine.get(i);
					// Only plants in "appear" can be hit; ones still rising or already being
					// harvested are skipped.
					if (map.get("status").toString().equals("appear")) {
						// The hit box spans the bitmap width to the right of x and the bitmap
						// height above y, which is the area the raised view covers.
						if (Integer.parseInt(map.get("x").toString()) < x && x < Integer.parseInt(map.get("x").toString()) + ine0Bitmap.getWidth()) {
							if (Integer.parseInt(map.get("y").toString()) > y && y > Integer.parseInt(map.get("y").toString()) - ine0Bitmap.getHeight()) {
								// 稲

								try {
									// Playback is skipped when sound is off or the player failed
									// to load; any error is printed and the harvest still goes on.
									AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
									am.getRingerMode();
									if (shortSound != null && settings.getString("music", "1").equals("1")) {
										// 音声が読み込まれていて、音楽設定がオンの場合のみ再生する
										shortSound.start();

										shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
											@Override
											public void onCompletion(MediaPlayer mp) {
											}
										});
									}
								} catch (Exception e2) {
									e2.printStackTrace();
								}

								long currentTimeMillis = System.currentTimeMillis();
								// A harvest resets the spawn clock, so update() waits a full
								// interval again before the next plant.
								lastCommingUpTime = currentTimeMillis;

								ImageView tawaraImageView = (ImageView) findViewById(R.id.tawaraImageView);
								// The target x is the horizontal center of the destination view,
								// in its parent's coordinates.
								int tawaraX = tawaraImageView.getLeft() + tawaraImageView.getWidth() / 2;
								int locations[] = new int[2];
								tawaraImageView.getLocationOnScreen(locations);

								ImageView ineImageView = (ImageView) map.get("ineImageView");

								// The translation moves the plant from its current x to that
								// center and up by 400 plus its row y in pixels, both over 500 ms.
								ObjectAnimator objAnimationX = ObjectAnimator.ofFloat(ineImageView, "translationX", tawaraX - ineImageView.getX());
								ObjectAnimator objAnimationY = ObjectAnimator.ofFloat(ineImageView, "translationY", -400 - Integer.parseInt(map.get("y").toString()));

								AnimatorSet animSet = new AnimatorSet();
								animSet.playTogether(objAnimationX, objAnimationY);
								animSet.setDuration(500);
								// The slot index is copied into a final so the end listener
								// updates the right slot.
								final int ii = i;
								animSet.addListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										// Once the flight ends, the slot is empty and hidden and
										// is moved back to its grid position, ready for update()
										// to reuse it.
										ine.get(ii).put("status", "waiting");
										ine.get(ii).put("commingUpTime", 0);

										ImageView ineImageView = (ImageView) ine.get(ii).get("ineImageView");
										ineImageView.setVisibility(View.INVISIBLE);

										// 元の位置に戻す。
										ineImageView.animate().x(Integer.parseInt(ine.get(ii).get("x").toString()))
												.y(Integer.parseInt(ine.get(ii).get("y").toString()));

										// With no storage (maxIne under 1000), nothing is added
										// once 1000 points are held; the check runs before the
										// add, so 999 plus a 100-point plant still gives 1099.
										if (maxIne < 1000 && inePoints >= 1000) {
											// 米蔵がない場合、1000稲以上は貯められない。
										} else {

											// ine1 gives 1, ine2 10, ine3 20 and ine4 100 points;
											// only the first three update missions, and every
											// counted harvest is logged.
											if (ine.get(ii).get("face").toString().equals("ine2")) {
												inePoints += 10;
												myojiSengoku2UserData.updateMission(2);
											} else if (ine.get(ii).get("face").toString().equals("ine3")) {
												inePoints += 20;
												myojiSengoku2UserData.updateMission(3);
											} else if (ine.get(ii).get("face").toString().equals("ine4")) {
												inePoints += 100;
											} else if (ine.get(ii).get("face").toString().equals("ine1")) {
												inePoints += 1;
												myojiSengoku2UserData.updateMission(1);
											}
											myojiSengoku2UserData.insertIneHistory(ine.get(ii).get("face").toString());
										}

										// The face is cleared only after points are counted, so
										// the sums above still see the harvested face.
										ine.get(ii).put("face", "none");

										FontFitTextView ineTextView = (FontFitTextView) findViewById(R.id.ineTextView);
										ineTextView.setText(inePoints + "稲");

										// Points are saved on every harvest, so they survive a
										// sudden exit.
										IneCrypt.setInePoints(Harvest2Activity.this, inePoints);

										// Tutorial step 3 moves to step 4 the first time points
										// reach 1000 and swaps the guide arrows.
										if (settings.getBoolean("isTutorial", false) == true && settings.getInt("tutorialScene", 0) == 3 && inePoints >= 1000L) {
											// チュートリアルシーン
											// 1000稲貯まった場合
											StringBuilder sb = new StringBuilder();
											sb.append("1000稲貯まりました。\n");
											sb.append("\n");
											sb.append("1000稲以上の稲を貯めるには、村に「米蔵」が必要です。\n");
											sb.append("ではさっそく米蔵を建ててみましょう。\n");
											sb.append("\n");
											sb.append("水田下の赤い「アイテム」をタップし、「商人から購入」を選んでください。\n");
											new MyDialogFragment.Builder(Harvest2Activity.this).title("チュートリアル3").message(sb.toString())
													.requestCode(100).positive("OK").show();

											editor.putInt("tutorialScene", 4);
											editor.commit();
											(findViewById(R.id.tutorialArrow2ImageView)).setVisibility(View.VISIBLE);
											AnimationDrawable frameAnimation = (AnimationDrawable) (findViewById(R.id.tutorialArrow2ImageView).getBackground());

											frameAnimation.start();

											(findViewById(R.id.tutorialArrowImageView)).setVisibility(View.GONE);
										}

										// Re-saves the field with the cleared slot; here only the
										// face decides the char, so ine0-ine4 keep their digit and
										// anything else becomes n.
										String faceString = "";
										for (int i = 0; i < NUMBER_OF_INE; i++) {
											if (ine.get(i).get("face").toString().equals("ine0")) {
												faceString += "0";
											} else if (ine.get(i).get("face").toString().equals("ine1")) {
												faceString += "1";
											} else if (ine.get(i).get("face").toString().equals("ine2")) {
												faceString += "2";
											} else if (ine.get(i).get("face").toString().equals("ine3")) {
												faceString += "3";
											} else if (ine.get(i).get("face").toString().equals("ine4")) {
												faceString += "4";
											} else {
												faceString += "n";
											}
										}
										// The spawn clock is reset again at the end of the flight,
										// half a second after the reset made on touch.
										lastCommingUpTime = System.currentTimeMillis();

										myojiSengoku2UserData.insertDefaults("lastCommingUpTime2", Long.toString(lastCommingUpTime));
										editor.putString("ineFace2", faceString);
										editor.commit();
									}
								});
								animSet.start();

								// Marking the plant "moving" right away stops later MOVE events
								// from harvesting it twice during the flight.
								map.put("status", "moving");
								map.put("commingUpTime", System.currentTimeMillis());
								try {
									// Overwrites ineFace2.txt in private storage with the face
									// string that update() last built.
									FileOutputStream fileOutputStream = openFileOutput("ineFace2.txt", MODE_PRIVATE);
									PrintWriter printWriter = null;
									printWriter = new PrintWriter(new OutputStreamWriter(fileOutputStream, "UTF-8"));
									printWriter.append(ineFace);
									printWriter.close();
									printWriter = null;
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				break;
			default:
				break;
			}
			// Returning true consumes the DOWN event, which keeps the MOVE events of the same
			// swipe coming to this listener.
			return true;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ImageView backImageView = (ImageView) findViewById(R.id.backImageView);
		int viewWidth = backImageView.getWidth();
		// The background keeps a 1125:2436 ratio from its current width, e.g. a width of 1080
		// gives 1080 x 2436 / 1125 = 2338 after integer division.
		int viewHeight = viewWidth * 2436 / 1125;

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.setMargins(0, 0, 0, 0);
		backImageView.setLayoutParams(layoutParams);
		backImageView.invalidate();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the field and spawn time before leaving; only the face decides each char here, so a
	 * plant still flying to the bale is saved with its face.
	 */
	@Override
	protected void onPause() {
		String faceString = "";
		for (int i = 0; i < NUMBER_OF_INE; i++) {
			if (ine.get(i).get("face").toString().equals("ine0")) {
				faceString += "0";
			} else if (ine.get(i).get("face").toString().equals("ine1")) {
				faceString += "1";
			} else if (ine.get(i).get("face").toString().equals("ine2")) {
				faceString += "2";
			} else if (ine.get(i).get("face").toString().equals("ine3")) {
				faceString += "3";
			} else if (ine.get(i).get("face").toString().equals("ine4")) {
				faceString += "4";
			} else {
				faceString += "n";
			}
		}

		myojiSengoku2UserData.insertDefaults("lastCommingUpTime2", Long.toString(lastCommingUpTime));
		editor.putString("ineFace2", faceString);
		editor.commit();

		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Stops both timers before releasing the sounds, so no queued tick starts a new action after
	 * teardown; the players are nulled so the touch check skips playback.
	 */
	@Override
	public void onDestroy() {
		mTimer.cancel();
		mTimer2.cancel();
		if (shortSound != null) {
			shortSound.release();
			shortSound = null;
		}
		if (shortSound2 != null) {
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}

	public void onMyDialogCancelled(int requestCode, Bundle bundle) {

	}

	public void onMyDialogSucceeded(int requestCode, int whatWhich, Bundle bundle) {
		super.onMyDialogSucceeded(requestCode, whatWhich, bundle);

		// Only the title confirmation (101) is handled here; it finishes this activity after
		// starting the title screen.
		if (requestCode == 101) {
			if (whatWhich == Dialog.BUTTON_POSITIVE) {
				Intent intent = new Intent(Harvest2Activity.this, TopActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	public void onMyListDialogCancelled(int requestCode, Bundle bundle) {

	}

	public void onMyListDialogSucceeded(int requestCode, int which, Bundle bundle) {
		super.onMyListDialogSucceeded(requestCode, which, bundle);

		// Request 111 comes from the rank menu: 0 shows the ranks this player has received and 1
		// shows all ranks.
		if (requestCode == 111) {
			// 官位ボタンを押した時の処理

			if (which == 0) {
				// これまでにもらった官位

				float dp = getResources().getDisplayMetrics().density;

				// The history is read once when the dialog opens, and the adapter indexes into
				// this list.
				final List officeRankHistory = myojiSengoku2UserData.getOfficeRankHistory();

				Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.spouse_dialog);

				FontSetTextView title = (FontSetTextView) dialog.findViewById(R.id.title);
				title.setText("官位の記録");

				ListView listView = (ListView) dialog.findViewById(R.id.listView);
				listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null));
				listView.setDividerHeight((int) (6 * dp));

				final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				listView.setAdapter(new BaseAdapter() {
					public View getView(int i, View view, ViewGroup viewGroup) {
						View convertView = layoutInflater.inflate(R.layout.own_office_rank_list, null);
						ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
						net.obdefen.util.widget.FontFitTextView nameTextView = (net.obdefen.util.widget.FontFitTextView) convertView.findViewById(R.id.nameTextView);
						net.obdefen.util.widget.FontFitTextView descriptionTextView = (net.obdefen.util.widget.FontFitTextView) convertView.findViewById(R.id.descriptionTextView);

						Map map = (Map) officeRankHistory.get(i);

						// 官位ID
						int rankInfoId = Integer.parseInt(map.get("office_rank").toString());
						// Ranks 293 to 301 have their own images, with 293 and 294 sharing one;
						// every other rank uses the common image tinted with the "color" hex from
						// the rank table.
						if (rankInfoId == 293 || rankInfoId == 294) {
							imageView.setImageResource(R.drawable.office_rank293);
						} else if (rankInfoId == 295) {
							imageView.setImageResource(R.drawable.office_rank295);
						} else if (rankInfoId == 296) {
							imageView.setImageResource(R.drawable.office_rank296);
						} else if (rankInfoId == 297) {
							imageView.setImageResource(R.drawable.office_rank297);
						} else if (rankInfoId == 298) {
							imageView.setImageResource(R.drawable.office_rank298);
						} else if (rankInfoId == 299) {
							imageView.setImageResource(R.drawable.office_rank299);
						} else if (rankInfoId == 300) {
							imageView.setImageResource(R.drawable.office_rank300);
						} else if (rankInfoId == 301) {
							imageView.setImageResource(R.drawable.office_rank301);
						} else {
							// 共通の画像に官位の色を背景色として付ける
							imageView.setImageResource(R.drawable.office_rank);
							Map officeRankInfoMap = myojiSengoku2Data.getByRankInfo(rankInfoId);
							imageView.setBackgroundColor(android.graphics.Color.parseColor("#" + officeRankInfoMap.get("color").toString()));
						}
						// 官位名
						nameTextView.setText(map.get("office_rank_name").toString());
						// 取得日時
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
						// The date may be stored in decimal form, so it is parsed as a double and
						// truncated to ms.
						Date date = new Date((long) Double.parseDouble(map.get("office_rank_date").toString()));
						descriptionTextView.setText("取得日:" + sdf.format(date));
						return convertView;
					}

					public long getItemId(int i) {
						return i;
					}

					public Object getItem(int i) {
						return officeRankHistory.get(i);
					}

					public int getCount() {
						return officeRankHistory.size();
					}
				});

				View dialogCloseButton = dialog.findViewById(R.id.close_button);
				dialogCloseButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); // 外枠指定・背景透過
				dialog.show();

			} else if (which == 1) {
				// 官位一覧

				float dp = getResources().getDisplayMetrics().density;

				// Lists every rank from the game data, using the same image rules as the history,
				// keyed by "rank".
				final List allOfficeRank = myojiSengoku2Data.getAllOfficeRank();

				Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.spouse_dialog);

				FontSetTextView title = (FontSetTextView) dialog.findViewById(R.id.title);
				title.setText("官位一覧");

				ListView listView = (ListView) dialog.findViewById(R.id.listView);
				listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null));
				listView.setDividerHeight((int) (6 * dp));

				final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				listView.setAdapter(new BaseAdapter() {
					public View getView(int i, View view, ViewGroup viewGroup) {
						View convertView = layoutInflater.inflate(R.layout.office_rank_list, null);
						ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
						net.obdefen.util.widget.FontFitTextView nameTextView = (net.obdefen.util.widget.FontFitTextView) convertView.findViewById(R.id.nameTextView);

						Map map = (Map) allOfficeRank.get(i);

						int rankInfoId = Integer.parseInt(map.get("rank").toString());
						if (rankInfoId == 293 || rankInfoId == 294) {
							imageView.setImageResource(R.drawable.office_rank293);
						} else if (rankInfoId == 295) {
							imageView.setImageResource(R.drawable.office_rank295);
						} else if (rankInfoId == 296) {
							imageView.setImageResource(R.drawable.office_rank296);
						} else if (rankInfoId == 297) {
							imageView.setImageResource(R.drawable.office_rank297);
						} else if (rankInfoId == 298) {
							imageView.setImageResource(R.drawable.office_rank298);
						} else if (rankInfoId == 299) {
							imageView.setImageResource(R.drawable.office_rank299);
						} else if (rankInfoId == 300) {
							imageView.setImageResource(R.drawable.office_rank300);
						} else if (rankInfoId == 301) {
							imageView.setImageResource(R.drawable.office_rank301);
						} else {
							imageView.setImageResource(R.drawable.office_rank);
							Map officeRankInfoMap = myojiSengoku2Data.getByRankInfo(rankInfoId);
							imageView.setBackgroundColor(android.graphics.Color.parseColor("#" + officeRankInfoMap.get("color").toString()));
						}
						nameTextView.setText(map.get("name").toString());

						return convertView;
					}

					public long getItemId(int i) {
						return i;
					}

					public Object getItem(int i) {
						return allOfficeRank.get(i);
					}

					public int getCount() {
						return allOfficeRank.size();
					}
				});

				View dialogCloseButton = dialog.findViewById(R.id.close_button);
				dialogCloseButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); // 外枠指定・背景透過
				dialog.show();
			}

		} else if (requestCode == 112) {
			// Request 112 opens the resident list (0) or the famous-resident list (1) and finishes
			// this screen.
			if (which == 0) {
				Intent intent = new Intent(Harvest2Activity.this, ResidentListActivity.class);
				startActivity(intent);
				finish();
			} else if (which == 1) {
				Intent intent = new Intent(Harvest2Activity.this, FamousResidentListActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Fetches the notice list in the background, downloads the first notice's image and then shows
	 * or hides the info button on the main thread.
	 */
	void getInformationList() {

		// -------------------------------------------------------------------
		// 運営からのお知らせ取得
		// -------------------------------------------------------------------
		new AsyncTask<Void, Void, Void>() {
			String result;
			Bitmap bitmap;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The list is fetched over HTTPS from a fixed path on the configured server.
					String url = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiSengoku2Web/informationListJSON.htm";

					// urlへのリクエスト
					HttpGet request = new HttpGet(url);
					HttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(request);

					// HTTPステータスコードが200:成功以外の場合は例外を投げる。
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						// Any status other than 200 goes to the empty catch, leaving
						// informationList as it was.
						throw new Exception("");
					}

					result = EntityUtils.toString(response.getEntity(), "UTF-8");
					// An empty body or the literal "fail" leaves the list unchanged.
					if (result == null || result.length() == 0 || result.equals("fail")) {
					} else {
						informationList = parseInformationListJSON(result);
						if (informationList == null || informationList.size() == 0) {
						} else {
							Map map = (Map) informationList.get(0);

							// Picasso's get() blocks, which is only allowed here because this runs
							// off the main thread; it loads the first notice's image for the
							// button.
							bitmap = Picasso
									.with(Harvest2Activity.this)
									.load(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/informationImages/"
											+ map.get("informationId").toString() + ".png").get();
						}
					}
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void dummy) {
				try {
					Button infoButton = (Button) findViewById(R.id.infoButton);
					// With no notices the button is hidden; otherwise it shows the first notice's
					// image and opens that notice.
					if (informationList == null || informationList.size() == 0) {
						infoButton.setVisibility(View.GONE);
					} else {
						final int informationId = Integer.parseInt(((Map) informationList.get(0)).get("informationId").toString());

						infoButton.setVisibility(View.VISIBLE);

						// If the image download failed, bitmap is null and the button gets an
						// empty drawable but still works.
						Drawable drawable = new BitmapDrawable(bitmap);
						infoButton.setBackgroundDrawable(drawable);
						infoButton.setOnClickListener(new Button.OnClickListener() {
							public void onClick(View src) {
								// インフォボタンを押したときの処理

								infoDetail(informationId);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();

	}

	// お知らせ一覧のJSONをパースする。
	public List<Map<String, Object>> parseInformationListJSON(String jsonString) {

		// Each entry keeps informationId as an int and title and validFrom as strings; a JSON
		// error stops the loop and returns the entries parsed so far, so bad input gives an empty
		// or partial list.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			for (int i = 0; i < jsonArray.length(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("informationId", jsonArray.getJSONObject(i).getInt("informationId"));
				map.put("title", jsonArray.getJSONObject(i).getString("title"));
				map.put("validFrom", jsonArray.getJSONObject(i).getString("validFrom"));
				list.add(map);
			}
		} catch (JSONException ex) {
		}
		return list;
	}

	/**
	 * Fetches one notice by id in the background, then shows its title, date, image and HTML
	 * contents in a WebView dialog.
	 */
	void infoDetail(final int informationId) {
		// 運営からのお知らせ取得
		new AsyncTask<Void, Void, Void>() {
			String result;
			Map info = new HashMap();

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					String url = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiSengoku2Web/informationJSON.htm?";
					List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
					urlParams.add(new BasicNameValuePair("informationId", Integer.toString(informationId)));
					// The id is added as a URL-encoded query parameter after the "?" already in
					// the base URL.
					url += URLEncodedUtils.format(urlParams, "UTF-8");

					HttpGet request = new HttpGet(url);
					HttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(request);

					// HTTPステータスコードが200:成功以外の場合は例外を投げる。
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new Exception("");
					}

					result = EntityUtils.toString(response.getEntity(), "UTF-8");
					// On "fail" or an empty body, info stays empty and the error shows up only
					// later in onPostExecute.
					if (result == null || result.length() == 0 || result.equals("fail")) {
					} else {
						JSONObject json = new JSONObject(result);

						info.put("informationId", json.getInt("informationId"));
						info.put("title", json.getString("title"));
						info.put("contents", json.getString("contents"));
						// validFrom comes as a string of epoch ms and is stored already formatted
						// as yyyy/MM/dd HH:mm.
						Date date = new Date(Long.parseLong(json.getString("validFrom")));
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
						info.put("validFrom", sdf.format(date));
					}
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void dummy) {
				try {
					final Dialog dialog = new Dialog(Harvest2Activity.this);
					dialog.setContentView(R.layout.info_detail_dialog);

					WebView webView = (WebView) dialog.findViewById(R.id.webView);
					webView.getSettings().setJavaScriptEnabled(true);
					// String.valueOf turns missing keys into the text "null" instead of throwing.
					String title = String.valueOf(info.get("title"));
					String validFrom = String.valueOf(info.get("validFrom"));
					// When the fetch failed, info has no informationId, so this toString throws;
					// the catch prints the trace and no dialog is shown.
					String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/informationImages/"
							+ info.get("informationId").toString() + ".png";
					// The page is built from the title, the date right-aligned, the image centered
					// at 80% width, a rule and the contents appended as raw HTML.
					webView.loadDataWithBaseURL(null, "<h3>" + title + "</h3><div style='text-align:right;width:100%;'>" + validFrom + "</div><div style='text-align:center;'><img src='" + url + "' width='80%' /></div><hr />" + info.get("contents"), "text/html", "utf-8", null);

					View dialogCloseButton = dialog.findViewById(R.id.close_button);
					dialogCloseButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); // 外枠指定・背景透過
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/*
	 * 稲の出現処理
	 */
	void update() {
		long currentTimeMillis = System.currentTimeMillis();

		// The spawn interval is 750000 / (100 + itemEffect) ms: 7500 ms with no bonus, 5000 ms
		// with 50 and 1875 ms with 300.
		double i = 750000.0 / (100 + itemEffect);
		// At most one plant appears per tick, and only when a full interval has passed since the
		// last spawn or harvest.
		if (currentTimeMillis > lastCommingUpTime + (long) i) {
			ineFace = "";
			// Builds the slot string to find empty slots; any face other than ine0-ine4 counts as
			// empty (n).
			for (int i2 = 0; i2 < NUMBER_OF_INE; i2++) {
				if (ine.get(i2).get("face").toString().equals("ine0")) {
					ineFace += "0";
				} else if (ine.get(i2).get("face").toString().equals("ine1")) {
					ineFace += "1";
				} else if (ine.get(i2).get("face").toString().equals("ine2")) {
					ineFace += "2";
				} else if (ine.get(i2).get("face").toString().equals("ine3")) {
					ineFace += "3";
				} else if (ine.get(i2).get("face").toString().equals("ine4")) {
					ineFace += "4";
				} else {
					ineFace += "n";
				}
			}

			// A full field spawns nothing, and lastCommingUpTime stays old, so the first harvest
			// afterwards resets it.
			if (!ineFace.contains("n")) {
				// ineFaceに空白がなければ何もしない
				return;
			}

			// 稲の湧いてくる位置を繰り返し、次の稲が撒ける位置を探す。空白があるはずなので、繰り返し処理は必ず終了する。
			// 空白のところにランダムで決める。
			int j = 0;
			// Random probing only ends on an n; the check above ensures at least one exists. The
			// literal 30 must match NUMBER_OF_INE.
			do {
				j = (int) (Math.random() * 30);
			} while (ineFace.charAt(j) != 'n');

			ImageView ineImageView = (ImageView) ine.get(j).get("ineImageView");

			ineImageView.setVisibility(View.VISIBLE);
			// The view is lifted by its own height over 1 s, which places it in the area the touch
			// hit box covers.
			final ObjectAnimator animation = ObjectAnimator.ofFloat(ineImageView, "translationY", -ineImageView.getHeight());
			animation.setDuration(1000);
			final int ii = j;
			animation.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animator) {
					// The plant becomes touchable only when the rise finishes.
					ine.get(ii).put("status", (String) "appear"); // appear, waiting, moving
				}
			});
			animation.start();

			// Same rarity table as in onCreate's offline refill: with spouseKind "1" the
			// thresholds are 88/98 minus 12% and 2% of premiumEffect, otherwise 94/99 minus 6% and
			// 1%.
			int number = (int) (Math.random() * 100);
			if (myojiSengoku2UserData.getDefaults("spouseKind").equals("1")) {
				if (number < (88 - premiumEffect * 12 / 100)) {
					ineImageView.setImageBitmap(ine1Bitmap);
					ine.get(j).put("face", (String) "ine1");
				} else if (number < (98 - premiumEffect * 2 / 100)) {
					ineImageView.setImageBitmap(ine2Bitmap);
					ine.get(j).put("face", (String) "ine2");
				} else if (Math.random() * 3 < 2) {
					ineImageView.setImageBitmap(ine3Bitmap);
					ine.get(j).put("face", (String) "ine3");
				} else {
					ineImageView.setImageBitmap(ine4Bitmap);
					ine.get(j).put("face", (String) "ine4");
				}
			} else {
				if (number < (94 - premiumEffect * 6 / 100)) {
					ineImageView.setImageBitmap(ine1Bitmap);
					ine.get(j).put("face", (String) "ine1");
				} else if (number < (99 - premiumEffect * 1 / 100)) {
					ineImageView.setImageBitmap(ine2Bitmap);
					ine.get(j).put("face", (String) "ine2");
				} else if (Math.random() * 3 < 2) {
					ineImageView.setImageBitmap(ine3Bitmap);
					ine.get(j).put("face", (String) "ine3");
				} else {
					ineImageView.setImageBitmap(ine4Bitmap);
					ine.get(j).put("face", (String) "ine4");
				}
			}
			// The plant is marked moving while it rises, so it cannot be harvested yet.
			ine.get(j).put("status", (String) "moving"); // 出現アニメーション中はmoving
			ine.get(j).put("commingUpTime", currentTimeMillis);
			// Moving the spawn clock here spaces spawns one interval apart.
			lastCommingUpTime = currentTimeMillis;
		}

		// The field is saved on every tick, spawn or not, so a kill of the process loses at most
		// 500 ms of state.
		String faceString = "";
		for (int i2 = 0; i2 < NUMBER_OF_INE; i2++) {
			if (ine.get(i2).get("face").toString().equals("ine0")) {
				faceString += "0";
			} else if (ine.get(i2).get("face").toString().equals("ine1")) {
				faceString += "1";
			} else if (ine.get(i2).get("face").toString().equals("ine2")) {
				faceString += "2";
			} else if (ine.get(i2).get("face").toString().equals("ine3")) {
				faceString += "3";
			} else if (ine.get(i2).get("face").toString().equals("ine4")) {
				faceString += "4";
			} else {
				faceString += "n";
			}
		}

		editor.putString("ineFace2", faceString);
		editor.commit();
	}

	/**
	 * Runs on the timer thread and only posts update2() to the main thread.
	 */
	class MyTimerTask2 extends TimerTask {
		@Override
		public void run() {
			mHandler2.post(new Runnable() {
				public void run() {
					update2();
				}
			});
		}
	}

	/**
	 * Every 10 s it may turn on the seller and recomputes item bonuses and the item display from
	 * the current active items.
	 */
	void update2() {
		// Each tick picks a new random delay of 2 to 9 whole minutes ((int)(0..7.99 + 2)) and
		// compares it with the time since bootTime; once it is exceeded, the flag is saved and
		// never checked again.
		if (settings.getBoolean("seller", false) == false) {
			long bootTime = settings.getLong("bootTime", 0);
			// 起動から2〜9分後に商人が現れる
			int ms = (int) (Math.random() * 8 + 2) * 60 * 1000;
			if (bootTime + ms < System.currentTimeMillis()) {
				Button itemButton = (Button) findViewById(R.id.itemButton);
				itemButton.setBackgroundResource(R.drawable.button_item_seller);
				editor.putBoolean("seller", true);
				editor.commit();
			}
		}

		increaseItems = myojiSengoku2UserData.getIncreaseItems();

		ImageView itemImageView = (ImageView) findViewById(R.id.itemImageView);
		ImageView itemGaugeImageView = (ImageView) findViewById(R.id.itemGaugeImageView);

		// Both bonuses are reset and summed again from scratch, so expired items stop counting
		// within one tick.
		itemEffect = 0.0;
		premiumEffect = 0.0;
		try {
			int itemCount = increaseItems.size();
			// With no items, the icon is cleared and the empty gauge is shown.
			if (itemCount == 0) {
				itemImageView.setImageBitmap(null);
				FontSetTextView itemCountTextView = (FontSetTextView) findViewById(R.id.itemCountTextView);
				itemCountTextView.setText("使用中アイテムなし");

				itemGaugeImageView.setImageResource(R.drawable.item_gauge0);
			} else {
				// 使用中アイテムが1つ以上ある場合は、
				// アイテム画像と個数を表示する。

				File imageFile = new File(getFilesDir() + "/item/1/" + ((Map) increaseItems.get(0)).get("item_image").toString());
				// The icon always comes from /item/1/ with the first item's file name, whatever
				// its kind.
				Picasso.with(Harvest2Activity.this).load(imageFile).fit().centerInside().into(itemImageView);

				FontSetTextView itemCountTextView = (FontSetTextView) findViewById(R.id.itemCountTextView);
				itemCountTextView.setText("使用中アイテム数:" + Integer.toString(increaseItems.size()));

				// Same effect codes as in onCreate: "2" adds speed, "1" may set the manure flag
				// and "30" adds premium.
				for (int i = 0; i < increaseItems.size(); i++) {
					Map map = (Map) increaseItems.get(i);
					if (map.get("item_effect").toString().equals("2")) {
						// 加速
						itemEffect += (double) Double.parseDouble(map.get("item_effect_percent").toString());
					} else if (map.get("item_effect").toString().equals("1")) {
						// 肥料
						if (Long.parseLong(map.get("item_from").toString()) + (long) (11 * 3600 * 1000) < System.currentTimeMillis()) {
							// 有効化されてから11時間後
							hasManure = true;
						}
					} else if (map.get("item_effect").toString().equals("30")) {
						premiumEffect += (double) Double.parseDouble(map.get("item_effect_percent").toString());
					}
				}

				// Gauge level follows the speed bonus: 300 or more shows gauge3, 150 or more
				// gauge2, and anything less gauge1. Errors in this block are swallowed, which
				// keeps the bonuses summed so far.
				if (itemEffect >= 300) {
					itemGaugeImageView.setImageResource(R.drawable.item_gauge3);
				} else if (itemEffect >= 150) {
					itemGaugeImageView.setImageResource(R.drawable.item_gauge2);
				} else {
					itemGaugeImageView.setImageResource(R.drawable.item_gauge1);
				}
			}
		} catch (Exception e) {
		}
	}
}
