/*
 * Runs the poetry-gathering village event as a two-step screen driven by the scene counter. The
 * first press of the next button plays a sound, logs the event and checks whether villager
 * satisfaction crossed a 100-point level. The second press records the event time and returns to
 * the village. The satisfaction total read in onCreate is the baseline the first press compares
 * against, so onCreate must run before any click. Level-ups advance mission 10 once per level
 * gained, save the reached level in shared preferences, and may award a random item shown in a
 * dialog.
 */
package net.obdefen.myojiSengoku2;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.mediation.nend.NendAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Map;

import net.obdefen.util.widget.MyDialogFragment;

public class UtaActivity extends TemplateGameMainActivity {
	MyojiSengoku2UserData myojiSengoku2UserData;
	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	SQLiteDatabase myojiSengoku2UserDataDb;
	/**
	 * Step counter for nextListener: 1 means the result has not been shown yet, and any later
	 * value leaves the screen.
	 */
	int scene;
	/**
	 * Satisfaction total (buildings plus items) captured in onCreate, used as the baseline for
	 * spotting a level change after the gathering.
	 */
	int satisfaction;

	int rank;
	MediaPlayer shortSoundWin;

	String myoji;

	private InterstitialAd interstitial;

	public UtaActivity() {
		satisfaction = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uta);
		scene = 1;

