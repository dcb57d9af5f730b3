/*
 * Runs a surname-rank quiz. onCreate picks a random rank, looks up the surname for it in the
 * bundled database, and starts getData, which fetches JSON from the server in the background and
 * replaces the rank with its RANK value. Each press of the next button moves through scene 1 (show
 * the question), then scene 2 (check the answer and give points or an item), then any later scene
 * (return to the village map). The listeners and the fetch task share rank, myoji, scene and
 * progressDialog. Dialog results come back through onMyDialogSucceeded, keyed by request codes 101
 * and 102.
 */
package net.obdefen.myojiSengoku2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.MyDialogFragment;
import net.obdefen.util.widget.MyProgressFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 仙人のクイズ
 *
 */
public class GodActivity extends TemplateGameMainActivity implements MyDialogFragment.Callback {
	
	/**
	 * Incremented at the end of every next-button click. 1 shows the question, 2 checks the
	 * answer, and any higher value returns to the village map.
	 */
	int scene = 1;	// 1：クイズ、2：こたえあわせ
	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;
	
	/**
	 * Starts as the random local rank. It is overwritten when the server reply has a non-empty
	 * RANK, and the typed answer is compared against whatever value it holds at that moment.
	 */
	int rank;		// クイズ問題
	/**
	 * Set once in onCreate. It is sent as the server query and passed to the external search
	 * screen.
	 */
	String myoji;	// クイズ問題
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Loads the AsyncTask class from the main thread before any task is created, so its static
		// members are initialised there; a missing class is ignored.
		try { Class.forName("android.os.AsyncTask"); } catch(ClassNotFoundException ignore) {}

		setContentView(R.layout.god);
        
		/**
		 * 「名字由来」ボタンリスナー
		 */
        Button myojiYuraiButton = ((Button)findViewById(R.id.myojiYuraiButton));
        myojiYuraiButton.setOnClickListener(myojiYuraiListener);
        
        /**
         * 「次へ」ボタンリスナー
         */
        Button nextButton = ((Button)this.findViewById(R.id.nextButton));
        nextButton.setOnClickListener(nextListener);
        
		// システム変数
        scene = 1;
        
        // データベース・インスタンス取得
        myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
        // Both helpers are opened readable. Writes such as history and item inserts go through the
        // helper objects' own methods.
        myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
        myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
        myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();
		
		// クイズ問題をセットする
        Math.random();
        ImageView godImageView = (ImageView)this.findViewById(R.id.godImageView);
		// Math.random() is in [0,1), so this gives 1..92930. For example, 0.5 gives 46465 + 1 =
		// 46466.
		rank = (int)(Math.random() * 92930D) + 1;
		// The surname is fixed here. Even if the server later changes rank, myoji keeps this
		// lookup.
		myoji = myojiSengoku2Data.getMyojiByRank(rank);
        
