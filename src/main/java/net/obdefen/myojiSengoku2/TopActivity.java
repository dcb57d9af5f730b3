package net.obdefen.myojiSengoku2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * タイトル画面
 * Started by SplashActivity and by the "back to title" dialogs of Village/Harvest/Harvest2. Before
 * any screen opens a DB it installs the game data, and it restarts the merchant timer.
 */
public class TopActivity extends TemplateActivity {
	/** Game data shipped in assets, copied to the path that MyojiSengoku2Data opens. */
	static final String DB_NAME = "myojiSengoku2.db";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top);

		installData();
		// Village, Harvest and Harvest2 show the merchant 2-9 minutes after bootTime.
		editor.putLong("bootTime", System.currentTimeMillis());
		editor.putBoolean("seller", false);
		editor.commit();

		findViewById(R.id.startButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No uuid yet: the player has not registered. Cancelling the registration comes back here.
				if (settings.getString(getText(R.string.uuid).toString(), "").length() == 0) {
					startActivity(new Intent(TopActivity.this, UserRegistActivity.class));
				} else {
					startActivity(new Intent(TopActivity.this, VillageActivity.class));
					finish();
				}
			}
		});
		findViewById(R.id.myPageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Not registered yet: my page has no profile to show, so registration opens as with はじめる.
				startActivity(new Intent(TopActivity.this, settings.getString(getText(R.string.uuid).toString(), "").length() == 0 ? UserRegistActivity.class : UserMyPageActivity.class));
			}
		});
		findViewById(R.id.aboutButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TopActivity.this, AboutActivity.class));
			}
		});
	}

	/**
	 * Copies assets/myojiSengoku2.db and assets/item/** (to getFilesDir()/item/**) when the DB is
	 * missing or the app was installed or updated since the last copy (prefs dataInstalledAt holds
	 * the package's lastUpdateTime of that copy).
	 */
	void installData() {
		long installedAt = 0;
		try {
			installedAt = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
		}
		File db = getDatabasePath(DB_NAME);
		if (db.exists() && settings.getLong("dataInstalledAt", -1) == installedAt) return;
		try {
			copyAssets(DB_NAME, db);
			copyAssets("item", new File(getFilesDir(), "item"));
			editor.putLong("dataInstalledAt", installedAt);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Copies one asset file, or an asset folder with everything below it. */
	void copyAssets(String path, File dest) throws IOException {
		String[] children = getAssets().list(path);
		if (children != null && children.length != 0) {
			for (String child : children) copyAssets(path + "/" + child, new File(dest, child));
			return;
		}
		dest.getParentFile().mkdirs();
		try (InputStream in = getAssets().open(path); OutputStream out = new FileOutputStream(dest)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		BgmManager.newIntance(this).playSound(R.raw.game_maoudamashii_7_event09b);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops only if no following screen has taken over the music since onPause.
		if (BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			BgmManager.newIntance(this).playSound(-1);
		}
	}
}
