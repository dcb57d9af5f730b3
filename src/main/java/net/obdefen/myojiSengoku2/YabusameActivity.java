/*
 * Runs a one-off village event screen that advances through two taps of its next button, tracked
 * by the scene counter. onCreate opens the game and user databases, captures the current
 * satisfaction total, records an adjusted used item and, for non-premium users, starts loading an
 * interstitial ad. The first tap plays a sound, logs the event and shows a share button. It then
 * compares a fresh satisfaction total with the captured one to advance missions, possibly grant a
 * random item, and store the new level in preferences. The second tap stamps the event time, moves
 * to VillageActivity and shows the ad if one has loaded.
 */
package net.obdefen.myojiSengoku2;

import android.app.Dialog;
import android.content.Context;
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

public class YabusameActivity extends TemplateGameMainActivity {
	
	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;
	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	
	MediaPlayer shortSoundWin;
	
	/**
	 * Is 1 until the first tap of the next button; nextListener increments it after every tap, so
	 * any value other than 1 takes the leave-the-screen branch.
	 */
	int scene;
	/**
	 * Satisfaction total captured once in onCreate from buildings and items; the first tap
	 * compares its hundreds level with a freshly computed total.
	 */
	int satisfaction = 0;
	int rank;
	
	/**
	 * Stays null for premium users because loadInterstitial is only called otherwise, which is why
	 * the second tap checks it before showing.
	 */
	private InterstitialAd interstitial;
	
	View.OnClickListener nextListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			Button button = (Button)findViewById(R.id.nextButton);
			
