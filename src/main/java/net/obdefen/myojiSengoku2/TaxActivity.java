/*
 * Runs a tax event that pays the player rice points for each controlled country, in two taps of
 * the next button driven by the scene counter. onCreate opens the game data and user data
 * databases, loads a short sound, and greets the player by the stored family name. The first tap
 * adds 100 points per controlled country to the total stored through IneCrypt and records the gain
 * in point records and rice-use history. It then shows the result, a share button and a dialog,
 * plays the sound and logs village history. The next tap saves the event time and moves to the
 * village screen.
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
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import net.obdefen.util.string.IneCrypt;

public class TaxActivity extends TemplateGameMainActivity{
	MyojiSengoku2Data myojiSengoku2Data; 
	SQLiteDatabase myojiSengoku2DataDb;
	MyojiSengoku2UserData myojiSengoku2UserData; 
	SQLiteDatabase myojiSengoku2UserDataDb;
	Map treasureMap;
	MediaPlayer shortSound2;
	String myoji;
	/**
	 * Step counter read by nextListener: 1 pays the tax, and any other value leaves the screen; it
	 * is incremented after every tap.
	 */
	int scene;//シーン
	int rank;//ランク

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tax);
        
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
        commentsTextView.setText(prefs.getString("myoji", "") + "さま。年貢米を持ってまいりました。お納めくだされ。");
        
    	//ボタンをリスナーへ設定
    	Button button = (Button) findViewById(R.id.nextButton);
    	button.setOnClickListener(nextListener);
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
        // Frees the sound player's native resources; nulling it makes the later playback check
        // skip it.
        if (shortSound2 != null) {
            shortSound2.release();
            shortSound2 = null;
        }
        super.onDestroy();
    }

	//次のボタンのリスナー
	View.OnClickListener nextListener = new View.OnClickListener(){
		public void onClick(View v){
	        final SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
			Button nextButton = (Button)findViewById(R.id.nextButton);
			// Example: scene starts at 1, so the first tap pays the tax and scene becomes 2; the
			// second tap reaches default and leaves.
			switch (scene) {
			case 1:
				//米を手に入れる
				long inePoints = IneCrypt.getInePoints(TaxActivity.this);
				//制圧国数*100
				int ryo = myojiSengoku2UserData.getUnderControllCountry(1) * 100;
				inePoints = inePoints + ryo;
				// The new total is written back through IneCrypt, the same helper that read it, so
				// the read and write stay paired.
				IneCrypt.setInePoints(TaxActivity.this, inePoints);
				// Both records receive the gain and the updated total, so they must run after
				// inePoints has been increased.
				pointRecordsInsert(inePoints, ryo, "20", 0);
				myojiSengoku2UserData.insertIneUseHistory("12", "制圧国年貢", "", "ine1.png", ryo, inePoints);
        		TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
        		commentsTextView.setText("年貢米を" + ryo + "稲 手に入れました！");
				nextButton.setText("OK");
				findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
		    	Button shareButton = (Button) findViewById(R.id.shareButton);
		    	shareButton.setOnClickListener(shareListener);

		    	//ダイアログ表示
        		final Dialog dialog = new Dialog(TaxActivity.this);
        		dialog.setContentView(R.layout.result_dialog);//画面をセット
        		dialog.setTitle(null);//タイトル文字列をセット
        		TextView dialogTitleTextView = (TextView)dialog.findViewById(R.id.titleTextView);
        		dialogTitleTextView.setText("");
        		TextView dialogMessageTextView = (TextView)dialog.findViewById(R.id.messageTextView);
        		// The dialog repeats the same ryo amount shown in the comment text.
        		dialogMessageTextView.setText("年貢米を" + ryo + "稲 手に入れました！");
        		ImageView dialogImageView = (ImageView)dialog.findViewById(R.id.imageView);
        		dialogImageView.setImageResource(R.drawable.ine2);//画像セット
        		//ボタンをリスナーへ設定
        		Button dialogButton = (Button) dialog.findViewById(R.id.okButton);
        		dialogButton.setOnClickListener(new OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				// ダイアログを閉じる
        				dialog.dismiss();
        			}
        		});
        		// A color of 0 makes the dialog window transparent, leaving only the layout's own
        		// drawing.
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
				myojiSengoku2UserData.insertVillageHistory("制圧した国から年貢米を手に入れました！","15");
				break;
			default:
				//次の画面(村)へ遷移する
				Activity activity = TaxActivity.this;
				// Saves the current epoch milliseconds as lastEventTime and commits it
				// synchronously before leaving; this screen shows no ad.
				editor.putLong("lastEventTime", System.currentTimeMillis());
				editor.commit();
				Intent intent = new Intent(TaxActivity.this, net.obdefen.myojiSengoku2.VillageActivity.class);
				startActivity(intent);
				//今の画面を終了
				TaxActivity.this.finish();
				break;
			}
    		// Runs after either branch, moving to the next step.
    		scene++;

		}
	};

			
			
	//共有ボタンのリスナー
	OnClickListener shareListener = new OnClickListener(){
		public void onClick(View view) {

			try {
				
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

				//シェア用メッセージ
				String shareBody = "【戦国村を作ろう2】制圧した国から年貢米を手に入れました！ #戦国村2" + " " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";

				// Opens the share chooser with plain text; exceptions are printed so a failed
				// share does not crash the tap.
				ShareCompat.IntentBuilder.from(TaxActivity.this)
				.setChooserTitle("共有")
				.setSubject("【戦国村を作ろう2】制圧した国から年貢米を手に入れました！ #戦国村2")
				.setText(shareBody)
				.setType("text/plain")
				.startChooser();

			} catch(Exception e){
				e.printStackTrace();
			}

		}//onclick
	};
}
