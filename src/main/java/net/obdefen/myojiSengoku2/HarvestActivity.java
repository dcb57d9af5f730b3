/*
 * Runs the rice-paddy screen. Thirty rice slots sprout over time, and the player harvests them by
 * tapping or swiping; each harvested face adds rice points, which are shown, stored through
 * IneCrypt and logged. onCreate rebuilds the slots from the saved ineFace string and
 * lastCommingUpTime, applying withering or catch-up sprouting for the time spent away. It then
 * starts two timers whose ticks are posted to the main thread: update sprouts one empty slot per
 * interval, and update2 refreshes the active-item effects and the seller flag. The touch listener,
 * update, onCreate and onPause share the ine list, inePoints and lastCommingUpTime and re-save the
 * slot string as it changes, so a restart resumes the same field.
 */
package net.obdefen.myojiSengoku2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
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

public class HarvestActivity extends TemplateGameMainActivity
		implements MyDialogFragment.Callback, MyListDialogFragment.Callback {
	/**
	 * Master game data, read here for office-rank info, the full rank list and spouse messages.
	 */
	MyojiSengoku2Data myojiSengoku2Data;
	/** アプリ利用者のデータ */
	MyojiSengoku2UserData myojiSengoku2UserData;
	/** 稲を刈り取る音 */
	MediaPlayer shortSound;
	MediaPlayer shortSound2;
	/**
	 * Slot faces decoded once in onCreate and shared by every slot view; ine0Bitmap is also the
	 * default image and gives the size used for slot layout and touch hit boxes.
	 */
	Bitmap ine0Bitmap;
	Bitmap ine1Bitmap;
	Bitmap ine2Bitmap;
	Bitmap ine3Bitmap;
	Bitmap ine4Bitmap;
	/**
	 * Active items as maps with item_effect, item_effect_percent, item_from and item_image, loaded
	 * in onCreate and reloaded by update2 every 10 seconds.
	 */
	List increaseItems;
	/**
	 * Sum of item_effect_percent over items whose item_effect is 2; it shortens the sprout
	 * interval in update and the gauge time in onCreate.
	 */
	double itemEffect;
	/**
	 * Sum of item_effect_percent over items whose item_effect is 30; it lowers the thresholds for
	 * common faces, making rarer ones more likely.
	 */
	double premiumEffect;
	/**
	 * Set to true once an item with item_effect 1 began more than 11 hours ago; while true,
	 * onCreate skips the withering rules for time spent away. Only true is ever assigned here, so
	 * it stays set for the life of the activity.
	 */
	boolean hasManure;
	/**
	 * Rice capacity; while it is below 1000, harvests stop scoring once inePoints reaches 1000.
	 */
	int maxIne;

	/**
	 * Notices shown by the info dialog; it starts empty and is replaced by getInformationList's
	 * background fetch, so the dialog lists nothing until that fetch finishes.
	 */
	List informationList = new ArrayList();
	/**
	 * Whether the side add-menu is open; it is flipped only when the slide animation ends.
	 */
	boolean isAddMenuShowing = false;

	/**
	 * Builds the screen and restores the field. Effects, bitmaps and lastCommingUpTime must be set
	 * before the slot loop that uses them, and the timers start last, once the ine list holds all
	 * 30 slots that update indexes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.harvest);

		// Both data objects are obtained through getInstance with the app assets and are used
		// throughout the listeners and timer ticks below.
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
		shortSound = MediaPlayer.create(this, R.raw.extracting_knife);
		shortSound2 = MediaPlayer.create(this, R.raw.coins);
		ine0Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine0);
		ine1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine1);
		ine2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine2);
		ine3Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine3);
		ine4Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine4);

		// Starts an asynchronous fetch; the info button and informationList are filled in when it
		// completes, not before this method continues.
		getInformationList();

		((Button) findViewById(R.id.addMenuButton)).setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				
				final LinearLayout addMenuLinearLayout = (LinearLayout) findViewById(R.id.addMenuLinearLayout);

	 			// Each frame sets the final margin outright instead of interpolating, using the
	 			// flag as it was before the animation. When open, the panel goes to a right margin
	 			// of -184 dp (e.g. -368 px at density 2); when closed, it goes to 0.
	 			Animation a = new Animation() {
	 				protected void applyTransformation(float interpolatedTime, Transformation t) {
	 					final float metrics = getResources().getDisplayMetrics().density;
	                    FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) addMenuLinearLayout.getLayoutParams();
	                    if(isAddMenuShowing == true){
	                        l.rightMargin = (int) (metrics * -184);
	                    }else{
	                        l.rightMargin = 0;
	                    }
	                    addMenuLinearLayout.setLayoutParams(l);
                        addMenuLinearLayout.requestLayout();
	 				}
	 				public boolean willChangeBounds() {
	 	                return true;
	 	            }
	 			};
	 			a.setDuration(500L);
	 			a.setAnimationListener(new AnimationListener() {
	 				public void onAnimationStart(Animation animation) {
	 					
	 				}
	 				public void onAnimationRepeat(Animation animation) {
	 					
	 				}
	 				public void onAnimationEnd(Animation animation) {
	 					// The flag flips only at the end, so every frame of one run reads the same
	 					// state and the next tap reverses direction.
	 					isAddMenuShowing = !isAddMenuShowing;
	 					addMenuLinearLayout.setAnimation(null);
	 				}
	 			});
	 			addMenuLinearLayout.startAnimation(a);
			}
		});
		((Button) findViewById(R.id.addMenuInfoButton)).setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				// Notice list dialog, reusing the spouse_dialog layout; its rows come from
				// informationList as it stands when the dialog opens.
				final Dialog infoListDialog = new Dialog(HarvestActivity.this);
				infoListDialog.setContentView(R.layout.spouse_dialog);

				FontSetTextView title = (FontSetTextView) infoListDialog.findViewById(R.id.title);
				title.setText("お知らせ");
				ListView listView = (ListView)infoListDialog.findViewById(R.id.listView);
				final LayoutInflater layoutInflater = (LayoutInflater) HarvestActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
				listView.setAdapter(new BaseAdapter(){
					public View getView(int pos, View view, ViewGroup parent) {
						view = layoutInflater.inflate(R.layout.information_list, null);
						ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
						FontSetTextView textView = (FontSetTextView) view.findViewById(R.id.textView);
						FontSetTextView dateTextView = (FontSetTextView) view.findViewById(R.id.dateTextView);

						// Each row shows the title, validFrom read as epoch milliseconds and
						// formatted yyyy/MM/dd HH:mm, and the server image for that informationId,
						// resized to 130×50 dp.
						final Map map = (Map) informationList.get(pos);

						// A missing key or bad number prints the stack trace, and the row is still
						// returned, partly filled.
						try{
							Date date = new Date(Long.parseLong(map.get("validFrom").toString()));
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

							textView.setText(map.get("title").toString());
							dateTextView.setText(sdf.format(date));

							float f = getResources().getDisplayMetrics().density; 
							Picasso.with(HarvestActivity.this)
								.load(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/informationImages/"
										+ map.get("informationId").toString() + ".png")
								.resize((int) (130 * f), (int) (50 * f)).centerInside().into(imageView);
						}catch(Exception e){
							e.printStackTrace();
						}

						return view;
					}
					@Override
					public Object getItem(int position) {
						return informationList.get(position);
					}
					@Override
					public int getCount() {
						return informationList.size();
					}
					@Override
					public long getItemId(int position) {
						return position;
					}
				});
				// Tapping a row opens that notice's detail through infoDetail and closes the list.
				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						final Map map = (Map) informationList.get(position);
						infoDetail(Integer.parseInt(map.get("informationId").toString()));
						infoListDialog.dismiss();
					}
				});

				View closeButton = infoListDialog.findViewById(R.id.close_button);
				closeButton.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						infoListDialog.dismiss();
					}
				});

				infoListDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				infoListDialog.show();
			}
		});
		((Button) findViewById(R.id.addMenuHowtoButton)).setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				// Leaving the screen finishes this activity, so onPause and onDestroy save the
				// field and stop the timers.
				Intent intent = new Intent(HarvestActivity.this, HowToUseActivity.class);
				startActivity(intent);
				finish();
			}
		});
		final Button addMenuSoundButton = (Button) findViewById(R.id.addMenuSoundButton);
		// A music value of "1", or a missing key, counts as sound on.
		if (settings.getString("music", "1").equals("1")) {
			addMenuSoundButton.setBackgroundResource(R.drawable.add_menu_sound_on);
		} else {
			addMenuSoundButton.setBackgroundResource(R.drawable.add_menu_sound_off);
		}

		addMenuSoundButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// The preference is committed before the BGM call, so the new setting is stored
				// even if playback changes fail.
				if (settings.getString("music", "1").equals("1")) {
					editor.putString("music", "0");
					editor.commit();

					BgmManager.newIntance(HarvestActivity.this).playSound(-1);
					addMenuSoundButton.setBackgroundResource(R.drawable.add_menu_sound_off);
				} else {
					editor.putString("music", "1");
					editor.commit();

					BgmManager.newIntance(HarvestActivity.this).playSound(R.raw.game_maoudamashii_7_event09b);
					addMenuSoundButton.setBackgroundResource(R.drawable.add_menu_sound_on);
				}
			}
		});
		((Button) findViewById(R.id.addMenuTitleButton)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The answer comes back through onMyDialogSucceeded with request code 101.
				new MyDialogFragment.Builder(HarvestActivity.this)
					.title("タイトル画面")
					.message("タイトル画面に戻ります。よろしいですか？")
					.requestCode(101)
					.positive("OK")
					.negative("キャンセル")
					.show();
			}
		});

		findViewById(R.id.itemButton).setOnClickListener(itemListener);
		findViewById(R.id.itemGaugeImageView).setOnClickListener(itemListListener);
		findViewById(R.id.missionButton).setOnClickListener(missionListener);
		findViewById(R.id.villageButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Intent intent = new Intent(HarvestActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}
		});

		List secondHarvest;
		secondHarvest = myojiSengoku2UserData.getSecondHarvest();
		// The second-harvest button gets a click handler only when getSecondHarvest returns
		// entries; otherwise it shows the disabled image and does nothing when tapped.
		if(secondHarvest != null && secondHarvest.size() > 0){
			findViewById(R.id.harvestButton).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final Intent intent = new Intent(HarvestActivity.this, Harvest2Activity.class);
					startActivity(intent);
					finish();
				}
			});
			findViewById(R.id.harvestButton).setBackgroundResource(R.drawable.button_harvest2);
		}else{
			findViewById(R.id.harvestButton).setBackgroundResource(R.drawable.button_harvest2_disabled);
		}

		findViewById(R.id.spouseImageView).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Dialog dialog = new Dialog(HarvestActivity.this);
				dialog.setContentView(R.layout.satisfaction_dialog);

				// The spouse image is chosen by name, spouse_man or spouse_woman followed by
				// spouseKind, with spouseSex "0" selecting the man images.
				final String spouseKind = myojiSengoku2UserData.getDefaults("spouseKind");
				final String spouseSex = myojiSengoku2UserData.getDefaults("spouseSex");

				ImageView imageView = (ImageView) dialog.findViewById(R.id.satisfactionImageView);

				if (spouseSex.equals("0")) {
					imageView.setImageResource(getResources().getIdentifier("spouse_man" + spouseKind, "drawable", getPackageName()));
				} else {
					imageView.setImageResource(getResources().getIdentifier("spouse_woman" + spouseKind, "drawable", getPackageName()));
				}

				// Satisfaction is the sum of buildings and items; the level is count / 100 and the
				// percent is count % 100. For example, 180 + 70 = 250 shows レベル2:50%, and 40 shows
				// レベル0:40%.
				int count = 0;
				count = count + myojiSengoku2UserData.getSatisfactionBuildings() + myojiSengoku2UserData.getSatisfactionItem();

				if (count >= 100) {
					TextView textView = (TextView) dialog.findViewById(R.id.countTextView);
					textView.setText("レベル" + count / 100 + ":" + count % 100 + "%");
				} else {
					TextView textView = (TextView) dialog.findViewById(R.id.countTextView);
					textView.setText("レベル0:" + count % 100 + "%");
				}
				float f = getResources().getDisplayMetrics().density; 
				View view = (View) dialog.findViewById(R.id.gaugeView);
				// The gauge is 2 dp per percent, so 50% is 100 dp wide and the bar resets at each
				// new level.
				view.setLayoutParams(new LinearLayout.LayoutParams((int) (count % 100 * 2 * f), (int) (20 * f)));

				View closeButton = dialog.findViewById(R.id.close_button);
				closeButton.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.show();
			}
		});

		findViewById(R.id.menuMoveButton).setOnClickListener(menuMoveListener);
		findViewById(R.id.menuVillageDetailButton).setOnClickListener(menuVillageDetailListener);
		findViewById(R.id.menuRankingButton).setOnClickListener(menuRankingListener);
		findViewById(R.id.menuChargeButton).setOnClickListener(menuChargeListener);
		findViewById(R.id.menuVillageButton).setOnClickListener(menuVillageListener);
		findViewById(R.id.menuBbsButton).setOnClickListener(menuBbsListener);

		int personCount = myojiSengoku2UserData.getPopulation();
		int officeRank = 0;
		// An office rank of 0, or none stored, shows 官位なし and skips the rank-info lookup.
		if(settings.getInt("officeRank", 0) != 0){
			officeRank = settings.getInt("officeRank", 0);
		}

		FontFitTextView ineTextView = (FontFitTextView) findViewById(R.id.ineTextView);
		// Points are read through IneCrypt, and harvests write them back through the same class.
		inePoints = IneCrypt.getInePoints(this);
		ineTextView.setText(inePoints + "稲");
		FontFitTextView personCountTextView = (FontFitTextView) findViewById(R.id.personCountTextView);
		personCountTextView.setText(personCount + "人");

		FontFitTextView officeRankTextView = (FontFitTextView) findViewById(R.id.officeRankTextView);
		if(officeRank == 0){
			officeRankTextView.setText("官位なし");
		}else{
			officeRankTextView.setText(myojiSengoku2Data.getByRankInfo(officeRank).get("name").toString());
		}

		LinearLayout ineLinearLayout = (LinearLayout) findViewById(R.id.ineLinearLayout);
		ineLinearLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				float f = getResources().getDisplayMetrics().density; 

				// Rice-use history dialog; each row shows the item, the amount spent, when it was
				// spent and the balance after.
				final List list = myojiSengoku2UserData.getIneUseHistory();

				final Dialog dialog = new Dialog(HarvestActivity.this);
				dialog.setContentView(R.layout.spouse_dialog);

				FontSetTextView title = (FontSetTextView) dialog.findViewById(R.id.title);
				title.setText("村の財政記録");
				ListView listView = (ListView)dialog.findViewById(R.id.listView);
				listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null));
				listView.setDividerHeight((int) (f * 6));
				final LayoutInflater layoutInflater = (LayoutInflater) HarvestActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
				listView.setAdapter(new BaseAdapter(){
					@Override
					public View getView(int pos, View view, ViewGroup parent) {
						view = layoutInflater.inflate(R.layout.item_list, null);
						ImageView itemImageView = (ImageView) view.findViewById(R.id.itemImageView);
						net.obdefen.util.widget.FontFitTextView nameTextView = (net.obdefen.util.widget.FontFitTextView) view.findViewById(R.id.nameTextView);
						net.obdefen.util.widget.FontFitTextView descriptionTextView = (net.obdefen.util.widget.FontFitTextView) view.findViewById(R.id.descriptionTextView);
						Map map = (Map) list.get(pos);

						// getIdentifier returns 0 when no drawable matches item_image without
						// .png, so the small-value test sends such rows to the files-dir branch.
						int image = getResources().getIdentifier(map.get("item_image").toString().replace(".png", ""), "drawable", getPackageName());
						if(image < 1000){
							try{
								// The subdirectory follows item_kind: 1 uses /item/1/, 2 or 3 use
								// /item/2/, 4 uses /item/4/ and 5 uses /item/5/; any other kind
								// leaves the file directly under the files dir. Load errors are
								// ignored, leaving the image empty.
								String dir="";
								if(map.get("item_kind").toString().equals("1")){
									dir = "/item/1/";
								}else if(map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")){
									dir = "/item/2/";
								}else if(map.get("item_kind").toString().equals("4")){
									dir = "/item/4/";
								}else if(map.get("item_kind").toString().equals("5")){
									dir = "/item/5/";
								}
								File file = new File(getFilesDir() + dir + map.get("item_image").toString());

								// Kind 4 items use the _1 variant, so a.png is read as a_1.png.
								if(map.get("item_kind").toString().equals("4")){
									file = new File(getFilesDir() + dir + map.get("item_image").toString().replace(".png", "_1.png"));
								}

								Picasso.with(HarvestActivity.this)
								.load(file)
								.fit()
								.centerInside()
								.into(itemImageView);
							}catch(Exception e){
								
							}
						}else{
							itemImageView.setImageResource(image);
						}

						nameTextView.setText(map.get("item_name").toString() + "(" + map.get("ine").toString() + "稲)");

						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
						// The date is parsed through Double so values written in decimal or
						// exponent form also read, then truncated to whole milliseconds.
						Date date = new Date((long) Double.parseDouble(map.get("ine_use_date").toString()));
						descriptionTextView.setText(sdf.format(date) + " " + map.get("current_ine").toString() + "稲");

						return view;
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
					public long getItemId(int position) {
						return position;
					}
				});

				View closeButton = dialog.findViewById(R.id.close_button);
				closeButton.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.show();
			}
		});

		LinearLayout officeRankLinearLayout = (LinearLayout) findViewById(R.id.officeRankLinearLayout);
		officeRankLinearLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				// Choices come back to onMyListDialogSucceeded as request code 111: index 0 is the
				// rank history and 1 is the full list.
				new MyListDialogFragment.Builder(HarvestActivity.this)
						.title("官位")
						.requestCode(111)
						.items("これまでにもらった官位","官位一覧")
						.negative("キャンセル")
						.show();
			}
		});

		LinearLayout personCountLinearLayout = (LinearLayout) findViewById(R.id.personCountLinearLayout);
		personCountLinearLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				// Request code 112: index 0 opens the resident list and 1 the famous-resident
				// list.
				new MyListDialogFragment.Builder(HarvestActivity.this)
						.title("村人・有名武将")
						.requestCode(112)
						.items("村人一覧","有名武将一覧")
						.negative("キャンセル")
						.show();
			}
		});

		// For example, two effect-2 items at 50 and 25 give itemEffect 75, and one effect-30 item
		// at 100 gives premiumEffect 100; other effect codes are ignored.
		increaseItems = myojiSengoku2UserData.getIncreaseItems();
		itemEffect = 0;
	   	for(int i=0;i < increaseItems.size();i++){
	   		Map map = (Map) increaseItems.get(i);
	   		if(map.get("item_effect").toString().equals("2")){
	   			itemEffect = itemEffect + Double.parseDouble(map.get("item_effect_percent").toString());
	   		} else if (map.get("item_effect").toString().equals("1")) {
	   			// Manure counts only after 11 hours from item_from: an item started 12 hours ago
	   			// sets hasManure, one started 10 hours ago does not.
	   			if (Long.parseLong(map.get("item_from").toString()) + 1000L*60*60*11 < System.currentTimeMillis()) {
	   				hasManure = true;
	   			}
	   		} else if (map.get("item_effect").toString().equals("30")) {
	   			premiumEffect = premiumEffect + Double.parseDouble(map.get("item_effect_percent").toString());
	   		}
	   	}
		maxIne = myojiSengoku2UserData.getMaxIne();

		FontFitTextView spouseNameView = (FontFitTextView)findViewById(R.id.spouseNameTextView);
		spouseNameView.setText("伴侶 " + myojiSengoku2UserData.getDefaults("spouseName"));

		final String spouseKind = myojiSengoku2UserData.getDefaults("spouseKind");
		String nickname = settings.getString("nickname", "") + "さん\n";
		// rand is 0 to 3, so the rare spouse message appears about one time in four.
		int rand = (int) (Math.random() * 4);
		String spouseMessage;
		final String spouseSex = myojiSengoku2UserData.getDefaults("spouseSex");

		if (rand == 0) {
			spouseMessage = nickname + myojiSengoku2Data.getSpouseMessageRare(spouseSex);
		} else {
			spouseMessage = nickname + myojiSengoku2Data.getSpouseMessageNormal(spouseSex);
		}

		TextView messageTextView = (TextView)findViewById(R.id.messageTextView);
		messageTextView.setText(spouseMessage);

		ImageView spouseView = (ImageView)findViewById(R.id.spouseImageView);
		if (spouseSex.equals("0")) {
			spouseView.setImageResource(getResources().getIdentifier("spouse_man" + spouseKind, "drawable", getPackageName()));
		} else {
			spouseView.setImageResource(getResources().getIdentifier("spouse_woman" + spouseKind, "drawable", getPackageName()));
		}
		// Once update2 has set the seller flag, it persists, and the item button keeps the seller
		// image on later visits.
		if(settings.getBoolean("seller", false) == true){
			((Button) findViewById(R.id.itemButton)).setBackgroundResource(R.drawable.button_item_seller);
		}

		final float f = getResources().getDisplayMetrics().density; 
		final FrameLayout frame = (FrameLayout)findViewById(R.id.frameLayout);
		// All tap and swipe harvesting goes through this listener on the paddy frame, whose
		// coordinates match the slot margins set below.
		frame.setOnTouchListener(new TouchListener());
		String ineFace = settings.getString("ineFace", "");
		// With no stored time, the current time is used, so a first visit has an empty gauge and
		// no withering.
		String lastCommingUpTimeStr = myojiSengoku2UserData.getDefaults("lastCommingUpTime");
		if (lastCommingUpTimeStr == null || lastCommingUpTimeStr.length() == 0) {
			lastCommingUpTime = System.currentTimeMillis();
		} else {
			lastCommingUpTime = Long.parseLong(lastCommingUpTimeStr);
		}

		// Time the sprout gauge takes to fill is 30 × 7500 × 100 / (100 + itemEffect) ms, the time
		// update() takes to sprout all 30 slots. With no items that is 22,500,000 / 100 = 225,000
		// ms (3.75 minutes), and with itemEffect 50 it is 150,000 ms (2.5 minutes).
		double maxItemEffect = NUMBER_OF_INE * 7500 * 100;
		double itemEffectDouble = 100 + itemEffect;
		// Percentage of that time that has passed since the last sprout or harvest, capped at 100
		// below. For example, 112,500 ms with no items gives 50. An empty slot later sprouts with
		// this percentage as its chance.
		long gaugePer = (System.currentTimeMillis() - lastCommingUpTime) * 100 / (long) (maxItemEffect/itemEffectDouble);
		if (gaugePer > 100) {
			gaugePer = 100;
		}
		
		// Each slot is a map with face, status, commingUpTime, x, y and ineImageView. Status is
		// appear when it can be harvested, moving while rising or flying, and waiting when empty.
		for(int i = 0; i < NUMBER_OF_INE; i++){
			Map map = new HashMap();
			// With no saved field, a fixed starter field appears: slot 29 is ine4, slots 10 and 20
			// are ine3, slots 0, 5, 15 and 25 are ine2, and all others are ine1.
			if(ineFace == null || ineFace.length() == 0){
				if(i == 29) {
					map.put("face", "ine4");
				} else if (i == 10 || i == 20) {
					map.put("face", "ine3");
				} else if (i == 0 || i == 5 || i == 15 || i == 25) {
					map.put("face", "ine2");
				} else {
					map.put("face", "ine1");
				}
				map.put("status", "appear");
				map.put("commingUpTime", System.currentTimeMillis());
			}else{
				// Saved characters 0 to 4 restore those faces, d restores damage, and any other
				// character leaves the slot empty.
				if(ineFace.charAt(i) == '0'){
					map.put("face", "ine0");
					map.put("status", "appear");
					map.put("commingUpTime", lastCommingUpTime);
				}else if(ineFace.charAt(i) == '1'){
					map.put("face", "ine1");
					map.put("status", "appear");
					map.put("commingUpTime", lastCommingUpTime);
				}else if(ineFace.charAt(i) == '2'){
					map.put("face", "ine2");
					map.put("status", "appear");
					map.put("commingUpTime", lastCommingUpTime);
				}else if(ineFace.charAt(i) == '3'){
					map.put("face", "ine3");
					map.put("status", "appear");
					map.put("commingUpTime", lastCommingUpTime);
				}else if(ineFace.charAt(i) == '4'){
					map.put("face", "ine4");
					map.put("status", "appear");
					map.put("commingUpTime", lastCommingUpTime);
				}else if(ineFace.charAt(i) == 'd'){
					map.put("face", "damage");
					map.put("status", "appear");
					map.put("commingUpTime", lastCommingUpTime);
				}else{
					// Any character other than 0 to 4 or d, including n, lands here as an empty
					// waiting slot.
					map.put("face", "none");
					map.put("status", "waiting");
					map.put("commingUpTime", 0);
				}

				// Without manure, time away overrides the decoded face of every slot, full or
				// empty. Past 24 hours every slot becomes ine0; past 18 hours each slot has a 75%
				// chance; past 12 hours a 50% chance. In these cases the empty-slot sprout below
				// is not reached, so an empty slot that loses the roll stays empty.
				if (hasManure == false && lastCommingUpTime + 1000L*60*60*24 < System.currentTimeMillis()) {
					map.put("face", "ine0");
					map.put("status", "appear");
					map.put("commingUpTime", lastCommingUpTime + 1000L*60*60*24);
				} else if (hasManure == false && lastCommingUpTime + 1000L*60*60*18 < System.currentTimeMillis()) {
					if (Math.random() < 0.75D) {
						map.put("face", "ine0");
						map.put("status", "appear");
						map.put("commingUpTime", lastCommingUpTime + 1000L*60*60*18);
					}
				} else if (hasManure == false && lastCommingUpTime + 1000L*60*60*12 < System.currentTimeMillis()) {
					if (Math.random() < 0.5D) {
						map.put("face", "ine0");
						map.put("status", "appear");
						map.put("commingUpTime", lastCommingUpTime + 1000L*60*60*12);
					}
				} else if(ineFace.charAt(i) == 'n'){
					if (Math.random() * 100 < gaugePer) {
						// s is 0 to 99; the thresholds match update's, where the full example is
						// given.
						int s = (int) (Math.random() * 100);
						if (myojiSengoku2UserData.getDefaults("spouseKind").equals("1")) {
							if ((double) s < 88 - 12 * premiumEffect / 100) {
								map.put("face", "ine1");
							} else if ((double) s < 98 - 2 * premiumEffect / 100) {
								map.put("face", "ine2");
							} else if (Math.random() * 3 < 2) {
								map.put("face", "ine3");
							} else {
								map.put("face", "ine4");
							}
						} else {
							if ((double) s < 94 - 6 * premiumEffect / 100) {
								map.put("face", "ine1");
							} else if ((double) s < 99 - 1 * premiumEffect / 100) {
								map.put("face", "ine2");
							} else if (Math.random() * 3 < 2) {
								map.put("face", "ine3");
							} else {
								map.put("face", "ine4");
							}
						}
						map.put("status", "appear");
						map.put("commingUpTime", System.currentTimeMillis());
					}
				}
			}

			// Rows of 8, 7, 8 and 7 slots at y 55, 95, 135 and 175 dp, spaced 35 dp apart, with
			// alternate rows shifted 10 dp. For example, slot 9 sits at x 85 dp and y 95 dp, which
			// is 170 by 190 px at density 2.
			if(i < 8){
				map.put("x", (int) (f*40 + i*25*f*1.4));
				map.put("y", (int) (f*55));
			}else if(i < 15){
				map.put("x", (int) (f*50 + (i-8)*25*f*1.4));
				map.put("y", (int) (f*95));
			}else if(i < 23){
				map.put("x", (int) (f*40 + (i-15)*25*f*1.4));
				map.put("y", (int) (f*135));
			}else{
				map.put("x", (int) (f*50 + (i-23)*25*f*1.4));
				map.put("y", (int) (f*175));
			}

			// Faces ine0 and damage keep this default bitmap, because the switch below sets images
			// only for ine1 to ine4.
			Bitmap bitmap = ine0Bitmap;
			ImageView imageView = new ImageView(this);
			imageView.setImageBitmap(bitmap);
			// Views get ids 1000 to 1029 and start hidden; empty slots stay hidden until update
			// raises them.
			imageView.setId(i + 1000);
			imageView.setVisibility(View.INVISIBLE);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					ine0Bitmap.getWidth(), ine0Bitmap.getHeight());
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParams.setMargins(Integer.parseInt(map.get("x").toString()), Integer.parseInt(map.get("y").toString()), 0, 0);
			imageView.setLayoutParams(layoutParams);
			map.put("ineImageView", imageView);
			frame.addView(imageView);
			imageView.bringToFront();

			// Slots restored as appear are shown and raised 25 dp over one second.
			if(map.get("status").equals("appear")){
				if(map.get("face").equals("ine1")){
					imageView.setImageBitmap(ine1Bitmap);
				}else if(map.get("face").equals("ine2")){
					imageView.setImageBitmap(ine2Bitmap);
				}else if(map.get("face").equals("ine3")){
					imageView.setImageBitmap(ine3Bitmap);
				}else if(map.get("face").equals("ine4")){
					imageView.setImageBitmap(ine4Bitmap);
				}
				imageView.setVisibility(View.VISIBLE);

				ObjectAnimator a = ObjectAnimator.ofFloat(imageView, "translationY", -25 * f);
				a.setDuration(1000);
				a.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
					}
				});
				a.start();
			}

			ine.add(map);
		}

		// Encodes the field for saving: status other than appear, or a face outside ine0 to ine4
		// (such as damage), is written as n.
		String s = "";
		for(int i = 0; i < NUMBER_OF_INE; i++){
			if(ine.get(i).get("status").toString().equals("appear") == false){
				s = s + "n";
			}else{
				if(ine.get(i).get("face").toString().equals("ine0")){
					s = s + "0";
				}else if(ine.get(i).get("face").toString().equals("ine1")){
					s = s + "1";
				}else if(ine.get(i).get("face").toString().equals("ine2")){
					s = s + "2";
				}else if(ine.get(i).get("face").toString().equals("ine3")){
					s = s + "3";
				}else if(ine.get(i).get("face").toString().equals("ine4")){
					s = s + "4";
				}else{
					s = s + "n";
				}
			}
		}
		// lastCommingUpTime is written back unchanged, so the time-away rules on the next launch
		// measure from the same moment.
		myojiSengoku2UserData.insertDefaults("lastCommingUpTime", Long.toString(lastCommingUpTime));
		editor.putString("ineFace", s).commit();

		// Tutorial step 2 shows once: the scene moves to 3 and the arrow points at the paddy until
		// the touch listener reaches 1000 points.
		if(settings.getBoolean("isTutorial", false) == true && settings.getInt("tutorialScene", 0) == 2){
			StringBuilder message = new StringBuilder();
			message.append("水田画面では、稲を刈り取ることができます。\n");
			message.append("\n");
			message.append("水田に稲が生えてきたら、タップしたりスワイプすると刈り取ることができます。\n");
			message.append("稲を刈り取ると、稲ポイントが増えていきます。\n");
			message.append("普通の稲は1つ1稲ポイントですが、ときどき珍しい稲も生えてきます。\n");
			message.append("銀の稲は10、金の稲は20、プラチナ稲は100稲ポイントになります。\n");
			message.append("なお、稲を長期間放っておくと、稲が枯れてしまいます。枯れた稲はポイントになりませんのでご注意ください。\n");
			message.append("\n");
			message.append("まずは1000稲になるまで刈り取ってみましょう。\n");

			new MyDialogFragment.Builder(HarvestActivity.this)
				.title("チュートリアル2")
				.message(message.toString())
				.requestCode(100)
				.positive("OK")
				.show();

			editor.putInt("tutorialScene", 3);
			editor.commit();

			findViewById(R.id.tutorialArrowImageView).setVisibility(View.VISIBLE);
			((AnimationDrawable)findViewById(R.id.tutorialArrowImageView).getBackground()).start();	    
		}

		((ImageView)findViewById(R.id.itemImageView)).setOnClickListener(itemListListener);

		// Timer(true) runs on a daemon thread; the tasks only post to Handlers so update and
		// update2 run on the main thread. update runs every 500 ms after 2 s.
		timerTask = new MyTimerTask();
		mTimer = new Timer(true);
		mTimer.schedule(timerTask, 2000, 500);

		// update2 runs every 10 seconds, starting after 1 second.
		timerTask2 = new MyTimerTask2();
		mTimer2 = new Timer(true);
		mTimer2.schedule(timerTask2, 1000, 10000);
	}

	/**
	 * Fits the background image's height to its current width at a fixed ratio; this runs on every
	 * focus change, gained or lost.
	 */
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);

	    final ImageView backImageView = (ImageView) findViewById(R.id.backImageView);

		int width = backImageView.getWidth();
		// Integer arithmetic truncates: a width of 1080 gives 1080 × 2436 / 1125 = 2338.56, so
		// 2338.
		int height = width * 2436 / 1125;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.setMargins(0, 0, 0, 0);
		backImageView.setLayoutParams(params);
		backImageView.invalidate();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Saves the field when the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		// Unlike the status-aware encoding in onCreate, update and the touch listener, this one
		// ignores status. A slot still rising, or flying to the bale, is saved with its face
		// rather than as n; damage is saved as n.
		String s = "";
		for(int i=0;i<30;i++){
			if(ine.get(i).get("face").toString().equals("ine0")){
				s += "0";
			}else if(ine.get(i).get("face").toString().equals("ine1")){
				s += "1";
			}else if(ine.get(i).get("face").toString().equals("ine2")){
				s += "2";
			}else if(ine.get(i).get("face").toString().equals("ine3")){
				s += "3";
			}else if(ine.get(i).get("face").toString().equals("ine4")){
				s += "4";
			}else{
				s += "n";
			}
		}
		myojiSengoku2UserData.insertDefaults("lastCommingUpTime", Long.toString(lastCommingUpTime));
		editor.putString("ineFace",s).commit();

		super.onPause();
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop(){
		super.onStop();
	}
	/**
	 * Cancelling both timers stops new ticks from being scheduled. The players are released and
	 * nulled, which the touch listener checks before playing.
	 */
	@Override
	public void onDestroy(){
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

	/**
	 * Only request code 101 with OK acts here, returning to the title screen; the tutorial dialogs
	 * (code 100) need nothing beyond the superclass call.
	 */
	@Override
	public void onMyDialogSucceeded(int requestCode, int which, Bundle extras) {
		super.onMyDialogSucceeded(requestCode, which, extras);

		if(requestCode == 101){
			if(which == DialogInterface.BUTTON_POSITIVE){
				Intent intent = new Intent(HarvestActivity.this, TopActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}
	@Override
	public void onMyDialogCancelled(int requestCode, Bundle extras) {
	}

	/**
	 * Handles the office-rank menu (111) and the residents menu (112).
	 */
	@Override
	public void onMyListDialogSucceeded(int requestCode, int which, Bundle extras) {
		super.onMyListDialogSucceeded(requestCode, which, extras);

		if(requestCode == 111){
			if(which == 0){
				float f = getResources().getDisplayMetrics().density; 

				final List list = myojiSengoku2UserData.getOfficeRankHistory();

				final Dialog dialog = new Dialog(HarvestActivity.this);
				dialog.setContentView(R.layout.spouse_dialog);

				FontSetTextView title = (FontSetTextView) dialog.findViewById(R.id.title);
				title.setText("官位の記録");
				ListView listView = (ListView)dialog.findViewById(R.id.listView);
				listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null));
				listView.setDividerHeight((int) (f * 6));
				final LayoutInflater layoutInflater = (LayoutInflater) HarvestActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
				listView.setAdapter(new BaseAdapter(){
					@Override
					public View getView(int pos, View view, ViewGroup parent) {
						view = layoutInflater.inflate(R.layout.own_office_rank_list, null);
						ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
						net.obdefen.util.widget.FontFitTextView officeRankNameTextView = (net.obdefen.util.widget.FontFitTextView) view.findViewById(R.id.nameTextView);
						net.obdefen.util.widget.FontFitTextView officeRankDateTextView = (net.obdefen.util.widget.FontFitTextView) view.findViewById(R.id.descriptionTextView);
						Map map = (Map) list.get(pos);

						// Ranks 293 and 294 share one image and 295 to 301 each have their own;
						// every other rank uses the generic image over that rank's color.
						int rank = Integer.parseInt(map.get("office_rank").toString());
						if (rank == 293 || rank == 294) {
							imageView.setImageResource(R.drawable.office_rank293);
						} else if (rank == 295) {
							imageView.setImageResource(R.drawable.office_rank295);
						} else if (rank == 296) {
							imageView.setImageResource(R.drawable.office_rank296);
						} else if (rank == 297) {
							imageView.setImageResource(R.drawable.office_rank297);
						} else if (rank == 298) {
							imageView.setImageResource(R.drawable.office_rank298);
						} else if (rank == 299) {
							imageView.setImageResource(R.drawable.office_rank299);
						} else if (rank == 300) {
							imageView.setImageResource(R.drawable.office_rank300);
						} else if (rank == 301) {
							imageView.setImageResource(R.drawable.office_rank301);
						} else {
							imageView.setImageResource(R.drawable.office_rank);
							// The rank info color gets a # prefix for Color.parseColor, so it must
							// be hex such as RRGGBB or AARRGGBB.
							imageView.setBackgroundColor(Color.parseColor("#" + myojiSengoku2Data.getByRankInfo(rank).get("color").toString()));
						}

						officeRankNameTextView.setText(map.get("office_rank_name").toString());

						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
						Date date = new Date((long) Double.parseDouble(map.get("office_rank_date").toString()));
						officeRankDateTextView.setText("取得日:" + sdf.format(date));

						return view;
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
					public long getItemId(int position) {
						return position;
					}
				});

				View closeButton = dialog.findViewById(R.id.close_button);
				closeButton.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.show();

			}else if(which == 1){
				float f = getResources().getDisplayMetrics().density; 

				// Full rank list from the master data, keyed rank and name, unlike the history
				// rows' office_rank and office_rank_name.
				final List list = myojiSengoku2Data.getAllOfficeRank();

				final Dialog dialog = new Dialog(HarvestActivity.this);
				dialog.setContentView(R.layout.spouse_dialog);

				FontSetTextView title = (FontSetTextView) dialog.findViewById(R.id.title);
				title.setText("官位一覧");
				ListView listView = (ListView)dialog.findViewById(R.id.listView);
				listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null));
				listView.setDividerHeight((int) (f * 6));
				final LayoutInflater layoutInflater = (LayoutInflater) HarvestActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
				listView.setAdapter(new BaseAdapter(){
					@Override
					public View getView(int pos, View view, ViewGroup parent) {
						view = layoutInflater.inflate(R.layout.office_rank_list, null);
						ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
						net.obdefen.util.widget.FontFitTextView nameTextView = (net.obdefen.util.widget.FontFitTextView) view.findViewById(R.id.nameTextView);
						Map map = (Map) list.get(pos);

						int rank = Integer.parseInt(map.get("rank").toString());
						if (rank == 293 || rank == 294) {
							imageView.setImageResource(R.drawable.office_rank293);
						} else if (rank == 295) {
							imageView.setImageResource(R.drawable.office_rank295);
						} else if (rank == 296) {
							imageView.setImageResource(R.drawable.office_rank296);
						} else if (rank == 297) {
							imageView.setImageResource(R.drawable.office_rank297);
						} else if (rank == 298) {
							imageView.setImageResource(R.drawable.office_rank298);
						} else if (rank == 299) {
							imageView.setImageResource(R.drawable.office_rank299);
						} else if (rank == 300) {
							imageView.setImageResource(R.drawable.office_rank300);
						} else if (rank == 301) {
							imageView.setImageResource(R.drawable.office_rank301);
						} else {
							imageView.setImageResource(R.drawable.office_rank);
							imageView.setBackgroundColor(Color.parseColor("#" + myojiSengoku2Data.getByRankInfo(rank).get("color").toString()));
						}
						nameTextView.setText(map.get("name").toString());
						return view;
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
					public long getItemId(int position) {
						return position;
					}
				});

				View closeButton = dialog.findViewById(R.id.close_button);
				closeButton.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.show();
			}
		}else if(requestCode == 112){
			// Both choices leave this screen, finishing it.
			if(which == 0){
				Intent intent = new Intent(this, ResidentListActivity.class);
				startActivity(intent);
				finish();
			}else if (which == 1){
				Intent intent = new Intent(this, FamousResidentListActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}
	@Override
	public void onMyListDialogCancelled(int requestCode, Bundle extras) {
	}

	/**
	 * Slot count used by the loops in onCreate, update and the touch listener; onPause and the
	 * harvest save loop use a literal 30, and update picks slots with Math.random() * 30.
	 */
	int NUMBER_OF_INE = 30;
	/**
	 * Holds exactly NUMBER_OF_INE slot maps once onCreate finishes, in the same order as the
	 * characters of the saved ineFace string.
	 */
	List<Map> ine = new ArrayList<Map>();
	/**
	 * Current rice points, loaded through IneCrypt in onCreate and increased by harvests.
	 */
	long inePoints = 0L;
	/**
	 * Time of the last sprout or harvest. update waits an interval past it before sprouting, and
	 * both the gauge and withering in onCreate measure from it.
	 */
	long lastCommingUpTime = 0L;

	/**
	 * Scratch face string rebuilt on each update tick; onCreate uses a local of the same name for
	 * the saved string.
	 */
	String ineFace = "";

	MyTimerTask timerTask = null;
	Timer mTimer = null;
	/**
	 * Created in the field initializer on the thread building the activity, so posted runnables
	 * run on the main thread where views may be touched.
	 */
	Handler mHandler = new Handler();
	MyTimerTask2 timerTask2 = null;
	Timer mTimer2 = null;
	Handler mHandler2 = new Handler();

	/**
	 * Each tick posts update to the main thread rather than running it on the Timer thread.
	 */
	class MyTimerTask extends TimerTask
	{
		@Override
		public void run() {
			// handlerを使って処理をキューイングする
			mHandler.post( new Runnable() {
				public void run() {
					update();
				}
			});
		}
	}
	/**
	 * Each tick posts update2 to the main thread.
	 */
	class MyTimerTask2 extends TimerTask
	{
		@Override
		public void run() {
			// handlerを使って処理をキューイングする
			mHandler2.post( new Runnable() {
				public void run() {
					update2();
				}
			});
		}
	}

	/**
	 * Sprouts at most one empty slot per tick, picking its face by rarity, then saves the field.
	 */
	void update() {
		long currentTime = System.currentTimeMillis();
		// The interval is 750000 / (100 + itemEffect) ms: 7500 ms with no items, or 5000 ms with
		// itemEffect 50.
		if(currentTime > lastCommingUpTime + (long) (750000 / (100 + itemEffect))){
			ineFace = "";
			for(int i = 0; i < NUMBER_OF_INE; i++){
				if(ine.get(i).get("face").toString().equals("ine0")){
					ineFace = ineFace + "0";
				}else if(ine.get(i).get("face").toString().equals("ine1")){
					ineFace = ineFace + "1";
				}else if(ine.get(i).get("face").toString().equals("ine2")){
					ineFace = ineFace + "2";
				}else if(ine.get(i).get("face").toString().equals("ine3")){
					ineFace = ineFace + "3";
				}else if(ine.get(i).get("face").toString().equals("ine4")){
					ineFace = ineFace + "4";
				} else {
					ineFace = ineFace + "n";
				}
			}

			// With every slot holding a face, nothing sprouts and this tick skips the save below;
			// lastCommingUpTime is unchanged, so the check repeats every 500 ms.
			if(ineFace.contains("n") == false){
				return;
			}

			// Retries until it hits an n, which ends because the check above guarantees one; with
			// one empty slot of 30, it takes about 30 tries on average.
			int rand = 0;
			do{
				rand = (int) (Math.random() * 30);
			}while(ineFace.charAt(rand) != 'n');

			final int rand2 = rand;

			final ImageView ineImageView = (ImageView) ine.get(rand2).get("ineImageView");
			ineImageView.setVisibility(View.VISIBLE);
			// Raises the view by its own height over one second, which puts it where the touch hit
			// box expects a grown slot.
			final ObjectAnimator a = ObjectAnimator.ofFloat(ineImageView, "translationY", -ineImageView.getHeight());
			a.setDuration(1000);
			a.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					ine.get(rand2).put("status", "appear");
				}
			});
			a.start();

			// With spouseKind "1" and no premium, s 0 to 87 gives ine1 (88%), 88 to 97 ine2 (10%),
			// and 98 to 99 splits 2:1 between ine3 and ine4. premiumEffect 100 moves the
			// thresholds to 76 and 96. Other spouses use 94 and 99, moving to 88 and 98 at premium
			// 100.
			int s = (int) (Math.random() * 100);
			if (myojiSengoku2UserData.getDefaults("spouseKind").equals("1")) {
				if ((double) s < 88 - 12 * premiumEffect / 100) {
					ineImageView.setImageBitmap(ine1Bitmap);
					ine.get(rand2).put("face", "ine1");
				} else if ((double) s < 98 - 2 * premiumEffect / 100) {
					ineImageView.setImageBitmap(ine2Bitmap);
					ine.get(rand2).put("face", "ine2");
				} else if (Math.random() * 3 < 2) {
					ineImageView.setImageBitmap(ine3Bitmap);
					ine.get(rand2).put("face", "ine3");
				} else {
					ineImageView.setImageBitmap(ine4Bitmap);
					ine.get(rand2).put("face", "ine4");
				}
			} else {
				if ((double) s < 94 - 6 * premiumEffect / 100) {
					ineImageView.setImageBitmap(ine1Bitmap);
					ine.get(rand2).put("face", "ine1");
				} else if ((double) s < 99 - 1 * premiumEffect / 100) {
					ineImageView.setImageBitmap(ine2Bitmap);
					ine.get(rand2).put("face", "ine2");
				} else if (Math.random() * 3 < 2) {
					ineImageView.setImageBitmap(ine3Bitmap);
					ine.get(rand2).put("face", "ine3");
				} else {
					ineImageView.setImageBitmap(ine4Bitmap);
					ine.get(rand2).put("face", "ine4");
				}
			}
			// The slot stays moving until the rise ends and the listener sets appear, so touches
			// cannot harvest it mid-rise and the encoding below saves it as n meanwhile.
			ine.get(rand2).put("status", "moving");
			ine.get(rand2).put("commingUpTime", currentTime);

			// Restarts the interval, so the next sprout waits another full interval.
			lastCommingUpTime = currentTime;
		}

		// Saved on every tick that reaches here, whether or not a slot sprouted.
		String s = "";
		for(int i = 0; i < NUMBER_OF_INE; i++){
			if(ine.get(i).get("status").toString().equals("appear") == false){
				s = s + "n";
			}else{
				if(ine.get(i).get("face").toString().equals("ine0")){
					s = s + "0";
				}else if(ine.get(i).get("face").toString().equals("ine1")){
					s = s + "1";
				}else if(ine.get(i).get("face").toString().equals("ine2")){
					s = s + "2";
				}else if(ine.get(i).get("face").toString().equals("ine3")){
					s = s + "3";
				}else if(ine.get(i).get("face").toString().equals("ine4")){
					s = s + "4";
				}else{
					s = s + "n";
				}
			}
		}
		editor.putString("ineFace", s).commit();
	}

	/**
	 * Turns on the seller flag after a random delay from bootTime, then reloads active items,
	 * recomputes their effects and refreshes the item image, count and gauge.
	 */
	void update2(){
		if(settings.getBoolean("seller", false) == false){
			// min is a whole number from 2 to 9 and is rolled again every tick, so the threshold
			// is bootTime plus 2 to 9 minutes, e.g. 300000 ms when min is 5.
			int min = (int) (Math.random() * 8 + 2);
			long bootTime = settings.getLong("bootTime", 0L);
			if(bootTime + min*60*1000 < System.currentTimeMillis()){
				((Button) findViewById(R.id.itemButton)).setBackgroundResource(R.drawable.button_item_seller);
				editor.putBoolean("seller", true);
				editor.commit();
			}
		}

		// Reloaded every tick, so items that expire or are bought elsewhere show up within about
		// 10 seconds.
		increaseItems = myojiSengoku2UserData.getIncreaseItems();
		ImageView itemImageView = (ImageView) findViewById(R.id.itemImageView);
		ImageView itemGaugeImageView = (ImageView) findViewById(R.id.itemGaugeImageView);
		int size = increaseItems.size();

		try{
			if(size != 0){
				// Only the first item is shown, always read from /item/1/ whatever its kind.
				File file = new File(getFilesDir() + "/item/1/" + ((Map) increaseItems.get(0)).get("item_image").toString());
				Picasso.with(HarvestActivity.this)
					.load(file)
					.fit()
					.centerInside()
					.into(itemImageView);

				FontSetTextView itemCountTextView = (FontSetTextView) findViewById(R.id.itemCountTextView);
				itemCountTextView.setText("使用中アイテム数:" + Integer.toString(increaseItems.size()));

				// 毎回使用中アイテムから効果を計算し直す
				itemEffect = 0;
				premiumEffect = 0;
			   	for(int i=0;i < increaseItems.size();i++){
			   		Map map = (Map) increaseItems.get(i);
			   		if(map.get("item_effect").toString().equals("2")){
			   			itemEffect = itemEffect + Double.parseDouble(map.get("item_effect_percent").toString());
			   		} else if (map.get("item_effect").toString().equals("1")) {
			   			if (Long.parseLong(map.get("item_from").toString()) + 1000L*60*60*11 < System.currentTimeMillis()) {
			   				hasManure = true;
			   			}
			   		} else if (map.get("item_effect").toString().equals("30")) {
			   			premiumEffect = premiumEffect + Double.parseDouble(map.get("item_effect_percent").toString());
			   		}
			   	}
			   	// For example, itemEffect 200 shows gauge2, 300 or more shows gauge3, and anything
			   	// below 150 shows gauge1.
			   	if(itemEffect >= 300){
					itemGaugeImageView.setImageResource(R.drawable.item_gauge3);
			   	}else if(itemEffect >= 150){
					itemGaugeImageView.setImageResource(R.drawable.item_gauge2);
			   	}else{
					itemGaugeImageView.setImageResource(R.drawable.item_gauge1);
			   	}
			}else{
				// With no active items, the image is cleared, the count reads 使用中アイテムなし and the
				// gauge shows its empty state.
				itemImageView.setImageBitmap(null);
				FontSetTextView itemCountTextView = (FontSetTextView) findViewById(R.id.itemCountTextView);
				itemCountTextView.setText("使用中アイテムなし");
				itemGaugeImageView.setImageResource(R.drawable.item_gauge0);
			}
		}catch(Exception e){
			
		}
	}

	/**
	 * Lists active items with their expiry time; the title carries the time the dialog was opened.
	 */
	ImageView.OnClickListener itemListListener = new ImageView.OnClickListener() {
		public void onClick(View v){
  	  		isEvent = true;
  	  		
  	  		float f = getResources().getDisplayMetrics().density; 

			final List list = myojiSengoku2UserData.getIncreaseItemsForDialog();

			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			final Dialog dialog = new Dialog(HarvestActivity.this);
			dialog.setContentView(R.layout.spouse_dialog);

			FontSetTextView title = (FontSetTextView) dialog.findViewById(R.id.title);
			title.setText("使用中アイテム(" + sdf.format(new Date()) + "現在)");
			ListView listView = (ListView)dialog.findViewById(R.id.listView);
			listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null));
			listView.setDividerHeight((int) (f * 6));
			final LayoutInflater layoutInflater = (LayoutInflater) HarvestActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
			listView.setAdapter(new BaseAdapter(){
				public View getView(int pos, View view, ViewGroup parent) {
					view = layoutInflater.inflate(R.layout.harvest_item_list, null);
					ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
					net.obdefen.util.widget.FontFitTextView nameTextView = (net.obdefen.util.widget.FontFitTextView) view.findViewById(R.id.nameTextView);
					net.obdefen.util.widget.FontFitTextView descriptionTextView = (net.obdefen.util.widget.FontFitTextView) view.findViewById(R.id.descriptionTextView);
					Map map = (Map) list.get(pos);

					try{
						// Same item_kind to directory rule and kind-4 _1 variant as the rice-use
						// history dialog.
						String dir="";
						if(map.get("item_kind").toString().equals("1")){
							dir = "/item/1/";
						}else if(map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")){
							dir = "/item/2/";
						}else if(map.get("item_kind").toString().equals("4")){
							dir = "/item/4/";
						}else if(map.get("item_kind").toString().equals("5")){
							dir = "/item/5/";
						}
						File file = new File(getFilesDir() + dir + map.get("item_image").toString());
						if(map.get("item_kind").toString().equals("4")){
							file = new File(getFilesDir() + dir + map.get("item_image").toString().replace(".png", "_1.png"));
						}
						Picasso.with(HarvestActivity.this)
							.load(file)
							.fit()
							.centerInside()
							.into(imageView);
					}catch(Exception e){
						
					}

					// Expiry is item_from plus item_effect_time seconds: item_from 1,000,000 and
					// item_effect_time 7200 give 8,200,000 ms.
					long itemEffectTimeMillis = (long) Double.parseDouble(map.get("item_from").toString()) + (long) Double.parseDouble(map.get("item_effect_time").toString())*1000;
					Date itemEffectDate = new Date(itemEffectTimeMillis);
					nameTextView.setText(map.get("item_name").toString() + " (" + sdf.format(itemEffectDate) + "まで有効)");
					// An item_effect_time of 9999999999 replaces the date with the no-expiry
					// label.
					if(Long.parseLong(map.get("item_effect_time").toString()) == 9999999999L) {
						nameTextView.setText(map.get("item_name").toString() + "　(有効期限なし)");
					}

					// Whole days left, truncated toward zero: 4.9 days gives 4; an expired item
					// gives 0 or less.
					int dayCount = 0;
					long millisPerDay = 24L * 60 * 60 * 1000;// 1日のミリ秒数
					Date currentTime = new Date();	
					long nowTimeMillis = currentTime.getTime();
					long daySub = itemEffectTimeMillis - nowTimeMillis;
					dayCount = (int) (daySub / millisPerDay);

					// Only item_id 41 turns red, when fewer than 5 whole days remain.
					if (Integer.parseInt(map.get("item_id").toString()) == 41 && dayCount < 5) {
						nameTextView.setTextColor(Color.RED);
					}
					
					descriptionTextView.setText(map.get("item_text").toString());

					return view;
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
				public long getItemId(int position) {
					return position;
				}
			});

			View closeButton = dialog.findViewById(R.id.close_button);
			closeButton.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.show();
		}
	};

	/**
	 * Harvests every grown slot under a finger, on touch down and on each move, so one swipe can
	 * harvest several slots.
	 */
	private class TouchListener implements OnTouchListener {

		@SuppressLint("NewApi")
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			final float f = getResources().getDisplayMetrics().scaledDensity;

			// Other actions, such as ACTION_UP, fall through without work.
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				final int x = (int) event.getX();
				final int y = (int) event.getY();
				
				// Only appear slots are tested, so slots that are empty, rising or already flying
				// are skipped.
				for(int i=0;i<NUMBER_OF_INE;i++){
					Map map = (Map) ine.get(i);
					if(map.get("status").toString().equals("appear") == false){
						continue;
					}
					// The box runs strictly from x to x plus the bitmap width, and from y minus
					// the bitmap height to y. With a 60×60 bitmap at (80, 110), a touch at (100,
					// 80) hits and (100, 120) does not.
					if(Integer.parseInt(map.get("x").toString()) < x &&
							x < Integer.parseInt(map.get("x").toString()) + ine0Bitmap.getWidth() &&
							Integer.parseInt(map.get("y").toString()) > y &&
							y > Integer.parseInt(map.get("y").toString()) - ine0Bitmap.getHeight()){
						try{
							AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
							int manerMode = am.getRingerMode();
							// Sound plays only when the music setting is on and the player has not
							// been released.
							if(shortSound != null && settings.getString("music", "1").equals("1")) {
								shortSound.start();
								shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(MediaPlayer mp) {
									}
								});
							}
						}catch(Exception e){
							e.printStackTrace();
						}

						final long currentTime = System.currentTimeMillis();
						// Harvesting restarts the sprout interval, so update waits a full interval
						// after each harvest.
						lastCommingUpTime = currentTime;

						ImageView tawara = (ImageView)findViewById(R.id.tawaraImageView);
						int tawaraX = tawara.getLeft() + tawara.getWidth()/2;
						int[] tpos = new int[2];
						tawara.getLocationOnScreen(tpos);

						final ImageView ineImageView = (ImageView) map.get("ineImageView");

						// Flies the view to the bale's horizontal centre (its left edge plus half
						// its width, e.g. 400 + 50 = 450) while lifting it 400 px above its slot,
						// over 500 ms.
						ObjectAnimator aX = ObjectAnimator.ofFloat(ineImageView, "translationX", tawaraX - ineImageView.getX());
						ObjectAnimator aY = ObjectAnimator.ofFloat(ineImageView, "translationY", -400 - Integer.parseInt(map.get("y").toString()));
						AnimatorSet aSet = new AnimatorSet();
						aSet.playTogether(aX,aY);
						aSet.setDuration(500);
						final int rand2 = i;
						aSet.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								// After the flight the slot becomes an empty waiting slot, and its
								// points are counted here rather than at touch time.
								ine.get(rand2).put("status", "waiting");
								ine.get(rand2).put("commingUpTime", 0);

								ineImageView.setVisibility(View.INVISIBLE);
								// The hidden view is moved back to its stored slot coordinates so
								// update can raise it there again.
								ineImageView.animate().x((float) Integer.parseInt(ine.get(rand2).get("x").toString())).y((float) Integer.parseInt(ine.get(rand2).get("y").toString()));

								// With maxIne under 1000, points stop once they reach 1000: 995
								// plus an ine4 gives 1095, then further harvests add nothing and
								// log no history, though the slot is still emptied.
								if (maxIne < 1000 && inePoints >= 1000) {

								} else {
									// ine1 adds 1, ine2 10, ine3 20 and ine4 100; ine0 and damage
									// add nothing. Missions 1 to 3 advance only for ine1 to ine3.
									if(ine.get(rand2).get("face").toString().equals("ine2")){
										inePoints = inePoints + 10;
										myojiSengoku2UserData.updateMission(2);
									}else if(ine.get(rand2).get("face").toString().equals("ine3")){
										inePoints = inePoints + 20;
										myojiSengoku2UserData.updateMission(3);
									}else if(ine.get(rand2).get("face").toString().equals("ine4")){
										inePoints = inePoints + 100;
									}else if(ine.get(rand2).get("face").toString().equals("ine1")){
										inePoints = inePoints + 1;
										myojiSengoku2UserData.updateMission(1);
									}

									// Every scoring harvest is logged with its face, including
									// ine0 and damage.
									myojiSengoku2UserData.insertIneHistory(ine.get(rand2).get("face").toString());
								}
								ine.get(rand2).put("face", "none");

								FontFitTextView ineTextView = (FontFitTextView) findViewById(R.id.ineTextView);
								ineTextView.setText(inePoints + "稲");
								// Points are written through IneCrypt after every harvest, so they
								// survive even if onPause never runs.
								IneCrypt.setInePoints(HarvestActivity.this, inePoints);

								// Tutorial step 3 ends at 1000 points: the scene moves to 4 and
								// the arrow moves to the item button.
								if(settings.getBoolean("isTutorial", false) == true && settings.getInt("tutorialScene", 0) == 3 && inePoints >= 1000){
									StringBuilder message = new StringBuilder();
									message.append("1000稲貯まりました。\n");
									message.append("\n");
									message.append("1000稲以上の稲を貯めるには、村に「米蔵」が必要です。\n");
									message.append("ではさっそく米蔵を建ててみましょう。\n");
									message.append("\n");
									message.append("水田下の赤い「アイテム」をタップし、「商人から購入」を選んでください。\n");

									new MyDialogFragment.Builder(HarvestActivity.this)
										.title("チュートリアル3")
										.message(message.toString())
										.requestCode(100)
										.positive("OK")
										.show();

									editor.putInt("tutorialScene", 4);
									editor.commit();

									findViewById(R.id.tutorialArrow2ImageView).setVisibility(View.VISIBLE);
									((AnimationDrawable)findViewById(R.id.tutorialArrow2ImageView).getBackground()).start();	    
									findViewById(R.id.tutorialArrowImageView).setVisibility(View.GONE);		
								}

								// Status-aware encoding like update's, saved together with the
								// fresh lastCommingUpTime.
								String s="";
								for(int i=0;i<30;i++){
									if(ine.get(i).get("status").toString().equals("appear") == false){
										s = s + "n";
									}else{
										if(ine.get(i).get("face").toString().equals("ine0")){
											s = s + "0";
										}else if(ine.get(i).get("face").toString().equals("ine1")){
											s = s + "1";
										}else if(ine.get(i).get("face").toString().equals("ine2")){
											s = s + "2";
										}else if(ine.get(i).get("face").toString().equals("ine3")){
											s = s + "3";
										}else if(ine.get(i).get("face").toString().equals("ine4")){
											s = s + "4";
										}else{
											s = s + "n";
										}
									}
								}
								// Reset at the end of the flight, so the sprout interval is
								// counted from when the harvest lands.
								lastCommingUpTime = System.currentTimeMillis();
								myojiSengoku2UserData.insertDefaults("lastCommingUpTime", Long.toString(lastCommingUpTime));
								editor.putString("ineFace", s);
								editor.commit();
							}
						});
						aSet.start();
	
						// Marked moving at once, so further move events in the same swipe skip
						// this slot and it is not counted twice.
						map.put("status", "moving");
						map.put("commingUpTime", System.currentTimeMillis());
					}
				}
				break;
			}
			// Consuming the events, ACTION_DOWN included, keeps the frame receiving the move
			// events of the same gesture.
			return true;
		}
	}

	/**
	 * Fetches the notice list in the background and, on the main thread afterwards, shows or hides
	 * the info button with the first notice's image.
	 */
	void getInformationList(){
		new AsyncTask<Void, Void, Void>() {
			String result;
			Bitmap bitmap;

			@Override
			protected void onPreExecute() {
				
			}
			@Override
			protected Void doInBackground(Void... params) {
				try{
					final String url = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiSengoku2Web/informationListJSON.htm";
					final HttpGet get = new HttpGet(url);
					final HttpClient client = new DefaultHttpClient();

					final HttpResponse response = client.execute(get);

					// Non-200 responses, empty bodies and the body fail all jump to the empty
					// catch; a failure before parsing leaves informationList as it was, empty on
					// first use.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new Exception("");
					}

					/** 読み込んだJSONデータを(String)result へ導入 */
					result = EntityUtils.toString(response.getEntity(), "UTF-8");

					if (result == null || result.length() == 0 || result.equals("fail")) {
						throw new Exception("");
					}

					// The list is replaced even when parsing stops early, keeping the entries read
					// so far.
					informationList = parseInformationListJSON(result);

					if(informationList != null && informationList.size() != 0){
						Map map = (Map) informationList.get(0);

						// Picasso's get blocks, which is why the first notice's image is
						// downloaded here in the background step.
						bitmap = Picasso.with(HarvestActivity.this)
							.load(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/informationImages/"
									+ map.get("informationId").toString() + ".png").get();
					}
				}catch(Exception E){
					
				}

				return null;
			}
			@Override
			protected void onPostExecute(Void dummy) {
				try{
					Button button = (Button) findViewById(R.id.infoButton);
					// No notices hides the button; otherwise it shows the first notice's image and
					// opens that notice when tapped.
					if(informationList == null || informationList.size() == 0){
						button.setVisibility(View.GONE);
					} else {
						final Map map = (Map) informationList.get(0);
						final int informationId = Integer.parseInt(map.get("informationId").toString());
						button.setVisibility(View.VISIBLE);
						button.setBackgroundDrawable(new BitmapDrawable(bitmap));
						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								infoDetail(informationId);
							}
						});
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.execute();
	}
	/**
	 * Turns a JSON array into maps with informationId, title and validFrom. The first element
	 * missing a field, or not parsing, ends the loop: if the third element lacks title, the first
	 * two are returned; input that is not an array gives an empty list.
	 */
	public List<Map<String, Object>> parseInformationListJSON(final String json) {
		final List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();

		try {
			final JSONArray jsonArray = new JSONArray(json);

			for (int i = 0; i < jsonArray.length(); i++) {
				final Map<String, Object> map = new HashMap<String, Object>();

				map.put("informationId", jsonArray.getJSONObject(i).getInt("informationId"));
				map.put("title", jsonArray.getJSONObject(i).getString("title"));
				map.put("validFrom", jsonArray.getJSONObject(i).getString("validFrom"));
				mapList.add(map);
			}

		} catch (JSONException e) {
			
		}
		return mapList;
	}
	/**
	 * Fetches one notice in the background and shows it in a WebView dialog on the main thread.
	 */
	void infoDetail(final int informationId){
		new AsyncTask<Void, Void, Void>() {
			String result;
			Map m = new HashMap();

			@Override
			protected void onPreExecute() {
				
			}
			@Override
			protected Void doInBackground(Void... params) {
				try{
					final String url = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiSengoku2Web/informationJSON.htm?";
					final List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
					nvps.add(new BasicNameValuePair("informationId", Integer.toString(informationId)));
					// The query is URL-encoded, so id 12 yields
					// informationJSON.htm?informationId=12.
					final HttpGet get = new HttpGet(url + URLEncodedUtils.format(nvps, "UTF-8"));
					final HttpClient client = new DefaultHttpClient();

					final HttpResponse response = client.execute(get);

					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new Exception("");
					}

					/** 読み込んだJSONデータを(String)result へ導入 */
					result = EntityUtils.toString(response.getEntity(), "UTF-8");

					if (result == null || result.length() == 0 || result.equals("fail")) {
						throw new Exception("");
					}

					final JSONObject json = new JSONObject(result);

					m.put("informationId", json.getInt("informationId"));
					m.put("title", json.getString("title"));
					m.put("contents", json.getString("contents"));

					// validFrom arrives as epoch milliseconds in a string and is stored already
					// formatted for display.
					Date date = new Date(Long.parseLong(json.getString("validFrom")));
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

					m.put("validFrom", sdf.format(date));
				}catch(Exception E){
					
				}

				return null;
			}
			@Override
			protected void onPostExecute(Void dummy) {
				// If the fetch failed before informationId was stored, building the image URL
				// throws, the trace is printed and no dialog appears; if it failed later,
				// String.valueOf shows a missing title or date as null.
				try{
		  	  		final Dialog infoDialog = new Dialog(HarvestActivity.this);
					infoDialog.setContentView(R.layout.info_detail_dialog);

					WebView webView = (WebView) infoDialog.findViewById(R.id.webView);
					webView.getSettings().setJavaScriptEnabled(true);
					String title = String.valueOf(m.get("title"));
					String validFrom = String.valueOf(m.get("validFrom"));
					String imageUrl = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/informationImages/"
										+ m.get("informationId").toString() + ".png";

					// Title, date, image and contents are joined into one HTML page and loaded
					// with a null base URL, so the image is fetched from its absolute URL.
					String contents = "<h3>" + title + "</h3>"
										+ "<div style='text-align:right;width:100%;'>" + validFrom + "</div>"
										+ "<div style='text-align:center;'><img src='" + imageUrl + "' width='80%' /></div>"
										+ "<hr />" + m.get("contents");
					webView.loadDataWithBaseURL(null, contents, "text/html", "utf-8", null);

					View closeButton = infoDialog.findViewById(R.id.close_button);
					closeButton.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							infoDialog.dismiss();
						}
					});
					infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					infoDialog.show();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.execute();
	}

}
