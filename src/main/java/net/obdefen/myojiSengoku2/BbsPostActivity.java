/*
 * Collects a comment, posts it to the game server as a new board entry, then returns to the board
 * screen. The post button opens a confirmation dialog. Its 101 callback rejects an empty text box
 * or calls sendData. sendData's background task sends the text, the stored uuid, the app version
 * code and an OS flag, and the reply decides which notice appears. Acknowledging the completion
 * notice (102) starts a new BbsActivity and finishes this screen.
 */
package net.obdefen.myojiSengoku2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.widget.MyDialogFragment;
import net.obdefen.util.widget.MyProgressFragment;

/**
 * 掲示板画面(コメント投稿)
 *
 */
public class BbsPostActivity extends TemplateGameMainActivity implements MyDialogFragment.Callback {
	/** リスト表示用データ */
	List itemList;
	/** プログレスダイアログ */
	private MyProgressFragment progressDialog;
	/** 現在のページ */
	int page = 1;
	/** ユーザID */
	int userId;

	/**
	 * 画面生成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//ビュー表示
		setContentView(R.layout.bbs_post);
		
		//リスナ登録
		((Button)findViewById(R.id.closeButton)).setOnClickListener(this.closeListener);
		((Button)findViewById(R.id.postButton)).setOnClickListener(this.postListener);

	}
	
	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop(); 
	}

	/**
	 * コメント送信
	 */
	private void sendData() {
		//通信用スレッド
		new AsyncTask<Void, Void, Void>() {
			/** 通信結果取得 */
			String result = "";
			
			/**
			 * 準備
			 */
			@Override
			protected void onPreExecute() {
				// The dialog is kept in the field so onPostExecute can close it on every path.
				BbsPostActivity.this.progressDialog = MyProgressFragment.newInstance("通信中…");
				BbsPostActivity.this.progressDialog.show(getSupportFragmentManager(), "Tag");
			}

			/**
			 * 実行
			 * 
			 * @return
			 */
			@Override
			protected Void doInBackground(Void... voids) {
				//バージョン取得
				int version = 0;
				try {
					// If the package lookup fails, version stays 0 and is still sent as "0".
					PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
					version = packageInfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				//プロパティ接続
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				//URL作成(IDなし)
				String url = BbsPostActivity.this.getText(R.string.https).toString() + BbsPostActivity.this.getText(R.string.serverUrl).toString() +
				"/myojiSengoku2Web/threadCommentCreate.htm?";
				try {
					//入力データ取得
					EditText htDsEdttTxt =(EditText)findViewById(R.id.commentEditText);
					
					//リクエストデータ作成
					ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
					//本文を付加
					list.add(new BasicNameValuePair("threadComments", htDsEdttTxt.getText().toString() ));
					//UUIDを付加
					list.add(new BasicNameValuePair("uuid",  prefs.getString(getText(R.string.uuid).toString(), "") ));
					//アプリバージョンを付加
					list.add(new BasicNameValuePair("appVersion",  Integer.toString(version) ));
					//OS情報を付加
					list.add(new BasicNameValuePair("os",  "1" ));
					//通信
					NetworkUtil ntwrkUtl = new NetworkUtil();
					// os is always "1", which the board list shows as "(a)". A request exception
					// is only printed and leaves result as "", which counts as failure.
					ntwrkUtl.doGetHttp( url,  list );
					//結果取得
					result = ntwrkUtl.getData();
					System.out.println(result);
				} catch(Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			/**
			 * 後処理
			 * 
			 * @param void1
			 */
			@Override
			protected void onPostExecute(Void void1) {
				//プログレスダイアログを閉じる
				if(BbsPostActivity.this.progressDialog != null) BbsPostActivity.this.progressDialog.cancel();

				// Only a null, empty or "fail" reply counts as failure. Any other reply text shows
				// the completion notice.
				try {
					//取得失敗
					if(result == null || result.length() == 0 || result.equals("fail")) {
						(new MyDialogFragment.Builder(BbsPostActivity.this)).title("お知らせ").message("投稿できませんでした。再度お試しください。").requestCode(100).positive("OK").show();
						return;
					}
					(new MyDialogFragment.Builder(BbsPostActivity.this)).title("作成完了").message("投稿完了しました").requestCode(102).positive("OK").show();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}.execute(new Void[0]);
	}

	/**
	 * ダイアログからのコールバック処理
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param bundle
	 */
	@Override
	public void onMyDialogSucceeded( int requestCode, int resultCode, Bundle bundle ) {
		super.onMyDialogSucceeded(requestCode, resultCode, bundle);
		//コメント投稿確認ダイアログの場合
		if(requestCode == 101) {
			// The check counts characters only, so text made of spaces passes and is sent.
			if(resultCode == Activity.RESULT_OK) {
				//本文未入力の場合
				if(((EditText)findViewById(R.id.commentEditText)).getText().length() == 0) {
					//未入力通知ダイアログ
					(new MyDialogFragment.Builder(BbsPostActivity.this)).title("お知らせ").message("本文を入力してください").requestCode(100).positive("OK").show();
				} else {
					//コメント送信
					sendData();
				}
			} else {
				return;
			}
		} else if(requestCode == 102) {
			//掲示板画面へ戻る
			Intent intent = new Intent(this, BbsActivity.class);
			// The new board screen starts again at page 1. The failure notice uses code 100, which
			// has no branch, so the user stays here to retry.
			startActivity(intent);

			finish();
		}

	}

	/**
	 * ダイアログキャンセル時の処理
	 * 
	 * @param requestCode
	 * @param bundle
	 */
	@Override
	public void onMyDialogCancelled( int requestCode, Bundle bundle ) {
	}

	/**
	 * 閉じるボタンのリスナ
	 */
	View.OnClickListener closeListener = new View.OnClickListener() {
		// Closing starts a new BbsActivity instead of going back, because BbsActivity finished
		// itself when it opened this screen.
		public void onClick(View v) {
			//掲示板画面遷移
			Intent intent = new Intent(BbsPostActivity.this, BbsActivity.class);
			BbsPostActivity.this.startActivity(intent);

			BbsPostActivity.this.finish();
		}
	};
	
	
	/**
	 * 投稿ボタンのリスナ
	 */
	View.OnClickListener postListener = new View.OnClickListener() {
		public void onClick(View v) {
			//投稿確認ダイアログ
			(new MyDialogFragment.Builder(BbsPostActivity.this)).title("コメント投稿").message("この内容で投稿します。よろしいですか？").requestCode(101).positive("投稿").negative("キャンセル").show();
		}
	};
	

}
