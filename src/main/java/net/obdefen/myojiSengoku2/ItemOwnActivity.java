/*
 * Shows the player's owned items in a list that can be filtered and sorted, and runs the actions
 * offered for each item: equipping, using, building, giving to the spouse, selling to the merchant
 * for a tenth of the catalog price, and listing on the market through an HTTP request. onCreate
 * loads the user data and sets up a list adapter that reads the itemList field directly. Because
 * of that, getData, which the tab buttons, the rare checkbox and the sort dialog all call, only
 * has to replace the list and notify the adapter. A row tap stores the row in selectedItem and
 * opens an action menu whose request code names the item group. onMyListDialogSucceeded then
 * branches on that code and the chosen index. Confirmation dialogs come back through
 * onMyDialogSucceeded, which makes the lasting changes and refreshes the list, so every later step
 * relies on selectedItem still holding the tapped row.
 */
package net.obdefen.myojiSengoku2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.string.StringUtil;
import net.obdefen.util.widget.FontFitTextView;
import net.obdefen.util.widget.MyDialogFragment;
import net.obdefen.util.widget.MyListDialogFragment;
import net.obdefen.util.widget.MyProgressFragment;

/**
 * Receives the results of both dialog fragment kinds; the request code tells which flow a result
 * belongs to: 100 plain notices with no follow-up, 101 merchant sale, 102 equip toggle, 103 market
 * listing finished, 111 sort order, and 112 to 116 the action menus for battle items, buildings,
 * harvest items, spouse gifts and the item that expels villagers.
 */