			if (scene == 1) {
				
				// The sound plays only when the music preference is "1", which is also the default
				// when the key is unset.
				if (shortSoundWin != null) {
					if (settings.getString("music", "1").equals("1")) {
						shortSoundWin.start();
					}
				}
				
				TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
				commentsTextView.setText("流鏑馬により、村人の満足度が上がりました");
				
				button.setText("OK");
				
				
				findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.shareButton)).setOnClickListener(shareListener);
				
				myojiSengoku2UserData.insertVillageHistory("村で流鏑馬が開かれました", "27");
				
				// Recomputed at click time, so any change since onCreate shows up as a level
				// difference.
				int newSatisfaction = 0;
				newSatisfaction += 0;
				newSatisfaction += myojiSengoku2UserData.getSatisfactionBuildings();	// 建物
				newSatisfaction += myojiSengoku2UserData.getSatisfactionItem();	// アイテム
				
				// Levels are whole hundreds: a captured 250 and a new 420 give levels 2 and 4.
				int previousLevel = satisfaction / 100; 
				int currentLevel = newSatisfaction / 100;
				if (previousLevel != currentLevel) {
					
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();  
	
					// Calls updateMission once per level gained, twice in the 250 to 420 example;
					// when the level falls the loop does not run.
					for (int i = (satisfaction / 100); i < currentLevel; i++) {		// 達成レベルを進めていきます
						myojiSengoku2UserData.updateMission(10);
					}
					
					// 満足度レベル3刻みでアイテムをゲット
					if ((currentLevel % 3 == 0 && currentLevel > prefs.getInt("satisfactionLevel", 0) ) 
							|| (satisfaction / 100 <= currentLevel - 3)) {
							
						// Reached when the new level is a multiple of 3 above the stored
						// satisfactionLevel (180 to 310 gives level 3), or when the level jumped
						// by 3 or more at once (1 to 4). Math.random()*6.0 lies in [0,6), so the
						// cast gives 0 to 5 and the item id 17 to 22.
						Map<String, Object> item = myojiSengoku2Data.getItem((int) (Math.random()*6.0) + 17);	// ランダムにアイテムを取得
						
						// アイテムを手に入れる
						myojiSengoku2UserData.insertItem(item);
	
						final Dialog dialog = new Dialog(YabusameActivity.this);
						dialog.setContentView(R.layout.result_dialog);
						dialog.setTitle("満足度");
						TextView titleTextView = (TextView)dialog.findViewById(R.id.titleTextView);
						titleTextView.setText("");
						TextView messageTextView = (TextView)dialog.findViewById(R.id.messageTextView);
						messageTextView.setText("村人の満足度レベルが" + currentLevel + "に上がり、" + item.get("item_name") + "を手に入れました！");
	
						// Any failure while building the path or loading the image is swallowed,
						// so the dialog still shows, just without a picture.
						try {
							ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
	
							String item_dir = "";
							// Kinds 2 and 3 share one folder; a kind outside 1 to 5 leaves
							// item_dir empty, so the image is looked up directly under the files
							// directory.
							if (item.get("item_kind").toString().equals("1")) {
								item_dir = "/item/1/";
							} else if (item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {					
								item_dir = "/item/2/";
							} else if (item.get("item_kind").toString().equals("4")) {
								item_dir = "/item/4/";
							} else if (item.get("item_kind").toString().equals("5")) {
								item_dir = "/item/5/";
							}
							
							String file_path = getFilesDir() + item_dir + item.get("item_image").toString();
							
							File doukaImage = new File(file_path);
							// Kind 4 items load a variant file with "_1" before the .png extension
							// instead of the plain image.
							if (item.get("item_kind").toString().equals("4")) {
								doukaImage = new File(getFilesDir() + item_dir + item.get("item_image").toString().replace(".png", "_1.png"));
							}
							
							Picasso.with(YabusameActivity.this)
							.load(doukaImage)
							.fit()
							.centerInside()
							.into(imageView);
							
						} catch (Exception e) {
							
						}
						
						View okButton = dialog.findViewById(R.id.okButton);
						okButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								dialog.dismiss();
								
							}
						});
						
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						dialog.show();
						
						// Storing the reached level stops the multiple-of-3 reward from being
						// granted again for the same level on a later event.
						editor.putInt("satisfactionLevel", currentLevel);
						editor.commit();
						
						myojiSengoku2UserData.insertVillageHistory("村人の満足度レベルが" + currentLevel + "に上がり、" + item.get("item_name") + "を手に入れました！", "20");
						
					} else {
						// The level rose without earning an item, so only a message dialog is
						// shown; the level is still stored and logged.
						new MyDialogFragment.Builder(YabusameActivity.this)
						.title("満足度")
						.message("村人の満足度レベルが" + currentLevel + "に上がりました！")
						.requestCode(100)
						.positive("OK")
						.show();
						
						editor.putInt("satisfactionLevel", currentLevel);
						editor.commit();
						
						myojiSengoku2UserData.insertVillageHistory("村人の満足度レベルが" + currentLevel + "に上がりました！", "20");
					}
					
					
				}
				
				
				
			} else {
				
				// eventTimer解除
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();  
				// Writes the end time of this event under lastEventTime before leaving the screen.
				editor.putLong("lastEventTime", System.currentTimeMillis());
				editor.commit();
				
				Intent intent = new Intent(YabusameActivity.this, VillageActivity.class);
				startActivity(intent);
			    finish();
				
				// Null for premium users; showInterstitial itself skips an ad that has not
				// finished loading.
				if (interstitial != null) {
					showInterstitial();
				}
				
				
			}
			
			
			
			// Runs after either branch, so the first tap moves the screen to its leave-the-screen
			// state.
			scene++;
			
		}
	};
	
	View.OnClickListener shareListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// The share text is built from the stored myoji preference, empty when unset, and
				// the store link is appended only to the body, not the subject.
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

				String text = "";
				text = text + "【戦国村を作ろう2】";
				text = text + prefs.getString("myoji", "");
				text = text + "村で流鏑馬が開かれました。 #戦国村2";
				
				String extraText = text + " https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";
				
				final ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(YabusameActivity.this);
				builder.setChooserTitle("共有");
				builder.setSubject(text);
				builder.setText(extraText);
				builder.setType("text/plain");
				builder.startChooser();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yabusame);
        
        // Starts the two-step flow; the first branch of nextListener checks for exactly 1.
        scene = 1;
        
        Button nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);
        
        // Both helpers are obtained through getInstance and opened for reading before any listener
        // uses them.
        myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
        myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
        myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
        myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();
		
        // MediaPlayer.create returns null if the sound cannot be prepared, which is why the first
        // tap and onDestroy check it.
        shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);
        
        getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        
        TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
        commentsTextView.setText("流鏑馬が行われておりますぞ。\nおぉ、全て射抜くとはすばらしい名手ですな！");
        
        satisfaction += myojiSengoku2UserData.getSatisfactionBuildings();
        satisfaction += myojiSengoku2UserData.getSatisfactionItem();
        
        // Scales the stored effect percent of item 914 by how many of building 660 the user has,
        // truncating to int. For example, 1.5 with 3 buildings gives 4.5, stored as 4; with no
        // such buildings it becomes 0.
        Map<String, Object> usedItem = myojiSengoku2Data.getItem(914);
        double percent = Double.parseDouble(usedItem.get("item_effect_percent").toString());	// 元の値を読み込み
        percent = percent * myojiSengoku2UserData.getBuildingCount(660);
        usedItem.put("item_effect_percent", (int)percent);	// 調整後の倍率を書き込む
        myojiSengoku2UserData.insertUsedItem(usedItem);
        
        // if not premium
        if (((MyojiSengoku2Application)getApplication()).isPremium.equals("0")) {
        	loadInterstitial();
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
		// Releases the player and clears the field so a later null check skips it.
		if (shortSoundWin != null) {
			shortSoundWin.release();
			shortSoundWin = null;
		}
		super.onDestroy();
	}
	
	// 広告読み込み
	public void loadInterstitial() {

		interstitial = new InterstitialAd(this);
		
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		AdRequest.Builder builder = new AdRequest.Builder();
		Bundle extras = new Bundle();
		// Asks the nend mediation adapter for its video interstitial type through a network extras
		// bundle.
		extras.putSerializable("key_interstitial_type", NendAdapter.InterstitialType.TYPE_VIDEO);
		builder.addNetworkExtrasBundle(NendAdapter.class, extras);
		
		// Start loading the ad in the background.
		interstitial.loadAd(builder.build());

	}

	// 広告表示
	public void showInterstitial() {
		if(interstitial.isLoaded()) {
			interstitial.show();
		}
	}
}
