/*
 * Runs a visit event in which a named figure comes to the village. onCreate takes the visitor's
 * surname, given name, item id and visitor id from saved state or from the intent extras, shows
 * the visitor's picture and greeting, and logs the visit in the village history. The first tap on
 * the next button grants a reward: about one time in ten the given item, otherwise 100 to 299 ine.
 * The reward is stored in the user data and shown in a result dialog that cannot be cancelled.
 * That dialog's OK button saves the event time and visitor id to preferences, opens
 * VillageActivity and finishes this screen.
 */
package net.obdefen.myojiSengoku2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

public class ComeFamousActivity extends TemplateGameMainActivity {

	/**
	 * Tap counter for the next button, where 1 means the reward is still due. It is saved and
	 * restored with the other fields, so a recreated screen past the first tap does not grant the
	 * reward again.
	 */
	int scene = 1;
	String myoji;
	String namae;
	/**
	 * Catalog id of the item handed over on the one-in-ten item path.
	 */
	int itemId;
	/**
	 * Visitor id: it picks the asset picture in onCreate and is written to preferences when the
	 * event ends.
	 */
	int comeFamousId;
	/**
	 * Result dialog now on screen, kept so resultDialogListener can dismiss it before finishing.
	 */
	Dialog resultDialog;

	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;

	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button nextButton = (Button) findViewById(R.id.nextButton);

