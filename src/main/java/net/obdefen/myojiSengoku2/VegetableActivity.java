/*
 * Runs the village event in which villagers bring a vegetable gift, as a two-step screen driven by
 * the scene counter. The first press of the next button picks one of four random items, stores it
 * once per building of type 692, shows it in a dialog with its image, plays a sound and logs the
 * event. The second press records the event time and returns to the village. The chosen item is
 * kept in treasureMap so the share button, which is visible only after the first press, can name
 * it. Non-premium users also get an interstitial ad when leaving.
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
import java.util.HashMap;
import java.util.Map;

public class VegetableActivity extends TemplateGameMainActivity {
	MyojiSengoku2UserData myojiSengoku2UserData;
	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	SQLiteDatabase myojiSengoku2UserDataDb;
	/**
	 * Step counter: 1 before the gift is shown, and any later value leaves the screen.
	 */
	int scene;

	int rank;
	MediaPlayer shortSound2;

	String myoji;

	/**
	 * Item data picked on the first press and read again by shareListener.
	 */
	Map treasureMap;

	private InterstitialAd interstitial;

	public VegetableActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vegetable);
		scene = 1;

		Button button = (Button) findViewById(R.id.nextButton);
		button.setOnClickListener(nextListener);

		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this,
				getResources().getAssets());
		myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();

		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this,
				getResources().getAssets());
		myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

		shortSound2 = MediaPlayer.create(this, R.raw.jump09);

		SharedPreferences settings = getSharedPreferences(getText(
				R.string.prefs_name).toString(), 0);

		TextView textView = (TextView) findViewById(R.id.commentsTextView);
		// The greeting addresses the player by the myoji preference, which is empty if unset.
		textView.setText(settings.getString("myoji", "")
				+ "さま。いつも村の運営ありがとうございます。日頃の感謝の印として村の畑で採れた立派な野菜をお持ちしました。");

		((Button) findViewById(R.id.nextButton))
				.setOnClickListener(nextListener);

		// Ads load only when the premium flag is the string "0"; otherwise interstitial stays
		// null.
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
		if (shortSound2 != null) {
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}

	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button button = (Button) findViewById(R.id.nextButton);
			// First press hands out the gift; scene++ at the end sends every later press to the
			// else branch.
			if (scene == 1) {

				treasureMap = new HashMap();
				// (int)(Math.random() * 4) gives 0 to 3, so the item id below is 905 to 908.
				int itemIndex = (int) (Math.random() * 4) + 0;
				treasureMap = myojiSengoku2Data.getItem(itemIndex + 905);

				// The item is stored once per building counted for 692: with 2 such buildings it
				// is inserted twice, and with none it is not stored at all, though the dialog
				// still names it. The count is queried again on each loop check.
				for (int i = 0; i < myojiSengoku2UserData.getBuildingCount(692); i++) {
					myojiSengoku2UserData.insertItem(treasureMap);
				}

				TextView textView = (TextView) findViewById(R.id.commentsTextView);
				textView.setText("村人から" + treasureMap.get("item_name")
						+ "をもらいました！");

				button.setText("OK");

				findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.shareButton))
						.setOnClickListener(shareListener);

				final Dialog resultDialog = new Dialog(VegetableActivity.this);
				resultDialog.setContentView(R.layout.result_dialog);
				resultDialog.setTitle(null);
				TextView textView2 = (TextView) resultDialog
						.findViewById(R.id.titleTextView);
				textView2.setText("");
				TextView textView3 = (TextView) resultDialog
						.findViewById(R.id.messageTextView);
				textView3.setText("村人から" + treasureMap.get("item_name")
						+ "をもらいました！");

				// Image loading failures are swallowed so the dialog still opens without a
				// picture.
				try {
					ImageView imageView = (ImageView) resultDialog
							.findViewById(R.id.imageView);
					String fileName = "";
					// The folder is chosen by item_kind as in UtaActivity: 2 and 3 share /item/2/,
					// and unlisted kinds get an empty prefix.
					if (treasureMap.get("item_kind").toString().equals("1")) {
						fileName = "/item/1/";
					} else if (treasureMap.get("item_kind").toString()
							.equals("2")
							|| treasureMap.get("item_kind").toString()
									.equals("3")) {
						fileName = "/item/2/";
					} else if (treasureMap.get("item_kind").toString()
							.equals("4")) {
						fileName = "/item/4/";
					} else if (treasureMap.get("item_kind").toString()
							.equals("5")) {
						fileName = "/item/5/";
					}
					final File myFile = new File(getFilesDir() + fileName
							+ treasureMap.get("item_image").toString());

					File file2 = myFile;
					// Kind 4 items load the _1 variant of their image file.
					if (treasureMap.get("item_kind").toString()
							.equals("4")) {
						String filename = treasureMap.get("item_image")
								.toString().replace(".png", "_1.png");
						final File myFile2 = new File(getFilesDir()
								+ fileName + filename);
						file2 = myFile2;
					}

					
					Picasso.with(VegetableActivity.this).load(file2).fit().centerInside()
							.into(imageView);
				} catch (Exception e) {

				}
				View okButton = resultDialog.findViewById(R.id.okButton);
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

				SharedPreferences settings = getSharedPreferences(getText(
						R.string.prefs_name).toString(), 0);
				final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				audioManager.getRingerMode();

				// Sound plays only if the player still exists and the music preference is "1", its
				// default.
				if (shortSound2 != null) {
					if (settings.getString("music", "1").equals("1")) {
						shortSound2.start();
						shortSound2
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(MediaPlayer mp) {
									}
								});
					}
				}

				// Logged to village history with type code "15", naming the gifted item.
				myojiSengoku2UserData.insertVillageHistory(
						"村人から" + treasureMap.get("item_name") + "をもらいました！",
						"15");

				

			} else {
				// Any later press stores this event's time as lastEventTime, opens the village
				// screen and closes this one.
				SharedPreferences settings = getSharedPreferences(getText(
						R.string.prefs_name).toString(), MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();

				editor.putLong("lastEventTime", System.currentTimeMillis());
				editor.commit();

				Intent intent = new Intent(VegetableActivity.this,
						VillageActivity.class);
				startActivity(intent);

				VegetableActivity.this.finish();
				// interstitial is null for premium users; showInterstitial shows the ad only once
				// it has loaded.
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

				// Relies on treasureMap from the first press, since the share button stays hidden
				// until then. The store link is added only to the text, not the subject.
				shareBody = "【戦国村を作ろう2】村人から"
						+ treasureMap.get("item_name")
						+ "をもらいました！" + " #戦国村2";

				shareBodyTest = shareBody
						+ " https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";

				ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder
						.from(VegetableActivity.this);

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
	 * Requests a nend video interstitial through mediation network extras; loading is
	 * asynchronous.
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

	public void showInterstitial() {
		// Skips showing if the ad has not finished loading yet.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}
}
