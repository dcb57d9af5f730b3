/*
 * Shows a sunny-day village event that takes two taps of the next button, with the scene counter
 * choosing what each tap does. onCreate wires the button, opens the game data and user data
 * databases, loads a short sound, and greets the player by the stored family name. For non-premium
 * users it also starts loading an interstitial ad. The first tap marks item 916 as used, shows the
 * result text, a share button and a dialog, plays the sound and logs the event in village history.
 * The next tap saves the event time, opens the village screen, finishes this screen and shows the
 * ad if it has loaded.
 */
package net.obdefen.myojiSengoku2;

import android.app.Activity;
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
import android.widget.TextView;

import com.google.ads.mediation.nend.NendAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

public class SunnyDayActivity extends TemplateGameMainActivity{
	MyojiSengoku2Data myojiSengoku2Data; 
	SQLiteDatabase myojiSengoku2DataDb;
	MyojiSengoku2UserData myojiSengoku2UserData; 
	SQLiteDatabase myojiSengoku2UserDataDb;
	Map treasureMap;
	MediaPlayer shortSound2;
	String myoji;
	/**
	 * Step counter read by nextListener: the value 1 runs the event, and any other value leaves
	 * the screen; it is incremented after every tap.
	 */
	int scene;//シーン
	int rank;//ランク
	/**
	 * Stays null for premium users, because loadInterstitial only runs when isPremium is "0"; the
	 * leave step checks for null before showing it.
	 */
	private InterstitialAd interstitial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.sunny_day);
        
        // Starting at 1 makes the first tap run the event branch rather than leave.
        scene = 1;
        
        //次のボタンを活性化
        Button nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);
        
        myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
        myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
        myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
        myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

        //音源
        shortSound2 = MediaPlayer.create(this, R.raw.jump09);
        
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

        //コメント
        TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
        commentsTextView.setText(prefs.getString("myoji", "") + "さま、本日は晴天ですぞ。稲もよく実るでしょうな。");
    	//ボタンをリスナーへ設定
    	Button button = (Button) findViewById(R.id.nextButton);
    	button.setOnClickListener(nextListener);
        MyojiSengoku2Application app = (MyojiSengoku2Application)this.getApplication();
        //プレミアムユーザーでない場合は広告をロード
        if(app.isPremium.equals("0")){
        	// Loading starts here so the ad has the whole event to finish loading before the leave
        	// tap tries to show it.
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
        // Releases the player before super.onDestroy frees its native resources; nulling it makes
        // the sound check in nextListener skip playback.
        if(shortSound2 != null){
            shortSound2.release();
            shortSound2 = null;
        }
        super.onDestroy();
    }

	//次のボタンのリスナー
	View.OnClickListener nextListener = new View.OnClickListener(){
		public void onClick(View v){
	        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
			Button nextButton = (Button)findViewById(R.id.nextButton);
			// Example: scene starts at 1, so the first tap runs case 1 and scene becomes 2; the
			// second tap falls to default and leaves the screen.
			switch (scene) {
			case 1:
				//アイテム916を使用済みとして登録
				treasureMap = new HashMap();
				// The row fetched for item 916 replaces the empty map just created, and
				// insertUsedItem stores that row so the sunny-day item counts as consumed.
				treasureMap = myojiSengoku2Data.getItem(916);
				myojiSengoku2UserData.insertUsedItem(treasureMap);
        		TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
        		commentsTextView.setText("本日晴天。1日間稲の生育速度が上がります。");
				nextButton.setText("OK");
				// The share button stays hidden until the event has been applied, then gets its
				// listener here.
				findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
		    	Button shareButton = (Button) findViewById(R.id.shareButton);
		    	shareButton.setOnClickListener(shareListener);
		    	//ダイアログ表示
        		final Dialog dialog = new Dialog(SunnyDayActivity.this);
        		dialog.setContentView(R.layout.result_dialog);//画面をセット
        		dialog.setTitle(null);//タイトル文字列をセット
        		TextView dialogTitleTextView = (TextView)dialog.findViewById(R.id.titleTextView);
        		dialogTitleTextView.setText("");
        		TextView dialogMessageTextView = (TextView)dialog.findViewById(R.id.messageTextView);
        		dialogMessageTextView.setText("本日晴天につき、1日間稲の生育速度が上がります。");

        		//ボタンをリスナーへ設定
        		Button dialogButton = (Button) dialog.findViewById(R.id.okButton);
        		dialogButton.setOnClickListener(new OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				// ダイアログを閉じる
        				dialog.dismiss();
        			}
        		});
        		// A color of 0 gives a fully transparent window, so only the dialog layout's own
        		// drawing is visible.
        		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0)); 
        		dialog.show();
				AudioManager aManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				aManager.getRingerMode();
				//サウンド再生
				if(shortSound2 != null && prefs.getString("music", "1").equals("1")){
					shortSound2.start();
					shortSound2.setOnCompletionListener(new OnCompletionListener(){
						public void onCompletion(MediaPlayer mp){
						}
					});
				}
				//村イベント履歴登録
				myojiSengoku2UserData.insertVillageHistory("本日晴天！","15");
				break;
			default:
				//次の画面(村)へ遷移する
				SharedPreferences.Editor editor2 = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE).edit();
				// Stores the current time in epoch milliseconds as lastEventTime, and commit
				// writes it synchronously before the screen changes.
				editor2.putLong("lastEventTime",System.currentTimeMillis());
				editor2.commit();
				Activity activity = SunnyDayActivity.this;
				Intent intent = new Intent(SunnyDayActivity.this, net.obdefen.myojiSengoku2.VillageActivity.class);
				startActivity(intent);
				//今の画面を終了
				SunnyDayActivity.this.finish();
		        // finish has already run, but the ad is shown only if loadInterstitial ran in
		        // onCreate and the ad has finished loading.
		        if(interstitial != null){
		        	showInterstitial();
		        }
				break;
			}
    		// Runs after either branch, so each tap moves the step forward by one.
    		scene++;

		}
	};

			
			
	//共有ボタンのリスナー
	OnClickListener shareListener = new OnClickListener(){
		public void onClick(View view) {

			try {

				//シェア用メッセージ
				String shareBody = "【戦国村を作ろう2】本日晴天！稲の生育速度が上がります。 #戦国村2" + " " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";

				// Opens the system share chooser with plain text; any exception is printed rather
				// than thrown, so a failed share does not crash the tap.
				ShareCompat.IntentBuilder.from(SunnyDayActivity.this)
				.setChooserTitle("共有")
				.setSubject("【戦国村を作ろう2】本日晴天！稲の生育速度が上がります。 #戦国村2")
				.setText(shareBody)
				.setType("text/plain")
				.startChooser();

			} catch(Exception e){
				e.printStackTrace();
			}

		}//onclick
	};
	
	/**
	 * Builds a request that asks the nend mediation adapter for a video interstitial, then starts
	 * an asynchronous load. showInterstitial checks isLoaded, so an ad that is not ready yet is
	 * skipped rather than waited for.
	 */
	public void loadInterstitial(){
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		
		AdRequest.Builder builder = new AdRequest.Builder();

		Bundle extras = new Bundle();
		extras.putSerializable("key_interstitial_type", NendAdapter.InterstitialType.TYPE_VIDEO);//動画
		builder.addNetworkExtrasBundle(NendAdapter.class, extras);

		interstitial.loadAd(builder.build());
	}

    /**
     * Expects interstitial to be non-null, which nextListener checks before calling.
     */
    public void showInterstitial() {
        if(interstitial.isLoaded()){
            interstitial.show();
        }
    }	
}
