/*
 * Shows a market of items that players have listed, fetched from the server as JSON and filtered
 * by item kind, an own-items flag and a sort order. Tapping a row checks the player's 稲 balance,
 * then asks for purchase confirmation. When the player confirms, a buy request is sent, and a
 * "success" reply stores the item locally, deducts the price and records the spend. Every filter
 * button, the checkbox, the sort dialog and the post-purchase dialog change the shared fields
 * itemKind, isOwn and sortKind, then call getMarketItems, whose result replaces itemList for the
 * adapter. Dialog answers come back through request codes 101, 102, 103 and 111, and selectedItem
 * carries the tapped row into the buy task.
 */
package net.obdefen.myojiSengoku2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.FontFitTextView;
import net.obdefen.util.widget.MyDialogFragment;
import net.obdefen.util.widget.MyListDialogFragment;
import net.obdefen.util.widget.MyProgressFragment;

public class ItemMarketActivity extends TemplateGameMainActivity
	implements MyDialogFragment.Callback, MyListDialogFragment.Callback
{
	/**
	 * Null until the first successful fetch, and getCount treats null as zero rows. Gson parses
	 * each element into a Map whose JSON numbers are Doubles, so a price arrives as "1200.0",
	 * which is why every numeric field goes through (int)Double.parseDouble.
	 */
	List itemList;						//アイテム一覧
	MyojiSengoku2Data myojiSengoku2Data;
	MyojiSengoku2UserData myojiSengoku2UserData;
	MyProgressFragment progressDialog;
	/**
	 * Holds a copy of the tapped row, so a reload that replaces itemList cannot change what the
	 * buy task and its result dialogs read.
	 */
	Map selectedItem;
	MediaPlayer shortSound;
	/**
	 * Sent as the itemKind query parameter. No button here sets "3", and the weapon button sends
	 * "2".
	 */
	String itemKind = "0"; //アイテム種類:0全部 1収穫 2武器 3防具 4建造物 5その他
	/**
	 * Sent to the server as "true" or "false".
	 */
	boolean isOwn = false;
	/**
	 * Sent as sortKind and set from the index chosen in the sort dialog.
	 */
	String sortKind = "0"; //並び替え 0作成日時新しい順 1価格順 2種類順

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_market);
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this,getResources().getAssets());
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this,getResources().getAssets());
		shortSound = MediaPlayer.create(this,R.raw.coins);

		// The fetch finishes in onPostExecute on the UI thread, after onCreate has returned and
		// the adapter is attached, so itemList is filled once the list exists.
		getMarketItems();

		//アイテム一覧のリスト
		final ListView listView = (ListView)findViewById(R.id.listView);
        final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
		listView.setAdapter(new BaseAdapter()
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// A recycled row is reused as is, so every view field below must be reset on each
				// call.
				if(convertView == null){
					convertView = layoutInflater.inflate(R.layout.item_list,null);
				}
				ImageView itemImageView = (ImageView)convertView.findViewById(R.id.itemImageView);
				FontFitTextView nameTextView = (FontFitTextView)convertView.findViewById(R.id.nameTextView);
				FontFitTextView descriptionTextView = (FontFitTextView)convertView.findViewById(R.id.descriptionTextView);
				ImageView ownImageView = (ImageView)convertView.findViewById(R.id.ownImageView);

				// Hidden on every row, including reused ones, so a marker from an earlier row
				// never carries over.
				ownImageView.setVisibility(View.INVISIBLE);

				Map item = (Map)itemList.get(position);
				// Price "1200.0" becomes 1200 and is formatted with locale grouping, giving for
				// example "1,200稲" after a full-width space.
				nameTextView.setText(item.get("itemName").toString() + "　"
						+ NumberFormat.getNumberInstance().format((int)Double.parseDouble(item.get("price").toString())) + "稲");
				descriptionTextView.setText(item.get("itemText").toString() +
						" 出品者:" + item.get("myoji").toString() + "村 " + item.get("nickname").toString() + "さん");

				//アイテム画像取得
				try {
					// The image comes from the local item catalog looked up by itemId. Kind 1 maps
					// to /item/1/, kinds 2 and 3 share /item/2/, kind 4 maps to /item/4/ and kind
					// 5 to /item/5/. Any other kind leaves the folder empty, so the file is looked
					// for directly under the files directory.
					Map ownItem = myojiSengoku2Data.getItem((int) Double.parseDouble(item.get("itemId").toString()));
					String folderName = "";
					if (ownItem.get("item_kind").toString().equals("1")) {
						folderName = "/item/1/";
					} else if (ownItem.get("item_kind").toString().equals("2") || ownItem.get("item_kind").toString().equals("3")) {
						folderName = "/item/2/";
					} else if (ownItem.get("item_kind").toString().equals("4")) {
						folderName = "/item/4/";
					} else if (ownItem.get("item_kind").toString().equals("5")) {
						folderName = "/item/5/";
					}

					File itemImageFile = new File(getFilesDir() + folderName + ownItem.get("item_image").toString());
					// Kind 4 uses a variant file, for example "a.png" is loaded as "a_1.png".
					if (ownItem.get("item_kind").toString().equals("4")) {
						itemImageFile = new File(getFilesDir() + folderName + ownItem.get("item_image").toString().replace(".png", "_1.png"));
					}
					Picasso.with(ItemMarketActivity.this)
							.load(itemImageFile)
							.fit()
							.centerInside()
							.into(itemImageView);

				}catch(Exception e){}

				return convertView;
			}

			@Override
			public Object getItem(int position)
			{
				return itemList.get(position);
			}

			@Override
			public int getCount()
			{
				return itemList!=null ? itemList.size() : 0;
			}

			@Override
			public long getItemId(int position)
			{
				return (long)position;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// Copied so that a list refresh after the tap does not alter the entry being
				// bought.
				Map selectItem = new HashMap((Map)itemList.get(position));
				selectedItem = selectItem;

				long ine = IneCrypt.getInePoints(ItemMarketActivity.this);
				// The price is truncated to an int and compared with the balance, so a balance
				// exactly equal to the price may still buy.
				if ((int)Double.parseDouble(selectedItem.get("price").toString()) > ine) {
					//所持金が足りません
					new MyDialogFragment.Builder(ItemMarketActivity.this)
							.title((String)selectItem.get("itemName").toString())
							.message("稲が足りません")
							.requestCode(103)
							.positive("稲チャージする")
							.negative("OK")
							.show();
				} else {
					//購入確認
					String message = selectedItem.get("nickname") + "さんから"
							+ (String) selectedItem.get("itemName").toString() + "を"
									+ (int)Double.parseDouble(selectedItem.get("price").toString()) + "稲で買いますか？";
					// When the server marks the listing as the player's own with "1", only a note
					// is added, and the purchase can still go ahead.
					if (selectedItem.get("ownItem").toString().equals("1")) {
						message += "\n※自分が出品したアイテムです";
					}
					new MyDialogFragment.Builder(ItemMarketActivity.this)
							.title((String)selectedItem.get("itemName").toString())
							.message(message)
							.requestCode(101)
							.positive("OK")
							.showClose(true)
							.show();
				}
			}
		});

		//ボタンイベントの設定
		findViewById(R.id.itemAllButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each category button sets its kind, reloads, and then highlights itself through
				// changeButtonBackground.
				itemKind = "0";
				getMarketItems();
				changeButtonBackground((FontSetButton)view);
			}
		});
		findViewById(R.id.itemHarvestButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				itemKind = "1";
				getMarketItems();
				changeButtonBackground((FontSetButton)view);
			}
		});
		findViewById(R.id.itemWeaponButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				itemKind = "2";
				getMarketItems();
				changeButtonBackground((FontSetButton)view);
			}
		});
		findViewById(R.id.itemBuildingButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				itemKind = "4";
				getMarketItems();
				changeButtonBackground((FontSetButton)view);
			}
		});
		findViewById(R.id.itemOtherButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				itemKind = "5";
				getMarketItems();
				changeButtonBackground((FontSetButton)view);
			}
		});
		CheckBox ownCheckBox = (CheckBox)findViewById(R.id.ownCheckBox);
		ownCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reloads on every toggle, with the new flag included in the query.
				isOwn = buttonView.isChecked();
				getMarketItems();
			}
		});
		findViewById(R.id.sortButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The result returns as request code 111, and the item index is mapped to sortKind
				// in onMyListDialogSucceeded.
				new MyListDialogFragment.Builder(ItemMarketActivity.this)
						.title("並び替え")
						.requestCode(111)
						.items("新しい順","価格順","種類順")
						.negative("キャンセル")
						.show();
			}
		});
		
		// These listeners come from the base activity and are shared with the other game screens.
		findViewById(R.id.menuMoveButton).setOnClickListener(menuMoveListener);
		findViewById(R.id.menuVillageDetailButton).setOnClickListener(menuVillageDetailListener);
		findViewById(R.id.menuRankingButton).setOnClickListener(menuRankingListener);
		findViewById(R.id.menuChargeButton).setOnClickListener(menuChargeListener);
		findViewById(R.id.menuVillageButton).setOnClickListener(menuVillageListener);
		findViewById(R.id.menuBbsButton).setOnClickListener(menuBbsListener);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	public void onStart()
	{
		super.onStart();
	}
	@Override
	public void onStop()
	{
		super.onStop();
	}
	@Override
	public void onDestroy()
	{
		// Releases the native player created in onCreate.
		if (shortSound != null) shortSound.release();
		super.onDestroy();
	}

	@Override
	public void onMyDialogSucceeded(int requestCode, int which, Bundle extras)
	{
		// The base class runs first, so it can handle its own request codes before 101, 102 and
		// 103 are checked here.
		super.onMyDialogSucceeded(requestCode,which,extras);
		if (requestCode == 101) {
			//購入する
			if (which == Dialog.BUTTON_POSITIVE) {
				// Sends the buy request off the UI thread. The UI changes happen only in
				// onPostExecute, which runs back on the UI thread.
				new AsyncTask<Void,Void,Void>()
				{
					String result = "";
					@Override
					protected void onPreExecute()
					{
						progressDialog = MyProgressFragment.newInstance("読み込み中…");
						progressDialog.show(getSupportFragmentManager(), "Tag");

					}
					@Override
					protected Void doInBackground(Void[] p1)
					{
						SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
						prefs.edit();
						String uuid = "";
						try
						{
							String targetUrl = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/itemMarketBuy.htm?";

							try
							{
								List nameValuePairs = new ArrayList();

								//パラメータを設定します。
								nameValuePairs.add(new BasicNameValuePair("marketId", Integer.toString((int)Double.parseDouble(selectedItem.get("marketId").toString()))));
								// Falls back to an empty string if no identifier has been stored.
								uuid = prefs.getString(getText(R.string.uuid).toString(), "");

								nameValuePairs.add(new BasicNameValuePair("uuid", uuid));

								//エンティティモジュールの取り扱うクエリ文字列は
								//URLEncodedUtils.formatで生成できます。
								String query = URLEncodedUtils.format(nameValuePairs, "UTF-8");

								//取得したいURLと発行したクエリ文字列を結合させます。
								targetUrl += query;

								//URLオブジェクト（java.net.URL）を作ります。
								URL jpUrl = new URL(targetUrl);
								//接続したURLの取得をします。
								HttpURLConnection htcon = (HttpURLConnection)jpUrl.openConnection();
								try {
								// The header has to be set before getInputStream, because that
								// call sends the request.
								htcon.setRequestProperty("ClientName", "myojiAndroid");

								//HTTPレスポンスボディを取得します。
								InputStream httpStream = htcon.getInputStream();
								InputStreamReader content = new InputStreamReader(httpStream);

								StringBuilder sb = new StringBuilder();
								char[] c = new char[1024];
								int size;
								// read returns -1 at end of stream, so the loop appends up to 1024
								// chars per pass until then.
								while ((size = content.read(c)) >= 0) {
									sb.append(c, 0, size);
								}

								result = sb.toString();
								} finally {
									// Runs even when reading throws, so the connection is always
									// released.
									htcon.disconnect();
								}
							}
							catch (Exception e)
							{
								// On any network or parse error, result stays "", and
								// onPostExecute falls through to the "try again" dialog.
								e.printStackTrace();
							}
						} catch (Exception ex) {}
						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid)
					{
						try
						{
							// The progress dialog is dismissed before any result dialog is shown.
							if (progressDialog != null) progressDialog.cancel();

							// An exact "fail" reply is reported as the item having already been
							// bought.
							if (result != null && result.length() != 0 && result.equals("fail")) {
								//購入できませんでした
								new MyDialogFragment.Builder(ItemMarketActivity.this)
										.title((String)selectedItem.get("itemName").toString())
										.message("購入できませんでした。すでに買われてしまったようです。")
										.requestCode(100)
										.positive("OK")
										.show();
							} else if (result != null && result.length() != 0 && result.equals("success")) {
								//アイテム取得
								Map item = myojiSengoku2Data.getItem((int)Double.parseDouble(selectedItem.get("itemId").toString()));
								//アイテム保存
								myojiSengoku2UserData.insertItem(item);

								//稲を減らす
								long ine = IneCrypt.getInePoints(ItemMarketActivity.this);
								IneCrypt.setInePoints(ItemMarketActivity.this,ine-(int)Double.parseDouble(selectedItem.get("price").toString()));

								//購入履歴保存
								pointRecordsInsert(ine-(int)Double.parseDouble(selectedItem.get("price").toString()),
										-(int)Double.parseDouble(selectedItem.get("price").toString()),"01",
										(int)Double.parseDouble(selectedItem.get("itemId").toString()));
								myojiSengoku2UserData.insertIneUseHistory("1",item.get("item_name").toString(),
										item.get("item_kind").toString(),item.get("item_image").toString(),
										-(int)Double.parseDouble(selectedItem.get("price").toString()),ine-(int)Double.parseDouble(selectedItem.get("price").toString()));

								//購入しました
								new MyDialogFragment.Builder(ItemMarketActivity.this)
										.title((String)selectedItem.get("itemName").toString())
										.message("購入しました")
										.requestCode(102)
										.positive("OK")
										.show();
							} else {
								//購入できませんでした
								new MyDialogFragment.Builder(ItemMarketActivity.this)
										.title((String)selectedItem.get("itemName").toString())
										.message("購入できませんでした。再度お試しください。")
										.requestCode(100)
										.positive("OK")
										.show();
							}
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}.execute();

			}

		} else if (requestCode == 102) {
			//マーケットリロード
			getMarketItems();

		} else if (requestCode == 103) {
			if (which == Dialog.BUTTON_POSITIVE) {
				// Opens the charge screen and closes this one, so the market is rebuilt from
				// scratch when the player returns.
				startActivity(new Intent(this, ChargeActivity.class));

				finish();
				isEvent = false;
			}
		}
	}

	@Override
	public void onMyDialogCancelled(int requestCode, Bundle extras){}

	@Override
	public void onMyListDialogSucceeded(int requestCode, int which, Bundle extras){
		super.onMyListDialogSucceeded(requestCode, which, extras);

		if (requestCode == 111) {
			// Indices 0 to 2 map directly to sortKind. Any other index keeps the previous value,
			// but the list is still reloaded.
			if (which == 0) {
				sortKind = "0";
			} else if (which == 1) {
				sortKind = "1";
			} else if (which == 2) {
				sortKind = "2";
			}
			getMarketItems();
		}

	}

	@Override
	public void onMyListDialogCancelled(int requestCode, Bundle extras){}

	/**
	 * Builds the query from itemKind, isOwn, sortKind and the stored uuid, fetches it in the
	 * background, and replaces itemList on the UI thread. Each call shows its own progress dialog.
	 */
	void getMarketItems()
	{
		new AsyncTask<Void,Void,Void>()
		{
			String result = "";
			
			@Override
			protected void onPreExecute()
			{
				progressDialog = MyProgressFragment.newInstance("読み込み中…");
				progressDialog.show(getSupportFragmentManager(), "Tag");

			}
			@Override
			protected Void doInBackground(Void[] p1)
			{
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				prefs.edit();
				String uuid = "";
				try
				{
					String targetUrl = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/itemMarketJSON.htm?";
					
					try{
			            List nameValuePairs = new ArrayList();

			            //パラメータを設定します。
			            nameValuePairs.add(new BasicNameValuePair("itemKind", itemKind));
						// Boolean.toString gives the literal "true" or "false".
						nameValuePairs.add(new BasicNameValuePair("isOwn", Boolean.toString(isOwn)));
						nameValuePairs.add(new BasicNameValuePair("sortKind",sortKind));
						uuid = prefs.getString(getText(R.string.uuid).toString(),"");
			            nameValuePairs.add(new BasicNameValuePair("uuid", uuid));

			            //エンティティモジュールの取り扱うクエリ文字列は
			            //URLEncodedUtils.formatで生成できます。
			            String query = URLEncodedUtils.format(nameValuePairs, "UTF-8");

			            //取得したいURLと発行したクエリ文字列を結合させます。
			            targetUrl += query;

						new HttpGet(targetUrl).setHeader("ClientName","myojiAndroid");

			            //URLオブジェクト（java.net.URL）を作ります。
			            URL jpUrl = new URL(targetUrl);
			            //接続したURLの取得をします。
			            HttpURLConnection htcon = (HttpURLConnection)jpUrl.openConnection();
						try {
						htcon.setRequestProperty("ClientName","myojiAndroid");

			            //HTTPレスポンスボディを取得します。
			            InputStream httpStream = htcon.getInputStream();
			            InputStreamReader content = new InputStreamReader(httpStream);

						StringBuilder sb = new StringBuilder();
						char[] c = new char[1024];
						int size;
						while ((size = content.read(c)) >= 0) {
							sb.append(c,0,size);
						}

						result = sb.toString();
						} finally {
							htcon.disconnect();
						}

						if (result == null || result.length() == 0) {

						} else if (result.equals("fail")) {

						} else {

						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				} catch (Exception ex) {}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				try{
					if (progressDialog != null) progressDialog.cancel();
					// An empty or "fail" result leaves itemList untouched, so the previously shown
					// rows stay on screen.
					if (result == null || result.length() == 0) {

					} else if (result.equals("fail")) {

					} else {
						Gson gson = new Gson();
						// TypeToken keeps the generic List<Map> type through erasure, so Gson
						// builds a list of maps rather than a single object.
						Type listType = new TypeToken<List<Map>>(){}.getType();
						itemList = gson.fromJson(result, listType);
						final ListView listView = (ListView)findViewById(R.id.listView);
						// Redraws the visible rows, which read the new itemList through getView
						// and getCount.
						listView.invalidateViews();
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * Resets all five category buttons to the unselected background and then highlights the one
	 * passed in, so only the tapped button appears selected.
	 */
	void changeButtonBackground(FontSetButton fontSetButton) {
		findViewById(R.id.itemAllButton).setBackgroundResource(R.drawable.item_button_unselect);
		findViewById(R.id.itemHarvestButton).setBackgroundResource(R.drawable.item_button_unselect);
		findViewById(R.id.itemWeaponButton).setBackgroundResource(R.drawable.item_button_unselect);
		findViewById(R.id.itemBuildingButton).setBackgroundResource(R.drawable.item_button_unselect);
		findViewById(R.id.itemOtherButton).setBackgroundResource(R.drawable.item_button_unselect);

		fontSetButton.setBackgroundResource(R.drawable.item_button_select);
	}
}
