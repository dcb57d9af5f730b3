/*
 * Runs a two-step reward event on the orange screen. onCreate opens both database helpers,
 * prepares a sound and greets the player using the saved "myoji" preference. The first tap on
 * nextButton fetches item 838 and stores it as many times as getBuildingCount(670) returns. That
 * tap also shows the item in a dialog with its image, plays the sound and logs a village history
 * entry. The second tap stores lastEventTime and moves to VillageActivity. The scene counter alone
 * chooses between the two steps, and treasureMap carries the fetched item from the reward step to
 * the share button.
 */
package net.obdefen.myojiSengoku2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class OrangeActivity extends TemplateGameMainActivity {
	/**
	 * scene picks what nextButton does: 1 grants the reward, and any higher value leaves for the
	 * village.
	 */
	int scene, rank;
	SQLiteDatabase myojiSengoku2DataDb, myojiSengoku2UserDataDb;
	MyojiSengoku2Data myojiSengoku2Data;
	MyojiSengoku2UserData myojiSengoku2UserData;
	String myoji;
	/**
	 * Created in onCreate and released in onDestroy; MediaPlayer.create returns null on failure,
	 * which is why the click handler checks it before starting.
	 */
	MediaPlayer shortSound2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.orange);

		// Must be 1 before the first click so that tap runs the reward branch instead of leaving
		// the screen.
		scene = 1;
		((Button) findViewById(R.id.nextButton)).setOnClickListener(nextListener);

		// Both helpers come from getInstance with the asset manager. The click handler later calls
		// getItem on the data helper and getBuildingCount, insertItem and insertVillageHistory on
		// the user helper.
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this,
				getResources().getAssets());
		myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this,
				getResources().getAssets());
		myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name)
				.toString(), Activity.MODE_PRIVATE);

		// The greeting begins with the saved "myoji" value; when none is saved, the fixed text
		// starts the line on its own.
		String comments = prefs.getString("myoji", "") + "さま。いつも村の運営ありがとうございます。日頃の感謝の印として村の蜜柑の木で採れたものをお持ちしました。";
		((TextView) findViewById(R.id.commentsTextView)).setText(comments);
		((Button) findViewById(R.id.nextButton))
				.setOnClickListener(nextListener);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button nextButton = (Button) findViewById(R.id.nextButton);
			String comments = "";
			// scene rises at the end of every click, so only the first tap lands here: scene 1
			// grants the reward and becomes 2, and the next tap takes the else branch.
			if (scene == 1) {
				//ごほうびもらう
				treasureMap = new HashMap();
				// The new HashMap is replaced at once; treasureMap now holds the row getItem
				// returns, read below through its "item_name", "item_kind" and "item_image" keys.
				treasureMap = myojiSengoku2Data.getItem(838);
				// The same row is inserted once per unit getBuildingCount(670) reports. A count of
				// 3 gives three inserts; 0 gives none, while the message and dialog still appear.
				int insertCount = myojiSengoku2UserData.getBuildingCount(670);
				for (int i = 0; i < insertCount; i++) {
					myojiSengoku2UserData.insertItem(treasureMap);
				}
				comments = "村人から" + treasureMap.get("item_name") + "をもらいました！";
				((TextView) findViewById(R.id.commentsTextView))
						.setText(comments);
				nextButton.setText("OK");
				// The share button is shown and wired only after treasureMap is filled, so
				// shareListener has an item to name.
				findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.shareButton))
						.setOnClickListener(shareListener);

				//ダイアログ
				final Dialog dialog = new Dialog(OrangeActivity.this);
				dialog.setContentView(R.layout.result_dialog);
				dialog.setTitle(null);
				((TextView) dialog.findViewById(R.id.titleTextView))
						.setText("");
				((TextView) dialog.findViewById(R.id.messageTextView))
						.setText("村人から" + treasureMap.get("item_name") + "をもらいました！");
				//イメージセット
				try {
					ImageView imageView = (ImageView) dialog
							.findViewById(R.id.imageView);
					String imagePath = "";
					// item_kind picks the folder under the files directory: "1" gives /item/1/,
					// "2" and "3" both give /item/2/, "4" gives /item/4/ and "5" gives /item/5/.
					// Any other kind leaves the folder empty, so the image name follows the files
					// directory directly.
					if (treasureMap.get("item_kind").toString().equals("1")) {
						imagePath = "/item/1/";
					} else if (treasureMap.get("item_kind").toString()
							.equals("2")
							|| treasureMap.get("item_kind").toString()
							.equals("3")) {
						imagePath = "/item/2/";
					} else if (treasureMap.get("item_kind").toString()
							.equals("4")) {
						imagePath = "/item/4/";
					} else if (treasureMap.get("item_kind").toString()
							.equals("5")) {
						imagePath = "/item/5/";
					}
					String bangoImagePath = OrangeActivity.this.getFilesDir() + imagePath
							+ treasureMap.get("item_image").toString();
					File imageFile = new File(bangoImagePath);
					// Kind 4 loads a variant file, so an item_image of "a.png" becomes
					// <files>/item/4/a_1.png.
					if (treasureMap.get("item_kind").toString().equals("4")) {
						bangoImagePath = OrangeActivity.this.getFilesDir()
								+ imagePath
								+ treasureMap.get("item_image").toString()
								.replace(".png", "_1.png");
						imageFile = new File(bangoImagePath);
					}

					// Picasso scales the local file to fit inside the view. An exception from the
					// lookups or path building is caught, so the dialog still opens, without an
					// image.
					Picasso.with(OrangeActivity.this).load(imageFile).fit()
							.centerInside().into(imageView);
				} catch (Exception e) {
				}
				;
				dialog.findViewById(R.id.okButton).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
							}
						}
				);
				dialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				dialog.show();
				//イベントBGM
				SharedPreferences prefs;
				prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
				//音量監視
				AudioManager am = (AudioManager) OrangeActivity.this
						.getSystemService(Context.AUDIO_SERVICE);
				int mode = am.getRingerMode();
				// The sound plays only when the player exists and the "music" preference is "1";
				// an unset preference counts as "1".
				if (shortSound2 != null) {
					if (prefs.getString("music", "1").equals("1")) {
						shortSound2.start();
						shortSound2
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(
											MediaPlayer shortSoundPlayer) {
									}
								});
					}
				}
				// The history entry repeats the dialog text with the tag "15" and is written after
				// the inserts above.
				myojiSengoku2UserData.insertVillageHistory("村人から"
						+ treasureMap.get("item_name") + "をもらいました！", "15");
			} else {
				//村に戻る
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name)
						.toString(), Activity.MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();
				// commit writes synchronously, so the timestamp is stored before the village
				// screen starts.
				ed.putLong("lastEventTime", System.currentTimeMillis());
				ed.commit();
				Intent intent = new Intent(OrangeActivity.this,
						net.obdefen.myojiSengoku2.VillageActivity.class);
				startActivity(intent);
				// Finishing keeps this screen out of the back stack behind VillageActivity.
				OrangeActivity.this.finish();
			}
			scene++;
		}
	};

	View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The item name comes from treasureMap, set in the reward step. The subject gets
				// the short text, and the body adds the store link.
				String shareMessage = "【戦国村を作ろう2】村人から" + treasureMap.get("item_name")
						+ "をもらいました！" + " #戦国村2";
				String shareMessageWithUrl = shareMessage + " https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";

				//インテント起動
				ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder
						.from(OrangeActivity.this);
				builder.setChooserTitle("共有");
				builder.setSubject(shareMessage);
				builder.setText(shareMessageWithUrl);
				builder.setType("text/plain");
				// Any exception from building or starting the chooser is printed, and the screen
				// stays as it was.
				builder.startChooser();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Nulling after release stops later code from touching a released player.
		if (shortSound2 != null) {
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}

	/**
	 * Filled by nextListener's reward step and read by shareListener.
	 */
	Map treasureMap;

}
