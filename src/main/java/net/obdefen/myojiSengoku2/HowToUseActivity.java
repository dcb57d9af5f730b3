/*
 * Shows a remote usage guide in a WebView. When the launching intent has a "name" extra, it is
 * added as a "#" anchor on the page address. Every link tap is intercepted: addresses containing
 * "http" open in an external browser, and others are ignored. The menu buttons are wired to
 * listeners inherited from the base activity.
 */
package net.obdefen.myojiSengoku2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HowToUseActivity extends TemplateGameMainActivity {
	String name = "";
	
	/**
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.howtouse);
		
		// The anchor is read only on a fresh start or an empty saved state. For example, name
		// "ranking" makes the address end in "#ranking"; on a restore with saved state, no anchor
		// is added.
		if (savedInstanceState == null || savedInstanceState.isEmpty()) {
			if (getIntent().getExtras() != null &&
					getIntent().getExtras().getString("name") != null) {
				this.name = "#" + getIntent().getExtras().getString("name");
			}
		}
		
        WebView webView = (WebView)findViewById(R.id.webView);
        webView.loadUrl("https://www.app-maker.example/howToUseAndroid/myojiSengoku2/howToUse.html" + name);
        // JavaScript の実行許可
        webView.getSettings().setJavaScriptEnabled(true);
        // Always fetches from the network instead of the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // スクロールバーを内側に重ねて表示します。
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// 外部のブラウザで開かせるためWebViewClientを設定。
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returns true on every path, so the WebView itself never navigates. Since "https"
				// also contains "http", both schemes go to the external browser.
				if (url == null) return true;
				if (url.contains("http")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					/**
					 * 外部ブラウザの時のみアクティビティを立ち上げる
					 */
					startActivity(intent);
					return true;
				}
				return true;
			}
		});
        
        /**
     	 * メニューバーリスナー
     	 */
		findViewById(R.id.menuMoveButton).setOnClickListener(menuMoveListener);
		// 村詳細マップボタンリスナー
		findViewById(R.id.menuVillageDetailButton).setOnClickListener(menuVillageDetailListener);
		// ランキングボタンリスナー
		findViewById(R.id.menuRankingButton).setOnClickListener(menuRankingListener);
		// チャージボタンリスナー
		findViewById(R.id.menuChargeButton).setOnClickListener(menuChargeListener);
		// 村マップボタンリスナー
		findViewById(R.id.menuVillageButton).setOnClickListener(menuVillageListener);
		// 掲示板ボタンリスナー
		findViewById(R.id.menuBbsButton).setOnClickListener(menuBbsListener);
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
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
