/*
 * Shows the splash layout without a title bar, initialises the mobile ads library, and after a
 * one-second delay opens the top screen and finishes itself.
 */
package net.obdefen.myojiSengoku2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.google.android.gms.ads.MobileAds;

/**
 * スプラッシュ画面
 */
public class SplashActivity extends Activity {

	private final Handler handler = new Handler();
	private final Runnable splashRunnable = new splashHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// タイトルバーを消す
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The title-bar request above has to come before setContentView; after content is set the
		// window feature can no longer be changed.
		setContentView(R.layout.splash);

		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

		handler.postDelayed(splashRunnable, 1000);
	}
	
	@Override
	protected void onDestroy() {
		// Removing the pending runnable stops a splash that was destroyed within the delay from
		// still opening the top screen.
		handler.removeCallbacks(splashRunnable);
		super.onDestroy();
	}

	class splashHandler implements Runnable {
        public void run() {
        	// トップ画面へ遷移
        	Intent intent = new Intent(getApplication(), TopActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