			// Only the first tap grants anything, and later taps just raise scene.
			// (int)(Math.random()*10) is 0 to 9, so the item branch below runs only on 0: a roll
			// of 0.07 gives 0 and the item, while 0.3 gives 3 and ine.
			if (scene == 1) {
				// メイン処理

				// ランダムでアイテムか稲を入手
				if ((int) (Math.random() * 10) == 0) {
					// アイテムを入手
					Map myojiItemMap = myojiSengoku2Data.getItem(itemId);
					myojiSengoku2UserData.insertItem(myojiItemMap);		// アイテムを所持品へ追加

					// toString() on a missing "item_name" throws here, before anything is logged
					// or any dialog appears.
					myojiSengoku2UserData.insertVillageHistory(myojiItemMap.get("item_name").toString()+"を手に入れました","21");	// 村の歴史を追加

					// ダイアログの表示
					Dialog dialog = new Dialog(new ContextThemeWrapper(ComeFamousActivity.this, R.style.MyDialogTheme));
					dialog.setContentView(R.layout.result_dialog);	// レイアウト設定
					dialog.setTitle(null);
					dialog.setCancelable(false);						// BACKボタンでダイアログを閉じさせない
					dialog.setCanceledOnTouchOutside(false);			// 他のViewにタッチしてもダイアログを閉じさせない

					// タイトルを表示
					TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
					// This dialog shows only the given name, while the ine dialog below shows
					// surname plus given name.
					titleTextView.setText(namae);

					// メッセージを表示
					TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
					messageTextView.setText(myojiItemMap.get("item_name").toString()+"を手に入れました！");

					// 画像を表示
					try {
						ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
						String itemPath = "";

						// Picks the image folder by item kind. Kinds 2 and 3 share /item/2/, and
						// any other kind leaves the path empty, so the file is looked for straight
						// under the files dir.
						if (myojiItemMap.get("item_kind").toString().equals("1")) {
							// アイテム画像フォルダより
							itemPath = "/item/1/";
						} else if(myojiItemMap.get("item_kind").toString().equals("2") || myojiItemMap.get("item_kind").toString().equals("3")) {
							// アイテム画像フォルダより
							itemPath = "/item/2/";
						} else if (myojiItemMap.get("item_kind").toString().equals("4")) {
							// アイテム画像フォルダより
							itemPath = "/item/4/";
						} else if (myojiItemMap.get("item_kind").toString().equals("5")) {
							// アイテム画像フォルダより
							itemPath = "/item/5/";
						}
						File imageFile = new File(getFilesDir() + itemPath + myojiItemMap.get("item_image").toString());
						if (myojiItemMap.get("item_kind").toString().equals("4")) {		// 種別4は別画像を使う
							// Kind 4 swaps in the variant image: every ".png" in the name becomes
							// "_1.png", so "bow.png" turns into "bow_1.png" in /item/4/.
							imageFile = new File(getFilesDir() + itemPath + myojiItemMap.get("item_image").toString().replace(".png", "_1.png"));
						}
						// Errors while building the path, such as a missing "item_kind", are
						// swallowed and leave the image view as the layout set it.
						Picasso.with(ComeFamousActivity.this).load(imageFile).fit().centerInside().into(imageView);
					} catch (Exception e) {

					}

					// OKボタン
					dialog.findViewById(R.id.okButton).setOnClickListener(resultDialogListener);

					// 表示
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));		// 背景透明
					// Stored before show(), so it is already set by the time OK can be tapped.
					resultDialog = dialog;
					dialog.show();

				} else {
					// 稲を入手
					// 稲の所持数と所得数を取得
					long havingStalk = IneCrypt.getInePoints(ComeFamousActivity.this);
					// The gain is 100 to 299, since (int)(r*200) is 0..199: r=0.5 gives 100+100 =
					// 200. The new total havingStalk+getStalk is both saved and logged, so 1000
					// held plus 200 becomes 1200.
					long getStalk = (int) (Math.random() * 200) + 100;
					String gettedIneNumber = getStalk + "稲";		// 入手する稲束数を表示用の形式に変えておく

					// 稲を所持稲へ追加
					IneCrypt.setInePoints(ComeFamousActivity.this, havingStalk+getStalk);

					// 稲の変化履歴を登録
					myojiSengoku2UserData.insertIneUseHistory("11", myoji+namae+"から","","ine1.png", getStalk, havingStalk + getStalk);

					// ダイアログの表示
					Dialog dialog = new Dialog(new ContextThemeWrapper(ComeFamousActivity.this, R.style.MyDialogTheme));
					dialog.setContentView(R.layout.result_dialog);	// レイアウト設定
					dialog.setTitle(null);
					dialog.setCancelable(false);					// BACKボタンでダイアログを閉じさせない
					dialog.setCanceledOnTouchOutside(false);		// 他のViewにタッチしてもダイアログを閉じさせない

					// タイトルを表示
					TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
					titleTextView.setText(myoji+namae);

					// メッセージを表示
					TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
					messageTextView.setText(gettedIneNumber+"を手に入れました！");

					// 画像を表示
					try {
						ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
						// The ine dialog uses a bundled drawable instead of a file from the item
						// folders.
						imageView.setImageResource(R.drawable.ine1);
					} catch (Exception e) {

					}

					// OKボタン
					dialog.findViewById(R.id.okButton).setOnClickListener(resultDialogListener);

					// 表示
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	// 背景透明
					resultDialog = dialog;
					dialog.show();

				}
			}

			scene++;
		}

	};

	// アイテム入手結果ダイアログボタンの処理
	View.OnClickListener resultDialogListener = new View.OnClickListener() {
		// Ends the event. commit() writes lastEventTime and comeFamousId synchronously, so both
		// are stored before VillageActivity is started.
		@Override
		public void onClick(View v) {
			// 設定ファイルを開いておく
			SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("lastEventTime", System.currentTimeMillis());	// 最終イベント時刻を保存
			editor.putInt("comeFamousId", comeFamousId);
			editor.commit();

			// 画面遷移
			Intent intent = new Intent(ComeFamousActivity.this, VillageActivity.class);	// VillageActivityへ飛ぶ
			startActivity(intent);
			// 少し待ってから終了する
			try {
				Thread.sleep(1000);
			} catch (Exception e) {

			}
			// resultDialog was set just before show(), so this closes the dialog whose OK was
			// tapped before the activity finishes.
			if (resultDialog != null) {
				resultDialog.dismiss();
			}
			finish();
		}
	};


	/**
	 * Builds the visit screen. Arguments come from saved state when the bundle has entries,
	 * otherwise from the intent. If a required extra is missing, the user goes straight back to
	 * VillageActivity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ビューを指定
		setContentView(R.layout.come_famous);

		// ボタンの処理を実装
		Button nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

		// 場面を初期化
		scene = 1;

		// 遷移元Activityの引数を取得
		if (savedInstanceState == null || savedInstanceState.isEmpty()) {
			// 呼び出し元Activityがある場合
			if (getIntent().getExtras() != null) {
				// namae, item_id and comeFamousId must all be present, but myoji is not checked.
				// When there are no extras, the fields keep their defaults: null names and ids of
				// 0. A saved state gives them back, with the scene.
				if (getIntent().getExtras().get("namae")!=null && getIntent().getExtras().get("item_id")!=null && getIntent().getExtras().get("comeFamousId")!=null) {
					// それぞれ引数格納
					myoji = getIntent().getExtras().getString("myoji");
					namae = getIntent().getExtras().getString("namae");
					itemId = getIntent().getExtras().getInt("item_id");
					comeFamousId = getIntent().getExtras().getInt("comeFamousId");
				} else {
					// 一方が不正な値の場合
					Intent intent = new Intent(this, VillageActivity.class);	// VillageActivityへ飛ぶ
					// With a required extra missing, the event is dropped before the databases are
					// opened or anything is logged.
					startActivity(intent);
					try {
						Thread.sleep(1000);
					} catch (Exception e) {

					}
					finish();
					return;		// onCreate()を抜ける
				}
			}
		} else {
			// Reads the same keys that onSaveInstanceState writes. scene falls back to 1 if
			// absent.
			myoji = savedInstanceState.getString("myoji");
			namae = savedInstanceState.getString("namae");
			itemId = savedInstanceState.getInt("item_id");
			comeFamousId = savedInstanceState.getInt("comeFamousId");
			scene = savedInstanceState.getInt("scene", 1);
		}

		// 各種初期化
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());	// シングルトン
		myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());	// シングルトン
		myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);		// 設定ファイルを開いておく


		// タイトルを表示
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		// Surname and given name are joined with no separator.
		titleTextView.setText(myoji+namae+"がやってきました");

		// メッセージを表示
		TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
		// The visit is written to the village history with kind "20" once, on the first onCreate
		// that gets past the argument check. The item branch uses kind "21".
		commentsTextView.setText("ここはなかなか良い国だ。良い物を持ってきたので、そなたにあげよう。");

		// 画像を表示
		try {
			ImageView imageView = (ImageView) findViewById(R.id.imageView);
			// The picture asset is chosen by visitor id, so id 3 reads comeFamous/comeFamous3.png.
			// A missing asset is printed, and the view keeps its layout image.
			InputStream is = getResources().getAssets().open("comeFamous/comeFamous"+comeFamousId+".png");
			Bitmap bmp = BitmapFactory.decodeStream(is);
			// bmp is still held strongly by the local variable, so get() returns it here.
			SoftReference<Bitmap> softBmp = new SoftReference<Bitmap>(bmp);
			imageView.setImageBitmap(softBmp.get());
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}


		// 実行済みイベントへ追加
		if (savedInstanceState == null || savedInstanceState.isEmpty()) {
			myojiSengoku2UserData.insertVillageHistory(myoji+namae+"がやってきました","20");
		}


		// シェアボタン
		findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
		((Button)findViewById(R.id.shareButton)).setOnClickListener(shareListener);

	}

	// シェアボタン処理
	View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The share text is this message plus the store link, while the subject carries
				// only the message.
				String messageText = "【戦国村を作ろう2】村に" + myoji + namae + "がやってきました！ #戦国村2";
				String shareText = messageText + " https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";	// URLも付与
				ShareCompat.IntentBuilder shareBuilder = ShareCompat.IntentBuilder.from(ComeFamousActivity.this);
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

	/**
	 * Saves everything onCreate needs to rebuild the screen without the intent. A non-empty bundle
	 * also keeps the visit from being logged a second time.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("myoji", myoji);
		outState.putString("namae", namae);
		outState.putInt("item_id", itemId);
		outState.putInt("comeFamousId", comeFamousId);
		outState.putInt("scene", scene);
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
