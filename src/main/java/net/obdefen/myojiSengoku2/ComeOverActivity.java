/*
 * Shows a foreign-visitor event over two taps. onCreate opens the shared data singletons, greets
 * with the surname stored in preferences and records catalog item 28 as used. The first tap of the
 * next button shows the outcome text, changes the button label to OK, reveals the share button and
 * logs history kind "14". The second tap saves lastEventTime and returns to VillageActivity.
 */
package net.obdefen.myojiSengoku2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;

public class ComeOverActivity extends TemplateGameMainActivity {

	String myoji;
	int rank;
	/**
	 * Tap counter, reset to 1 in onCreate and not saved, so a recreated screen starts again at the
	 * greeting.
	 */
	int scene;

	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;


	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button nextButton = (Button) findViewById(R.id.nextButton);

			// The first tap shows the result, and every later tap takes the else branch and leaves
			// the screen.
			if (scene == 1) {
				// メイン処理

				// コメント表示
				TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
				commentsTextView.setText("紅毛人の新型肥料により、\n1日間、稲の生育速度が倍になります");
				nextButton.setText("OK");

				// シェアボタン表示
				findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.shareButton)).setOnClickListener(shareListener);

				// 実行済みイベントへ追加
				myojiSengoku2UserData.insertVillageHistory("紅毛人が村にやってきました","14");

			} else {
				// VillageActivityへ戻る
				editor.putLong("lastEventTime", System.currentTimeMillis());
				// commit() writes the event time synchronously, before VillageActivity is started.
				editor.commit();
				Intent intent = new Intent(ComeOverActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}


			scene++;
		}

	};


	// シェアボタン処理
	View.OnClickListener shareListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// The surname is read at tap time. An unset surname gives an empty string, so the
				// message starts directly with "村".
				String myoji = settings.getString("myoji", "");
				String messageText = "【戦国村を作ろう2】" + myoji + "村に紅毛人がやってきました #戦国村2";
				String shareText = messageText + " https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";	// URLも付与
				ShareCompat.IntentBuilder shareBuilder = ShareCompat.IntentBuilder.from(ComeOverActivity.this);
				shareBuilder.setChooserTitle("共有");
				shareBuilder.setSubject(messageText);
				shareBuilder.setText(shareText);
				shareBuilder.setType("text/plain");
				shareBuilder.startChooser();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};




	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ビューを指定
		setContentView(R.layout.come_over);

		// 各種初期化
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());	// シングルトン
		myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());	// シングルトン
		myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

		// 場面を初期化
		scene = 1;

		// ボタンの処理を実装
		Button nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

		// 設定ファイルを開いておく
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		// イベントコメントを表示
		TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
		// A missing surname falls back to an empty string in the greeting.
		commentsTextView.setText("ここが" + settings.getString("myoji", "")+"村か。なかなか良いところだな。我々が持つ農業の知識を村のものに教えよう。");

		Map myojiItemMap28 = myojiSengoku2Data.getItem(28);
		// Runs on every onCreate, recreation included, because no saved-state check guards it.
		myojiSengoku2UserData.insertUsedItem(myojiItemMap28);		// アイテムを使用済みアイテムへ追加

	}


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}




}
