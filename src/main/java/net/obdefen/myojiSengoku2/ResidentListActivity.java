/*
 * Shows the player's village households as a paged list of 100 rows per page, reading resident
 * rows from the user data and a surname rank from the surname data to pick a badge for each row.
 * The field page is shared by the list adapter, the row click listener and the next/previous
 * listeners. Each of them turns a visible position into an itemList index as position + (page - 1)
 * * 100. Tapping a row opens a list dialog with request code 111 that carries the row map. Its
 * result either shows a household composition dialog or launches another installed app, and it
 * offers a store page when the package lookup fails.
 */
package net.obdefen.myojiSengoku2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.widget.MyDialogFragment;
import net.obdefen.util.widget.MyListDialogFragment;

/**
 * Receives both plain dialog and list dialog results; only list dialog results with request code
 * 111 lead to any action here.
 */
public class ResidentListActivity extends TemplateGameMainActivity implements MyDialogFragment.Callback, MyListDialogFragment.Callback {
	/**
	 * One-based page number; page p shows itemList indices (p - 1) * 100 through p * 100 - 1, so
	 * page 3 covers indices 200 to 299.
	 */
	int page = 1;
	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;
	/**
	 * Resident rows as maps, read by the keys "own_flg", "myoji" and "population"; the list is
	 * loaded once in onCreate and paging only changes which slice is shown.
	 */
	List itemList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resident_list);

		// データ取得
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
		myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
		myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();
		// Must be loaded before the next button state and the adapter below, since both read its
		// size.
		itemList = myojiSengoku2UserData.getResident();

		// ボタン特定
		Button nextButton = (Button)findViewById(R.id.nextButton);
		// Next is enabled only when a second page exists: 100 rows fit on page 1 and disable it,
		// while 101 rows enable it.
		if(itemList.size() <= 100) {
			nextButton.setEnabled(false);
		} else {
			nextButton.setEnabled(true);
		}

		// 共有データ取得
		getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		// リスト表示
		ListView listView = (ListView) findViewById(R.id.listView);
		// Held in a final local so the anonymous adapter can inflate rows with it.
		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		listView.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A fresh row is inflated on every call and convertView is ignored, so each row
				// starts from the layout's own state, including the badge's initial visibility,
				// which the code below only ever sets to visible.
				convertView = layoutInflater.inflate(R.layout.resident_list_list, null);
				ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);
				TextView nameTextView = (TextView)convertView.findViewById(R.id.nameTextView);
				TextView descriptionTextView = (TextView)convertView.findViewById(R.id.descriptionTextView);
				ImageView rareImageView = (ImageView)convertView.findViewById(R.id.rareImageView);
				
				// Maps the on-screen position to the absolute index; on page 2, position 5 reads
				// itemList index 105.
				Map m = (Map)itemList.get(position + (page - 1) * 100);

				// Any exception here, such as a non-numeric own_flg or population, is swallowed
				// and the partly filled row is still returned.
				try {
					// An own_flg of 1 marks the player's own household; its image name is
					// "own_man" or "own_woman" plus the stored ownKind, picked by ownSex "0"
					// versus anything else, and looked up by name through getIdentifier.
					if(Integer.parseInt(m.get("own_flg").toString()) == 1) {
						// 画像変更
						String ownKind = myojiSengoku2UserData.getDefaults("ownKind");

						if(myojiSengoku2UserData.getDefaults("ownSex").equals("0")) {
							imageView.setImageResource(getResources().getIdentifier("own_man" + ownKind, "drawable", getPackageName()));
						} else {
							imageView.setImageResource(getResources().getIdentifier("own_woman" + ownKind, "drawable", getPackageName()));
						}
					} else {
						// 画像変更
						imageView.setImageResource(R.drawable.house);
					}

					// The surname is shown with the household suffix 家 appended.
					nameTextView.setText(m.get("myoji").toString() + "家");
					// Population is formatted with the default locale's grouping, so 12345 becomes
					// "12,345人" in a locale that groups with commas.
					descriptionTextView.setText(NumberFormat.getNumberInstance().format(Integer.parseInt(m.get("population").toString())) + "人");
					
					// 珍しい姓、大きな姓
					int myojjRank = myojiSengoku2Data.getMyojiByKanji(m.get("myoji").toString());
					// Rank 0 or above 50000 shows the rare badge, and a rank below 1000 shows the
					// large badge, so 60000 gives rare and 120 gives large; ranks from 1000 to
					// 50000 leave the badge as inflated.
					if(myojjRank == 0 || myojjRank > 50000) {
						rareImageView.setImageResource(R.drawable.rare_resident);
						rareImageView.setVisibility(View.VISIBLE);
					} else if(myojjRank < 1000) {
						rareImageView.setImageResource(R.drawable.large_resident);
						rareImageView.setVisibility(View.VISIBLE);
					}
				} catch(Exception e) {}
				
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				// Returns the absolute itemList index, so the click listener's id argument already
				// equals the adjusted position.
				return position + (page - 1) * 100;
			}
			
			@Override
			public Object getItem(int position) {
				return itemList.get(position + (page - 1) * 100);
			}
			
			@Override
			public int getCount() {
				// On the last, partial page only the remainder is shown: with 250 rows, page 3
				// gives 250 / 100 = 2, which equals page - 1, so the count is 50, while pages 1
				// and 2 give 100. An empty list gives 0 on page 1.
				if(itemList.size() / 100 == page - 1) return itemList.size() % 100;
				return 100;
			}
		});
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  //リスト項目がクリックされたら呼び出される
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Converts the visible position to the absolute index in the same way as the
            	// adapter.
            	position = position + (page - 1) * 100;
            	//データ取得
            	HashMap m = (HashMap)itemList.get(position);

            	Bundle bundle = new Bundle();
				bundle.putSerializable("m", m);

				MyListDialogFragment.Builder builder = new MyListDialogFragment.Builder(ResidentListActivity.this);
				// Request code 111 is the value onMyListDialogSucceeded checks to route the chosen
				// item.
				int key = 111;
				// Item order fixes the which index in the callback: 0 composition, 1 surname
				// origin, 2 family tree, 3 nearby shrines, 4 nearby temples, 5 compatibility.
				builder.title(m.get("myoji").toString()).requestCode(key).params(bundle).items("家の構成","家の由来は？","家系図を作る","付近の神社を探る","付近の寺を探る","気になるあの家との相性").negative("キャンセル").show();
            }
        });

		//使う要素を取得
		page = 1;
		// The title repeats the page number, and both paging listeners rewrite it in the same
		// format.
		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
		titleTextView.setText("村人一覧(P." + page + ") ※家をタップしてみて");

		int population = myojiSengoku2UserData.getPopulation();
		TextView populationTextView = (TextView)findViewById(R.id.populationTextView);
		// Shows the total population next to the number of distinct households, which is the row
		// count of itemList.
		populationTextView.setText("人口:" + population + "人 家の種類:" + itemList.size());
	
		// The listeners are instance field initializers, so they already exist when onCreate runs.
		nextButton.setOnClickListener(nextListener);
		Button previousButton = (Button)findViewById(R.id.previousButton);
		previousButton.setOnClickListener(previousListener);

		findViewById(R.id.menuMoveButton).setOnClickListener(menuMoveListener);
		findViewById(R.id.menuVillageDetailButton).setOnClickListener(menuVillageDetailListener);
		findViewById(R.id.menuRankingButton).setOnClickListener(menuRankingListener);
		findViewById(R.id.menuChargeButton).setOnClickListener(menuChargeListener);
		findViewById(R.id.menuVillageButton).setOnClickListener(menuVillageListener);
		findViewById(R.id.menuBbsButton).setOnClickListener(menuBbsListener);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	// 次ボタン
	View.OnClickListener nextListener = new View.OnClickListener() {
		// Paging only changes page and then asks the adapter to redraw, since getCount and getView
		// read page each time they are called.
		public void onClick(View v) {
			Button nextButton = (Button)findViewById(R.id.nextButton);
			Button previousButton = (Button)findViewById(R.id.previousButton);
			page++;
			// Next is disabled once no rows remain past this page; with 250 rows, moving to page 3
			// gives 250 <= 300 and disables it.
			if(itemList.size() <= page * 100) {
				nextButton.setEnabled(false);
			}

			previousButton.setEnabled(true);

			ListView listView = (ListView) findViewById(R.id.listView);
		    BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
			// Without this notify, the list would keep showing the old page's rows and count.
			adapter.notifyDataSetChanged();
		    // Scrolls back to the first row of the new page.
		    listView.setSelection(0);
		    
		    TextView titleTextView=(TextView)findViewById(R.id.titleTextView);
		    titleTextView.setText("村人一覧(P." + page + ") ※家をタップしてみて");
		}
	};
	// 前ボタン
	View.OnClickListener previousListener = new View.OnClickListener() {
		public void onClick(View v) {
			//使う要素を取得
			Button nextButton = (Button)findViewById(R.id.nextButton);
			Button previousButton = (Button)findViewById(R.id.previousButton);
			
			// Already on the first page, so there is nothing to step back to.
			if(page == 1) { 
				return;
			}
			page--;
			// Reaching page 1 disables previous, and a next page always exists after stepping
			// back, so next is re-enabled below.
			if(page == 1) {
				previousButton.setEnabled(false);
			}
			
			nextButton.setEnabled(true);

			ListView listView = (ListView) findViewById(R.id.listView);
		    BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
			adapter.notifyDataSetChanged();
		    listView.setSelection(0);
		    
		    TextView titleTextView=(TextView)findViewById(R.id.titleTextView);
		    titleTextView.setText("村人一覧(P." + page + ") ※家をタップしてみて");
		}
	};
	
	private void confirmMarketMyojiAndroid() {
		AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		ad.setTitle(R.string.myoji_android_not_installed);
		ad.setMessage(R.string.myoji_android_confirm_goto_market);
		ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiAndroid");
				Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(mIntent);
			}
		});
		ad.setNegativeButton(R.string.no, null);
		ad.create().show();
	}
	private void confirmMarketMyojiSengoku() {
		AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		ad.setTitle(R.string.myoji_sengoku_not_installed);
		ad.setMessage(R.string.myoji_sengoku_confirm_goto_market);
		ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSengoku");
				Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(mIntent);
			}
		});
		ad.setNegativeButton(R.string.no, null);
		ad.create().show();
	}
	private void confirmMarketMyojiYayoi() {
		AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		ad.setTitle(R.string.myoji_yayoi_not_installed);
		ad.setMessage(R.string.myoji_yayoi_confirm_goto_market);
		ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Uri uri = Uri.parse("market://details?id=net.myojiyurai.myojiYayoi");
				Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(mIntent);
			}
		});
		ad.setNegativeButton(R.string.no, null);
		ad.create().show();
	}
	private void confirmMarketMyojiOmikuji() {
		AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		ad.setTitle(R.string.myoji_omikuji_not_installed);
		ad.setMessage(R.string.myoji_omikuji_confirm_goto_market);
		ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiOmikuji");
				Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(mIntent);
			}
		});
		ad.setNegativeButton(R.string.no, null);
		ad.create().show();
	}
	private void confirmMarketMyojiChemistry() {
		AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		ad.setTitle(R.string.myoji_chemistry_not_installed);
		ad.setMessage(R.string.myoji_chemistry_confirm_goto_market);
		ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiChemistry");
				Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(mIntent);
			}
		});
		ad.setNegativeButton(R.string.no, null);
		ad.create().show();
	}
	private void confirmMarketMyojiSeat() {
		AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		ad.setTitle(R.string.myoji_seat_not_installed);
		ad.setMessage(R.string.myoji_seat_confirm_goto_market);
		ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSeat");
				Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(mIntent);
			}
		});
		ad.setNegativeButton(R.string.no, null);
		ad.create().show();
	}
	private void confirmMarketMyojiFamilyTree() {
		AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		ad.setTitle(R.string.myoji_family_tree_not_installed);
		ad.setMessage(R.string.myoji_family_tree_confirm_goto_market);
		ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiFamilyTree");
				Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(mIntent);
			}
		});
		ad.setNegativeButton(R.string.no, null);
		ad.create().show();
	}
	private void confirmMarketMyojiCelebrity() {
		AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		ad.setTitle(R.string.myoji_celebrity_not_installed);
		ad.setMessage(R.string.myoji_celebrity_confirm_goto_market);
		ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiCelebrity");
				Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(mIntent);
			}
		});
		ad.setNegativeButton(R.string.no, null);
		ad.create().show();
	}
	private void confirmMarketJinja() {
		// Unlike the surname app prompts, this dialog and the temple one below use the activity
		// context without the MyDialogTheme wrapper.
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.jinja_not_installed);
		ad.setMessage(R.string.jinja_confirm_goto_market);
		ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Uri uri = Uri.parse("market://details?id=net.jinja_bukkaku.jinja");
				Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(mIntent);
			}
		});
		ad.setNegativeButton(R.string.no, null);
		ad.create().show();
	}
	private void confirmMarketOtera() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.otera_not_installed);
		ad.setMessage(R.string.otera_confirm_goto_market);
		ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Uri uri = Uri.parse("market://details?id=net.jinja_bukkaku.otera");
				Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(mIntent);
			}
		});
		ad.setNegativeButton(R.string.no, null);
		ad.create().show();
	}

	/**
	 * Only forwards to the superclass and adds no handling for plain dialog results.
	 */
	public void onMyDialogSucceeded(int requestCode, int which, Bundle bundle) {
		super.onMyDialogSucceeded(requestCode, which, bundle);
	}

	public void onMyDialogCancelled(int requestCode, Bundle bundle) {
    }
	
	@Override
	public void onMyListDialogSucceeded(int requestCode, int which, Bundle bundle) {
		super.onMyListDialogSucceeded(requestCode, which, bundle);

		//画面遷移コード
		if(requestCode == 111) {
			// 決定データの取得
			HashMap m = (HashMap)bundle.get("m");
			// Item 0 builds a custom dialog that lists how members joined the chosen household.
			if(which == 0) {
				// Density converts the 6 dp divider height into pixels; at density 2.0 it becomes
				// 12 px.
				float px = getResources().getDisplayMetrics().density;

				// This local list holds only the rows for the chosen surname and shadows the field
				// that holds all households.
				List itemList = myojiSengoku2UserData.getResident(m.get("myoji").toString());


				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.spouse_dialog);

				// タイトル
				FontSetTextView titleTextView = (FontSetTextView)dialog.findViewById(R.id.title);
				titleTextView.setText(m.get("myoji").toString() + "家の構成");

				// リスト表示
				ListView listView = (ListView) dialog.findViewById(R.id.listView);
				listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null));
				listView.setDividerHeight((int)(6 * px));
				final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				// A final copy so the anonymous adapter can read the per-surname list.
				final List finalItemList = itemList;
				listView.setAdapter(new BaseAdapter() {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// レイアウト適用
						convertView = layoutInflater.inflate(R.layout.village_history_list, null);

						// ビュー取得
						TextView nameTextView = (TextView)convertView.findViewById(R.id.nameTextView);
						TextView descriptionTextView = (TextView)convertView.findViewById(R.id.descriptionTextView);
						
						// データ取得
						Map m = (Map)finalItemList.get(position);

						// comming_kind is compared as a String with codes 1 to 7, each adding a
						// join reason after the count; a value outside these codes leaves the name
						// text as inflated.
						if(m.get("comming_kind").equals("1")) {
							nameTextView.setText(m.get("population").toString() + "人：ゲームスタート");
						} else if(m.get("comming_kind").equals("2")) {
							nameTextView.setText(m.get("population").toString() + "人：結婚");
						} else if(m.get("comming_kind").equals("3")) {
							nameTextView.setText(m.get("population").toString() + "人：こども");
						} else if(m.get("comming_kind").equals("4")) {
							nameTextView.setText(m.get("population").toString() + "人：隣村から");
						} else if(m.get("comming_kind").equals("5")) {
							nameTextView.setText(m.get("population").toString() + "人：戦いで仲間に");
						} else if(m.get("comming_kind").equals("6")) {
							nameTextView.setText(m.get("population").toString() + "人：反乱");
						} else if(m.get("comming_kind").equals("7")) {
							nameTextView.setText(m.get("population").toString() + "人：戦いに敗れる");
						}
						
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
						// The date is parsed as a double and truncated to milliseconds since the
						// epoch, so a stored decimal form also works; 0 means unknown and shows a
						// dash.
						long msec = (long)Double.parseDouble(m.get("comming_date").toString());
						Date date = new Date(msec);
						if(msec == 0) {
							descriptionTextView.setText("日付:―");
						} else {
							descriptionTextView.setText("日付:" + sdf.format(date));
						}
						
						return convertView;
					}
					
					@Override
					public Object getItem(int position) {
						return finalItemList.get(position);
					}
					
					@Override
					public int getCount() {
						return finalItemList.size();
					}
					
					@Override
					public long getItemId(int position) {
						return position;
					}
				});

				// 閉じるボタン
				dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Clears the inherited isEvent flag when the dialog is closed with its
						// button.
						isEvent = false;
					}
				});

				// A color value of 0 is fully transparent, so only the dialog layout's own
				// background is visible.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				dialog.show();



			} else if(which == 1) {
				// Item 1 opens the surname origin app, passing the surname so it can show that
				// search result directly.
				String myoji = m.get("myoji").toString();
				
				PackageManager pm = getPackageManager();
				// getApplicationInfo throws NameNotFoundException when the package is absent,
				// which routes to the store prompt instead of a launch.
				try {
					// パッケージ情報が取得できないならActivityは起動しない
					pm.getApplicationInfo("net.obdefen.myojiAndroid", 0);
					// 苗字由来Activityを新しいタスクで実行する
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					// For an empty surname, the package's launch intent replaces the one built
					// above, so the task flags set earlier apply only to the search branch.
					if(myoji == null || myoji.length() == 0) {
						intent = pm.getLaunchIntentForPackage("net.obdefen.myojiAndroid");
					} else {
						intent.setClassName("net.obdefen.myojiAndroid", "net.obdefen.myojiAndroid.SearchResultActivity");
						// The surname goes in the "myojiKanji" extra along with eval set to false
						// for the target activity.
						intent.putExtra("myojiKanji", myoji);
						intent.putExtra("eval", false);
					}
					startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					confirmMarketMyojiAndroid();
				}
			} else if(which == 2) {
				// Item 2 starts the family tree app's TopActivity by explicit class name in a new
				// task, without passing the surname.
				try {
					// パッケージ情報が取得できないならActivityは起動しない
					getPackageManager().getApplicationInfo("net.obdefen.myojiFamilyTree", 0);
					// 家系図Activityを新しいタスクで実行する
					Intent intent = new Intent();
					intent.setClassName("net.obdefen.myojiFamilyTree", "net.obdefen.myojiFamilyTree.TopActivity");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					confirmMarketMyojiFamilyTree();
				}
			} else if(which == 3) {
				PackageManager pm = getPackageManager();
				try {
					// パッケージ情報が取得できないならActivityは起動しない
					pm.getApplicationInfo("net.jinja_bukkaku.jinja", 0);
					// Shrine and temple apps are started through their package launch intents, and
					// the flags are added after the lookup.
					Intent intent = pm.getLaunchIntentForPackage("net.jinja_bukkaku.jinja");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					confirmMarketJinja();
				}
			} else if(which == 4) {
				PackageManager pm = getPackageManager();
				try {
					// パッケージ情報が取得できないならActivityは起動しない
		        	pm.getApplicationInfo("net.jinja_bukkaku.otera", 0);
					Intent intent = pm.getLaunchIntentForPackage("net.jinja_bukkaku.otera");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					confirmMarketOtera();
				}
			} else if(which == 5) {
				// Item 5 opens the compatibility app's TopActivity in a new task, also without
				// passing the surname.
				try {
					// パッケージ情報が取得できないならActivityは起動しない
					getPackageManager().getApplicationInfo("net.obdefen.myojiChemistry", 0);
					// 相性Activityを新しいタスクで実行する
					Intent intent = new Intent();
					intent.setClassName("net.obdefen.myojiChemistry", "net.obdefen.myojiChemistry.TopActivity");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					confirmMarketMyojiChemistry();
				}
			}
		}
    }

	/**
	 * Cancelling the list dialog needs no action here.
	 */
	@Override
	public void onMyListDialogCancelled(int requestCode, Bundle bundle) {
		
	}
}
