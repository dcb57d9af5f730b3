/*
 * Runs the fishing gift event screen: on creation it greets the player by village name, and the
 * next button steps a scene counter. The first tap stores item 853 for the user and logs it to
 * village history. It also shows a result dialog with the item image, reveals the share button and
 * plays a sound if music is on. The second tap saves the event time, returns to the village screen
 * and shows a loaded interstitial. Non-premium users get an interstitial requested at creation.
 */
package net.obdefen.myojiSengoku2;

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
import android.view.Window;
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

public class FishActivity extends TemplateGameMainActivity {

	//広告関係
    private InterstitialAd interstitial;
    
	//DB
	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;
	
	//音楽設定
	MediaPlayer shortSound2;
	/**
	 * Set to 1 in onCreate. Value 1 selects the gift step, any later value leaves the screen, and
	 * each tap increments it.
	 */
	int scene;

	//引数
	int rank = 0;
	
	//宝のMap
	Map treasureMap;
	
	String myoji;
	
	View.OnClickListener nextListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Button nextButton = (Button) findViewById(R.id.nextButton);
			if(scene == 1){
				treasureMap = new HashMap();
				// The map for item 853 is kept in the field because shareListener later builds its
				// message from the item name.
				treasureMap = myojiSengoku2Data.getItem(853);
				myojiSengoku2UserData.insertItem(treasureMap);
				
				TextView comments = (TextView) findViewById(R.id.commentsTextView);;
				comments.setText("村人から" + treasureMap.get("item_name") + "をもらいました！");
				
				nextButton.setText("OK");

				// 共有ボタン表示
				findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.shareButton)).setOnClickListener(shareListener);
				
				//ダイアログを表示
				final Dialog resultDialog = new Dialog(FishActivity.this);
				resultDialog.setContentView(R.layout.result_dialog);
				// The dialog has no title; the message text carries the gift name.
				resultDialog.setTitle(null);
				
				TextView titleTextView = (TextView) resultDialog.findViewById(R.id.titleTextView);
				titleTextView.setText("");

				TextView messageTextView = (TextView) resultDialog.findViewById(R.id.messageTextView);
				messageTextView.setText("村人から" + treasureMap.get("item_name") + "をもらいました！");

				//アイテム画像設定を確定
				try{
					ImageView itemImageView = (ImageView) resultDialog.findViewById(R.id.imageView);

			        // Kinds 2 and 3 share /item/2/, and kind 4 loads its _1.png variant. Any other
			        // kind keeps the empty path.
			        String path = "";
					if(treasureMap.get("item_kind").toString().equals("1")){
						path = "/item/1/";
					}else if(treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")){
			        	path = "/item/2/";
					}else if(treasureMap.get("item_kind").toString().equals("4")){
						path = "/item/4/";
					}else if(treasureMap.get("item_kind").toString().equals("5")){
						path = "/item/5/";
					}

					File file = new File(getFilesDir() + path + treasureMap.get("item_image").toString());
					if(treasureMap.get("item_kind").toString().equals("4")){
						file = new File(getFilesDir() + path + treasureMap.get("item_image").toString().replace(".png", "_1.png"));						        			
					}
					
					// A missing key or image error is swallowed, so the dialog still appears
					// without a picture.
					Picasso.with(FishActivity.this)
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


				// A transparent window background lets result_dialog draw its own frame.
				Window window = resultDialog.getWindow();
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				resultDialog.show();
				//ダイアログを表示↑
				
				//設定値の取得
				final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				
				//サウンド再生
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audioManager.getRingerMode();
				// The sound plays only when the music preference is "1", the default when it is
				// unset.
				if(shortSound2 != null && settings.getString("music", "1").equals("1")){
					shortSound2.start();
					shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
			                //再生完了時の処理
							
					}});
				}
				
				myojiSengoku2UserData.insertVillageHistory("村人から" + treasureMap.get("item_name") + "をもらいました！", "15");
				
			}else{
				//設定値の保存
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);	
	            //編集
	            SharedPreferences.Editor editor = settings.edit();
	            
	            //値の格納 イベント時間登録
				editor.putLong("lastEventTime",System.currentTimeMillis());
	            // commit() writes synchronously, so the time is stored before the village screen
	            // starts.
	            editor.commit();   				
				
				Intent intent = new Intent(FishActivity.this,VillageActivity.class);
				startActivity(intent);
				finish();
				//広告の表示
		    	if (interstitial != null) {						
		    		// interstitial is null for premium users, so they skip the ad.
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
            String url = "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";
            try {
				// treasureMap is assigned in scene 1 before the share button is made visible, so
				// the name is set whenever this runs. Exceptions are only logged.
				String message = "【戦国村を作ろう2】村人から" + treasureMap.get("item_name") + "をもらいました！ #戦国村2";
				String text = message + " " + url;
                ShareCompat.IntentBuilder.from(FishActivity.this)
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
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fish);
		
		// Reset before any tap can arrive, so the first tap always takes the gift branch.
		scene = 1;

		((Button) findViewById(R.id.nextButton)).setOnClickListener(nextListener);

		//DB接続
        myojiSengoku2Data = MyojiSengoku2Data.getInstance(this,getResources().getAssets());
        myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
        myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this,getResources().getAssets());
        myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

		//音楽設定
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);
		
		//設定値の取得
		final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		String myoji = settings.getString("myoji", "");
		
		TextView comments = (TextView) findViewById(R.id.commentsTextView);;
		comments.setText(myoji + "さま。いつも村の運営ありがとうございます。日頃の感謝の印として海や川で釣れたものをお持ちしました。");
		
		((Button) findViewById(R.id.nextButton)).setOnClickListener(nextListener);

		// The ad is requested only when isPremium is "0".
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
	public void onDestroy(){
		// MediaPlayer.create may return null. Clearing the field after release stops later use of
		// the freed player.
		if(shortSound2 != null){
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}

    /** インタースティシャルのロード */
    public void loadInterstitial() {
    	// Builds a new ad and asks the nend adapter, through network extras, for a video
    	// interstitial.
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
        // Shows only after loading completes; otherwise nothing happens.
        if (interstitial.isLoaded()) {
        	interstitial.show();
        }
    }
	
}
