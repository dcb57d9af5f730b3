/*
 * Lets the user edit a nickname and a spouse name, and shows the stored icons and country.
 * onCreate fills the form from shared preferences and the user database. The register button
 * checks both names, shows a progress dialog and runs run() on a new thread. run() calls doRegist
 * for an HTTP GET, stores the reply in registResult and signals the handler. On the main thread
 * the handler dismisses the progress dialog and reads the reply. Only "success" saves the nickname
 * and spouse name and shows a dialog with request code 101; closing that dialog finishes the
 * activity. Any other reply shows a retry dialog with code 100.
 */
package net.obdefen.myojiSengoku2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.widget.MyDialogFragment;
import net.obdefen.util.widget.MyProgressFragment;

/**
 * ユーザ登録
 *
 */
public class UserMyPageActivity extends TemplateActivity implements Runnable, MyDialogFragment.Callback {

	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;

	String uuid = "";
	String myoji = "";
	String nickname = "";
	String spouseName = "";
	int country = 0;
	/**
	 * Kind and sex are kept as strings from the user database; a sex of "0" selects the man
	 * drawables, any other value the woman drawables.
	 */
	String ownKind = "0";
	String ownSex = "0";
	String spouseKind = "0";
	String spouseSex = "0";


	// レジスト結果
	String registResult;

	/**
	 * Created by the register listener just before the worker thread starts, and cancelled by the
	 * handler when the thread reports back.
	 */
	private MyProgressFragment progressDialog;

	// 国定義
	private String[] prefectureStrings = {
		"",
		"北海道","青森県","岩手県","宮城県","秋田県","山形県","福島県",
		"茨城県","栃木県","群馬県","埼玉県","千葉県","東京都","神奈川県",
		"新潟県","富山県","石川県","福井県","山梨県","長野県",
		"岐阜県","静岡県","愛知県","三重県",
		"滋賀県","京都府","大阪府","兵庫県","奈良県","和歌山県",
		"鳥取県","島根県","岡山県","広島県","山口県",
		"徳島県","香川県","愛媛県","高知県",
		"福岡県","佐賀県","長崎県","熊本県","大分県","宮崎県","鹿児島県","沖縄県"
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_mypage);

		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
		myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();

		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
		myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

		Button btn = (Button)this.findViewById(R.id.registButton);
		btn.setOnClickListener(registListener);

		btn = (Button)this.findViewById(R.id.cancelButton);
		btn.setOnClickListener(cancelListener);

		// settingsから読み込み
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		EditText editText = (EditText)this.findViewById(R.id.myojiText);
		editText.setText(settings.getString("myoji", ""));

		editText = (EditText)this.findViewById(R.id.nicknameText);
		editText.setText(settings.getString("nickname", ""));

		editText = (EditText)this.findViewById(R.id.spouseNameText);
		// The spouse name comes from the user database's defaults table, while myoji and nickname
		// come from shared preferences.
		editText.setText(myojiSengoku2UserData.getDefaults("spouseName"));

		this.country = settings.getInt("country", 0);
		this.ownKind = myojiSengoku2UserData.getDefaults("ownKind");
		this.ownSex = myojiSengoku2UserData.getDefaults("ownSex");
		this.spouseKind = myojiSengoku2UserData.getDefaults("spouseKind");
		this.spouseSex = myojiSengoku2UserData.getDefaults("spouseSex");

		// ユーザアイコン
		ImageButton ib = (ImageButton)this.findViewById(R.id.ownButton);
		if (this.ownSex.equals("0")) {
			// The drawable name is built at run time; for example, ownSex "1" with ownKind "3"
			// goes to the else branch and looks up "own_woman3". getIdentifier returns 0 when no
			// such drawable exists.
			int id = getResources().getIdentifier("own_man"+this.ownKind, "drawable", getPackageName());
			ib.setImageResource(id);
		} else {
			int id = getResources().getIdentifier("own_woman"+this.ownKind, "drawable", getPackageName());
			ib.setImageResource(id);
		}

		// 伴侶アイコン
		ib = (ImageButton)this.findViewById(R.id.spouseButton);
		if (this.spouseSex.equals("0")) {
			int id = getResources().getIdentifier("spouse_man"+this.spouseKind, "drawable", getPackageName());
			ib.setImageResource(id);
		} else {
			int id = getResources().getIdentifier("spouse_woman"+this.spouseKind, "drawable", getPackageName());
			ib.setImageResource(id);
		}

