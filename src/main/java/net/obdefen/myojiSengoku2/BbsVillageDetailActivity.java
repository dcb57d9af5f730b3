/*
 * Shows one village's details for a user id taken from the launching intent or from saved state.
 * onCreate opens the game and user databases and starts a background HTTP GET. When that finishes,
 * the JSON reply fills the text views, points the WebView at the user's map and stores the surname
 * in myoji. The surname button reads myoji to open another app at that surname, or at its launch
 * screen, or shows a dialog offering the store, which onMyDialogSucceeded opens for request code
 * 101. Background music starts in onResume, is marked for stopping in onPause and is stopped in
 * onStop if still marked.
 */
package net.obdefen.myojiSengoku2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.widget.MyDialogFragment;
import net.obdefen.util.widget.MyProgressFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * コミュの村情報画面
 */
public class BbsVillageDetailActivity extends TemplateActivity implements MyDialogFragment.Callback {
	int kind = 1;

	SQLiteDatabase myojiSengoku2UserDataDb, myojiSengoku2DataDb;
	MyojiSengoku2UserData myojiSengoku2UserData;
	MyojiSengoku2Data myojiSengoku2Data;
	int userId;
	/**
	 * Shown in onPreExecute and cancelled in onPostExecute, so it covers exactly the time the
	 * request runs.
	 */
	private MyProgressFragment progressDialog;
	/**
	 * Stays empty until a reply arrives; the surname button then opens the other app's launch
	 * screen instead of a search for this surname.
	 */
	String myoji = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking_detail);

		// On first launch the id comes from the intent extras; with no extras userId stays 0, and
		// without the key finish() is called but the rest of onCreate still runs.
		if (savedInstanceState == null || savedInstanceState.isEmpty()) {
			Intent intent = getIntent();
			if (intent.getExtras() != null) {
				Bundle login = intent.getExtras();
				if (login.get("userId") != null) {
					userId = login.getInt("userId");
				} else {
					finish();
				}
			}
		} else {
			userId = savedInstanceState.getInt("userId");
		}

		// Both databases are opened before the request starts because onPostExecute looks up the
		// office rank name through myojiSengoku2Data.
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
		myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
		myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

		// The reply is handled later on the UI thread, so the buttons below are wired before any
		// of the views are filled.
		getVillageInfo();

		Button closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(closeListener);
		Button myojiYuraiButton = (Button) findViewById(R.id.myojiYuraiButton);
		myojiYuraiButton.setOnClickListener(myojiYuraiListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving userId lets a recreated activity skip the intent, since onCreate reads it from
		// the bundle when the bundle is non-empty.
		outState.putInt("userId", userId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 音楽
		BgmManager bgmManager = BgmManager.newIntance(this);
		bgmManager.playSound(R.raw.game_maoudamashii_7_event09b);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only marks the track; onStop stops it only if the mode is still STOP_REQUESTED when
		// onStop runs.
		BgmManager bgmManager = BgmManager.newIntance(this);
		bgmManager.setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// 音楽停止
		BgmManager bgmManager = BgmManager.newIntance(this);
		if (bgmManager.getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			bgmManager.playSound(-1);
		}
	}

	private void confirmMarketMyojiAndroid() {
		// Request code 101 is the only code onMyDialogSucceeded acts on, opening the store page
		// when the positive button is pressed.
		new MyDialogFragment.Builder(this)
				.title(R.string.myoji_android_not_installed)
				.message(R.string.myoji_android_confirm_goto_market)
				.requestCode(101).positive("はい").show();
	}

	View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	View.OnClickListener myojiYuraiListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PackageManager pm = getPackageManager();
			// getApplicationInfo throws NameNotFoundException when the package is not installed,
			// which sends control to the store dialog instead.
			try {
				@SuppressWarnings("unused")
				ApplicationInfo ai = pm.getApplicationInfo(
						"net.obdefen.myojiAndroid", 0);
				// 起動可能
				Intent intent;
				intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// With no surname the intent is replaced by the package's launch intent, so the
				// flags set above apply only to the search-result branch.
				if (myoji == null || myoji.length() == 0) {
					intent = pm
							.getLaunchIntentForPackage("net.obdefen.myojiAndroid");
				} else {
					intent.setClassName("net.obdefen.myojiAndroid",
							"net.obdefen.myojiAndroid.SearchResultActivity");
					intent.putExtra("myojiKanji", myoji);
					intent.putExtra("eval", false);
				}
				startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				// 起動不可能
				confirmMarketMyojiAndroid();

			}
		}
	};

	private void getVillageInfo() {
		// noinspection unchecked
		new AsyncTask<Void, Void, Void>() {
			// Stays "" if the request throws, which onPostExecute treats the same as an empty
			// reply or "fail".
			String result = "";

			@Override
			protected void onPreExecute() {
				progressDialog = MyProgressFragment.newInstance("通信中…");
				progressDialog.show(getSupportFragmentManager(), "Tag");
			}

			@Override
			protected Void doInBackground(Void... param) {
				String urlString;
				// The base address comes from two string resources, and userId is the only query
				// parameter.
				urlString = getText(R.string.https).toString()
						+ getText(R.string.serverUrl).toString()
						+ "/myojiSengoku2Web/villageInfoJSON.htm?";

				try {
					ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					nameValuePairs.add(new BasicNameValuePair("userId",
							Integer.toString(userId)));

					// HTTP接続処理の実行
					NetworkUtil myNetworkUtil = new NetworkUtil();
					myNetworkUtil.doGetHttp(urlString, nameValuePairs);
					result = myNetworkUtil.getData();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void arguments) {
				if (progressDialog != null)
					progressDialog.cancel();

				ArrayList<HashMap<String, String>> userRankingList = new ArrayList<HashMap<String, String>>();
				try {
					// The "no village info yet" dialog uses request code 100, which
					// onMyDialogSucceeded ignores.
					if (result == null || result.length() == 0
							|| result.equals("fail")) {
						// 該当アカウントなし
						new MyDialogFragment.Builder(BbsVillageDetailActivity.this)
								.title("お知らせ").message("まだ村情報がありません")
								.requestCode(100).positive("OK").show();
					} else {
						// isNull is true for a missing key and for a JSON null, and either leaves the
						// value out.
						JSONObject jsonObj = new JSONObject(result);

						// Setting myoji here is what lets the surname button search for this
						// village's surname.
						myoji = jsonObj.get("myojiKanji").toString();
						int officeRank = 0;
						// A missing or null rank leaves 0, which shows the "なし" label instead of a
						// database lookup.
						if (!jsonObj.isNull("officeRank")) {
							officeRank = Integer.parseInt(jsonObj.get("officeRank").toString());
						}
                        String title = jsonObj.get("myojiKanji").toString() +
                                "村";
						((TextView) findViewById(R.id.titleTextView)).setText(title);
                        int population = 0;
                        TextView populationTextView = (TextView) findViewById(R.id.populationTextView);
                        if (!jsonObj.isNull("population")) {
                            population = Integer.parseInt(jsonObj.get("population").toString());
                        }
                        title = "村人数" + NumberFormat.getNumberInstance().format(population);
                        populationTextView.setText(title);

                        title = "";
                        if (officeRank != 0) {
                            // A non-zero rank is turned into its display name by the game
                            // database.
                            title = myojiSengoku2Data.getByRank(officeRank);
                        } else {
                            title = "なし";
                        }
                        title = "官位 " + title;
						((TextView) findViewById(R.id.officeRankTextView)).setText(title);
                        // Unlike officeRank and population, these fields are read with get, which
                        // throws JSONException when a key is absent. The catch below then leaves
                        // the views filled so far and skips the map and button label.
                        title = "" + NumberFormat.getNumberInstance().format(Integer.parseInt(jsonObj.get("points").toString())) + "稲";
						((TextView) findViewById(R.id.pointsTextView)).setText(title);
						int myojiKinds = Integer.parseInt(jsonObj.get("myojiKinds").toString());
                        title = "村人の名字" + NumberFormat.getNumberInstance().format(myojiKinds) + "家";
						((TextView) findViewById(R.id.myojiKindsTextView)).setText(title);
                        int itemCounts = Integer.parseInt(jsonObj.get("itemCounts").toString());
                        title = "レアアイテム" + NumberFormat.getNumberInstance().format(itemCounts);
						((TextView) findViewById(R.id.itemCountsTextView)).setText(title);
						int underControl = Integer.parseInt(jsonObj.get("underControl").toString());
                        title = "制圧数" + NumberFormat.getNumberInstance().format(underControl);
						((TextView) findViewById(R.id.countriesTextView)).setText(title);
                        int satisfaction = 0;
                        TextView satisfactionTextView = (TextView) findViewById(R.id.satisfactionTextView);
                        satisfaction = Integer.parseInt(jsonObj.get("satisfaction").toString());
                        // The value is split into level and percent; for example 1234 shows level
                        // 12 and 34%.
                        title = "村人の満足度 レベル" + Integer.toString(satisfaction / 100) + " " + Integer.toString(satisfaction % 100) + "%";
						satisfactionTextView.setText(title);

						// 地図表示
						String url = "https://www2.game-server.example/myojiSengoku2Web/userMapsAndroid.htm?userId=" + userId + "&q=" + System.currentTimeMillis() / 1000 / 60;
						WebView webView = (WebView) findViewById(R.id.webView);
						webView.getSettings().setBuiltInZoomControls(true);
						webView.getSettings().setSupportZoom(true);
						webView.getSettings().setUseWideViewPort(true);
						webView.getSettings().setLoadWithOverviewMode(true);
						webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
						webView.loadUrl(url);

						((Button)findViewById(R.id.myojiYuraiButton)).setText(jsonObj.get("myojiKanji").toString() + "家の詳細");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	@Override
	public void onMyDialogSucceeded(int requestCode, int which, Bundle args) {
		// Only the positive answer to the request-code-101 dialog opens the store.
		if ((requestCode == 101) && (which == DialogInterface.BUTTON_POSITIVE)) { // ストアを開く
			Uri uriMarket = Uri
					.parse("market://details?id=net.obdefen.myojiAndroid");
			startActivity(new Intent(Intent.ACTION_VIEW, uriMarket));
		}
	}

	@Override
	public void onMyDialogCancelled(int requestCode, Bundle args) {
	}

}