        // クイズ問題を校正するためJsonを取得する
        getData();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	}

	
	@Override
	public void onStop() {
	    super.onStop();
	}
	
	/**
	 * 「名字由来」ボタンリスナー
	 */
	View.OnClickListener myojiYuraiListener = new View.OnClickListener() {
		public void onClick(View view) {
			// 名字アンドロイドがインストールされているか？
			PackageManager pm = getPackageManager();
			try {
				// Throws NameNotFoundException when the other app is not installed, which sends
				// control to the store confirmation dialog.
				pm.getApplicationInfo("net.obdefen.myojiAndroid", 0);
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// With a known surname, the app's search result screen opens directly for it;
				// otherwise the app's normal launch intent is used.
				if (myoji != null && myoji.length() != 0) {
					intent.setClassName("net.obdefen.myojiAndroid", "net.obdefen.myojiAndroid.SearchResultActivity");
					intent.putExtra("myojiKanji", myoji);
					intent.putExtra("eval", false);
				} else {
					intent = pm.getLaunchIntentForPackage("net.obdefen.myojiAndroid");
				}
	        	startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				// インストールされていなかった時
				confirmMarketMyojiAndroid();
			}
		}
    };
    
    /**
     * 「次へ」ボタンリスナー
     */
    View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View view) {
			Button nextButton = (Button)findViewById(R.id.nextButton);
			if (scene == 1) {
				// 問題→解答へ
				EditText editText = (EditText)GodActivity.this.findViewById(R.id.answerEditText);
				editText.setVisibility(View.VISIBLE);
				
				/**
				 * EditTextのフォーカス・リスナー
				 */
				editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View view, boolean isFocused) {
						if (isFocused == false) {
							// Viewへのフォーカス離脱により、ソフトキーボードを強制非表示にする
							InputMethodManager imm = (InputMethodManager) GodActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				});
				((Button)findViewById(R.id.myojiYuraiButton)).setVisibility(View.VISIBLE);
				nextButton.setText("OK");
				((TextView)findViewById(R.id.commentsTextView)).setText("日本の家99％網羅の名字由来netでは\n「" + myoji + "」\nは全国で何番目に多い家(名字)？");

				// 伴侶が頭脳系の場合、1/5の割合でランクを教えてくれる
				if (Math.random() * 5D < 1D) {
					// 「戦国村を作ろう２」の各種Preferenceを取得
					SharedPreferences prefs = GodActivity.this.getSharedPreferences(GodActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					// The hint appears only when the stored spouse kind is "3". It shows rank as
					// it is at click time, which is the server's value if the fetch has finished.
					if (myojiSengoku2UserData.getDefaults("spouseKind").equals("3")) {	// 頭脳系
						MyDialogFragment.Builder builder  = new MyDialogFragment.Builder(GodActivity.this);
						builder.title("頭脳系伴侶からのヒント")
							   .message(myoji + "さんは" + rank + "位って聞いたことあるよ")
							   .requestCode(100)
							   .positive("OK")
							   .show();
					}
				}
			} else if (scene == 2) {
				// 解答→答え合わせ
				EditText editText = (EditText)GodActivity.this.findViewById(R.id.answerEditText);
				// The answer is read before the field is hidden.
				String answerString = editText.getText().toString();
				editText.setVisibility(View.GONE);
				
				((Button)findViewById(R.id.myojiYuraiButton)).setVisibility(View.GONE);
				
				nextButton.setText("村マップに戻る");
				SharedPreferences prefs = GodActivity.this.getSharedPreferences(GodActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				
				// This is an exact string match against the decimal rank, so "0123" or a trailing
				// space does not match 123.
				if (answerString.equals(Integer.toString(rank))) {
					// 正解だったら
					String awardString = "";
					
					// イベント発生率による抽選
					int ret = (int)(Math.random() * 15D);
					// The current total is read first so the award can be added to it.
					long inePoints = IneCrypt.getInePoints(GodActivity.this);	// イネポイントをもらうためinePointsを取得
					if (ret < 13)	{
						// イネ(ポイント)をプレゼント
						int value = (int)myojiSengoku2UserData.getDecreaseGod();
						int bootyIne = 100;
						if (value != 0) {
							// value / 10 is integer division, so the bonus is 0 to (value/10 - 1)
							// steps of 100. For example, value 35 gives random × 3 → 0, 1 or 2, so
							// 100, 200 or 300. Below 10 there is no bonus.
							bootyIne += 100 * (int)(Math.random() * (value / 10));
						}
						awardString = bootyIne + "稲";
						// The same new total is stored and written into the usage history row.
						IneCrypt.setInePoints(GodActivity.this, inePoints + (long)bootyIne);
						myojiSengoku2UserData.insertIneUseHistory("5", "仙人", "", "ine1.png", (long)bootyIne,
								inePoints + (long)bootyIne);		// イネ使用履歴にINSERT
					} else {
						// 武具をプレゼント
						Map maxFukaItem = myojiSengoku2Data.getGodItem();
						awardString = maxFukaItem.get("item_name").toString();	// アイテム名
						myojiSengoku2UserData.insertItem(maxFukaItem);	// アイテムを追加
					}
					
					((TextView)findViewById(R.id.commentsTextView)).setText("よくできたな。ご褒美に" + awardString + "をやろう");
					
					/**
					 * 「共有」ボタンリスナー
					 */
					findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
					((Button)findViewById(R.id.shareButton)).setOnClickListener(shareListener);
					
					// イベント記録をINSERT
					myojiSengoku2UserData.insertVillageHistory("仙人のクイズに正解しました", "11");

				} else {
					// 不正解だったら
					((TextView)findViewById(R.id.commentsTextView)).setText("残念、不正解じゃ。次回は頑張るのじゃ");
				}

			} else {
				// 村マップへ戻る場合
				SharedPreferences prefs = GodActivity.this.getSharedPreferences(GodActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
	        	// commit() writes synchronously, so the timestamp is saved before the village map
	        	// starts.
	        	editor.putLong("lastEventTime", System.currentTimeMillis());
	    		editor.commit();

	    		// 村マップに戻る
			    Intent intent = new Intent(GodActivity.this, VillageActivity.class);
		        startActivity(intent);
		        // Finishing keeps the quiz off the back stack.
		        finish();
			}
			
			// This runs after every branch, moving scene 2 to 3 so the next press leaves.
			scene++;
		}
	};

	/**
     * 「共有」ボタンリスナー
     */
    View.OnClickListener shareListener = new View.OnClickListener() {
		public void onClick(View view) {
			try {
				SharedPreferences prefs = GodActivity.this.getSharedPreferences(GodActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				
				String description = "【戦国村を作ろう2】仙人のクイズに正解しました!! #戦国村2";
		          
				String detailUrl = "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";
				
				// Builds a plain-text share chooser from the message and store page. Any exception
				// is only printed.
				ShareCompat.IntentBuilder ib = ShareCompat.IntentBuilder.from(GodActivity.this);
	            ib.setChooserTitle("共有");
	            ib.setSubject(description);
	            ib.setText(description + " " + detailUrl);
	            ib.setType("text/plain");
	            ib.startChooser();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * クイズ問題の名字の順位をJsonで取得する
	 */
	private void getData() {
		// result is a field of the task, so doInBackground fills it and onPostExecute reads it on
		// the main thread.
		AsyncTask<Void, Void, Void> downloadDataTask = new AsyncTask<Void, Void, Void> () {
			
			// Stays empty when the request fails. Parsing "" then throws JSONException, which
			// leads to the retry dialog.
			String result = "";
			
			@Override protected void onPreExecute() {
				// プログレス表示
				progressDialog = MyProgressFragment.newInstance("仙人が問題を考えています。しばらくお待ち下さい…");
				progressDialog.show(getSupportFragmentManager(), "Tag");
			}
	
			@Override protected Void doInBackground(Void... params) {
				/**
				 * 通信処理
				 */
				String searchResultUrl = GodActivity.this.getText(R.string.https).toString() + GodActivity.this.getText(R.string.serverUrl).toString()
									+ "/mapp/searchResultJSON.htm?";
				HttpClient client = null;
				try {
					List<NameValuePair> postParams = new ArrayList<NameValuePair>();
					postParams.add(new BasicNameValuePair("myojiKanji", myoji));
					// The surname is form-encoded as UTF-8 and appended as the query string of a
					// GET request.
					String encodedPostParams = URLEncodedUtils.format(postParams, "UTF-8");
					
					HttpGet post = new HttpGet(searchResultUrl + encodedPostParams);
					post.setHeader("ClientName", "myojiAndroid");
					
					HttpParams httpParams = new BasicHttpParams();
					// The connect and read timeouts are each 50000 ms.
					HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
					HttpConnectionParams.setSoTimeout(httpParams, 50000);
					client = new DefaultHttpClient(httpParams);
					HttpResponse response = client.execute(post);
					
					// 通信結果を取得
	        		if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
	        			// ステータスコードが200以外の場合はエラー
	        			throw new Exception("");
	        		}
					
					result = EntityUtils.toString(response.getEntity(), "UTF-8");
					System.out.println(result);
		        	
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (client != null) {
						// The connection manager is shut down whether or not the request
						// succeeded.
						client.getConnectionManager().shutdown();
					}
				}
				return null;
			}
	
			@Override protected void onPostExecute(Void param) {
				// プログレス非表示
				progressDialog.cancel();
				try {
		    		JSONObject resultJson = new JSONObject(result);
		    		// JSONObject.get throws when RANK is absent, which takes the catch path. The
		    		// else branch is reached only when RANK is an empty string.
		    		if (resultJson.get("RANK") != null
		    				&& resultJson.get("RANK").toString().length() != 0) {
		    			// A non-empty RANK replaces the local random rank, so the answer must
		    			// match the server's figure.
		    			rank = Integer.parseInt(resultJson.get("RANK").toString());
		    			
		    		} else {
		    			// Request code 101 is handled in onMyDialogSucceeded: OK retries and any
		    			// other button returns to the village.
		    			MyDialogFragment.Builder builder  = new MyDialogFragment.Builder(GodActivity.this);
		    			builder.title("アクセスできません")
		    				   .message("ネットに繋がなくては問題が出せないぞ。もう一度試してみるかの？")
		    				   .requestCode(101)
		    				   .positive("OK")
		    				   .show();
		    		}
				} catch(JSONException e) {
					e.printStackTrace();
					if (!isFinishing()) {
		    			MyDialogFragment.Builder builder  = new MyDialogFragment.Builder(GodActivity.this);
		    			builder.title("アクセスできません")
		    				   .message("ネットに繋がなくては問題が出せないぞ。もう一度試してみるかの？")
		    				   .requestCode(101)
		    				   .positive("OK")
		    				   .show();
		    		}
				}
			}
		};
		downloadDataTask.execute();
	}
	
	/**
	 * Asks whether to open the store when the other app is missing. Request code 102 is handled in
	 * onMyDialogSucceeded.
	 */
	private void confirmMarketMyojiAndroid() {
		MyDialogFragment.Builder builder  = new MyDialogFragment.Builder(GodActivity.this);
		builder.title(R.string.myoji_android_not_installed)
			   .message(R.string.myoji_android_confirm_goto_market)
			   .requestCode(102)
			   .positive("はい")
			   .show();
	}
	
	/**
	 * Shared between getData's task callbacks.
	 */
	private MyProgressFragment progressDialog;

	@Override
	public void onMyDialogCancelled(int requestCode, Bundle args) {

	}

	@Override
	public void onMyDialogSucceeded(int requestCode, int which, Bundle args) {
		// The base class handles the result first, then this activity acts on its own request
		// codes.
		super.onMyDialogSucceeded(requestCode, which, args);
		// 101 comes from the fetch failure dialog. The positive button runs getData again;
		// anything else returns to the village map and closes this screen.
		if (requestCode == 101) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// もう一度試してみる場合
				getData();
			} else {
				Intent intent = new Intent(GodActivity.this, VillageActivity.class);
		        startActivity(intent);
		        finish();
			}
		}
		else if (requestCode == 102) {
			// For 102, only the positive button opens the other app's store listing through a
			// market URI.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// はい（マーケットに遷移）の場合
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiAndroid");
	        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        	startActivity(intent);
			}
		}
	}
}