		// 国表示
		editText = (EditText)this.findViewById(R.id.countryText);
		// The country code read from preferences (0 when unset) is mapped to a row whose
		// "country_name" value is shown.
		editText.setText(myojiSengoku2Data.getCountry(this.country).get("country_name").toString());

	}


	@Override
	protected void onResume() {
		super.onResume();

		// Each resume asks the BGM manager for this screen's track.
		BgmManager.newIntance(this).playSound(R.raw.game_maoudamashii_7_event09b);
	}


	@Override
	protected void onPause() {
		super.onPause();

		// The pause only marks the music as stop-requested. onStop passes -1 to playSound only if
		// the mode is still STOP_REQUESTED at that point.
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}


	@Override
	public void onStart() {
        super.onStart();
    }

	@Override
    public void onStop() {
        super.onStop();

        if (BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
        	BgmManager.newIntance(this).playSound(-1);
        }

    }

	@Override
    public void onDestroy() {
        super.onDestroy();
    }


	@Override
	/**
	 * 戻るボタンを無効化
	 */
    public void onBackPressed() {
    }


	/**
	 * 登録ボタンリスナー
	 */
	View.OnClickListener registListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The field values are captured here on the UI thread, before the worker thread reads
			// nickname.
			EditText editText = (EditText)findViewById(R.id.myojiText);
			myoji = editText.getText().toString();

			editText = (EditText)findViewById(R.id.nicknameText);
			nickname = editText.getText().toString();

			editText = (EditText)findViewById(R.id.spouseNameText);
			spouseName = editText.getText().toString();

			// The nickname is checked before the spouse name, so if both are empty only the
			// nickname message appears. Both messages use request code 100, which the dialog
			// callbacks ignore, so the form stays open.
			if (nickname.length() != 0) {
				if (spouseName.length() != 0) {
					progressDialog = MyProgressFragment.newInstance("登録中…");
					progressDialog.show(getSupportFragmentManager(), "Tag");
					// The network call runs off the main thread; this activity's run() is the
					// task.
					new Thread(UserMyPageActivity.this).start();
				} else {
					new MyDialogFragment.Builder(UserMyPageActivity.this)
						.title("お知らせ")
						.message("伴侶の名前を入力してください")
						.requestCode(100)
						.positive("OK")
						.show();

				}
			} else {
				new MyDialogFragment.Builder(UserMyPageActivity.this)
					.title("お知らせ")
					.message("ニックネームは必ず入力してください")
					.requestCode(100)
					.positive("OK")
					.show();

			}

		}
	};

	/**
	 * キャンセルボタンリスナー
	 */
	View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};



	@Override
	public void run() {
		// The reply is stored in a field before the message is sent, so the handler reads a
		// finished result on the main thread.
		this.registResult = doRegist();

		handler.sendEmptyMessage(0);
	}

	public String doRegist() {

		// The base address is built from string resources; the query values are passed separately
		// to doGetHttp.
		String addr = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiSengoku2Web/userMyPage.htm?";

		try {
			// getパラメータを作る
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("nickname", this.nickname));

			SharedPreferences settings = this.getSharedPreferences(this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			// The uuid is read from the preference key named by the uuid string resource, with an
			// empty string when it is missing.
			params.add(new BasicNameValuePair("uuid", settings.getString(getText(R.string.uuid).toString(), "")));

			NetworkUtil nw = new NetworkUtil();
			nw.doGetHttp(addr, params);

			return nw.getData();

		} catch (Exception e) {
			// Any exception becomes null, which the handler treats as a failed registration.
			return null;
		}
	}


	/**
	 * ハンドラ
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// The progress dialog is dismissed first, whatever the outcome.
        	progressDialog.cancel();

    		// A null reply (an exception), an empty body or the literal "fail" all produce the
    		// same retry message.
    		if (registResult == null || registResult.length() == 0 || registResult.equals("fail")) {

				new MyDialogFragment.Builder(UserMyPageActivity.this)
					.title("お知らせ")
					.message("登録できませんでした。再度お試しください。")
					.requestCode(100)
					.positive("OK")
					.show();

    		} else if (registResult.equals("success")) {

    			// Local data changes only after the exact reply "success": the nickname goes to
    			// preferences and the spouse name to the user database.
    			SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
    			SharedPreferences.Editor editor = settings.edit();
    			editor.putString("nickname", nickname);
    			editor.commit();

    			myojiSengoku2UserData.insertDefaults("spouseName", spouseName);

				// Request code 101 makes both dialog callbacks finish the activity once this
				// dialog is closed.
				new MyDialogFragment.Builder(UserMyPageActivity.this)
					.title("更新完了")
					.message("更新が完了しました")
					.requestCode(101)
					.positive("OK")
					.show();

    		} else {

				// Any other reply text is treated as a failure and leaves the local data
				// unchanged.
				new MyDialogFragment.Builder(UserMyPageActivity.this)
					.title("お知らせ")
					.message("登録できませんでした。再度お試しください。")
					.requestCode(100)
					.positive("OK")
					.show();

    		}
        }
	};


	@Override
	public void onMyDialogSucceeded(int requestCode, int resultCode, Bundle param) {
		// Request code 100, used for the validation and failure dialogs, leaves the activity open
		// so the user can retry.
		if (requestCode == 101) {
			finish();
		}
	}

	@Override
	public void onMyDialogCancelled(int requestCode, Bundle param) {
		if (requestCode == 101) {
			finish();
		}
	}

	/**
	 * ダイアログリスナー
	 *
	 */
	public class CompletedListener implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// Only the neutral button closes the activity; other buttons only dismiss the dialog.
			if (which == DialogInterface.BUTTON_NEUTRAL) {
				finish();
			}
		}

	}

}