public class ItemOwnActivity extends TemplateGameMainActivity
		implements MyDialogFragment.Callback, MyListDialogFragment.Callback {

	/**
	 * Catalog store; getItem(id) on it supplies the reference item_price and the item_seller flag
	 * that the sell and list flows check, rather than the values held in the owned-item row.
	 */
	MyojiSengoku2Data myojiSengoku2Data;
	/**
	 * The player's own store: owned items and their counts, equipped state, items in use,
	 * satisfaction totals, and the rice-point and village histories.
	 */
	MyojiSengoku2UserData myojiSengoku2UserData;
	/**
	 * Rows the adapter reads directly in getCount, getItem and getView; getData replaces this
	 * reference, so it must never be left null while the list is attached.
	 */
	List itemList;

	MediaPlayer shortSound;		// 効果音
	MediaPlayer shortSound2;		// 効果音
	MediaPlayer shortSoundWin;	// 効果音

	/**
	 * Shared by every listing task: onPreExecute stores the progress fragment here and
	 * onPostExecute cancels whatever instance the field then holds.
	 */
	MyProgressFragment progressDialog;

	int tab = 1;	// 1:すべて、2:収穫物、3:戦闘用、4:建物、5:その他
	/**
	 * Passed only to the first getItems call in onCreate; the tabs later pass fixed kind strings
	 * instead.
	 */
	String itemKind = "0";
	boolean isRare = false;			// レアのみかどうか
	String sortKind = "0";	// 0：購入順、1：価格順、2：種類順

	/**
	 * Set on every row tap and read later by the menu callbacks, the confirmation callbacks and
	 * the background listing tasks, so all of them act on the most recently tapped row.
	 */
	Map selectedItem;		// リストで選択したアイテム

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base activity's onCreate runs first because the settings and editor used further
		// down come from it.
		super.onCreate(savedInstanceState);

		//レイアウトのセット
		setContentView(R.layout.item_own);

		//データベース読み込み
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
		// Both stores come from getInstance, so this screen shares the same instances as the other
		// screens that call it.
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());

		//効果音
		shortSound = MediaPlayer.create(this, R.raw.coins);
		// The players made here are released in onDestroy; creating them once avoids the delay of
		// loading a sound at the moment it has to play.
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);
		shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

		// Fills the list before the adapter is attached, because getCount would otherwise read an
		// empty field; this first load uses the starting field values and no tab button is
		// highlighted yet.
		itemList = myojiSengoku2UserData.getItems(itemKind, isRare);

		final boolean seller = settings.getBoolean("seller", false);

		// リスト表示
		ListView listView = (ListView) findViewById(R.id.listView);
		// Kept final so the anonymous adapter below can use it to inflate rows.
		final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Works on positions only, with no stable ids; every lookup goes through the itemList
		// field at call time, so swapping the list in getData is enough to change what is shown.
		listView.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// ListView hands back scrolled-off rows as convertView, so the row layout is
				// inflated only while none can be reused.
				if (convertView == null) {
					LayoutInflater inflater = layoutInflater;
					convertView = inflater.inflate(R.layout.item_list, null);
				}

				ImageView itemImageView = (ImageView) convertView.findViewById(R.id.itemImageView);
				FontFitTextView nameTextView = (FontFitTextView) convertView.findViewById(R.id.nameTextView);
				FontFitTextView descriptionTextView = (FontFitTextView) convertView.findViewById(R.id.descriptionTextView);
				ImageView ownImageView = (ImageView) convertView.findViewById(R.id.ownImageView);
				// Reset on every bind because a recycled row keeps whatever visibility it had
				// before; nothing in this file shows it again.
				ownImageView.setVisibility(View.INVISIBLE);

				Map map = (Map) itemList.get(position);
				// Rows without an item_count show the bare name; rows with one add a multiplied
				// count.
				if (map.get("item_count") == null) {
					nameTextView.setText(map.get("item_name").toString());
				} else {
					// 数量をカンマ区切りに
					NumberFormat nf1 = NumberFormat.getNumberInstance();
					// The count is formatted with the default locale's grouping, so a stored
					// "12345" shows as "x12,345" in a locale that groups by commas.
					String sNum = nf1.format(Integer.parseInt(map.get("item_count").toString()));
					nameTextView.setText(map.get("item_name").toString() + " x" + sNum);
				}
				// Only kinds 2 and 3 can be equipped; their description gets a suffix from
				// item_fit, where "0" means not equipped and any other value means equipped.
				if (map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")) {
					if (map.get("item_fit").toString().equals("0")) {
						descriptionTextView.setText(map.get("item_text").toString() + " (未装備)");
					} else {
						descriptionTextView.setText(map.get("item_text").toString() + " (装備中)");
					}
				} else {
					descriptionTextView.setText(map.get("item_text").toString());
				}

				// Any failure while building the path or loading the picture, such as a missing
				// item_image value, is swallowed so the row still shows its text.
				try {
					File downloadFile = null;
					String dir = "";
					if (map.get("item_kind").toString().equals("1")) {
						// 収穫物
						dir = "/item/1/";
					} else if (map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")) {
						// 戦闘用アイテム
						dir = "/item/2/";
					} else if (map.get("item_kind").toString().equals("4")) {
						// 建物
						dir = "/item/4/";
					} else if (map.get("item_kind").toString().equals("5")) {
						// その他
						dir = "/item/5/";
					}

					// Images are read from the app's private files folder under a sub-folder
					// picked by kind; kinds 2 and 3 share one folder, and any other kind leaves
					// dir empty so the file is looked up directly under the files root.
					downloadFile = new File(getFilesDir() + dir + map.get("item_image").toString());
					if (map.get("item_kind").toString().equals("4")) {
						// Building images use a variant file whose name replaces ".png" with
						// "_1.png", so "house.png" becomes "house_1.png".
						downloadFile = new File(getFilesDir() + dir + map.get("item_image").toString().replace(".png", "_1.png"));
					}
					// fit() waits until the ImageView has been measured and scales the image down
					// to that size, which keeps large images from being decoded at full size in
					// each row.
					Picasso.with(ItemOwnActivity.this).load(downloadFile).fit().centerInside().into(itemImageView);

				} catch (Exception e) {
				}

				// The same view is returned whether it was inflated or recycled; the caller only
				// displays it.
				return convertView;
			}

			@Override
			public Object getItem(int position) {
				return itemList.get(position);
			}

			@Override
			public int getCount() {
				// Reads the current list size, so after getData swaps the list the adapter reports
				// the new count at once.
				return itemList.size();
			}

			@Override
			public long getItemId(int position) {
				// Row ids are just the positions; no code here uses them.
				return position;
			}
		});

		// The tap is the only place selectedItem is set, and it happens before any menu opens, so
		// every later callback acts on this row.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The cast needs the rows returned by the user store to be HashMap instances; any
				// other Map type would throw here.
				HashMap map = (HashMap) itemList.get(position);
				selectedItem = map;

				// Picks the menu by item_kind and, for kind 5, by item_effect: 2 or 3 opens code
				// 112, 1 opens 114, 4 opens 113, kind 5 with effect 26 or 27 opens 115, and kind 5
				// with effect 19 opens 116. In every menu index 0 is the use-style action, 1 sells
				// and 2 lists, and the handlers depend on that order. Kind 5 rows with any other
				// effect open no menu, although selectedItem is still replaced.
				if (map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")) {
					// 戦闘用アイテムの場合
					MyListDialogFragment dialogFragment = new MyListDialogFragment.Builder(ItemOwnActivity.this)
							.title(map.get("item_name").toString()).requestCode(112)
							.items("装備", "商人に売る", "市場に出品")
							.negative("キャンセル")
							.show();
				} else if (map.get("item_kind").toString().equals("1")) {
					// 収穫物の場合
					MyListDialogFragment dialogFragment = new MyListDialogFragment.Builder(ItemOwnActivity.this)
							.title(map.get("item_name").toString()).requestCode(114)
							.items("使う", "商人に売る", "市場に出品")
							.negative("キャンセル")
							.show();
				} else if (map.get("item_kind").toString().equals("4")) {
					// 建物の場合
					MyListDialogFragment dialogFragment = new MyListDialogFragment.Builder(ItemOwnActivity.this)
							.title(map.get("item_name").toString()).requestCode(113)
							.items("建てる", "商人に売る", "市場に出品")
							.negative("キャンセル")
							.show();
				} else if (map.get("item_kind").toString().equals("5") && (map.get("item_effect").toString().equals("26") || map.get("item_effect").toString().equals("27"))) {
					// 伴侶にあげるアイテムの場合
					MyListDialogFragment dialogFragment = new MyListDialogFragment.Builder(ItemOwnActivity.this)
							.title(map.get("item_name").toString()).requestCode(115)
							.items("伴侶にあげる", "商人に売る", "市場に出品")
							.negative("キャンセル")
							.show();
				} else if (map.get("item_kind").toString().equals("5") && map.get("item_effect").toString().equals("19")) {
					// 村人を追放するアイテムの場合
					MyListDialogFragment dialogFragment = new MyListDialogFragment.Builder(ItemOwnActivity.this)
							.title(map.get("item_name").toString()).requestCode(116)
							.items("使う", "商人に売る", "市場に出品")
							.negative("キャンセル")
							.show();
				}
			}
		});

		// 全て
		final View itemAllButton = findViewById(R.id.itemAllButton);
		// Every tab button follows the same pattern: set tab first and then call getData, which
		// reads tab to choose both the query and the button to highlight.
		itemAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tab 1 lists every kind.
				tab = 1;
				getData();
			}
		});

		// 収穫物
		final View itemHarvestButton = findViewById(R.id.itemHarvestButton);
		itemHarvestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tab 2 asks for item_kind "1", the harvest items.
				tab = 2;
				getData();
			}
		});

		// 戦闘用
		final View itemWeaponButton = findViewById(R.id.itemWeaponButton);
		itemWeaponButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tab 3 uses getBattleItems instead of a kind filter, which lets one tab cover
				// both battle kinds, 2 and 3.
				tab = 3;
				getData();
			}
		});

		// 建物
		final View itemBuildingButton = findViewById(R.id.itemBuildingButton);
		itemBuildingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tab 4 asks for item_kind "4", the buildings.
				tab = 4;
				getData();
			}
		});

		// その他
		final View itemOtherButton = findViewById(R.id.itemOtherButton);
		itemOtherButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tab 5 asks for item_kind "5".
				tab = 5;
				getData();
			}
		});

		// The rare filter stays in effect across tab and sort changes because getData passes
		// isRare to every query.
		final CheckBox rareCheckBox = (CheckBox) findViewById(R.id.rareCheckBox);
		rareCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reads the checkbox rather than the isChecked argument; both hold the same value
				// once this callback runs.
				isRare = rareCheckBox.isChecked();
				// Reloads the current tab with the new rare flag.
				getData();
			}
		});

		// 並び替え
		final View sortButton = findViewById(R.id.sortButton);
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen index comes back through onMyListDialogSucceeded with code 111, where
				// 0, 1 and 2 become sortKind "0", "1" and "2" in the order listed here.
				MyListDialogFragment dialogFragment = new MyListDialogFragment.Builder(ItemOwnActivity.this)
						.title("並び替え").requestCode(111)
						.items("購入順", "価格順", "種類順")
						.negative("キャンセル")
						.show();
			}
		});

		// -------------- メニュー表示ボタン -------------------

		final View menuMoveButton = findViewById(R.id.menuMoveButton);
		// These listeners are fields inherited from the base activity, so navigation from the menu
		// bar behaves the same on every game screen.
		menuMoveButton.setOnClickListener(menuMoveListener);

		final View menuVillageDetailButton = findViewById(R.id.menuVillageDetailButton);
		menuVillageDetailButton.setOnClickListener(menuVillageDetailListener);

		final View menuRankingButton = findViewById(R.id.menuRankingButton);
		menuRankingButton.setOnClickListener(menuRankingListener);

		final View menuChargeButton = findViewById(R.id.menuChargeButton);
		menuChargeButton.setOnClickListener(menuChargeListener);

		final View menuVillageButton = findViewById(R.id.menuVillageButton);
		menuVillageButton.setOnClickListener(menuVillageListener);

		final View menuBbsButton = findViewById(R.id.menuBbsButton);
		menuBbsButton.setOnClickListener(menuBbsListener);
	}

	/**
	 * The lifecycle overrides from here to onStop only pass through to the base activity and add
	 * nothing.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Each player is released before super.onDestroy so its native resources are freed even
		// though the activity is ending; the null checks cover MediaPlayer.create returning null
		// when a sound cannot be loaded.
		if (shortSound != null) shortSound.release();
		if (shortSound2 != null) shortSound2.release();
		if (shortSoundWin != null) shortSoundWin.release();
		super.onDestroy();
	}

	/**
	 * Reloads itemList for the current tab, sortKind and isRare, highlights the matching tab
	 * button, then tells the list to redraw and scrolls it back to the top. Every action that
	 * changes the stock calls this afterwards. If tab is outside 1 to 5 the list and highlight are
	 * left as they were, but the list is still redrawn.
	 */
	void getData() {
		// Tab 1 uses the overload without a kind argument, so the first argument here is the sort
		// key rather than a kind.
		if (tab == 1) {
			itemList = myojiSengoku2UserData.getItems(sortKind, isRare);
			changeButtonBackground((FontSetButton) findViewById(R.id.itemAllButton));
		} else if (tab == 2) {
			itemList = myojiSengoku2UserData.getItems("1", sortKind, isRare);
			changeButtonBackground((FontSetButton) findViewById(R.id.itemHarvestButton));
		} else if (tab == 3) {
			// The battle tab has its own query instead of a kind string.
			itemList = myojiSengoku2UserData.getBattleItems(sortKind, isRare);
			changeButtonBackground((FontSetButton) findViewById(R.id.itemWeaponButton));
		} else if (tab == 4) {
			itemList = myojiSengoku2UserData.getItems("4", sortKind, isRare);
			changeButtonBackground((FontSetButton) findViewById(R.id.itemBuildingButton));
		} else if (tab == 5) {
			itemList = myojiSengoku2UserData.getItems("5", sortKind, isRare);
			changeButtonBackground((FontSetButton) findViewById(R.id.itemOtherButton));
		}

		// The adapter keeps reading itemList, so there is nothing to hand over; a change notice is
		// enough.
		ListView listView = (ListView) findViewById(R.id.listView);
		BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
		// Without this notice the ListView would keep the old count and could ask for positions
		// past the end of a shorter list.
		adapter.notifyDataSetChanged();
		listView.invalidateViews();
		// Goes back to the first row, because the old scroll position may not exist in the new
		// list.
		listView.setSelection(0);
	}

	/**
	 * Only code 103 is forwarded, as a positive answer; cancelling any other confirmation has no
	 * effect, so a sale or equip change happens only through an explicit positive button.
	 */
	@Override
	public void onMyDialogCancelled(int requestCode, Bundle extras) {
		// Leaving the "listed" dialog with Back still removes the listed unit.
		if (requestCode == 103) onMyDialogSucceeded(requestCode, DialogInterface.BUTTON_POSITIVE, extras);
	}

	@Override
	public void onMyDialogSucceeded(int requestCode, int which, Bundle extras) {
		// The base class handles its own codes first; the branches below cover only this screen's
		// codes, and codes 100 and 111 to 116 fall through with no effect here.
		super.onMyDialogSucceeded(requestCode, which, extras);
		// Code 101 is the merchant sale confirmed in the dialog opened from any of the action
		// menus; only the positive button sells.
		if (requestCode == 101) {
			// アイテム売却の場合
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// 売却する場合
				int itemId = Integer.parseInt(selectedItem.get("item_id").toString());
				Map item = myojiSengoku2Data.getItem(itemId);
				// Integer division rounds down, so a catalog price of 1234 pays 123 rice points
				// and any price below 10 pays nothing.
				int price2 = Integer.parseInt(item.get("item_price").toString()) / 10;

				// Reads the stored balance and writes back the sum, so a balance of 500 plus a
				// sale of 123 stores 623; the same sum is logged below as the new balance.
				long ine = IneCrypt.getInePoints(ItemOwnActivity.this);
				IneCrypt.setInePoints(ItemOwnActivity.this, ine + (long) price2);

				int itemCount = Integer.parseInt(selectedItem.get("item_count").toString());
				// Removes one unit: while more than one is held it calls changeItem with 1, and
				// for the last unit it deletes the whole row.
				if (itemCount > 1) {
					myojiSengoku2UserData.changeItem(Integer.parseInt(selectedItem.get("item_id").toString()), 1);
				} else {
					// After this the row no longer exists, but selectedItem still holds its
					// values, which the history entry below reads.
					myojiSengoku2UserData.deleteItem(Integer.parseInt(selectedItem.get("item_id").toString()));
				}

				// 稲ポイントの変化を履歴として保存する
				myojiSengoku2UserData.insertIneUseHistory("9", selectedItem.get("item_name").toString() + "売却",
						selectedItem.get("item_kind").toString(), selectedItem.get("item_image").toString(),
						(long) price2, ine + (long) price2);

				// Refreshes the list so the new count, or the missing row, shows at once.
				getData();
			}
		} else if (requestCode == 102) {
			// 装備、外す
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Toggles according to the row's item_fit at the time of the tap: "0" stores "1",
				// and any other value stores "0".
				if (selectedItem.get("item_fit").toString().equals("0")) {
					// 装備する
					myojiSengoku2UserData.fitItem(Integer.parseInt(selectedItem.get("item_id").toString()), "1");
				} else {
					// 装備をはずす
					myojiSengoku2UserData.fitItem(Integer.parseInt(selectedItem.get("item_id").toString()), "0");
				}
				// Reloading redraws the equipped or unequipped suffix on the row.
				getData();
			}
		} else if (requestCode == 103) {
			// アイテム出品の場合
			int itemCount = Integer.parseInt(selectedItem.get("item_count").toString());
			// Uses the same rule as a sale: reduce through changeItem while more than one is held,
			// and delete the row for the last one.
			if (itemCount > 1) {
				myojiSengoku2UserData.changeItem(Integer.parseInt(selectedItem.get("item_id").toString()), 1);
			} else {
				myojiSengoku2UserData.deleteItem(Integer.parseInt(selectedItem.get("item_id").toString()));
			}
			// Village history type "31" records the listing; item_name is joined in as an object,
			// so a missing name prints as "null".
			myojiSengoku2UserData.insertVillageHistory(selectedItem.get("item_name") + "を出品", "31");

			// Without this reload the removed unit would stay visible until the next tab change.
			getData();
		}
	}

	/**
	 * Cancelled menus need no cleanup: nothing has changed yet, and selectedItem is simply
	 * replaced on the next tap.
	 */
	@Override
	public void onMyListDialogCancelled(int requestCode, Bundle extras) {
	}

	@Override
	public void onMyListDialogSucceeded(int requestCode, int which, Bundle extras) {
		// The base class sees the result first; the codes below belong to this screen only.
		super.onMyListDialogSucceeded(requestCode, which, extras);
		// Code 111 maps the chosen index to sortKind and reloads; any other index leaves the order
		// unchanged. The equip branch of code 112 (index 0) opens a code 102 confirmation whose
		// wording and button depend on the row's item_fit.
		if (requestCode == 111) {
			// 並び替え
			if (which == 0) {
				sortKind = "0";
				getData();
			} else if (which == 1) {
				sortKind = "1";
				getData();
			} else if (which == 2) {
				sortKind = "2";
				getData();
			}
		} else if (requestCode == 112) {
			// 戦闘用アイテムの場合
			if (which == 1) {
				// 商人に売る
				int itemId = Integer.parseInt(selectedItem.get("item_id").toString());
				Map item = myojiSengoku2Data.getItem(itemId);
				// An item_seller of "9" blocks both selling and listing; the notice uses code 100,
				// which has no follow-up action.
				if (item.get("item_seller").toString().equals("9")) {
					// 商人と取引できないアイテムの場合
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(100)
							.message("このアイテムは売ることができません")
							.positive("OK")
							.show();
				} else {
					int price = Integer.parseInt(item.get("item_price").toString());
					// The price shown here uses the same tenth as the payout in code 101, for
					// example 5000 becomes 5000 / 10 = 500.
					int price2 = price / 10;
					// Confirming this dialog triggers the sale in onMyDialogSucceeded under code
					// 101; showClose adds the close control that lets the player back out.
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(101)
							.message(price2 + "稲で売ることができます。よろしいですか？")
							.positive("OK").showClose(true)
							.show();
				}
			} else if (which == 2) {
				// 市場に出品
				int itemId = Integer.parseInt(selectedItem.get("item_id").toString());
				Map item = myojiSengoku2Data.getItem(itemId);
				if (item.get("item_seller").toString().equals("9")) {
					// 商人と取引できないアイテムの場合
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(100)
							.message("このアイテムは出品できません")
							.positive("OK")
							.show();
				} else {
					// A plain Dialog with a number field asks for the asking price; the same
					// layout and steps are repeated for every group that can be listed.
					final Dialog dialog;
					dialog = new Dialog(ItemOwnActivity.this);
					dialog.setContentView(R.layout.item_dialog);
					// タイトル
					final FontSetTextView titleTextView = (FontSetTextView) dialog.findViewById(R.id.title);
					titleTextView.setText(selectedItem.get("item_name").toString());
					// 説明
					final FontSetTextView messageTextView = (FontSetTextView) dialog.findViewById(R.id.message);
					messageTextView.setText("何稲で出品しますか？\n稲数を入力してください");

					// 閉じるボタン
					final View close = dialog.findViewById(R.id.close_button);
					close.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});

					// Neutralボタン
					View neutral = dialog.findViewById(R.id.neutral_button);
					// Only the close and positive buttons are used, so the neutral button is
					// removed from the layout.
					neutral.setVisibility(View.GONE);

					// Positiveボタン
					View positive = dialog.findViewById(R.id.positive_button);
					positive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The text is read when the button is pressed, so whatever is in the
							// field at that moment is the asking price.
							String price = ((EditText) dialog.findViewById(R.id.numText)).getText().toString();
							// isNumber is checked first, so parseInt only runs on text that passed
							// it; the price must be at least 1, and anything else shows a notice
							// instead of listing.
							if (!StringUtil.isNumber(price) || price.length() == 0 || Integer.parseInt(price) < 1) {
								MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
										.title("お知らせ").requestCode(100)
										.message("1以上の数値を入力してください")
										.positive("OK")
										.show();
							} else {
								// アイテム出品 ------------------------
								AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
									// Starts empty, so a request that throws before reading the
									// body leaves "" and onPostExecute shows the generic failure.
									String result = "";

									@Override
									protected void onPreExecute() {
										// Created before the request starts and cancelled in
										// onPostExecute, so the player cannot start a second
										// listing while one is running.
										progressDialog = MyProgressFragment.newInstance("読み込み中…");
										progressDialog.show(ItemOwnActivity.this.getSupportFragmentManager(), "Tag");
									}

									@Override
									protected Void doInBackground(Void... params) {
										// The preferences file supplies the uuid sent with the
										// listing so the server can match it to the player.
										SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = pref.edit();
										try {

											// 出品用のURL
											String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/itemMarketPut.htm?";

											try {
												List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
												nameValuePairs.add(new BasicNameValuePair("itemId", selectedItem.get("item_id").toString()));
												nameValuePairs.add(new BasicNameValuePair("itemName", selectedItem.get("item_name").toString()));
												nameValuePairs.add(new BasicNameValuePair("itemText", selectedItem.get("item_text").toString()));
												nameValuePairs.add(new BasicNameValuePair("itemKind", selectedItem.get("item_kind").toString()));
												nameValuePairs.add(new BasicNameValuePair("price", price));
												nameValuePairs.add(new BasicNameValuePair("uuid", pref.getString(getText(R.string.uuid).toString(), "")));
												// URLEncodedUtils escapes the names and values as
												// UTF-8, so Japanese item names and texts survive in
												// the query string.
												String query = URLEncodedUtils.format(nameValuePairs, "UTF-8");

												// HTTPリクエストを開始
												URL url2 = new URL(url + query);
												// openConnection does not connect yet; the request
												// is sent when getInputStream is called below.
												HttpURLConnection conn = (HttpURLConnection)url2.openConnection();
												try {
													// リクエストヘッダの付与
													conn.setRequestProperty("ClientName", "myojiAndroid");
													// An error status or a network failure throws here;
													// the outer catch logs it and result stays "".
													InputStream is = conn.getInputStream();
													InputStreamReader in = new InputStreamReader(is);
													StringBuilder builder = new StringBuilder();
													int bufSize = 1024;
													char[] buf = new char[bufSize];
													int len;
													try {
														// read returns -1 at the end of the stream, which
														// ends the loop; each chunk of up to 1024 characters
														// is appended as it comes.
														while ((len = in.read(buf)) >= 0) {
															builder.append(buf, 0, len);
														}
													} finally {
														// The reader is closed even if a read fails, and
														// disconnect runs after it in the outer finally
														// block.
														in.close();
													}

													result = builder.toString();
												} finally {
													conn.disconnect();
												}
											} catch (Exception e) {
												// Failures are logged but not passed on; the only
												// thing the UI sees is the empty result.
												e.printStackTrace();
											}

										} catch (Exception e) {
										}

										return null;
									}

									@Override
									protected void onPostExecute(Void result2) {
										try {
											if (progressDialog != null)
												progressDialog.cancel();

											// Only the exact body "success" counts as listed;
											// "fail" and any other body, including an empty one,
											// show one of two failure messages.
											if (result != null && result.length() != 0 && result.equals("fail")) {
												MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
														.title(selectedItem.get("item_name").toString()).requestCode(100)
														.message("出品できませんでした。再度お試しください。")
														.positive("OK")
														.show();
											} else if (result != null && result.length() != 0 && result.equals("success")) {
												// The success notice uses code 103, so the unit is
												// removed only when the player closes this dialog,
												// through either callback.
												MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
														.title(selectedItem.get("item_name").toString()).requestCode(103)
														.message("出品しました")
														.positive("OK")
														.show();
											} else {
												MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
														.title(selectedItem.get("item_name").toString()).requestCode(100)
														.message("出品できませんでした再度お試しください。")
														.positive("OK")
														.show();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								};
								// execute starts the task and returns at once; the dialog is
								// closed right after without waiting for the result.
								task.execute();
								// アイテム出品 ここまで ------------------------
							}

							// Runs on both paths, so after an invalid entry the player has to open
							// the menu again to retry.
							dialog.dismiss();
						}
					});

					// The transparent window background lets the layout's own frame show without
					// the default dialog panel behind it.
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.show();
				}
			} else if (which == 0) {
				// 装備する、外す
				if (selectedItem.get("item_fit").toString().equals("0")) {
					// 装備する
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(102)
							.message("アイテムを装備しますか？")
							.positive("装備").showClose(true)
							.show();
				} else {
					// 装備をはずす
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(102)
							.message("装備を外しますか？")
							.positive("外す").showClose(true)
							.show();
				}
			}
		} else if (requestCode == 113) {
			// 建物の場合
			if (which == 1) {
				// 商人に売る
				int itemId = Integer.parseInt(selectedItem.get("item_id").toString());
				Map item = myojiSengoku2Data.getItem(itemId);
				// Buildings go through the same seller check as every other group before they can
				// be sold.
				if (item.get("item_seller").toString().equals("9")) {
					// 商人と取引できないアイテムの場合
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(100)
							.message("このアイテムは売ることができません")
							.positive("OK")
							.show();
				} else {
					int price = Integer.parseInt(item.get("item_price").toString());
					// The building sale uses the same tenth of the catalog price, and its
					// confirmation also comes back under code 101.
					int price2 = price / 10;
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(101)
							.message(price2 + "稲で売ることができます。よろしいですか？")
							.positive("OK").showClose(true)
							.show();
				}
			} else if (which == 2) {
				// 市場に出品
				int itemId = Integer.parseInt(selectedItem.get("item_id").toString());
				Map item = myojiSengoku2Data.getItem(itemId);
				if (item.get("item_seller").toString().equals("9")) {
					// 商人と取引できないアイテムの場合
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(100)
							.message("このアイテムは出品できません")
							.positive("OK")
							.show();
				} else {
					// This listing dialog for buildings is built the same way as the battle-item
					// one.
					final Dialog dialog;
					dialog = new Dialog(ItemOwnActivity.this);
					dialog.setContentView(R.layout.item_dialog);
					// タイトル
					final FontSetTextView titleTextView = (FontSetTextView) dialog.findViewById(R.id.title);
					titleTextView.setText(selectedItem.get("item_name").toString());
					// 説明
					final FontSetTextView messageTextView = (FontSetTextView) dialog.findViewById(R.id.message);
					messageTextView.setText("何稲で出品しますか？\n稲数を入力してください");

					// 閉じるボタン
					final View close = dialog.findViewById(R.id.close_button);
					close.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});

					// Neutralボタン
					View neutral = dialog.findViewById(R.id.neutral_button);
					neutral.setVisibility(View.GONE);

					// Positiveボタン
					View positive = dialog.findViewById(R.id.positive_button);
					positive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String price = ((EditText) dialog.findViewById(R.id.numText)).getText().toString();
							// A price that is not a number, is empty, or is below 1 is refused
							// before any network work starts.
							if (!StringUtil.isNumber(price) || price.length() == 0 || Integer.parseInt(price) < 1) {
								MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
										.title("お知らせ").requestCode(100)
										.message("1以上の数値を入力してください")
										.positive("OK")
										.show();
							} else {
								// アイテム出品 ------------------------
								AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
									String result = "";

									@Override
									protected void onPreExecute() {
										progressDialog = MyProgressFragment.newInstance("読み込み中…");
										progressDialog.show(ItemOwnActivity.this.getSupportFragmentManager(), "Tag");
									}

									@Override
									protected Void doInBackground(Void... params) {
										SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = pref.edit();
										try {

											// 出品用のURL
											String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/itemMarketPut.htm?";

											try {
												List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
												nameValuePairs.add(new BasicNameValuePair("itemId", selectedItem.get("item_id").toString()));
												nameValuePairs.add(new BasicNameValuePair("itemName", selectedItem.get("item_name").toString()));
												nameValuePairs.add(new BasicNameValuePair("itemText", selectedItem.get("item_text").toString()));
												nameValuePairs.add(new BasicNameValuePair("itemKind", selectedItem.get("item_kind").toString()));
												nameValuePairs.add(new BasicNameValuePair("price", price));
												nameValuePairs.add(new BasicNameValuePair("uuid", pref.getString(getText(R.string.uuid).toString(), "")));
												String query = URLEncodedUtils.format(nameValuePairs, "UTF-8");

												// HTTPリクエストを開始
												URL url2 = new URL(url + query);
												HttpURLConnection conn = (HttpURLConnection)url2.openConnection();
												try {
													// リクエストヘッダの付与
													conn.setRequestProperty("ClientName", "myojiAndroid");
													InputStream is = conn.getInputStream();
													InputStreamReader in = new InputStreamReader(is);
													StringBuilder builder = new StringBuilder();
													int bufSize = 1024;
													char[] buf = new char[bufSize];
													int len;
													try {
														while ((len = in.read(buf)) >= 0) {
															// The body is read in full so that it can be
															// compared with the exact words "success" or "fail".
															builder.append(buf, 0, len);
														}
													} finally {
														in.close();
													}

													result = builder.toString();
												} finally {
													conn.disconnect();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}

										} catch (Exception e) {
										}

										return null;
									}

									@Override
									protected void onPostExecute(Void result2) {
										try {
											if (progressDialog != null)
												progressDialog.cancel();

											// A body of "fail" gets the message with the full stop
											// after できませんでした; every other failure gets the version
											// without it.
											if (result != null && result.length() != 0 && result.equals("fail")) {
												MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
														.title(selectedItem.get("item_name").toString()).requestCode(100)
														.message("出品できませんでした。再度お試しください。")
														.positive("OK")
														.show();
											} else if (result != null && result.length() != 0 && result.equals("success")) {
												// Code 103 again: closing this notice removes one
												// building unit and writes the village history.
												MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
														.title(selectedItem.get("item_name").toString()).requestCode(103)
														.message("出品しました")
														.positive("OK")
														.show();
											} else {
												MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
														.title(selectedItem.get("item_name").toString()).requestCode(100)
														.message("出品できませんでした再度お試しください。")
														.positive("OK")
														.show();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								};
								// The task keeps running after the dialog closes; its results come
								// back through onPostExecute on the UI thread.
								task.execute();
								// アイテム出品 ここまで ------------------------
							}

							dialog.dismiss();
						}
					});

					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.show();
				}
			} else if (which == 0) {
				// 屋敷を建てる

				int itemId = Integer.parseInt(selectedItem.get("item_id").toString());
				// Takes the catalog entry and sets its item_price to 0 so the building screen
				// places a building the player already owns without charging for it.
				Map item = myojiSengoku2Data.getItem(itemId);
				item.put("item_price", 0);

				Intent intent = new Intent(this, VillageActivity.class);
				// The map is passed as a Serializable extra, so getItem must return a serializable
				// Map, such as a HashMap, or this cast throws.
				intent.putExtra("purchaseBuilding", (Serializable) item);
				startActivity(intent);
				// finish closes this screen, so the building screen returns to the activity
				// underneath rather than to this list.
				finish();
			}
		} else if (requestCode == 114) {
			// 収穫物の場合
			if (which == 1) {
				// 商人に売る
				int itemId = Integer.parseInt(selectedItem.get("item_id").toString());
				Map item = myojiSengoku2Data.getItem(itemId);
				if (item.get("item_seller").toString().equals("9")) {
					// 商人と取引できないアイテムの場合
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(100)
							.message("このアイテムは売ることができません")
							.positive("OK")
							.show();
				} else {
					int price = Integer.parseInt(item.get("item_price").toString());
					// The same tenth rule applies, for example 80 becomes 8 rice points.
					int price2 = price / 10;
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(101)
							.message(price2 + "稲で売ることができます。よろしいですか？")
							.positive("OK").showClose(true)
							.show();
				}
			} else if (which == 2) {
				// 市場に出品
				int itemId = Integer.parseInt(selectedItem.get("item_id").toString());
				Map item = myojiSengoku2Data.getItem(itemId);
				if (item.get("item_seller").toString().equals("9")) {
					// 商人と取引できないアイテムの場合
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(100)
							.message("このアイテムは出品できません")
							.positive("OK")
							.show();
				} else {
					// The harvest listing dialog is the same as the others; the refresh comes only
					// through code 103 once the notice closes.
					final Dialog dialog;
					dialog = new Dialog(ItemOwnActivity.this);
					dialog.setContentView(R.layout.item_dialog);
					// タイトル
					final FontSetTextView titleTextView = (FontSetTextView) dialog.findViewById(R.id.title);
					titleTextView.setText(selectedItem.get("item_name").toString());
					// 説明
					final FontSetTextView messageTextView = (FontSetTextView) dialog.findViewById(R.id.message);
					messageTextView.setText("何稲で出品しますか？\n稲数を入力してください");

					// 閉じるボタン
					final View close = dialog.findViewById(R.id.close_button);
					close.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});

					// Neutralボタン
					View neutral = dialog.findViewById(R.id.neutral_button);
					neutral.setVisibility(View.GONE);

					// Positiveボタン
					View positive = dialog.findViewById(R.id.positive_button);
					positive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String price = ((EditText) dialog.findViewById(R.id.numText)).getText().toString();
							if (!StringUtil.isNumber(price) || price.length() == 0 || Integer.parseInt(price) < 1) {
								MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
										.title("お知らせ").requestCode(100)
										.message("1以上の数値を入力してください")
										.positive("OK")
										.show();
							} else {
								// アイテム出品 ------------------------
								AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
									String result = "";

									@Override
									protected void onPreExecute() {
										progressDialog = MyProgressFragment.newInstance("読み込み中…");
										progressDialog.show(ItemOwnActivity.this.getSupportFragmentManager(), "Tag");
									}

									@Override
									protected Void doInBackground(Void... params) {
										SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = pref.edit();
										try {

											// 出品用のURL
											String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/itemMarketPut.htm?";

											try {
												List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
												nameValuePairs.add(new BasicNameValuePair("itemId", selectedItem.get("item_id").toString()));
												nameValuePairs.add(new BasicNameValuePair("itemName", selectedItem.get("item_name").toString()));
												nameValuePairs.add(new BasicNameValuePair("itemText", selectedItem.get("item_text").toString()));
												nameValuePairs.add(new BasicNameValuePair("itemKind", selectedItem.get("item_kind").toString()));
												// price is the validated text from the field, sent
												// unchanged as the price parameter.
												nameValuePairs.add(new BasicNameValuePair("price", price));
												nameValuePairs.add(new BasicNameValuePair("uuid", pref.getString(getText(R.string.uuid).toString(), "")));
												String query = URLEncodedUtils.format(nameValuePairs, "UTF-8");

												// HTTPリクエストを開始
												URL url2 = new URL(url + query);
												HttpURLConnection conn = (HttpURLConnection)url2.openConnection();
												try {
													// リクエストヘッダの付与
													conn.setRequestProperty("ClientName", "myojiAndroid");
													InputStream is = conn.getInputStream();
													InputStreamReader in = new InputStreamReader(is);
													StringBuilder builder = new StringBuilder();
													int bufSize = 1024;
													char[] buf = new char[bufSize];
													int len;
													try {
														while ((len = in.read(buf)) >= 0) {
															builder.append(buf, 0, len);
														}
													} finally {
														in.close();
													}

													result = builder.toString();
												} finally {
													conn.disconnect();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}

										} catch (Exception e) {
										}

										return null;
									}

									@Override
									protected void onPostExecute(Void result2) {
										try {
											if (progressDialog != null)
												progressDialog.cancel();

											// The outcome handling here matches the other listing
											// tasks.
											if (result != null && result.length() != 0 && result.equals("fail")) {
												MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
														.title(selectedItem.get("item_name").toString()).requestCode(100)
														.message("出品できませんでした。再度お試しください。")
														.positive("OK")
														.show();
											} else if (result != null && result.length() != 0 && result.equals("success")) {
												MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
														.title(selectedItem.get("item_name").toString()).requestCode(103)
														.message("出品しました")
														.positive("OK")
														.show();
											} else {
												MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
														.title(selectedItem.get("item_name").toString()).requestCode(100)
														.message("出品できませんでした再度お試しください。")
														.positive("OK")
														.show();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								};
								task.execute();
								// アイテム出品 ここまで ------------------------
							}

							dialog.dismiss();
						}
					});

					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.show();
				}
			} else if (which == 0) {
				// 使う
				final List increaseItems = myojiSengoku2UserData.getIncreaseItems();

				// At most ten harvest items can be in use at once; a null list counts as none, and
				// at ten or more the quantity dialog never opens.
				int cnt = 0;
				if (increaseItems != null)
					cnt = increaseItems.size();
				// This check runs before the dialog opens; the count is checked again after input
				// because the number requested is only known then.
				if (cnt >= 10) {
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title("お知らせ").requestCode(100)
							.message("同時に使用できる水田のアイテムは10個までです")
							.positive("OK")
							.show();
				} else {
					final Dialog dialog;
					dialog = new Dialog(ItemOwnActivity.this);
					dialog.setContentView(R.layout.item_dialog);
					// タイトル
					final TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
					titleTextView.setText(selectedItem.get("item_name").toString());
					// 説明
					final TextView messageTextView = (TextView) dialog.findViewById(R.id.message);
					// The message shows the same limit of ten that the checks below enforce.
					messageTextView.setText("アイテムを使いますか？\n数量を入力してください(※同時に使用できる水田のアイテムは10個までです)");

					// 閉じるボタン
					final View close = dialog.findViewById(R.id.close_button);
					close.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});

					// Neutralボタン
					View neutral = dialog.findViewById(R.id.neutral_button);
					neutral.setVisibility(View.GONE);

					// Positiveボタン
					View positive = dialog.findViewById(R.id.positive_button);
					positive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String text = ((EditText) dialog.findViewById(R.id.numText)).getText().toString();
							// Only checks that the text is a number and not empty; the limit and
							// stock checks below compare the parsed value.
							if (!StringUtil.isNumber(text) || text.length() == 0) {
								MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
										.title("お知らせ").requestCode(100)
										.message("数値を入力してください")
										.positive("OK")
										.show();
							} else {
								// アイテムを使う

								final List increaseItems = myojiSengoku2UserData.getIncreaseItems();

								// The count in use is read again at confirmation, so uses that
								// happened after the dialog opened are included.
								int cnt = 0;
								if (increaseItems != null)
									cnt = increaseItems.size();
								// The in-use count plus the request may not exceed ten: with 7 in
								// use, asking for 4 gives 11 and is refused, while 3 gives exactly
								// 10 and goes ahead. After that, the request must not exceed the
								// held item_count.
								if (cnt + Integer.parseInt(text) > 10) {
									MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
											.title("お知らせ").requestCode(100)
											.message("同時に使用できる水田のアイテムは10個までです")
											.positive("OK")
											.show();
								} else if (Integer.parseInt(selectedItem.get("item_count").toString()) < Integer.parseInt(text)) {
									MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
											.title(selectedItem.get("item_name").toString()).requestCode(100)
											.message("持っている個数を超えています")
											.positive("OK")
											.show();
								} else {
									// Each unit takes two calls, one recording it as in use and
									// one using it up, so asking for 3 makes three pairs of calls.
									for (int i = 0; i < Integer.parseInt(text); i++) {
										myojiSengoku2UserData.insertUsedItem(selectedItem);
										myojiSengoku2UserData.useItem(selectedItem);
									}

									// A single reload after the loop shows the lowered count, or
									// removes the row if the last unit was used.
									getData();
								}
							}

							dialog.dismiss();
						}
					});

					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.show();
				}
			}
		} else if (requestCode == 115) {
			// 伴侶にあげるアイテムの場合
			if (which == 1) {
				// 商人に売る
				int itemId = Integer.parseInt(selectedItem.get("item_id").toString());
				Map item = myojiSengoku2Data.getItem(itemId);
				if (item.get("item_seller").toString().equals("9")) {
					// 商人と取引できないアイテムの場合
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(100)
							.message("このアイテムは売ることができません")
							.positive("OK")
							.show();
				} else {
					int price = Integer.parseInt(item.get("item_price").toString());
					int price2 = price / 10;
					// The gift item's sale confirmation also comes back under code 101 with a
					// tenth of the catalog price.
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(101)
							.message(price2 + "稲で売ることができます。よろしいですか？")
							.positive("OK").showClose(true)
							.show();
				}
			} else if (which == 2) {
				// 市場に出品
				int itemId = Integer.parseInt(selectedItem.get("item_id").toString());
				Map item = myojiSengoku2Data.getItem(itemId);
				if (item.get("item_seller").toString().equals("9")) {
					// 商人と取引できないアイテムの場合
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(100)
							.message("このアイテムは出品できません")
							.positive("OK")
							.show();
				} else {
					// The listing dialog for gift items is built the same way as for the other
					// groups.
					final Dialog dialog;
					dialog = new Dialog(ItemOwnActivity.this);
					dialog.setContentView(R.layout.item_dialog);
					// タイトル
					final FontSetTextView titleTextView = (FontSetTextView) dialog.findViewById(R.id.title);
					titleTextView.setText(selectedItem.get("item_name").toString());
					// 説明
					final FontSetTextView messageTextView = (FontSetTextView) dialog.findViewById(R.id.message);
					messageTextView.setText("何稲で出品しますか？\n稲数を入力してください");

					// 閉じるボタン
					final View close = dialog.findViewById(R.id.close_button);
					close.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});

					// Neutralボタン
					View neutral = dialog.findViewById(R.id.neutral_button);
					neutral.setVisibility(View.GONE);

					// Positiveボタン
					View positive = dialog.findViewById(R.id.positive_button);
					positive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String price = ((EditText) dialog.findViewById(R.id.numText)).getText().toString();
							if (!StringUtil.isNumber(price) || price.length() == 0 || Integer.parseInt(price) < 1) {
								MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
										.title("お知らせ").requestCode(100)
										.message("1以上の数値を入力してください")
										.positive("OK")
										.show();
							} else {
								// アイテム出品 ------------------------
								AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
									String result = "";

									@Override
									protected void onPreExecute() {
										progressDialog = MyProgressFragment.newInstance("読み込み中…");
										progressDialog.show(ItemOwnActivity.this.getSupportFragmentManager(), "Tag");
									}

									@Override
									protected Void doInBackground(Void... params) {
										SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = pref.edit();
										try {

											// 出品用のURL
											String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/itemMarketPut.htm?";

											try {
												List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
												nameValuePairs.add(new BasicNameValuePair("itemId", selectedItem.get("item_id").toString()));
												nameValuePairs.add(new BasicNameValuePair("itemName", selectedItem.get("item_name").toString()));
												nameValuePairs.add(new BasicNameValuePair("itemText", selectedItem.get("item_text").toString()));
												nameValuePairs.add(new BasicNameValuePair("itemKind", selectedItem.get("item_kind").toString()));
												// The entered price is sent as text exactly as
												// typed, with no number formatting.
												nameValuePairs.add(new BasicNameValuePair("price", price));
												nameValuePairs.add(new BasicNameValuePair("uuid", pref.getString(getText(R.string.uuid).toString(), "")));
												String query = URLEncodedUtils.format(nameValuePairs, "UTF-8");

												// HTTPリクエストを開始
												URL url2 = new URL(url + query);
												HttpURLConnection conn = (HttpURLConnection)url2.openConnection();
												try {
													// リクエストヘッダの付与
													conn.setRequestProperty("ClientName", "myojiAndroid");
													InputStream is = conn.getInputStream();
													InputStreamReader in = new InputStreamReader(is);
													StringBuilder builder = new StringBuilder();
													int bufSize = 1024;
													char[] buf = new char[bufSize];
													int len;
													try {
														while ((len = in.read(buf)) >= 0) {
															builder.append(buf, 0, len);
														}
													} finally {
														in.close();
													}

													result = builder.toString();
												} finally {
													conn.disconnect();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}

										} catch (Exception e) {
										}

										return null;
									}

									@Override
									protected void onPostExecute(Void result2) {
										try {
											if (progressDialog != null)
												progressDialog.cancel();

											if (result != null && result.length() != 0 && result.equals("fail")) {
												MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
														.title(selectedItem.get("item_name").toString()).requestCode(100)
														.message("出品できませんでした。再度お試しください。")
														.positive("OK")
														.show();
											} else if (result != null && result.length() != 0 && result.equals("success")) {
												MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
														.title(selectedItem.get("item_name").toString()).requestCode(103)
														.message("出品しました")
														.positive("OK")
														.show();
												// Reloads straight after the success notice is
												// shown, which is before the unit is removed when
												// that notice closes under code 103.
												getData();
											} else {
												MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
														.title(selectedItem.get("item_name").toString()).requestCode(100)
														.message("出品できませんでした再度お試しください。")
														.positive("OK")
														.show();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								};
								task.execute();
								// アイテム出品 ここまで ------------------------
							}

							dialog.dismiss();
						}
					});

					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.show();
				}
			} else if (which == 0) {
				// 伴侶にあげる
				if (shortSoundWin != null && settings.getString("music", "1").equals("1")) {
					shortSoundWin.start();
				}

				int villageLevelBefore = 0;
				// Satisfaction is the sum of the building and item totals, taken before the gift
				// so the level change can be measured afterwards.
				int villageLevelBefore2 = myojiSengoku2UserData.getSatisfactionBuildings();
				int villageLevelBefore4 = myojiSengoku2UserData.getSatisfactionItem();
				villageLevelBefore = villageLevelBefore + villageLevelBefore2 + villageLevelBefore4;

				// Records the gift as used and consumes one unit, in the same order as the harvest
				// use loop.
				myojiSengoku2UserData.insertUsedItem(selectedItem);
				myojiSengoku2UserData.useItem(selectedItem);

				int villageLevel = 0;
				int villageLevel2 = myojiSengoku2UserData.getSatisfactionBuildings();
				int villageLevel4 = myojiSengoku2UserData.getSatisfactionItem();
				villageLevel = villageLevel + villageLevel2 + villageLevel4;
				// A level is every full 100 points: a total of 580 is level 5 and 610 is level 6.
				int level2 = villageLevelBefore / 100;
				int level = villageLevel / 100;
				// The same level means no level-up, so a plain thank-you notice is shown and the
				// stored level stays as it is.
				if (level2 == level) {
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(100)
							.message("伴侶はとても嬉しそうです。村人の満足度が上がりました！")
							.positive("OK")
							.show();
				} else if (((level % 3) == 0 && level > settings.getInt("satisfactionLevel", 0)) || (level2 <= level - 3)) {
					// 満足度レベルが3の倍数に達したか、3レベル以上上がった場合
					// ランダムにアイテムを与える
					int itemKind = (int) (Math.random() * 8) + 17;
					// Math.random() * 8 truncates to 0 through 7, so adding 17 picks one of the
					// catalog ids 17 through 24 with equal chance; the local variable shadows the
					// itemKind field.
					Map increaseItem = myojiSengoku2Data.getItem(itemKind);

					// The reward goes straight into the owned items before the dialog shows, so
					// the refresh at the end of this branch includes it.
					myojiSengoku2UserData.insertItem(increaseItem);

					// The theme wrapper styles this result dialog with MyDialogTheme instead of
					// the activity's own theme.
					final Dialog dialog = new Dialog(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme));
					dialog.setContentView(R.layout.result_dialog);
					dialog.setTitle(selectedItem.get("item_name").toString());
					TextView titleTextView = (TextView)dialog.findViewById(R.id.titleTextView);
					// The title view is cleared on purpose, so the window title set above is the
					// only heading.
					titleTextView.setText("");
					TextView messageTextView = (TextView)dialog.findViewById(R.id.messageTextView);
					messageTextView.setText("伴侶はとても嬉しそうです。村人の満足度レベルが" + level + "に上がり、" + increaseItem.get("item_name") + "を手に入れました！");

					try {
						ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
						File downloadFile = null;
						String dir = "";
						if (increaseItem.get("item_kind").toString().equals("1")) {
							// 収穫物
							dir = "/item/1/";
						} else if (increaseItem.get("item_kind").toString().equals("2") || increaseItem.get("item_kind").toString().equals("3")) {
							// 戦闘用アイテム
							dir = "/item/2/";
						} else if (increaseItem.get("item_kind").toString().equals("4")) {
							// 建物
							dir = "/item/4/";
						} else if (increaseItem.get("item_kind").toString().equals("5")) {
							// その他
							dir = "/item/5/";
						}

						// The reward image is found with the same folder rules as the list rows,
						// including the "_1.png" variant for buildings, and failures are ignored.
						downloadFile = new File(getFilesDir() + dir + increaseItem.get("item_image").toString());
						if (increaseItem.get("item_kind").toString().equals("4")) {
							downloadFile = new File(getFilesDir() + dir + increaseItem.get("item_image").toString().replace(".png", "_1.png"));
						}
						Picasso.with(ItemOwnActivity.this).load(downloadFile).fit().centerInside().into(imageView);
					} catch (Exception e) {
					}

					dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});
					// The dialog is only shown here; the level is stored and the history written
					// right after, without waiting for the player to close it.
					dialog.show();

					// 満足度レベルを記録する
					editor.putInt("satisfactionLevel", level);
					// commit writes the preference before returning, so the stored level is up to
					// date before the next gift is checked.
					editor.commit();

					// Village history type "20" records the level-up together with the reward's
					// name.
					myojiSengoku2UserData.insertVillageHistory("村人の満足度レベルが" + level + "に上がり、" + increaseItem.get("item_name") + "を手に入れました！",
							"20");

				} else {
					// A level change without a reward still shows the new level, stores it and
					// logs it.
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(100)
							.message("伴侶はとても嬉しそうです。村人の満足度レベルが" + level + "に上がりました！")
							.positive("OK")
							.show();

					// 満足度レベルを記録する
					editor.putInt("satisfactionLevel", level);
					editor.commit();

					// This history entry uses the same type "20" as the reward case, without an
					// item name.
					myojiSengoku2UserData.insertVillageHistory("村人の満足度レベルが" + level + "に上がりました！",
							"20");
				}

				AudioManager am2 = (AudioManager)getSystemService(AUDIO_SERVICE);
				int ringerMode2 = am2.getRingerMode();
				// The second sound plays after any of the three outcome messages, again only when
				// music is "1".
				if (shortSound2 != null && settings.getString("music", "1").equals("1")) {
					shortSound2.start();
					shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// 終了音が終わった時に呼び出されるリスナ
						}
					});
				}

				// Reloads so the used gift's lower count shows, along with any reward item in the
				// list.
				getData();
			}
		} else if (requestCode == 116) {
			// 村人を追放するアイテムの場合
			if (which == 1) {
				// 商人に売る
				int itemId = Integer.parseInt(selectedItem.get("item_id").toString());
				Map item = myojiSengoku2Data.getItem(itemId);
				if (item.get("item_seller").toString().equals("9")) {
					// 商人と取引できないアイテムの場合
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(100)
							.message("このアイテムは売ることができません")
							.positive("OK")
							.show();
				} else {
					int price = Integer.parseInt(item.get("item_price").toString());
					int price2 = price / 10;
					// This sale confirmation comes back under code 101 like all the others.
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(101)
							.message(price2 + "稲で売ることができます。よろしいですか？")
							.positive("OK").showClose(true)
							.show();
				}
			} else if (which == 2) {
				// 市場に出品
				int itemId = Integer.parseInt(selectedItem.get("item_id").toString());
				Map item = myojiSengoku2Data.getItem(itemId);
				if (item.get("item_seller").toString().equals("9")) {
					// 商人と取引できないアイテムの場合
					MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
							.title(selectedItem.get("item_name").toString()).requestCode(100)
							.message("このアイテムは出品できません")
							.positive("OK")
							.show();
				} else {
					// The listing dialog for this group also hides the neutral button and closes
					// after the positive button is pressed.
					final Dialog dialog;
					dialog = new Dialog(ItemOwnActivity.this);
					dialog.setContentView(R.layout.item_dialog);
					// タイトル
					final FontSetTextView titleTextView = (FontSetTextView) dialog.findViewById(R.id.title);
					titleTextView.setText(selectedItem.get("item_name").toString());
					// 説明
					final FontSetTextView messageTextView = (FontSetTextView) dialog.findViewById(R.id.message);
					messageTextView.setText("何稲で出品しますか？\n稲数を入力してください");

					// 閉じるボタン
					final View close = dialog.findViewById(R.id.close_button);
					close.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});

					// Neutralボタン
					View neutral = dialog.findViewById(R.id.neutral_button);
					neutral.setVisibility(View.GONE);

					// Positiveボタン
					View positive = dialog.findViewById(R.id.positive_button);
					positive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The price is read from the same numText field as in every other
							// listing dialog.
							String price = ((EditText) dialog.findViewById(R.id.numText)).getText().toString();
							if (!StringUtil.isNumber(price) || price.length() == 0 || Integer.parseInt(price) < 1) {
								MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
										.title("お知らせ").requestCode(100)
										.message("1以上の数値を入力してください")
										.positive("OK")
										.show();
							} else {
								// アイテム出品 ------------------------
								AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
									String result = "";

									@Override
									protected void onPreExecute() {
										progressDialog = MyProgressFragment.newInstance("読み込み中…");
										progressDialog.show(ItemOwnActivity.this.getSupportFragmentManager(), "Tag");
									}

									@Override
									protected Void doInBackground(Void... params) {
										SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = pref.edit();
										try {

											// 出品用のURL
											String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/itemMarketPut.htm?";

											try {
												List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
												nameValuePairs.add(new BasicNameValuePair("itemId", selectedItem.get("item_id").toString()));
												nameValuePairs.add(new BasicNameValuePair("itemName", selectedItem.get("item_name").toString()));
												nameValuePairs.add(new BasicNameValuePair("itemText", selectedItem.get("item_text").toString()));
												nameValuePairs.add(new BasicNameValuePair("itemKind", selectedItem.get("item_kind").toString()));
												nameValuePairs.add(new BasicNameValuePair("price", price));
												nameValuePairs.add(new BasicNameValuePair("uuid", pref.getString(getText(R.string.uuid).toString(), "")));
												String query = URLEncodedUtils.format(nameValuePairs, "UTF-8");

												// HTTPリクエストを開始
												URL url2 = new URL(url + query);
												HttpURLConnection conn = (HttpURLConnection)url2.openConnection();
												try {
													// リクエストヘッダの付与
													conn.setRequestProperty("ClientName", "myojiAndroid");
													InputStream is = conn.getInputStream();
													InputStreamReader in = new InputStreamReader(is);
													StringBuilder builder = new StringBuilder();
													int bufSize = 1024;
													char[] buf = new char[bufSize];
													int len;
													try {
														while ((len = in.read(buf)) >= 0) {
															builder.append(buf, 0, len);
														}
													} finally {
														in.close();
													}

													result = builder.toString();
												} finally {
													conn.disconnect();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}

										} catch (Exception e) {
										}

										return null;
									}

									@Override
									protected void onPostExecute(Void result2) {
										try {
											if (progressDialog != null)
												progressDialog.cancel();

											// A result of "fail", "success" or anything else gives
											// the same three outcomes as in the other groups.
											if (result != null && result.length() != 0 && result.equals("fail")) {
												MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
														.title(selectedItem.get("item_name").toString()).requestCode(100)
														.message("出品できませんでした。再度お試しください。")
														.positive("OK")
														.show();
											} else if (result != null && result.length() != 0 && result.equals("success")) {
												MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
														.title(selectedItem.get("item_name").toString()).requestCode(103)
														.message("出品しました")
														.positive("OK")
														.show();
												// As in the gift branch, this reload runs before the
												// code 103 notice closes and removes the unit.
												getData();
											} else {
												MyDialogFragment dialogFragment = new MyDialogFragment.Builder(ItemOwnActivity.this)
														.title(selectedItem.get("item_name").toString()).requestCode(100)
														.message("出品できませんでした再度お試しください。")
														.positive("OK")
														.show();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								};
								task.execute();
								// アイテム出品 ここまで ------------------------
							}

							dialog.dismiss();
						}
					});

					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.show();
				}
			} else if (which == 0) {
				// 村人を追放する画面へ
				startActivity(new Intent(this, ExpelResidentListActivity.class));
				// Opening the expel screen does not use up the item here, and finish means the
				// player returns to the activity underneath rather than to this list.
				finish();
			}
		}
	}

	/**
	 * Gives every tab button the unselected background and then the given button the selected one;
	 * doing it in this order keeps exactly one tab highlighted however many times it is called.
	 */
	void changeButtonBackground(FontSetButton button) {
		// タブボタンの背景を変更
		findViewById(R.id.itemAllButton).setBackgroundResource(R.drawable.item_button_unselect);
		findViewById(R.id.itemHarvestButton).setBackgroundResource(R.drawable.item_button_unselect);
		findViewById(R.id.itemWeaponButton).setBackgroundResource(R.drawable.item_button_unselect);
		findViewById(R.id.itemBuildingButton).setBackgroundResource(R.drawable.item_button_unselect);
		findViewById(R.id.itemOtherButton).setBackgroundResource(R.drawable.item_button_unselect);

		// This must run after the reset above, or the reset would overwrite the highlight.
		button.setBackgroundResource(R.drawable.item_button_select);
	}
}
