/*
 * Runs a one-off villager gift event. The greeting shows the player's stored surname. The first
 * Next tap draws a random item, stores it in the user database, logs it to the village history and
 * shows it in a dialog, with sharing offered. A second tap records the event time in preferences
 * and returns to the village screen. The click handlers share state through the scene counter and
 * the treasureMap field; case 1 fills the map before the share button is made visible. Non-premium
 * users get an interstitial loaded at creation and shown on exit.
 */
package net.obdefen.myojiSengoku2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.view.View.OnClickListener;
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

public class VillagerActivity extends TemplateGameMainActivity {

	/**
	 * Step counter for nextListener. It is set to 1 in onCreate and bumped after every tap, so the
	 * first tap runs case 1 and every later tap falls to default.
	 */
	int scene;
	
	int rank;
	
	MediaPlayer shortSound2;
	
	String myoji;
	
	/**
	 * Row of the granted item, keyed by column names such as item_name, item_kind and item_image.
	 * Both the result dialog and the share text read it.
	 */
	Map treasureMap;

	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	
	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;
	
	/**
	 * Stays null for premium users, because loadInterstitial is called only when isPremium is "0".
	 */
	private InterstitialAd interstitial;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.villager);
	    
	    scene = 1;
	    
	    ((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);
	    
	    // Master data supplies item definitions; user data receives the granted item and the
	    // history entry.
	    myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
	    myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
	    
	    myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
	    myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();
	    
	    // Released and nulled in onDestroy; the tap handler checks for null before playing.
	    shortSound2 = MediaPlayer.create(this, R.raw.jump09);
	    
	    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
	    
	    ((TextView)findViewById(R.id.commentsTextView)).setText(prefs.getString("myoji", "")+"さま。いつも村の運営ありがとうございます。日頃の感謝の印としてこんなものを持ってまいりました。");
	    
	    ((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);
	    
        // Only the exact string "0" counts as non-premium.
        String isPremium = ((MyojiSengoku2Application) getApplication()).isPremium;
        if (isPremium.equals("0")) {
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
	    if (shortSound2 != null) {
	    	shortSound2.release();
	    	shortSound2 = null;
	    }
	    super.onDestroy();
	}
	
	OnClickListener nextListener = new OnClickListener() {
		@SuppressWarnings("unchecked")
		public void onClick(View view) {
			Button nextButton = (Button)findViewById(R.id.nextButton);
			Intent intent;
			SharedPreferences prefs;
			SharedPreferences.Editor prefsEditor;
			
			switch (scene) {
			case 1:
			    treasureMap = new HashMap();
			    // Math.random() is in [0,1), so this yields 0..32 and the item id lands in
			    // 870..902. For example, 0.5 gives 16 and item 886.
			    int itemId = (int)(Math.random() * 33);
			    treasureMap = myojiSengoku2Data.getItem(itemId+870);
			    
			    myojiSengoku2UserData.insertItem(treasureMap);
			    
				((TextView)findViewById(R.id.commentsTextView)).setText("村人から"+treasureMap.get("item_name")+"をもらいました！");
				nextButton.setText("OK");
				// The share button appears only after treasureMap is filled, so shareListener
				// always has an item name to read.
				findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.shareButton)).setOnClickListener(shareListener);
				final Dialog resultDialog = new Dialog(VillagerActivity.this);
				resultDialog.setContentView(R.layout.result_dialog);
				resultDialog.setTitle(null);
				((TextView)resultDialog.findViewById(R.id.titleTextView)).setText("");
				((TextView)resultDialog.findViewById(R.id.messageTextView)).setText("村人から"+treasureMap.get("item_name")+"をもらいました！");
				try {
					ImageView iv = (ImageView)resultDialog.findViewById(R.id.imageView);
					// The kind picks the image folder under the app's files directory. Kind 1 maps
					// to /item/1/, kinds 2 and 3 share /item/2/, and kinds 4 and 5 have their own
					// folders. Any other kind leaves the file directly under the files directory.
					String directoryName = "";
					//アイテムタイプ設定
					if (treasureMap.get("item_kind").toString().equals("1")) {
						directoryName = "/item/1/";
					} else if (treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")){
						directoryName = "/item/2/";
					} else if (treasureMap.get("item_kind").toString().equals("4")) {
						directoryName = "/item/4/";
					} else if (treasureMap.get("item_kind").toString().equals("5")) {
						directoryName = "/item/5/";
					}
					String imageFileName = treasureMap.get("item_image").toString();
					File file = new File(getFilesDir() + directoryName + imageFileName);
					// Kind 4 uses a suffixed image file; for example, "a.png" becomes "a_1.png".
					if (treasureMap.get("item_kind").toString().equals("4")) {
						file = new File(getFilesDir() + directoryName + treasureMap.get("item_image").toString().replace(".png", "_1.png"));
					}
					// fit() scales the image to the view's measured size and centerInside() keeps
					// its aspect ratio. Any exception in building the path, such as a null from a
					// missing key, is caught, and the dialog shows without an image.
					Picasso.with(VillagerActivity.this)
					.load(file)
					.fit()
					.centerInside()
					.into(iv);
				} catch (Exception e) {
				}
				
				resultDialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						resultDialog.dismiss();
					}
				});
				// The transparent window background lets the custom layout supply the dialog's
				// whole look.
				resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				resultDialog.show();
				
				prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
				AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		    	int ringerMode = audioManager.getRingerMode();
		    	// The "music" preference defaults to "1", so the sound plays unless the preference
		    	// holds another value.
		    	if (shortSound2 != null && prefs.getString("music", "1").equals("1")) {
			    	shortSound2.start();
			    	shortSound2.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
						}
					});
		    	}
				
		    	// The second argument is passed as the fixed code "15".
		    	myojiSengoku2UserData.insertVillageHistory("村人から"+treasureMap.get("item_name")+"をもらいました！","15");
				
				break;
			default:
				// commit() writes synchronously, so lastEventTime is stored before this screen
				// finishes and the village screen starts.
				prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
				prefsEditor = prefs.edit();
				prefsEditor.putLong("lastEventTime", System.currentTimeMillis());
				prefsEditor.commit();
				
				intent = new Intent(VillagerActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			    
			    // Needed because showInterstitial dereferences interstitial without its own null
			    // check.
			    if (interstitial != null) {
			    	showInterstitial();
			    }
				
				break;
			}
			scene++;
		}
	};
	
	OnClickListener shareListener = new OnClickListener() {
		public void onClick(View view) {
			try {
				String shareText = "【戦国村を作ろう2】村人から"+treasureMap.get("item_name")+"をもらいました！ #戦国村2";
				// The subject carries the plain message, while the body appends a space and the
				// store link.
				String shareTextWithOutUrl = shareText + " ";
				String shareTextWithOutAppSiteUrl = shareTextWithOutUrl + "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";
				ShareCompat.IntentBuilder builder;
				builder = ShareCompat.IntentBuilder.from(VillagerActivity.this);
				builder = builder.setChooserTitle("共有");
				builder = builder.setSubject(shareText);
				builder = builder.setText(shareTextWithOutAppSiteUrl);
				builder = builder.setType("text/plain");
				builder.startChooser();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Requests a Nend video interstitial through AdMob mediation, passing the type in a network
	 * extras bundle. Loading runs asynchronously, so the ad may not be ready when the player
	 * leaves.
	 */
	public void loadInterstitial(){
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		final AdRequest.Builder builder = new AdRequest.Builder();
		Bundle extras = new Bundle();
		extras.putSerializable("key_interstitial_type", NendAdapter.InterstitialType.TYPE_VIDEO);
		builder.addNetworkExtrasBundle(NendAdapter.class, extras);

		interstitial.loadAd(builder.build());
	}
	
	/**
	 * Shows the ad only if loading has completed; otherwise nothing is shown.
	 */
	public void showInterstitial() {
		if (interstitial.isLoaded()) {
		    interstitial.show();
		}
    }
	
}
