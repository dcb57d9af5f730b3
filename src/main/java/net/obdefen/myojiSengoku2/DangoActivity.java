/*
 * Runs a gift event in which a villager brings dumplings. onCreate opens the shared data
 * singletons, prepares a sound effect and greets with the surname stored in preferences. For
 * non-premium users it also loads a video interstitial. The first tap on the next button adds
 * catalog item 903 to the inventory, shows a result dialog, plays the sound if music is on and
 * logs history kind "15". The second tap saves lastEventTime, returns to VillageActivity and shows
 * the interstitial if it has loaded. onDestroy releases the player.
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

public class DangoActivity extends TemplateGameMainActivity {

	String myoji;
	int rank;
	int scene;

	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;

	// 入手したアイテム
	Map treasureMap;

	/**
	 * Null when MediaPlayer.create could not prepare the sound, or after onDestroy released it.
	 * The checks before playback and release allow for both cases.
	 */
	MediaPlayer shortSound2;		// 効果音

	/**
	 * Stays null for premium users, because only non-premium users reach loadInterstitial. The
	 * second tap checks this before showing.
	 */
	private InterstitialAd interstitial;				// インタースティシャル広告


	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button nextButton = (Button) findViewById(R.id.nextButton);

			if (scene == 1) {
				// メイン処理

				// アイテムを入手する
				treasureMap = new HashMap();
				// Item 903 is a fixed catalog row, so every run of this event gives the same item.
				treasureMap = myojiSengoku2Data.getItem(903);
				myojiSengoku2UserData.insertItem(treasureMap);	// アイテムを所持品へ追加

				// コメント表示
				TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
				commentsTextView.setText("村人から" + treasureMap.get("item_name")+"をもらいました！");
				nextButton.setText("OK");

				// シェアボタン表示
				findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.shareButton)).setOnClickListener(shareListener);


				// ダイアログの表示
				final Dialog dialog = new Dialog(DangoActivity.this);
				// This dialog is left cancelable and its OK only closes it. The event ends on the
				// next tap of the next button.
				dialog.setContentView(R.layout.result_dialog);	// レイアウト設定
				dialog.setTitle(null);

				// タイトルを表示
				TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
				// The title is empty because no visitor name goes with this event.
				titleTextView.setText("");

				// メッセージを表示
				TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
				messageTextView.setText("村人から" + treasureMap.get("item_name")+"をもらいました！");

				// 画像を表示
				try {
					ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
					String itemPath = "";

					// Same folder rule by item kind: kinds 2 and 3 share /item/2/, and any unknown
					// kind leaves the path empty.
					if (treasureMap.get("item_kind").toString().equals("1")) {
						// アイテム画像フォルダより
						itemPath = "/item/1/";
					} else if(treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")) {
						// アイテム画像フォルダより
						itemPath = "/item/2/";
					} else if (treasureMap.get("item_kind").toString().equals("4")) {
						// アイテム画像フォルダより
						itemPath = "/item/4/";
					} else if (treasureMap.get("item_kind").toString().equals("5")) {
						// アイテム画像フォルダより
						itemPath = "/item/5/";
					}
					String itemImageFilePath = getFilesDir() + itemPath + treasureMap.get("item_image").toString();
					File imageFile = new File(itemImageFilePath);
					if (treasureMap.get("item_kind").toString().equals("4")) {		// 種別4は別画像を使う
						// Kind 4 swaps in the "_1.png" variant, so "a.png" becomes "a_1.png".
						itemImageFilePath = getFilesDir() + itemPath + treasureMap.get("item_image").toString().replace(".png", "_1.png");
						imageFile = new File(itemImageFilePath);
					}
					Picasso.with(DangoActivity.this).load(imageFile).fit().centerInside().into(imageView);
				} catch (Exception e) {

				}

				// OKボタン
				dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// ダイアログを閉じる
						dialog.dismiss();

					}
				});

				// 表示
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	// 背景透明
				dialog.show();

				// 設定ファイルを開いておく
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

				// サウンド
				AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				audioManager.getRingerMode();
				if (shortSound2 != null) {
					// The music setting defaults to "1", so the sound plays unless some other
					// value has been stored.
					if (settings.getString("music", "1").equals("1")) {		// 音楽ONの場合のみ
						shortSound2.start();		// 再生
						shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
							}
						});
					}
				}


				// 実行済みイベントへ追加
				myojiSengoku2UserData.insertVillageHistory("村人から" + treasureMap.get("item_name")+"をもらいました！","15");

			} else {
				// 設定ファイルを開いておく
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				// commit() writes the event time synchronously, before VillageActivity is started.
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("lastEventTime", System.currentTimeMillis());	// 最終イベント時刻を保存
				editor.commit();

				// VillageActivityへ戻る
				Intent intent = new Intent(DangoActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();

				// インタースティシャル広告表示
				if (interstitial != null) {
					// Called after startActivity() and finish(). The non-null check matters
					// because premium users never create an ad.
					showInterstitial();
				}
			}


			scene++;
		}

	};


	// シェアボタン処理
	View.OnClickListener shareListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// The share text is the gift message plus the store link, while the subject
				// carries only the message.
				String messageText = "【戦国村を作ろう2】村人から" + treasureMap.get("item_name")+"をもらいました！ #戦国村2";
				String shareText = messageText + " https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";	// URLも付与
				ShareCompat.IntentBuilder shareBuilder = ShareCompat.IntentBuilder.from(DangoActivity.this);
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
		setContentView(R.layout.peach);

		// 場面を初期化
		scene = 1;

		// ボタンの処理を実装
		Button nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

		// 各種初期化
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());	// シングルトン
		myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());	// シングルトン
		myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();
		// Created once per screen and paired with release() in onDestroy.
		shortSound2 = MediaPlayer.create(DangoActivity.this, R.raw.jump09);		// 効果音

		// 設定ファイルを開いておく
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		// イベントコメントを表示
		TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
		commentsTextView.setText(settings.getString("myoji", "")+"さま。いつも村の運営ありがとうございます。日頃の感謝の印として、うちのとびきり美味い団子を持ってまいりました。");

		// ボタンの処理を実装
		nextButton.setOnClickListener(nextListener);

		// インタースティシャル広告をロード
		if (((MyojiSengoku2Application)getApplication()).isPremium.equals("0")) {		// 広告を表示するのは非課金のみ
			// Loading at screen start gives the ad time to be ready by the second tap. If it is
			// not ready, isLoaded() in showInterstitial skips it.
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

	/**
	 * Releases the player before super and sets it to null, so the playback check never reaches a
	 * released player.
	 */
	@Override
	public void onDestroy() {
		// 効果音を解放
		if (shortSound2 != null) {
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}

	// インタースティシャル広告をロード
	public void loadInterstitial() {
		// Builds a new ad object each call. The request adds nend adapter extras that ask for a
		// video-type interstitial.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		// リクエストの作成
		AdRequest.Builder adRequest = new AdRequest.Builder();
		// リクエストにnendアダプタを使用するオプションを付加し、インタースティシャル広告をロード
		Bundle extras = new Bundle();
		extras.putSerializable("key_interstitial_type", NendAdapter.InterstitialType.TYPE_VIDEO);		// 動画
		adRequest.addNetworkExtrasBundle(NendAdapter.class, extras);
		interstitial.loadAd(adRequest.build());
	}

	// インタースティシャル広告を表示
	public void showInterstitial() {
		// ロード済みの場合、インタースティシャル広告を表示
		if (interstitial.isLoaded()) {
			// Callers must make sure interstitial is non-null, meaning loadInterstitial ran first.
			// If loading has not finished or has failed, nothing is shown.
			interstitial.show();
		}
	}
}
