/*
 * Shows one ranking entry passed in the "rankingMap" extra and closes at once when that extra is
 * missing. onCreate formats the entry's counts into text views, names the office rank through the
 * data helper and loads the user's map page into a WebView. One button opens a surname detail
 * screen in another installed package; if that package is absent, a dialog is shown, and its OK
 * result (request code 102) opens the market page. Background music starts in onResume, is marked
 * for stopping in onPause and is stopped in onStop only if that mark is still set.
 */
package net.obdefen.myojiSengoku2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import net.obdefen.util.widget.MyDialogFragment;

public class RankingDetailActivity extends TemplateActivity implements MyDialogFragment.Callback {

	/**
	 * Replaced in onCreate by the serialized map from the extras; the keys read below must be
	 * present in it.
	 */
	Map rankingMap = new HashMap();
	/**
	 * Stays 0 unless the intent carries a "kind" extra.
	 */
	int kind = 0;
	SQLiteDatabase myojiSengoku2DataDb, myojiSengoku2UserDataDb;
	MyojiSengoku2Data myojiSengoku2Data;
	MyojiSengoku2UserData myojiSengoku2UserData;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking_detail);
		// Extras are read on every start, including when restoring saved state. Without extras the screen closes.
		if (getIntent().getExtras() == null) {
			finish();
			return;
		} else {
			if (getIntent().getExtras() != null) {
				if (getIntent().getExtras().get("rankingMap") == null) {
					finish();
					return;
				} else {
					//引き継ぎ
					rankingMap = (java.util.Map) getIntent().getExtras().getSerializable("rankingMap");
					if (getIntent().getExtras().get("kind") != null) {
						kind = getIntent().getExtras().getInt("kind");
					}
				}
			}
		}

		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
		myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
		myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

		// officeRank and population are optional and fall back to 0. The remaining keys
		// (myojiKanji, points, myojiKinds, itemCounts, underControl, satisfaction, userId) are
		// converted directly, so a missing key or non-integer text throws in onCreate.
		int officeRank = 0;
		if (rankingMap.get("officeRank") != null) {
			officeRank = Integer.parseInt(rankingMap.get("officeRank").toString());
		}
		((TextView) findViewById(R.id.titleTextView)).setText(rankingMap.get("myojiKanji").toString() + "村");
		TextView populationTextView = (TextView) findViewById(R.id.populationTextView);
		int population = 0;
		if (rankingMap.get("population") != null) {
			population = Integer.parseInt(rankingMap.get("population").toString());
		}
		populationTextView.setText("村人数" + NumberFormat.getNumberInstance().format(population));
		String officeName = "なし";
		// Rank 0 keeps the default name; any other rank is looked up through getByRank.
		if (officeRank != 0) {
			officeName = myojiSengoku2Data.getByRank(officeRank);
		}
		((TextView) findViewById(R.id.officeRankTextView)).setText("官位 " + officeName);
		((TextView) findViewById(R.id.pointsTextView)).setText(NumberFormat.getNumberInstance().format(Integer.parseInt(rankingMap.get("points").toString())) + "稲");
		// NumberFormat groups digits by the device locale, so 12345 may show as 12,345.
		int myojiKinds = Integer.parseInt(rankingMap.get("myojiKinds").toString());
		((TextView) findViewById(R.id.myojiKindsTextView)).setText("村人の名字" + NumberFormat.getNumberInstance().format(myojiKinds) + "家");
		int itemCounts = Integer.parseInt(rankingMap.get("itemCounts").toString());
		((TextView) findViewById(R.id.itemCountsTextView)).setText("レアアイテム" + NumberFormat.getNumberInstance().format(itemCounts));
		int underControl = Integer.parseInt(rankingMap.get("underControl").toString());
		((TextView) findViewById(R.id.countriesTextView)).setText("制圧数" + NumberFormat.getNumberInstance().format(underControl));
		TextView satisfactionTextView = (TextView) findViewById(R.id.satisfactionTextView);
		int satisfaction = Integer.parseInt(rankingMap.get("satisfaction").toString());
		// satisfaction packs a level and a percent: 345 shows level 3 and 45%.
		satisfactionTextView.setText("村人の満足度 レベル" + Integer.toString(satisfaction / 100) + " : " + Integer.toString(satisfaction % 100) + "%");

		//Web画面
		String targetUrl = "https://www2.village-game.example/myojiSengoku2Web/userMapsAndroid.htm?"
				+ "userId=" + rankingMap.get("userId").toString()//ユーザ名
				+ "&q=" + Long.toString(System.currentTimeMillis() / (60 * 1000));//キャッシュ対応

		// q in the URL is the current time in whole minutes (120000 ms gives 2), so the address
		// changes once a minute.
		WebView webView = (WebView) findViewById(R.id.webView);
		// Zoom plus wide viewport and overview mode let the page load scaled to the view width and
		// then be zoomed by the user.
		webView.getSettings().setBuiltInZoomControls(true);  //ズームアップ
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true); //WebView用html調整
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.loadUrl(targetUrl);

		((Button) findViewById(R.id.closeButton)).setOnClickListener(closeListener);
		((Button) findViewById(R.id.myojiYuraiButton)).setOnClickListener(myojiYuraiListener);
		((Button) findViewById(R.id.myojiYuraiButton)).setText(rankingMap.get("myojiKanji").toString() + "家の詳細");

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Called on every return to the foreground, so the music resumes after another screen
		// paused it.
		BgmManager.newIntance(RankingDetailActivity.this).playSound(R.raw.game_maoudamashii_7_event09b);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onPause only marks the music for stopping; the actual stop waits for onStop.
		BgmManager.newIntance(RankingDetailActivity.this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// playSound(-1) runs only if the mode is still STOP_REQUESTED. If a screen opened in
		// between changed the mode, this screen leaves it alone.
		if (BgmManager.newIntance(RankingDetailActivity.this).getMode()
				== BgmManager.BgmManagerState.STOP_REQUESTED) {
			BgmManager.newIntance(RankingDetailActivity.this).playSound(-1);
		}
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
			String myojiKanji = rankingMap.get("myojiKanji").toString();
			PackageManager pm = getPackageManager();
			Intent intent = null;
			try {
				// getApplicationInfo throws NameNotFoundException when the package is not
				// installed, which routes to the market dialog.
				pm.getApplicationInfo("net.obdefen.myojiAndroid", 0);
				intent = new Intent();

				// 新しいタスクで起動
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// An empty surname opens the other app's main entry. Otherwise its search result
				// screen gets the surname and eval=false.
				if (myojiKanji == null || myojiKanji.length() == 0) {
					intent = pm.getLaunchIntentForPackage("net.obdefen.myojiAndroid");
				} else {
					intent.setClassName("net.obdefen.myojiAndroid", "net.obdefen.myojiAndroid.SearchResultActivity");
					intent.putExtra("myojiKanji", myojiKanji);
					intent.putExtra("eval", false);
				}
				startActivity(intent);
			} catch (PackageManager.NameNotFoundException nfe) {
				confirmMarketMyojiAndroid();
			}
		}
	};


	@Override
	public void onMyDialogSucceeded(int requestCode, int resultCode, Bundle args) {
		switch (requestCode) {

			// 102 is the request code set in confirmMarketMyojiAndroid. Only RESULT_OK opens the
			// market details page; cancel or any other result does nothing.
			case 102:
				switch (resultCode) {

					case Activity.RESULT_OK:
						Uri uri = Uri.parse("market://details?id=net.obdefen.myojiAndroid");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						break;

					case Activity.RESULT_CANCELED:
						break;

					default:
						break;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Dismissing the dialog without choosing needs no action.
	 */
	@Override
	public void onMyDialogCancelled(int requestCode, Bundle args) {

	}


	/**
	 * マーケット遷移確認ダイアログ
	 */
	private void confirmMarketMyojiAndroid() {

		// Only a positive button is defined, and its result comes back through onMyDialogSucceeded
		// with request code 102.
		new MyDialogFragment.Builder(this)
				.title(R.string.myoji_android_not_installed)
				.message(R.string.myoji_android_confirm_goto_market)
				.requestCode(102)
				.positive("はい")
				.show();

	}
}
