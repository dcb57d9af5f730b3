/*
 * Shows the court-rank promotion screen. onCreate raises the rank stored under "officeRank" in
 * shared preferences and looks up that rank's name. On a fresh start it also records the rank in
 * the user database, then shows a greeting and updates mission 9. The next button steps through a
 * scene counter. The first press announces the rank, reveals the share button, logs a village
 * history entry and may play a sound. A later press stores the event time in preferences and the
 * user database, opens VillageActivity and finishes. officeRankName is set once in onCreate and
 * read by both click listeners.
 */
package net.obdefen.myojiSengoku2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v4.app.ShareCompat.IntentBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ImperialActivity extends TemplateGameMainActivity {

	//データベース関係
	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;

	/**
	 * This can be null if MediaPlayer.create fails, so every use and the release are guarded.
	 */
	MediaPlayer shortSoundWin;

	//処理関係
	//面ごとのイベント実行
	int scene;

	/**
	 * This is filled in onCreate from the rank lookup and reused for the announcement, the history
	 * entry and the share text.
	 */
	String officeRankName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A fresh run of onCreate raises the stored rank by one and records it, before the player
		// presses anything.
		super.onCreate(savedInstanceState);
		//画面構築
        setContentView(R.layout.imperial);

        //データベース準備
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
		myojiSengoku2DataDb  = myojiSengoku2Data.getReadableDatabase();
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
		myojiSengoku2UserDataDb  = myojiSengoku2UserData.getReadableDatabase();

        //効果音準備
        shortSoundWin = MediaPlayer.create(this, R.raw.correct_answer2);

		//初期処理
		scene = 1;

		//next押されたときのリスナー登録
		((Button) findViewById(R.id.nextButton)).setOnClickListener(nextListener);

		//現在の官位取得
		SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
		Editor editor = pref.edit();
		int nowOfficeRank = 0;
		// A stored 0 and a missing key are handled the same way, so the count starts from 0; for
		// example, a stored 3 becomes 4 on a fresh start.
		if(pref.getInt("officeRank", 0) != 0) {
			nowOfficeRank = pref.getInt("officeRank", 0);
		}

		// A recreated activity, such as after rotation, keeps the stored value, so the rank is not
		// raised twice and the name shown matches the saved rank.
		if(savedInstanceState == null) {
		//官位上昇
		nowOfficeRank = nowOfficeRank + 1;

		//官位更新
		editor.putInt("officeRank", nowOfficeRank);
		//設定をコミット
		editor.commit();
		}

		//現在の官位取得
		officeRankName = myojiSengoku2Data.getByRank(nowOfficeRank);

		//官位昇進の履歴に追加
		if(savedInstanceState == null) {
			// This is done only on a fresh start so that recreation does not add a duplicate
			// history row.
			myojiSengoku2UserData.insertOfficeRankHistory(officeRankName, nowOfficeRank);
		}

		//セリフ
		((TextView) findViewById(R.id.commentsTextView)).setText("村が大きくなったようであるの。\n" + pref.getString("myoji", "") + "村の長であるそなたに" + officeRankName + "の官位を授けよう");

		//ミッション処理
		myojiSengoku2UserData.updateMission(9);
	}

	/**
	 * 進むボタンリスナ
	 */
	View.OnClickListener nextListener = new View.OnClickListener(){
        // scene starts at 1, so the first press runs the announcement and sets scene to 2; every
        // later press takes the else branch.
        public void onClick(View V){
			//進むボタン
			Button nextButton = (Button) findViewById(R.id.nextButton);

			//シーン1処理
			if(scene == 1) {
				//セリフ
				((TextView) findViewById(R.id.commentsTextView)).setText("官位「" + officeRankName + "」に任命されました！");
				//ボタン
				nextButton.setText("OK");

				//共有ボタンを表示する
				findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.shareButton)).setOnClickListener(shareListener);

				//村の履歴に追加
				myojiSengoku2UserData.insertVillageHistory("「" + officeRankName + "」に任命されました！", "13");

				//効果音さす
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int ringerMode = audioManager.getRingerMode();
				// The sound plays when "music" is "1", which is also the default when the
				// preference was never saved.
				SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
				//効果音ON
				if(shortSoundWin != null && pref.getString("music", "1").equals("1")) {
					//効果音さす
					shortSoundWin.start();
					shortSoundWin.setOnCompletionListener(new OnCompletionListener(){
						@Override
						public void onCompletion(MediaPlayer m) {
						}
					});
				}

			}
			//シーン2処理
			else {
				//最終イベント時間を更新
				SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
				Editor editor = pref.edit();
				// The stored time is the moment the player leaves this screen, not the moment the
				// promotion happened.
				editor.putLong("lastEventTime", System.currentTimeMillis());
				//設定をコミット
				editor.commit();

				//イベント時間をDBに保存
				myojiSengoku2UserData.insertDefaults("imperialTime", Long.toString(System.currentTimeMillis()));

				//村作成へ
				Intent intent = new Intent(ImperialActivity.this,VillageActivity.class);
				// Calling finish() right after startActivity removes this screen from the task, so
				// Back from the village does not show the promotion again.
				startActivity(intent);
				//自actvity終了
				finish();
			}

			//シーンナンバーを加算
			scene++;
        }
    };


	/**
	 * 共有ボタンリスナ
	 */
	View.OnClickListener shareListener = new View.OnClickListener(){
        public void onClick(View V){
        	// Any failure while building or launching the share is printed to the log instead of
        	// closing the screen.
        	try {
        		SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

        		//共有情報を生成
        		String shareSubject = "";
        		String shareContent = "";
        		//件名
        		shareSubject = "【戦国村を作ろう2】官位「" + officeRankName + "」に任命されました #戦国村2";

        		//本文（件名＋ストアURL）
        		shareContent = shareSubject + " https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";

                //タイトル付きのチューザーで共有
                IntentBuilder builder = ShareCompat.IntentBuilder.from(ImperialActivity.this);
                // startChooser sends a plain-text share with this subject and body through a
                // system chooser titled "共有".
                builder.setChooserTitle("共有");
                builder.setSubject(shareSubject);
                builder.setText(shareContent);
                builder.setType("text/plain");
                builder.startChooser();
			} catch (Exception e) {
				e.printStackTrace();
			}

        }
    };

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Releasing frees the player's native resources, and nulling the field lets the guard skip
		// a second release.
		if(shortSoundWin != null) {
			shortSoundWin.release();
			shortSoundWin = null;
		}
		super.onDestroy();
	}

}
