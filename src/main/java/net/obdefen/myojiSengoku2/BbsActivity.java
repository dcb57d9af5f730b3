/*
 * Shows one page of the game server's bulletin board as a list and lets the user page through it,
 * search it, delete their own comments and open another poster's village details. getData starts a
 * background GET, and its JSON reply becomes a list of string maps held in itemList. The list
 * adapter and the row click handler both read itemList by position, so it is replaced only once a
 * whole reply has parsed. A tapped row is stored in selectedCommentMap, and the dialog callback
 * later reads it to build the delete request or the detail screen intent. The page field changes
 * only after a page loads successfully.
 */
package net.obdefen.myojiSengoku2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.widget.MyDialogFragment;
import net.obdefen.util.widget.MyProgressFragment;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 掲示板画面
 *
 */
public class BbsActivity extends TemplateGameMainActivity implements MyDialogFragment.Callback {
	/** シセンゴク2　データベースアクセス */
	MyojiSengoku2Data myojiSengoku2Data;
	/** シセンゴク2　データベースアクセス用sqlite */
	SQLiteDatabase myojiSengoku2DataDb;
	/** シセンゴク2　ユーザデータベースアクセス */
	MyojiSengoku2UserData myojiSengoku2UserData;
	/** シセンゴク2　ユーザデータベースアクセス用sqlite */
	SQLiteDatabase myojiSengoku2UserDataDb;
	/** リスト表示用データ */
	List itemList;
	/** プログレスダイアログ */
	private MyProgressFragment progressDialog;
	/** 現在のページ */
	int page = 1;
	/** ユーザID */
	int userId;
	/** 選択時のコメント情報 */
	Map selectedCommentMap;

	/**
	 * 画面生成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//ビュー表示
		setContentView(R.layout.bbs);
		
		//データベース接続	
		this.myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, this.getResources().getAssets());
		this.myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
		this.myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, this.getResources().getAssets());
		this.myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();
		   
		//リスナ登録
		findViewById(R.id.nextButton).setOnClickListener(this.nextListener);
		findViewById(R.id.previousButton).setOnClickListener(this.previousListener);
		findViewById(R.id.postButton).setOnClickListener(this.postListener);
		findViewById(R.id.faqButton).setOnClickListener(this.faqListener);
		findViewById(R.id.chargeButton).setOnClickListener(this.chargeListener);
		findViewById(R.id.menuMoveButton).setOnClickListener(this.menuMoveListener);
		findViewById(R.id.menuVillageDetailButton).setOnClickListener(this.menuVillageDetailListener);
		findViewById(R.id.menuRankingButton).setOnClickListener(this.menuRankingListener);
		findViewById(R.id.menuChargeButton).setOnClickListener(this.menuChargeListener);
		findViewById(R.id.menuVillageButton).setOnClickListener(this.menuVillageListener);
		findViewById(R.id.menuBbsButton).setOnClickListener(this.menuBbsListener);
		findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The search goes back to page 1, and it
				// sends the box text as typed, including an empty string.
				getData(((EditText)findViewById(R.id.searchWordEditText)).getText().toString(), 1  );
			}	 
		});
		// The first load sends no search word and the field's starting page of 1.
		getData("", page);
	}
	
	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop(); 
	}

	/**
	 * データ取得
	 * 
	 * @param searchWord
	 * @param page
	 */
	private void getData(String searchWord, int page) {
		//コメント通信
		getThreadComment(searchWord, page);
	}

