/*
 * Runs the village festival event screen. On creation it greets the player by village name and
 * sums building and item satisfaction into a baseline. It then records item 913 with an effect
 * scaled by the counts of buildings 676 and 677. The next button steps a scene counter. The first
 * tap logs the festival, recomputes satisfaction and, if the hundreds level changed, advances
 * missions and shows a level dialog, sometimes with an item reward. The second tap stores the
 * event time, opens the village screen and shows a loaded interstitial.
 */
package net.obdefen.myojiSengoku2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.mediation.nend.NendAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Map;

public class FestivalActivity extends TemplateGameMainActivity {

	//広告関係
    private InterstitialAd interstitial;
	
	//DB
	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;
	
	MediaPlayer shortSoundWin;
	
	/**
	 * Step counter for nextListener: 1 shows the festival result, and any later value leaves for
	 * the village screen. It is incremented after each tap.
	 */
	int scene = 1;

	/**
	 * Baseline total summed in onCreate before the used item is recorded. Dividing it by 100 gives
	 * the level before this festival.
	 */
	int satisfaction = 0;
	
	View.OnClickListener nextListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Button nextButton = (Button) findViewById(R.id.nextButton);
			if(scene == 1){
				// The sound plays only when the music preference is "1", which is the default when
				// it is unset.
				if(shortSoundWin != null && settings.getString("music", "1").equals("1")){
					shortSoundWin.start();
				}
				TextView comments = (TextView) findViewById(R.id.commentsTextView);
				comments.setText("祭により、村人の満足度が上がりました");
				
				nextButton.setText("OK");

				// 共有ボタン表示
				findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.shareButton)).setOnClickListener(shareListener);
				
				myojiSengoku2UserData.insertVillageHistory("村で祭が開かれました", "27");

				// Recomputed with the same two sums as onCreate, so comparing it with the baseline
				// shows any change made since then.
				int getSatisfaction = 0;
				getSatisfaction += myojiSengoku2UserData.getSatisfactionBuildings();
				getSatisfaction += myojiSengoku2UserData.getSatisfactionItem();
				
				// Integer division turns totals into hundreds-levels: 280 gives level 2 and 310
				// gives level 3.
				int satisfactionLevelBefore = (int)(satisfaction / 100);
				int satisfactionLevel = (int)(getSatisfaction / 100);
				
				if(satisfactionLevelBefore != satisfactionLevel){

					
					//設定値の取得
					final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();

					//ミッション達成
					for(int k=satisfaction / 100;k<satisfactionLevel;k++){
						// One mission update per level gained. From 280 to 310 the loop runs only
						// for k = 2. If the new level is not higher, the start is not below the
						// end and nothing runs.
						myojiSengoku2UserData.updateMission(10);
					}			
					
					// && binds tighter than ||. An item is given either when the new level is a
					// multiple of three above the stored satisfactionLevel, or when three or more
					// levels were gained at once. For example, going from 280 to 310 reaches level
					// 3, which rewards if the stored value is below 3.
					if(satisfactionLevel % 3 == 0 && satisfactionLevel > settings.getInt("satisfactionLevel", 0) || (satisfaction / 100) <= satisfactionLevel - 3){
						//アイテムゲット 3レベルに1度
						Map mapItem = myojiSengoku2Data.getItem((int)(Math.random() * 6) + 17);
						// The id read above is 17 plus Math.random() * 6 truncated to 0..5, so ids
						// 17 to 22 can be stored.
						myojiSengoku2UserData.insertItem(mapItem);

						final Dialog resultDialog = new Dialog(FestivalActivity.this);
						resultDialog.setContentView(R.layout.result_dialog);
						resultDialog.setTitle("満足度");
						
						TextView titleTextView = (TextView) resultDialog.findViewById(R.id.titleTextView);
						titleTextView.setText("");

						TextView messageTextView = (TextView) resultDialog.findViewById(R.id.messageTextView);
						messageTextView.setText("村人の満足度レベルが" + satisfactionLevel + "に上がり、" + mapItem.get("item_name") + "を手に入れました！");
						
						//アイテム画像設定を確定
						try{
							ImageView itemImageView = (ImageView) resultDialog.findViewById(R.id.imageView);

					        // The image folder follows item_kind. Kinds 2 and 3 share /item/2/,
					        // and any other kind keeps the empty path.
					        String path = "";
							if(mapItem.get("item_kind").toString().equals("1")){
								path = "/item/1/";
							}else if(mapItem.get("item_kind").toString().equals("2") || mapItem.get("item_kind").toString().equals("3")){
					        	path = "/item/2/";
							}else if(mapItem.get("item_kind").toString().equals("4")){
								path = "/item/4/";
							}else if(mapItem.get("item_kind").toString().equals("5")){
								path = "/item/5/";
							}

							File file = new File(getFilesDir() + path + mapItem.get("item_image").toString());
							// Kind 4 images are loaded from the file whose name ends in _1.png in
							// place of .png.
							if(mapItem.get("item_kind").toString().equals("4")){
								file = new File(getFilesDir() + path + mapItem.get("item_image").toString().replace(".png", "_1.png"));						        			
							}
							
							// fit() with centerInside() scales the whole image into the view. Any
							// exception while building the path or loading is swallowed, so the
							// dialog still shows without an image.
							Picasso.with(FestivalActivity.this)
							.load(file)
							.fit()
							.centerInside()
							.into(itemImageView);

							}catch(Exception e){
							}
						
						(resultDialog.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								resultDialog.dismiss();
							}
						});

						// A transparent window background leaves the result_dialog layout to draw
						// the whole look.
						Window window = resultDialog.getWindow();
						window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						resultDialog.show();
						
						// The stored level is what the multiple-of-three test compares against
						// next time. Going 3, then 2, then 3 again does not reward twice.
						editor.putInt("satisfactionLevel", satisfactionLevel);
						editor.commit();

						myojiSengoku2UserData.insertVillageHistory("村人の満足度レベルが" + satisfactionLevel + "に上がり、" + mapItem.get("item_name") + "を手に入れました！", "20");

							
					}else{
						// Level changed without a reward: this themed alert cannot be dismissed by
						// touching outside it, but it still stores the level and logs history.
						AlertDialog.Builder filterDialogBuilder = new AlertDialog.Builder(
								new ContextThemeWrapper(FestivalActivity.this, R.style.MyDialogTheme));
						filterDialogBuilder.setTitle("満足度");
						filterDialogBuilder.setMessage("村人の満足度レベルが" + satisfactionLevel + "に上がりました！");
						filterDialogBuilder.setNegativeButton("OK",null);
						AlertDialog filterDialog = filterDialogBuilder.show();
						filterDialog.setCanceledOnTouchOutside(false);

						editor.putInt("satisfactionLevel", satisfactionLevel);
						editor.commit();

						myojiSengoku2UserData.insertVillageHistory("村人の満足度レベルが" + satisfactionLevel + "に上がりました！", "20");
					
					}
					
				}				
				
			}else{
				// Second tap: the current time is saved as lastEventTime, then the village screen
				// replaces this one.
				editor.putLong("lastEventTime", System.currentTimeMillis());
				editor.commit();
				Intent intent = new Intent(FestivalActivity.this,VillageActivity.class);
				startActivity(intent);
				finish();
				//広告の表示
		    	if (interstitial != null) {						
		    		// Called after finish() is requested. showInterstitial does nothing if loading
		    		// has not completed.
		    		showInterstitial();
		    	}
			}
			scene++;
			
		}
	};
	
    //「共有」ボタン処理
	View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The share text is the game title, the village name from preferences and a hashtag,
            // followed by the store link. A failure to open the chooser is only logged.
            String url = "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";
            try {
            	//設定値の取得
				final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				String myoji = settings.getString("myoji", "");

				String message = "【戦国村を作ろう2】" + myoji + "村で祭が開かれました #戦国村2";
				String text = message + " " + url;
                ShareCompat.IntentBuilder.from(FestivalActivity.this)
                        .setChooserTitle("共有")
                        .setSubject(message)
                        .setText(text)
                        .setType("text/plain")
                        .startChooser();
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    };	
	
	
	/**
	 * The baseline is summed before insertUsedItem runs, so scene 1 compares against a total taken
	 * before this record existed.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.festival);

		((Button) findViewById(R.id.nextButton)).setOnClickListener(nextListener);
		
		scene = 1;
		
		//DB接続
        myojiSengoku2Data = MyojiSengoku2Data.getInstance(this,getResources().getAssets());
        myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
        myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this,getResources().getAssets());
        myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();
		
		//音楽設定
		shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);
		
		//設定値の取得
		final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		String myoji = settings.getString("myoji", "");
		
		TextView comments = (TextView) findViewById(R.id.commentsTextView);;
		comments.setText(myoji + "さま、今日は村祭りですぞ。村人たちも楽しそうで何より。");
		
		// 満足度
		satisfaction += myojiSengoku2UserData.getSatisfactionBuildings();
		satisfaction += myojiSengoku2UserData.getSatisfactionItem();
			
		Map mapUsedItem = myojiSengoku2Data.getItem(913);
		// The effect percent is multiplied by the combined count of buildings 676 and 677 and
		// truncated. For example, 1.5 with 2 and 1 of them gives (int) 4.5 = 4. The map is changed
		// before being recorded.
		double item_effect_percent = Double.parseDouble(mapUsedItem.get("item_effect_percent").toString());
		mapUsedItem.put("item_effect_percent", (int)(item_effect_percent * (double)(myojiSengoku2UserData.getBuildingCount(676) + myojiSengoku2UserData.getBuildingCount(677)) ));
		myojiSengoku2UserData.insertUsedItem(mapUsedItem);

		// The interstitial is requested only when isPremium is "0". Otherwise it stays null and
		// the second tap skips the ad.
		if(((MyojiSengoku2Application)getApplication()).isPremium.equals("0")){
			//広告
	    	loadInterstitial();
		}	
	}
    

	@Override
	public void onStart(){
		super.onStart();
		
	}

	@Override
	public void onStop(){
		super.onStop();	
	}

	@Override
	protected void onDestroy(){
		// MediaPlayer.create returns null when it fails, hence the check. Setting the field to
		// null after release keeps later checks from touching a released player.
		if(shortSoundWin != null){
			shortSoundWin.release();
			shortSoundWin = null;
		}
		super.onDestroy();
	}

    /** インタースティシャルのロード */
    public void loadInterstitial() {
    	// Creates a fresh ad on each call. The network extras ask the nend mediation adapter for
    	// its video interstitial type.
    	interstitial = new InterstitialAd(this);
    	interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");;

    	AdRequest.Builder builder = new AdRequest.Builder();
    	Bundle nendParames = new Bundle();
    	//インタースティシャルタイプの指定を行う。
    	nendParames.putSerializable("key_interstitial_type", NendAdapter.InterstitialType.TYPE_VIDEO);   	
    	builder.addNetworkExtrasBundle(NendAdapter.class, nendParames);

    	AdRequest adRequest = builder.build();
    	interstitial.loadAd(adRequest);
    }

    /** インタースティシャルを表示する */
    public void showInterstitial() {
        // Shows only once loading has completed. An earlier call does nothing and nothing retries
        // it.
        if (interstitial.isLoaded()) {
        	interstitial.show();
        }
    }
	
}
