/*
 * Builds a GET URL from a base and encoded parameters, reads the whole response body as UTF-8 text
 * into a field, and exposes it through getData, so callers run doGetHttp and then getData on the
 * same instance.
 */
package net.obdefen.util.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

/**
 * サーバーへの GET 通信。呼び出し元はワーカースレッドで使うこと(ブロッキング)。
 * 失敗時は例外を投げ、getData() は null のまま。
 */
public class NetworkUtil {
	private String data;

	public NetworkUtil() {
	}

	/** url ("?" で終わる) にパラメータを UTF-8 で URL エンコードして付け、GET する。 */
	public void doGetHttp(String url, List<NameValuePair> params) throws IOException {
		// Cleared first so a request that throws never leaves the previous body visible through
		// getData.
		data = null;
		HttpURLConnection con = (HttpURLConnection) new URL(url + URLEncodedUtils.format(params, "UTF-8")).openConnection();
		con.setRequestProperty("ClientName", "myojiAndroid");
		try {
			InputStream is = con.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[1024];
			int len;
			while ((len = isr.read(buffer)) >= 0) {
				sb.append(buffer, 0, len);
			}
			isr.close();
			data = sb.toString();
		} finally {
			// Runs after success or exception alike, so the connection is released on either path.
			con.disconnect();
		}
	}

	/** 直前の doGetHttp の応答本文。失敗していれば null。 */
	public String getData() {
		return data;
	}
}
