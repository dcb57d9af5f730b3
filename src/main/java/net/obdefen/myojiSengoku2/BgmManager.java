package net.obdefen.myojiSengoku2;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * BGM を1曲ずつループ再生するシングルトン。
 * 画面の切り替えで同じ曲が指定されたときは途切れずに再生を続ける。
 * 設定 "music" が "0" のときは鳴らさない。
 */
public class BgmManager {
	public enum BgmManagerState { PLAYING, STOPPED, STOP_REQUESTED }

	private static BgmManager instance;

	private final Context context;
	private MediaPlayer player;
	private int playingResId = -1;
	private BgmManagerState mode = BgmManagerState.STOPPED;

	private BgmManager(Context context) {
		this.context = context;
	}

	public static synchronized BgmManager newIntance(Context context) {
		if (instance == null) {
			instance = new BgmManager(context.getApplicationContext());
		}
		return instance;
	}

	/** rawResId の曲をループ再生する。-1 なら停止。 */
	public void playSound(int rawResId) {
		String music = context.getSharedPreferences(context.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE)
				.getString("music", "1");
		if (rawResId == -1 || music.equals("0")) {
			stop();
			return;
		}
		if (player != null && playingResId == rawResId) {
			mode = BgmManagerState.PLAYING;
			return;
		}
		stop();
		player = MediaPlayer.create(context, rawResId);
		if (player == null) {
			return;
		}
		playingResId = rawResId;
		mode = BgmManagerState.PLAYING;
		player.setLooping(true);
		player.start();
	}

	private void stop() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		playingResId = -1;
		mode = BgmManagerState.STOPPED;
	}

	public void setMode(BgmManagerState mode) {
		this.mode = mode;
	}

	public BgmManagerState getMode() {
		return mode;
	}
}