	/**
	 * リクエスト送信
	 * 
	 * @param searchWord
	 * @param page
	 */
	private void getThreadComment(final String searchWord, final int page) {
		// Each call starts a new task. onPreExecute and onPostExecute run on the UI thread and
		// doInBackground runs off it, so only the result string passes between them and views are
		// touched only in onPostExecute.
		new AsyncTask<Void, Void, Void>() {
			/** 通信結果取得 */
			String result = "";

			/**
			 * 準備
			 */
			@Override
			protected void onPreExecute() {
				// The dialog is kept in the field so onPostExecute can cancel it whether or not
				// the load succeeds.
				BbsActivity.this.progressDialog = MyProgressFragment.newInstance("通信中…");
				BbsActivity.this.progressDialog.show(getSupportFragmentManager(), "Tag");
			}

			/**
			 * 実行
			 * 
			 * @return
			 */
			@Override
			protected Void doInBackground(Void... voids) {
				//URL作成(IDなし)
				String url = BbsActivity.this.getText(R.string.https).toString() + BbsActivity.this.getText(R.string.serverUrl).toString() +
				"/myojiSengoku2Web/threadCommentJSON.htm?";
				try {
					//リクエストデータ作成
					ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
					// The page goes out as a decimal string, so page 2 sends "2". The search word
					// is sent even when it is empty.
					list.add(new BasicNameValuePair("page", Integer.toString(page)));
					list.add(new BasicNameValuePair("searchWord", searchWord));
					NetworkUtil ntwrkUtl = new NetworkUtil();
					ntwrkUtl.doGetHttp(url, list);
					// Any exception from the request is only printed, which leaves result as "" so
					// onPostExecute treats the load as failed.
					result = ntwrkUtl.getData();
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
				// The dialog is closed before the checks, so it also goes away on the failure
				// paths.
				if(BbsActivity.this.progressDialog != null) BbsActivity.this.progressDialog.cancel();
				//リスト初期化
				List list = new ArrayList();

				try {
					//取得失敗
					if(result == null || result.length() == 0 || result.equals("fail")) {
						// On a null, empty or "fail" reply nothing else changes: itemList, the
						// title and page keep their old values, so Next and Previous go on
						// counting from the page still shown.
						return;
					}

					//JSON配列取得
					JSONArray jArray = new JSONArray(result);
					//コメントリスト取得
					for(int i=0; jArray.length()>i; i++) {
						//Map生成
						Map map = new HashMap();
						//コメント情報格納
						map.put("createdDate", jArray.getJSONObject(i).getString("createdDate"));
						map.put("nickname", jArray.getJSONObject(i).getString("nickname"));
						map.put("createdUserId", jArray.getJSONObject(i).getString("createdUserId"));
						map.put("threadComments", jArray.getJSONObject(i).getString("threadComments"));
						map.put("commentId", jArray.getJSONObject(i).getString("commentId"));
						//OS情報
						map.put("os", jArray.getJSONObject(i).getString("os"));
						//リストへの追加
						list.add(map);
					}
					// itemList is replaced only after every element has parsed. A missing key
					// makes getString throw JSONException, which abandons the reply and keeps the
					// old list and page.
					itemList = list;
					//タイトル設定
					((TextView)findViewById(R.id.titleTextView)).setText("戦国村2掲示板\n(" + page + "ページ)");
					// The page parameter shadows the field, so the field takes the requested page
					// only here. From page 2, Next asks for 3, and the field becomes 3 only now.
					// An empty JSON array passes the failure check, so it still advances page and
					// shows an empty list.
					BbsActivity.this.page = page;

					//リスト表示
					ListView listView = (ListView)findViewById(R.id.listView);
					final LayoutInflater layoutInflater = (LayoutInflater)BbsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// A fresh adapter is built on each load. It reads itemList directly, so
					// getCount and getView follow the list assigned just above.
					BaseAdapter adapter = new BaseAdapter() {
						// Each row is inflated anew, ignoring convertView. Poster id "1" gets the
						// admin layout and every other poster gets the user layout.
						public View getView(int position, View convertView, ViewGroup parent) {
							View view;
							
							//リスト取得
							final Map listItem = (Map)itemList.get(position);
							//ユーザごとにレイアウト変更
							if(listItem.get("createdUserId").toString().equals("1")) {
								//運営側
								view = layoutInflater.inflate(R.layout.bbs_admin_list, null);
							} else {
								//一般ユーザ
								view = layoutInflater.inflate(R.layout.bbs_user_list, null);
							}
							TextView dateTextView = (TextView)view.findViewById(R.id.dateTextView);
							TextView commentTextView = (TextView)view.findViewById(R.id.commentTextView);
							//日付変換
							SimpleDateFormat   dateformat = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );
							// createdDate is read as milliseconds in a decimal string and printed
							// by SimpleDateFormat in the device's default time zone.
							Date     date= new Date(Long.parseLong(listItem.get("createdDate").toString()));
							
							String osString = "";
							// os "1" tags the poster with "(a)" and "2" with "(i)"; any other
							// value adds nothing. BbsPostActivity always sends "1".
							if(listItem.get("os").equals("1") ) {
								osString = "(a)";
							} else if(listItem.get("os").equals("2")) {
								osString = "(i)";
							}
							
							// For nickname X with os "2" the header reads "投稿者:X(i) 投稿日時:"
							// followed by the formatted time.
							dateTextView.setText("投稿者:" + listItem.get("nickname") + osString +  " 投稿日時:" + dateformat.format(date));
							commentTextView.setText(listItem.get("threadComments").toString());
							
							return view;
						}

						public Object getItem(int position) {
							return itemList.get(position);
						}

						public int getCount() {
							return itemList.size();
						}

						public long getItemId(int position) {
							// The row position also serves as the item id.
							return position;
						}
					};
					listView.setAdapter(adapter);
					// The click handler is set again on each load and reads itemList at click
					// time.
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							HashMap selectedItem = (HashMap)itemList.get(position);
							// onMyDialogSucceeded needs this map after the dialog closes, to get
							// the comment id for deletion or the poster id for the detail screen.
							selectedCommentMap = selectedItem;
							
							//投稿者ID取得
							int createdUserId = Integer.parseInt(selectedItem.get("createdUserId").toString());
							
							// userId is checked before the id 1 case, so a row whose poster id
							// equals userId always opens the delete dialog.
							if(userId == createdUserId ) {
								//自分の書き込み
								(new MyDialogFragment.Builder(BbsActivity.this)).title("コメント投稿").message("コメントを削除しますか？").requestCode(101).positive("削除").negative("キャンセル").show();
							} else if(createdUserId == 1) {
								// Rows posted by id 1 open no dialog.
								return;
							} else {
								//画面遷移
								(new MyDialogFragment.Builder(BbsActivity.this)).title("コメント投稿").message("村情報を確認しますか？").requestCode(102).positive("村情報を確認").negative("キャンセル").show();
							}
						}
					});
				} catch(JSONException e) {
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
		// The request code picks the action: 101 deletes after confirmation, 102 opens village
		// details, 103 reloads after a deletion and 104 opens the inquiry page. Code 100, used by
		// the failure notice, has no branch.
		super.onMyDialogSucceeded(requestCode, resultCode, bundle);
		//コメント削除確認ダイアログの場合
		if(requestCode == 101) {
			if(resultCode == Activity.RESULT_OK) {
				// The delete task shows no progress dialog and starts only after the user confirms
				// with RESULT_OK.
				new AsyncTask<Void, Void, Void>() {
					/** 通信結果取得 */
					String result = "";

					/**
					 * 準備
					 */
					@Override
					protected void onPreExecute() {
					}

					/**
					 * 実行
					 * 
					 * @return
					 */
					@Override
					protected Void doInBackground(Void... voids) {
						//プロパティ接続
						SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
						//URL作成(IDなし)
						String url = BbsActivity.this.getText(R.string.https).toString() + BbsActivity.this.getText(R.string.serverUrl).toString() +
						"/myojiSengoku2Web/threadCommentDelete.htm?";

						// The comment id comes from the last clicked row. The uuid comes from the
						// app's private preferences and falls back to an empty string when it is
						// not stored.
						try {
							//リクエストデータ作成
							ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
							//コメントIDを付加
							list.add(new BasicNameValuePair("threadCommentId", selectedCommentMap.get("commentId").toString()));
							//UUIDを付加
							list.add(new BasicNameValuePair("uuid", prefs.getString(getText(R.string.uuid).toString(), "")));
							NetworkUtil ntwrkUtl = new NetworkUtil();
							//通信
							ntwrkUtl.doGetHttp(url, list);
							result = ntwrkUtl.getData();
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
						// Only the exact reply "success" counts as a deletion. Anything else,
						// including the empty result left by a network exception, shows the retry
						// notice.
						try {
							//削除不可の場合
							if(result == null || result.length() == 0 || result.equals("success") == false ) {
								//通信失敗ダイアログ
								(new MyDialogFragment.Builder(BbsActivity.this)).title("お知らせ").message("削除できませんでした。再度お試しください。").requestCode(100).positive("OK").show();
							} else {
								//削除完了ダイアログ
								(new MyDialogFragment.Builder(BbsActivity.this)).title("削除完了").message("削除完了しました").requestCode(103).positive("OK").show();
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}.execute(new Void[0]);
			} else {
				return;
			}
		}  else if(requestCode == 102) {
			if(resultCode == Activity.RESULT_OK) {
				//ユーザID取得
				int createdUserId = Integer.parseInt(selectedCommentMap.get("createdUserId").toString());
				// The poster id is parsed from the row's string field and passed as the int extra
				// "userId".
				Intent intent = new Intent(this, BbsVillageDetailActivity.class);
				intent.putExtra("userId", createdUserId);
				startActivity(intent);
			} else {
				return;
			}
		} else if(requestCode == 103) {
			// Once the deletion notice is acknowledged, the current page is reloaded with whatever
			// search text is now in the box, whatever the resultCode.
			getData(((EditText)findViewById(R.id.searchWordEditText)).getText().toString(), page  );
		} else if(requestCode == 104 && resultCode == Activity.RESULT_OK) {
			//お問い合わせページへ画面遷移    
	        Intent nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www2.game-support.example/gameInquiry/main.htm?app=myojiSengoku2&os=Android"));
	        // The flags open the browser in a new, separate task instead of stacking it on this
	        // activity.
	        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	        startActivity(nextIntent);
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
	 * 次ページボタンのリスナ
	 */
	View.OnClickListener nextListener = new View.OnClickListener() {
		// itemList stays null until the first successful load, so Next does nothing before then.
		// After that it asks for page + 1 with the current search text.
		public void onClick(View v) {
			//リストが生成されていない場合処理終了
			if(itemList == null) return;
			
			//戻るボタン有効化
			((Button)BbsActivity.this.findViewById(R.id.previousButton)).setEnabled(true);
			//次ページを取得
			getData(((EditText)findViewById(R.id.searchWordEditText)).getText().toString(), page + 1 );
		}
	};

	/**
	 * 前ページボタンのリスナ
	 */
	View.OnClickListener previousListener = new View.OnClickListener() {
		// On page 1 or lower this does nothing. Otherwise it asks for page - 1, so page 3 asks for
		// 2, and the field changes only when that load succeeds.
		public void onClick(View v) {
			//ページが1以下の場合処理終了
			if(page <= 1) return;
			
			//次ページボタン有効化
			((Button)BbsActivity.this.findViewById(R.id.nextButton)).setEnabled(true);
			//前ページを取得
			getData(((EditText)findViewById(R.id.searchWordEditText)).getText().toString(), page - 1 );
		}
	};
	
	/**
	 * コメント投稿ボタンのリスナ
	 */
	View.OnClickListener postListener = new View.OnClickListener() {
		// This screen finishes after starting the post screen. Returning from there starts a new
		// BbsActivity, which loads page 1 again.
		public void onClick(View v) {
			//投稿画面遷移
			Intent intent = new Intent(BbsActivity.this, BbsPostActivity.class);
			BbsActivity.this.startActivity(intent);

			BbsActivity.this.finish();
		}
	};
	
	/**
	 * FAQボタンのリスナ
	 */
	View.OnClickListener faqListener = new View.OnClickListener() {
		public void onClick(View v) {
			//FAQ画面遷移
			Intent intent = new Intent(BbsActivity.this, HowToUseActivity.class);
			BbsActivity.this.startActivity(intent);

			BbsActivity.this.finish();
		}
	};

	/**
	 * チャージへのリンクボタンのリスナ
	 */
	View.OnClickListener chargeListener = new View.OnClickListener() {
		// Request code 104 sends the positive button to the inquiry page branch in
		// onMyDialogSucceeded.
		public void onClick(View v) {
			//チャージに不具合があった場合のダイアログ
			(new MyDialogFragment.Builder(BbsActivity.this)).title("チャージについて").message("チャージが反映されないなどございましたら、「お問い合わせ」からご連絡ください。").requestCode(104).positive("お問い合わせ").negative("キャンセル").show();
		}
	};
}