		Button button = (Button) findViewById(R.id.nextButton);
		button.setOnClickListener(nextListener);

		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this,
				getResources().getAssets());
		myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();

		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this,
				getResources().getAssets());
		myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

		shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

		getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
		TextView textView = (TextView) findViewById(R.id.commentsTextView);
		textView.setText("歌を詠むのも大事な嗜み。\nそれでは歌会を始めるとしよう・・・");

		// Baseline taken before any click, so the sum computed on the first press can be compared
		// with it.
		satisfaction = satisfaction
				+ myojiSengoku2UserData.getSatisfactionBuildings();
		satisfaction = satisfaction
				+ myojiSengoku2UserData.getSatisfactionItem();

		// Item 915 is fetched from the game data and recorded as used each time this screen is
		// created, not on a click.
		Map item = myojiSengoku2Data.getItem(915);
		myojiSengoku2UserData.insertUsedItem(item); 

		// Ads load only when the application's premium flag is the string "0"; otherwise
		// interstitial stays null and no ad is shown.
		if (((MyojiSengoku2Application) this.getApplication()).isPremium
				.equals("0")) {
			this.loadInterstitial();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Frees the native player; the field is nulled so later code treats the sound as gone.
		if (shortSoundWin != null) {
			shortSoundWin.release();
			shortSoundWin = null;
		}
		super.onDestroy();
	}

	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button button = (Button) findViewById(R.id.nextButton);
			// First press shows the result, logs it and checks the level. Every press ends with
			// scene++, so any later press takes the else branch.
			if (scene == 1) {
				if (shortSoundWin != null) {
					// Sound plays only when the inherited settings preferences hold "music" as
					// "1", which is also the default when unset.
					if (settings.getString("music", "1").equals("1")) {
						shortSoundWin.start();
					}
				}
				TextView textView = (TextView) findViewById(R.id.commentsTextView);
				textView.setText("歌会により、村人の満足度が上がりました");
				button.setText("OK");

				// The share button appears only after the result has been shown.
				findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.shareButton))
						.setOnClickListener(shareListener);

				myojiSengoku2UserData.insertVillageHistory(
						"村で歌会が開かれました", "27");

				// satisfaction after the poetry gathering, compared with the level at start
				int newSatisfaction = myojiSengoku2UserData.getSatisfactionBuildings()
						+ myojiSengoku2UserData.getSatisfactionItem();

				// Levels are whole hundreds: 250 gives level 2 and 310 gives level 3.
				int nCurSatisfactionRank = satisfaction / 100;
				int nNewSatisfactionRank = newSatisfaction / 100;

				if (nCurSatisfactionRank != nNewSatisfactionRank) {
					SharedPreferences settings = getSharedPreferences(
							getText(R.string.prefs_name).toString(),
							MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();

					// Advances mission 10 once per level gained; going from 250 to 420 (level 2 to
					// 4) runs it twice. If the new level is not higher, the loop does not run.
					int nNextLevel = satisfaction / 100;
					while (nNextLevel < nNewSatisfactionRank) {
						myojiSengoku2UserData.updateMission(10);
						nNextLevel++;
					}

					// && binds tighter than ||, so an item is awarded when the new level is a
					// multiple of 3 above the stored satisfactionLevel, or when the level rose by
					// at least 3 at once. For example, 250 to 310 reaches level 3, 3 % 3 == 0, and
					// with a stored 0 an item is given. From 250 to 420 the level is 4, which is
					// not a multiple of 3 and only 2 up, so the plain dialog is shown.
					if (nNewSatisfactionRank % 3 == 0
							&& nNewSatisfactionRank > settings.getInt(
									"satisfactionLevel", 0)
							|| (satisfaction / 100 <= nNewSatisfactionRank - 3)) {
						// Math.random() * 6 + 17 truncated to int picks an item id from 17 to 22
						// inclusive.
						Map newItem = myojiSengoku2Data.getItem((int) (Math
								.random() * 6 + 17));
						myojiSengoku2UserData.insertItem(newItem);

						final Dialog resultDialog = new Dialog(UtaActivity.this);
						resultDialog.setContentView(R.layout.result_dialog);
						resultDialog.setTitle("満足度");

						TextView textView2 = (TextView) resultDialog
								.findViewById(R.id.titleTextView);
						textView2.setText("");
						TextView textView3 = (TextView) resultDialog
								.findViewById(R.id.messageTextView);
						textView3.setText("村人の満足度レベルが"
								+ nNewSatisfactionRank + "に上がり、"
								+ newItem.get("item_name") + "を手に入れました！");

						// Any failure while building the image path or loading the image is
						// swallowed, so the dialog still shows without a picture.
						try {
							ImageView imageView = (ImageView) resultDialog
									.findViewById(R.id.imageView);
							String fileName = "";
							// Picks the image folder by item_kind: kinds 2 and 3 share /item/2/,
							// and any unlisted kind leaves the prefix empty, so the path sits
							// directly under the files directory.
							if (newItem.get("item_kind").toString().equals("1")) {
								fileName = "/item/1/";
							} else if (newItem.get("item_kind").toString()
									.equals("2")
									|| newItem.get("item_kind").toString()
											.equals("3")) {
								fileName = "/item/2/";
							} else if (newItem.get("item_kind").toString()
									.equals("4")) {
								fileName = "/item/4/";
							} else if (newItem.get("item_kind").toString()
									.equals("5")) {
								fileName = "/item/5/";
							}
							final File myFile = new File(getFilesDir()
									+ fileName
									+ newItem.get("item_image").toString());

							File file2 = myFile;
							// Kind 4 items use the image variant with _1 before .png, so a.png
							// becomes a_1.png.
							if (newItem.get("item_kind").toString()
									.equals("4")) {
								String filename = newItem.get("item_image")
										.toString().replace(".png", "_1.png");
								final File myFile2 = new File(getFilesDir()
										+ fileName + filename);
								file2 = myFile2;
							}

							Picasso.with(UtaActivity.this).load(file2).fit()
									.centerInside().into(imageView);
						} catch (Exception e) {

						}
						View okButton = resultDialog
								.findViewById(R.id.okButton);
						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								resultDialog.dismiss();
							}
						});

						/* 透明のダイアログ背景にする */
						resultDialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(Color.TRANSPARENT));
						resultDialog.show();

						// The reached level is saved in both branches and becomes the bar that the
						// multiple-of-3 test must exceed next time.
						editor.putInt("satisfactionLevel", nNewSatisfactionRank);
						editor.commit();

						myojiSengoku2UserData.insertVillageHistory(
								"村人の満足度レベルが" + nNewSatisfactionRank
										+ "に上がり、" + newItem.get("item_name")
										+ "を手に入れました！", "20");
					} else {
						new MyDialogFragment.Builder(UtaActivity.this)
								.title("満足度")
								.message(
										"村人の満足度レベルが"
												+ nNewSatisfactionRank
												+ "に上がりました！")
								.requestCode(100).positive("OK").show();

						editor.putInt("satisfactionLevel", nNewSatisfactionRank);
						editor.commit();

						myojiSengoku2UserData.insertVillageHistory(
								"村人の満足度レベルが" + nNewSatisfactionRank
										+ "に上がりました！", "20");
					}

				}
			} else {
				// Any later press stores this event's time as lastEventTime, opens the village
				// screen and closes this one.
				SharedPreferences settings = getSharedPreferences(
						getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();

				editor.putLong("lastEventTime", System.currentTimeMillis());
				editor.commit();

				Intent intent = new Intent(UtaActivity.this,
						VillageActivity.class);

				startActivity(intent);
				UtaActivity.this.finish();

				// interstitial is null for premium users; for others, showInterstitial shows
				// nothing unless the ad has loaded.
				if (interstitial != null) {
					showInterstitial();
				}
			}
			scene++;
		}
	};

	View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {

				String shareBody = "";
				String shareBodyTest = "";

				SharedPreferences settings = getSharedPreferences(
						getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				// Uses the village name from the myoji preference (empty if unset); only the text,
				// not the subject, gets the store link.
				shareBody = "【戦国村を作ろう2】" + settings.getString("myoji", "")
						+ "村で歌会が開かれました。" + " #戦国村2";

				shareBodyTest = shareBody
						+ " https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";

				ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder
						.from(UtaActivity.this);

				builder.setChooserTitle("共有");
				builder.setSubject(shareBody);
				builder.setText(shareBodyTest);
				builder.setType("text/plain");
				builder.startChooser();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Builds an ad request that asks the nend mediation adapter for its video interstitial type.
	 * The ad loads asynchronously and is shown later by showInterstitial.
	 */
	public void loadInterstitial() {
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		AdRequest.Builder builder = new AdRequest.Builder();

		Bundle extras = new Bundle();
		extras.putSerializable("key_interstitial_type",
				NendAdapter.InterstitialType.TYPE_VIDEO);
		builder.addNetworkExtrasBundle(NendAdapter.class, extras);

		interstitial.loadAd(builder.build());
	}

	/**
	 * Shows the ad only once it has loaded; it needs loadInterstitial to have run first, since
	 * interstitial is null otherwise.
	 */
	public void showInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}
}
