/*
 * Reads and writes one long balance in a private preferences file; a read before any write gives
 * 0, and commit writes synchronously.
 */
package net.obdefen.util.string;

import android.content.Context;

/**
 * プレイヤーの稲(ine)残高。アプリ専用の設定ファイル "ine" に保存する。
 */
public class IneCrypt {
	private static final String PREFS = "ine";
	private static final String KEY = "inePoints";

	public static long getInePoints(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY, 0L);
	}

	public static void setInePoints(Context context, long points) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY, points).commit();
	}
}
