/*
 * Registers a new player: the screen collects a village name, nickname, spouse name, two portrait
 * choices and a country picked on a zoomable map, then sends part of this to a server on a
 * background thread. Pressing register validates the inputs, shows a progress fragment and starts
 * a Thread on this activity's run(), which calls doRegist for an HTTP GET and stores the reply in
 * registResult before signalling the handler. The handler runs on the main thread, shows the
 * outcome and, on "success", writes preferences and the first user-database rows. The input fields
 * are shared state: UI listeners write them, and both the worker thread and the handler read them.
 * Confirming the completion dialog (request code 101) sets tutorial flags and opens
 * VillageActivity.
 */
package net.obdefen.myojiSengoku2;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.MyDialogFragment;
import net.obdefen.util.widget.MyProgressFragment;

/**
 * Acts as its own Runnable, so the registration request runs on a separate Thread. It is also the
 * MyDialogFragment callback, so dialog buttons drive navigation by request code: 100 marks notices
 * that need no follow-up and 101 marks the completion dialog.
 */
public class UserRegistActivity extends TemplateActivity implements Runnable,
		MyDialogFragment.Callback {

	/**
	 * Raw server reply from doRegist, written on the worker thread and read by the handler after
	 * the message arrives. Null means the request threw. "success", "fail" and "mailaddress-error"
	 * are the values the handler tells apart.
	 */
	String registResult;

	// データベース
	SQLiteDatabase myojiSengoku2DataDb;
	/**
	 * Game data; the map dialog lists selectable countries from it and the success path looks up
	 * the chosen country's name in it.
	 */
	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2UserDataDb;
	/**
	 * Per-user store that receives the defaults, resident, history, country and mission rows after
	 * a successful registration.
	 */
	MyojiSengoku2UserData myojiSengoku2UserData;

	// 入力項目関連
	String uuid = "";
	/**
	 * These text fields are copied from the edit boxes on each press of the register button and
	 * then read by doRegist and the handler, so they hold the values of the latest attempt.
	 */
	String myoji = "";
	String nickname = "";

	/**
	 * The spouse name is required by the register button and stored locally on success, but it is
	 * not among the request parameters.
	 */
	String spouseName = "";
	/**
	 * Holds the country_id of the last castle tapped on the map, and stays empty until one is
	 * tapped. The register button refuses to proceed while it is empty, which lets the handler
	 * parse it as an int.
	 */
	String country = "";
	/**
	 * Kind and sex codes from the portrait lists: kind is 1 to 5 within each group of five
	 * pictures, and sex is "0" for the first five entries and "1" for the last five. The defaults
	 * match the images onCreate shows first: own_man1 (kind 1, sex 0) and spouse_woman1 (kind 1,
	 * sex 1).
	 */
	String ownKind = "1";
	String ownSex = "0";
	String spouseKind = "1";
	String spouseSex = "1";
	/**
	 * Shown when the request starts and cancelled first thing in handleMessage.
	 */
	private MyProgressFragment progressDialog;

	/**
	 * Index 0 holds an empty string, so positions 1 to 47 map one-based numbers to the 47 names.
	 */
	private String[] prefectureStrings = { "", "北海道", "青森県", "岩手県",
			"宮城県", "秋田県", "山形県", "福島県",
			"茨城県", "栃木県", "群馬県", "埼玉県",
			"千葉県", "東京都", "神奈川県", "新潟県",
			"富山県", "石川県", "福井県", "山梨県",
			"長野県", "岐阜県", "静岡県", "愛知県",
			"三重県", "滋賀県", "京都府", "大阪府",
			"兵庫県", "奈良県", "和歌山県", "鳥取県",
			"島根県", "岡山県", "広島県", "山口県",
			"徳島県", "香川県", "愛媛県", "高知県",
			"福岡県", "佐賀県", "長崎県", "熊本県",
			"大分県", "宮崎県", "鹿児島県", "沖縄県" };

	/**
	 * Built with the no-argument constructor while the activity is being constructed on the main
	 * thread, so handleMessage runs on the main thread. That is where dialogs and preferences are
	 * touched, even though the message is sent from the worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
        public void handleMessage(Message msg) {

			// Dismissed before any branch so the progress overlay does not stay on top of the
			// result dialog.
			progressDialog.cancel();

			// A null reply (doRegist caught an exception), an empty reply and "fail" all lead to
			// the same retry notice.
			if (registResult==null || registResult.length()==0 || registResult.equals("fail")) {

				new MyDialogFragment.Builder(UserRegistActivity.this)
						.title("お知らせ")
						.message("登録できませんでした。再度お試しください。")
						.requestCode(100).positive("OK")
						.show();

			} else if (registResult.equals("mailaddress-error")) {

				// This branch adds a cancel button. Both buttons carry request code 100, which the
				// dialog callbacks ignore, so the user stays on the form and can try again.
				new MyDialogFragment.Builder(UserRegistActivity.this)
						.title("お知らせ")
						.message("登録できませんでした。再度お試しください。")
						.requestCode(100).positive("OK").negative("キャンセル")
						.show();

			} else if (registResult.equals("success")) {
				// Success path. The preference edits below are only staged; they are written at
				// commit, after the user-database rows have been inserted.
				SharedPreferences.Editor editor = getSharedPreferences(getText(
						R.string.prefs_name).toString(), Context.MODE_PRIVATE)
						.edit();

				editor.putString("uuid", uuid);
				// parseInt does not see an empty string here because the register button starts no
				// request while country is empty.
				editor.putInt("country", Integer.parseInt(country));
				editor.putString("myoji", myoji);
				editor.putString("nickname", nickname);
				// Key-value defaults: the two portrait choices, the spouse name, and an initial
				// officeRank of "0".
				myojiSengoku2UserData
						.insertDefaults("ownKind", ownKind);
				myojiSengoku2UserData
						.insertDefaults("ownSex", ownSex);
				myojiSengoku2UserData
						.insertDefaults("spouseKind", spouseKind);
				myojiSengoku2UserData
						.insertDefaults("spouseSex", spouseSex);
				myojiSengoku2UserData
						.insertDefaults("spouseName", spouseName);
				myojiSengoku2UserData
						.insertDefaults("officeRank", "0");
				// Sets the starting point balance to 800, the same amount recorded in the history
				// row below.
				IneCrypt.setInePoints(UserRegistActivity.this, 800L);
				// Adds the first resident record, using the village name entered on the form.
				myojiSengoku2UserData.insertResident(
						myoji, 2, "1", "0", "1");

				// Logs the 800-point grant with the same amount twice in the numeric arguments, so
				// the history agrees with the balance just set.
				myojiSengoku2UserData.insertIneUseHistory(
						"2", "チュートリアル特典", "", "ine1.png", 800L, 800L);

				// The village history gets its first entry: the village name followed by a fixed
				// suffix.
				myojiSengoku2UserData.insertVillageHistory(
						myoji + "村が作られました", "1");
				// Uses the same id that was sent to the server. It was taken from a row returned
				// by getCountries, so the lookup finds the country_name to copy into the user
				// store.
				Map<String, Object> countryData = myojiSengoku2Data
						.getCountry(Integer.parseInt(country));
				myojiSengoku2UserData.insertCountry(
						Integer.parseInt(country),
						countryData.get("country_name").toString(), "1", 1);

				// commit writes synchronously, so uuid, country, village name and nickname are
				// stored before the completion dialog appears.
				editor.commit();

				// 登録時点で完了扱いにするミッション
				for (int i = 0; i < 2; i++) {
					// The loop runs twice, so mission 11 is advanced two times at registration;
					// mission 12 below is advanced once.
					myojiSengoku2UserData
							.updateMission(11);
				}

				myojiSengoku2UserData
						.updateMission(12);

				// Request code 101 routes OK to onMyDialogSucceeded (tutorial start) and cancel to
				// onMyDialogCancelled (finish).
				new MyDialogFragment.Builder(UserRegistActivity.this)
						.title("村登録完了").message("登録完了しました")
						.requestCode(101).positive("OK").show();

			} else {

				// Any other reply text gets the generic retry notice.
				new MyDialogFragment.Builder(UserRegistActivity.this)
						.title("お知らせ")
						.message("登録できませんでした。再度お試しください。").requestCode(100)
						.positive("OK").show();
			}

		}
	};

	/**
	 * 画面立ち上げ時に呼ばれる
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires the four buttons, the two portrait pickers and the country map, then opens both
		// databases. The map dialog only reads game data on later taps, so opening the databases
		// last still precedes any use.
		super.onCreate(savedInstanceState);

		// レイアウトファイルを指定する

		setContentView(R.layout.user_regist);

		// ボタンコントロールの設定
		Button registButton = (Button) findViewById(R.id.registButton);
		// Reads the form, validates it and starts the background request.
		registButton.setOnClickListener(registListener);

		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(cancelListener);

		Button privacyButton = (Button) findViewById(R.id.privacyButton);
		privacyButton.setOnClickListener(privacyListener);

		Button termsButton = (Button) findViewById(R.id.termsButton);
		termsButton.setOnClickListener(termsListener);

		// 自分画像
		ImageButton ownButton = (ImageButton) findViewById(R.id.ownButton);
		// The initial picture matches the default ownKind "1" and ownSex "0", so registering
		// without opening the picker sends consistent values.
		ownButton.setImageResource(R.drawable.own_man1);
		ownButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A fresh Dialog, list and adapter are built on every tap; only the ownKind and
				// ownSex fields and the button image persist between openings.
				final Dialog dialog = new Dialog(UserRegistActivity.this);
				dialog.setContentView(R.layout.spouse_dialog);
				FontSetTextView title = (FontSetTextView) dialog
						.findViewById(R.id.title);
				// Sets the dialog's title text; the spouse picker reuses the same layout without
				// setting this title.
				title.setText("自分の顔を選択");

				// リスト
				final ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

				// Ten entries follow: five male pictures, then five female. The click handler
				// derives kind and sex from list position, so this order matters.
				HashMap<String, Object> item1 = new HashMap<String, Object>();
				item1.put("name", "男1");
				item1.put("image", R.drawable.own_man1);
				items.add(item1);

				HashMap<String, Object> item2 = new HashMap<String, Object>();
				item2.put("name", "男2");
				item2.put("image", R.drawable.own_man2);
				items.add(item2);

				HashMap<String, Object> item3 = new HashMap<String, Object>();
				item3.put("name", "男3");
				item3.put("image", R.drawable.own_man3);
				items.add(item3);

				HashMap<String, Object> item4 = new HashMap<String, Object>();
				item4.put("name", "男4");
				item4.put("image", R.drawable.own_man4);
				items.add(item4);

				HashMap<String, Object> item5 = new HashMap<String, Object>();
				item5.put("name", "男5");
				item5.put("image", R.drawable.own_man5);
				items.add(item5);

				HashMap<String, Object> item6 = new HashMap<String, Object>();
				item6.put("name", "女1");
				item6.put("image", R.drawable.own_woman1);
				items.add(item6);

				HashMap<String, Object> item7 = new HashMap<String, Object>();
				item7.put("name", "女2");
				item7.put("image", R.drawable.own_woman2);
				items.add(item7);

				HashMap<String, Object> item8 = new HashMap<String, Object>();
				item8.put("name", "女3");
				item8.put("image", R.drawable.own_woman3);
				items.add(item8);

				HashMap<String, Object> item9 = new HashMap<String, Object>();
				item9.put("name", "女4");
				item9.put("image", R.drawable.own_woman4);
				items.add(item9);

				HashMap<String, Object> item10 = new HashMap<String, Object>();
				item10.put("name", "女5");
				item10.put("image", R.drawable.own_woman5);
				items.add(item10);

				ListView listView = (ListView) dialog
						.findViewById(R.id.listView);

				// Shared by every getView call of the adapter below to build rows.
				final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				listView.setAdapter(new BaseAdapter() {
					@Override
                    public View getView(int position, View convertView,
							ViewGroup parent) {

						View inflatedView;
						ImageView imageView;
						FontSetTextView textView;

						// Inflates a new row for every position and ignores convertView; with only
						// ten short rows, recycling is not needed.
						inflatedView = layoutInflater.inflate(
								R.layout.spouse_dialog_list, null);
						imageView = (ImageView) inflatedView
								.findViewById(R.id.imageView);
						textView = (FontSetTextView) inflatedView
								.findViewById(R.id.textView);

						Map<String, Object> item;
						item = (Map<String, Object>) items.get(position);
						try {
							// The resource id was stored as an Integer and is turned back into an
							// int via toString and parseInt. Any exception is swallowed, leaving
							// that row's image or label unset.
							imageView.setImageResource((Integer) (Integer
									.parseInt(item.get("image").toString())));
							textView.setText(item.get("name").toString());
						} catch (Exception e) {
						}

						return inflatedView;
					}

					@Override
                    public Object getItem(int position) {
						return items.get(position);
					}

					@Override
                    public int getCount() {
						return items.size();
					}

					@Override
                    public long getItemId(int position) {
						// Row id equals position; the click handler reads the item by position as
						// well.
						return position;
					}
				});

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@SuppressWarnings("unchecked")
					@Override
                    public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Map<String, Object> item = (Map<String, Object>) items
								.get(position);
						ImageButton ownButton = (ImageButton) findViewById(R.id.ownButton);
						ownButton.setImageResource((Integer) (Integer
								.parseInt(item.get("image").toString())));

						// Example: tapping position 7 ("女3") gives 7 % 5 + 1 = 3, so ownKind "3",
						// and position >= 5 gives ownSex "1". Position 2 gives kind "3" and sex
						// "0".
						ownKind = Integer.toString(position % 5 + 1);
						if (position >= 5) {
							ownSex = "1";
						} else {
							ownSex = "0";
						}

						// Dismissing here closes the picker right after a choice; the close button
						// dismisses without changing anything.
						dialog.dismiss();
					}
				});

				dialog.findViewById(R.id.close_button).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}
						});

				// 透明な背景にする
				dialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));

				dialog.show();
			}
		});

		// 伴侶画像
		ImageButton spouseButton = (ImageButton) findViewById(R.id.spouseButton);
		// The initial picture is spouse_woman1, the entry at position 5, which yields kind "1" and
		// sex "1", the defaults of spouseKind and spouseSex.
		spouseButton.setImageResource(R.drawable.spouse_woman1);
		spouseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final Dialog dialog = new Dialog(UserRegistActivity.this);
				// Same dialog layout as the own-portrait picker, but no title text is set here.
				dialog.setContentView(R.layout.spouse_dialog);

				// リスト
				final ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

				// Same ordering rule as the other picker: five male types, then the same five
				// types as female, so position % 5 picks the type and position >= 5 picks the sex.
				HashMap<String, Object> item1 = new HashMap<String, Object>();
				item1.put("name", "子だくさん系(男)");
				item1.put("image", R.drawable.spouse_man1);
				items.add(item1);

				HashMap<String, Object> item2 = new HashMap<String, Object>();
				item2.put("name", "働き者系(男)");
				item2.put("image", R.drawable.spouse_man2);
				items.add(item2);

				HashMap<String, Object> item3 = new HashMap<String, Object>();
				item3.put("name", "頭脳系(男)");
				item3.put("image", R.drawable.spouse_man3);
				items.add(item3);

				HashMap<String, Object> item4 = new HashMap<String, Object>();
				item4.put("name", "やさしい系(男)");
				item4.put("image", R.drawable.spouse_man4);
				items.add(item4);

				HashMap<String, Object> item5 = new HashMap<String, Object>();
				item5.put("name", "力持ち系(男)");
				item5.put("image", R.drawable.spouse_man5);
				items.add(item5);

				HashMap<String, Object> item6 = new HashMap<String, Object>();
				item6.put("name", "子だくさん系(女)");
				item6.put("image", R.drawable.spouse_woman1);
				items.add(item6);

				HashMap<String, Object> item7 = new HashMap<String, Object>();
				item7.put("name", "働き者系(女)");
				item7.put("image", R.drawable.spouse_woman2);
				items.add(item7);

				HashMap<String, Object> item8 = new HashMap<String, Object>();
				item8.put("name", "頭脳系(女)");
				item8.put("image", R.drawable.spouse_woman3);
				items.add(item8);

				HashMap<String, Object> item9 = new HashMap<String, Object>();
				item9.put("name", "やさしい系(女)");
				item9.put("image", R.drawable.spouse_woman4);
				items.add(item9);

				HashMap<String, Object> item10 = new HashMap<String, Object>();
				item10.put("name", "力持ち系(女)");
				item10.put("image", R.drawable.spouse_woman5);
				items.add(item10);

				ListView listView = (ListView) dialog
						.findViewById(R.id.listView);

				final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				listView.setAdapter(new BaseAdapter() {
					@Override
                    public View getView(int position, View convertView,
							ViewGroup parent) {

						View inflatedView;
						ImageView imageView;
						FontSetTextView textView;

						inflatedView = layoutInflater.inflate(
								R.layout.spouse_dialog_list, null);
						imageView = (ImageView) inflatedView
								.findViewById(R.id.imageView);
						textView = (FontSetTextView) inflatedView
								.findViewById(R.id.textView);

						Map<String, Object> item;
						item = (Map<String, Object>) items.get(position);
						try {
							imageView.setImageResource((Integer) (Integer
									.parseInt(item.get("image").toString())));
							textView.setText(item.get("name").toString());
						} catch (Exception e) {
						}

						return inflatedView;
					}

					@Override
                    public Object getItem(int position) {
						return items.get(position);
					}

					@Override
                    public int getCount() {
						return items.size();
					}

					@Override
                    public long getItemId(int position) {
						return position;
					}
				});

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@SuppressWarnings("unchecked")
					@Override
                    public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Map<String, Object> item = (Map<String, Object>) items
								.get(position);
						ImageButton spouseButton = (ImageButton) findViewById(R.id.spouseButton);
						spouseButton.setImageResource((Integer) (Integer
								.parseInt(item.get("image").toString())));

						// Example: position 3 ("やさしい系(男)") gives spouseKind "4" and spouseSex "0";
						// position 9 gives kind "5" and sex "1".
						spouseKind = Integer.toString(position % 5 + 1);
						if (position >= 5) {
							spouseSex = "1";
						} else {
							spouseSex = "0";
						}

						dialog.dismiss();
					}
				});

				dialog.findViewById(R.id.close_button).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}
						});

				// 透明な背景にする
				dialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));

				dialog.show();

			}
		});

		// 国選択ダイアログ
		findViewById(R.id.countryText).setOnClickListener(new View.OnClickListener() {
				// Opens a map of the countries. Tapping a castle button records the country and
				// shows its name and a flag; the positive button copies the shown name into
				// countryText. Pinch gestures rescale the map.
				public void onClick(View view) {

					// ダイアログを作成
					final Dialog dialog = new Dialog(UserRegistActivity.this) {
						// super runs first so the castle buttons and dialog buttons still receive
						// taps, then the same event goes to the pinch detector. The return value
						// is false whatever super returned.
						@Override
						public boolean dispatchTouchEvent(MotionEvent ev) {
							super.dispatchTouchEvent(ev);

							// mScaleDetector is assigned later in this same onClick, before the
							// dialog can deliver any touch. Each opening replaces it with a
							// detector bound to the new dialog.
							mScaleDetector.onTouchEvent(ev);

							return false;
						}
					};
					dialog.setContentView(R.layout.map_dialog);
					dialog.setTitle("国を選択");

					ImageView mapImageView = (ImageView) dialog.findViewById(R.id.mapImageView);
					// Picasso loads the map drawable into the image view asynchronously.
					Picasso.with(UserRegistActivity.this).load(R.drawable.map_japan).into(mapImageView);

					// 国ごとのボタンを配置
					final FrameLayout mapFrameLayout = (FrameLayout) dialog.findViewById(R.id.mapFrameLayout);

        			// Castle coordinates and button size are in dp and multiplied by this to get
        			// pixels.
        			float fDensity = getResources().getDisplayMetrics().density;
					int castleX;
					int castleY;

					// Only the countries returned for argument 1 get buttons; country can only be
					// set from one of these rows.
					List<Map<String, Object>> countryList = myojiSengoku2Data
							.getCountries(1);
					for (final Map<String, Object> countryMap : countryList) {
						Button castleButton = new Button(UserRegistActivity.this);
						castleButton.setBackgroundResource(R.drawable.map_icon1);
						// 32 dp square, for example 64 px at density 2.0.
						int size = (int) (32 * fDensity);
        				FrameLayout.LayoutParams params
        					= new FrameLayout.LayoutParams(size, size);
        				// Top-left gravity makes the margins act as x/y offsets from the layout's
        				// corner.
        				params.gravity = Gravity.TOP | Gravity.LEFT;
        				// Example: castle_x 100 and castle_y 40 at density 2.0 give left and top
        				// margins of 200 px and 80 px. The cast truncates fractional pixels.
        				castleX = (int) (Integer.parseInt(countryMap.get("castle_x").toString())*fDensity);
        				castleY = (int) (Integer.parseInt(countryMap.get("castle_y").toString())*fDensity);
        				params.setMargins(castleX, castleY, 0, 0);
        				castleButton.setLayoutParams(params);

        				castleButton.setOnClickListener(new View.OnClickListener() {
        					public void onClick(View view) {
        						// 選択した国に旗を表示
        						country = countryMap.get("country_id").toString();
        						// Shows the tapped country's name; the positive button later reads
        						// this text back.
        						FontSetTextView mapMessage = (FontSetTextView) dialog.findViewById(R.id.message);
        						mapMessage.setText(countryMap.get("country_name").toString());

        						// Clears the compound drawable of every Button child, then sets
        						// the flag on the tapped one, so one flag shows at a time. The map
        						// ImageView is not a Button and is left alone.
        						int count = mapFrameLayout.getChildCount();
        						for (int i=0; i<count; i++) {
        							View view2 = mapFrameLayout.getChildAt(i);
        							if (view2 instanceof Button) {
        								Button button = (Button)view2;
        								button.setCompoundDrawablesWithIntrinsicBounds(
        										0, 0, 0, 0);
        							}
        						}
								// The flag is drawn on the right side of the tapped button.
								castleButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.flag1,0);

        					}
        				});
        				// Buttons are added after the map image, so they draw on top of it.
        				mapFrameLayout.addView(castleButton);

					}

					// 初期縮尺を設定
					ObjectAnimator propertyValuesHolderAnimation = ObjectAnimator
							.ofPropertyValuesHolder(mapFrameLayout,
										  PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.0f/mScale),
										  PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.0f/mScale),
										  PropertyValuesHolder.ofFloat("pivotX", 0.0f, 0.0f),
										  PropertyValuesHolder.ofFloat("pivotY", 0.0f, 0.0f));
					// Zero duration applies the scale at once: from 1.0 to 1/mScale, pivoting on
					// the top-left so castle offsets scale with the map. With the first value of
					// mScale, 2.5, the map shows at 0.4.
					propertyValuesHolderAnimation.setDuration(0);
					propertyValuesHolderAnimation.start();

					dialog.findViewById(R.id.positive_button).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// Copies the displayed name into countryText; the local
									// variable shadows the country field, which keeps the id set
									// by the castle tap. If no castle was tapped, the text copied
									// is whatever the message view already held.
									FontSetTextView message = (FontSetTextView) dialog.findViewById(R.id.message);
									String country = message.getText().toString();
									EditText countryText = (EditText) findViewById(R.id.countryText);
									countryText.setText(country);
									dialog.dismiss();
								}
							});

					// Closes without touching countryText. Any country id already set by a castle
					// tap stays in the field.
					dialog.findViewById(R.id.close_button).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									dialog.dismiss();
								}
							});

					// 透明な背景にする
					dialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));

					// Shown before the detector is assigned below, which still happens within this
					// click.
					dialog.show();

					// 500ms間隔で3回まで実行する
					final Handler handler = new Handler();
					Runnable r = new Runnable() {
						private int count = 0;

						@Override
                        public void run() {
							count++;

							if (count>3) {
								return;
							}

							Map<String, Object> countryMap = myojiSengoku2Data.getCountry(40);
							int castleX;
							int castleY;
							castleX = Integer.parseInt(countryMap.get("castle_x").toString());
							castleY = Integer.parseInt(countryMap.get("castle_y").toString());

		        			float fDensity = getResources().getDisplayMetrics().density;

							handler.postDelayed(this, 500);
						}

					};
					handler.post(r);

					// ズーム設定
					mScaleDetector = new ScaleGestureDetector(
							UserRegistActivity.this,
							new ScaleGestureDetector.SimpleOnScaleGestureListener() {
								@Override
								public boolean onScale(ScaleGestureDetector detector) {
									// mScale is the inverse of the displayed scale and persists
									// across dialog openings within this activity. Spreading
									// fingers gives a factor above 1, which lowers mScale and
									// enlarges the map. Example: mScale 2.5 and factor 1.2 give
									// 2.3, so the scale animates from 0.4 to about 0.435.
									float mInitPos = 1.0f - detector.getScaleFactor() ;
									float mInitPosPrev = mScale;
							        mScale += mInitPos;
							        // Clamping keeps mScale within 1.0 to 2.5, so the map scale
							        // stays between 0.4 and 1.0.
							        if (mScale < 1.0f) {
										mScale = 1.0f;
									}
									if (mScale > 2.5f) {
										mScale = 2.5f;
									}

									// Looked up from the dialog at gesture time rather than
									// captured, using the view of the dialog this detector was
									// built for.
									FrameLayout mapFrameLayout = (FrameLayout) dialog.findViewById(R.id.mapFrameLayout);
									ObjectAnimator propertyValuesHolderAnimation = ObjectAnimator
											.ofPropertyValuesHolder(mapFrameLayout,
															  PropertyValuesHolder.ofFloat("scaleX", 1/mInitPosPrev, 1/mScale),
															  PropertyValuesHolder.ofFloat("scaleY", 1/mInitPosPrev, 1/mScale),
															  PropertyValuesHolder.ofFloat("pivotX", 0.0f, 0.0f),
															  PropertyValuesHolder.ofFloat("pivotY", 0.0f, 0.0f));
									// Zero duration starts from the previous scale and jumps
									// straight to the new one.
									propertyValuesHolderAnimation.setDuration(0);
									propertyValuesHolderAnimation.start();

									// Returning true makes the detector treat this event as
									// handled, so the next scale factor is measured relative to it
									// rather than to the gesture start.
									return true;
								}
							});

				}
			});
		// データベースの準備
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources()
				.getAssets());
		// Both stores are singletons obtained with the asset manager, and a readable database is
		// opened on each.
		myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this,
				getResources().getAssets());
		myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

        // Created with a listener whose onDown and onDoubleTap return true.
        gestureDetector = new GestureDetector(this, new GestureListener());

	}

	@Override
	protected void onResume() {
		// BGM starts on every resume, including returning from other apps.
		super.onResume();

		// BGMを再生する
		BgmManager.newIntance(this).playSound(
				R.raw.game_maoudamashii_7_event09b);
	}

	@Override
	protected void onPause() {
		// Only marks the music as stop-requested; onStop performs the actual stop.
		super.onPause();

		// BGMを止める
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

		// BGMを止める
		if (BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			// playSound(-1) stops playback only if the mode is still STOP_REQUESTED at onStop,
			// meaning no other call changed it since onPause.
			BgmManager.newIntance(this).playSound(-1);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    /**
     * Closes the activity only for the neutral button; other button ids fall through the switch
     * and do nothing.
     */
    public class CompletedListener implements android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			switch (id) {
				case DialogInterface.BUTTON_NEUTRAL: {
					finish();
					break;
				}
			}
		}
	}

	/**
	 * スレッドで処理される内容
	 */
	@Override
	public void run() {
		// Runs on the worker thread started by the register button, so the network call stays off
		// the main thread. registResult is assigned before the message is sent, and the handler
		// reads it afterwards.
		registResult = doRegist();

		// The message carries no data; the handler reacts to any message by reading registResult.
		handler.sendEmptyMessage(0);

	}

	// コントロール
	View.OnClickListener registListener = new View.OnClickListener() {
		// Reads all three text fields before checking any of them, so a failed check still updates
		// the stored values.
		public void onClick(View view) {

			EditText myojiText = (EditText) findViewById(R.id.myojiText);
			myoji = myojiText.getText().toString();

			EditText nicknameText = (EditText) findViewById(R.id.nicknameText);
			nickname = nicknameText.getText().toString();

			EditText spouseNameText = (EditText)findViewById(R.id.spouseNameText);
			spouseName = spouseNameText.getText().toString();

			// Each press generates a new UUID. The one saved to preferences is the one sent in the
			// successful attempt.
			uuid = UUID.randomUUID().toString();

			// Checks run in order: village name, nickname, spouse name, country. The first empty
			// one shows its notice and no request starts.
			if (myoji.length() == 0) {
				new MyDialogFragment.Builder(UserRegistActivity.this)
						.title("お知らせ")
						.message("村の名前は必ず入力してください").requestCode(100)
						.positive("OK").show();

			} else if (nickname.length() == 0) {
				new MyDialogFragment.Builder(UserRegistActivity.this)
						.title("お知らせ")
						.message("ニックネームは必ず入力してください").requestCode(100)
						.positive("OK").show();

			} else if (spouseName.length() == 0) {
				new MyDialogFragment.Builder(UserRegistActivity.this)
						.title("お知らせ")
						.message("伴侶の名前を入力してください").requestCode(100)
						.positive("OK").show();

			} else if (country.length() == 0) {
				new MyDialogFragment.Builder(UserRegistActivity.this)
						.title("お知らせ").message("国は必ず選択してください")
						.requestCode(100).positive("OK").show();

			} else {
            	// Shown before the thread starts so the progress indicator is visible while the
            	// request is in flight.
            	progressDialog = MyProgressFragment.newInstance("登録中…" );
            	progressDialog.show(getSupportFragmentManager(), "Tag");

            	Thread thread;
            	// A new Thread per press. The same activity instance is the Runnable, so all
            	// attempts share the fields and registResult.
            	thread = new Thread(UserRegistActivity.this);
            	thread.start();
			}

		}
	};

	/**
	 * Builds the privacy policy as one sectioned string and shows it in a scrollable dialog.
	 */
	View.OnClickListener privacyListener = new View.OnClickListener() {
		public void onClick(View view) {
			StringBuilder sb = new StringBuilder();
			sb.append("【基本理念】").append("\n");
			sb.append("サンプル社（以下「当社」といいます）は、"
					+ "システム・アプリ開発や名字、名前、家系図、寺社サービス事業における最先を担う事業活動を推進するにあたり、"
					+ "顧客情報をはじめとする個人情報を適正に管理保護することが、"
					+ "「２５０年企業となり、愛と平和で公明正大に地球上の多くの人間を豊かにする」"
					+ "というビジョン達成や経営理念である「人間を豊かにする」「正義（正法則）を貫く」「三つの喜び（買う喜び・売る喜び・つくる喜び）」"
					+ "の貫徹、業界の発展、また社会的信用の維持向上において極めて重要であると理解しております。" + "\n");

			sb.append("そのため、この理念のもと、個人情報保護の重要性を十分認識し、顧客満足・社内管理システム向上のために、"
					+ "以下に個人情報保護方針を定め、これを実行し、"
					+ "個人情報保護マネジメントシステムを推進して参ります。" + "\n");

			sb.append("\n").append("【個人情報の利用目的】").append("\n");
			sb.append("当社は、個人情報を利用目的達成に必要な範囲内に限り利用いたします。"
					+ "利用目的を超えて個人情報を利用する際は、あらかじめご本人の同意を得るなど適切に実施いたします。");
			sb.append("\n");

			sb.append("\n")
					.append("【個人情報の取り扱いに関する法令、指針およびその他の規範の遵守】")
					.append("\n");
			sb.append("当社は、個人情報の取り扱いに関する法令、国が定める指針およびその他の規範を遵守いたします。");
			sb.append("\n");

			sb.append("\n").append("【個人情報保護マネジメントシステムの継続的改善】")
					.append("\n");
			sb.append("当社は､個人情報の漏洩､紛失､毀損および改竄の防止､その他の個人情報の安全管理が計られるよう､"
					+ "適切な情報セキュリティ対策ならびに従業員に対する必要かつ適切な監督を行います。");
			sb.append("\n");

			sb.append("\n").append("【個人情報の苦情および相談対応】").append("\n");
			sb.append("当社は、個人情報の取り扱いに関するご本人または代理人からの苦情、相談を受けつけ、適切かつ迅速に対応いたします。");
			sb.append("\n");

			sb.append("\n").append("【継続的改善】").append("\n");
			sb.append("当社は、個人情報保護体制を適切に維持する為、コンプライアンス・プログラムを定期的に見直し、その改善に努めます。");
			sb.append("\n");

			sb.append("\n").append("【個人情報の取得】").append("\n");
			sb.append("当社は、個人情報の利用目的などを明確にし、通知または公表いたします。"
					+ "また書面により、ご本人から直接個人情報を取得する場合は、ご本人の同意を得た上で取得いたします。不正の手段により取得することはございません。");
			sb.append("\n");

			sb.append("\n").append("【個人情報の第三者への提供】").append("\n");
			sb.append("当社が保有するお客様の個人情報の全部または一部を､利用目的遂行のために外部に委託する場合は､"
					+ "委託先の選定に配慮するとともに､個人情報保護に関する契約を締結した上行います｡"
					+ "当社は､予めお客様の同意を得ずに､個人情報を第三者に提供いたしません｡"
					+ "ただし､法令に定める場合､国の機関もしくは公共団体またはその委託を受けた者からの協力の要請があった場合はその限りではございません。");
			sb.append("\n");

			sb.append("\n").append("【個人情報保護に関する社内教育の徹底】").append("\n");
			sb.append("当社は、全ての従業者に対する教育と率先垂範を行い、本方針の周知徹底ならびに個人情報保護意識の向上を図ります。");
			sb.append("\n");

			sb.append("\n").append("【お問い合わせ窓口】").append("\n");
			sb.append("個人情報保護管理者" + "\n");
			sb.append("事業開発グループ　グループマネージャー").append("\n");
			sb.append("電話番号 03-0000-0000").append("\n");

			sb.append("\n").append("2007年1月4日制定・施行").append("\n");
			sb.append("2017年8月9日最終改訂").append("\n");
			sb.append("サンプル社").append("\n");
			sb.append("代表取締役　山田 花子 ").append("\n");

			// Request code 100 is ignored by the callbacks, so closing just returns to the form.
			new MyDialogFragment.Builder(UserRegistActivity.this)
					.title("プライバシーポリシー").message(sb.toString())
					.requestCode(100).showClose(true).show();
		}
	};

	/**
	 * Builds the terms of use as one numbered string and shows it the same way as the privacy
	 * policy.
	 */
	View.OnClickListener termsListener = new View.OnClickListener() {
		public void onClick(View view) {
			StringBuilder sb = new StringBuilder();
			sb.append("戦国村を作ろう2とは、サンプル社(以下「当社」)が運営するサイト及びアプリです。ユーザー「利用規約（以下「本規約」という）」を以下の通り定めます。").append("\n");
			sb.append("戦国村を作ろう2は本規約に基づき運営され、戦国村を作ろう2の各サービスの利用を希望し、かつ本規約に同意した方（以下「ユーザー」という）に対して各サービスを提供します。また、ユーザーは各サービスを利用したことにより、本規約の内容を承諾したものとみなします。").append("\n");

			sb.append("1.本則の適用範囲および変更").append("\n");
			sb.append("(1)本則は、全ての戦国村を作ろう2の利用に関し適用されるものとします。").append("\n");
			sb.append("(2)当社が必要と判断した場合には、ユーザーに通知することなくいつでも本規約の内容を改定することができるものとします。変更後の本規約の内容は本ページ上にアップロードされた時点より有効となります。ご利用の際には本ページに掲載されております最新の利用規約を参照してください。").append("\n");

			sb.append("2.個人情報の考え方").append("\n");
			sb.append("個人情報保護法に基づき、以下の通り個人情報保護ポリシーを制定いたします。").append("\n");
			sb.append("(1)個人情報に関する法令及びその他の規範を遵守いたします。").append("\n");
			sb.append("(2)収集した個人情報は、本サービス(戦国村を作ろう2)でのみ利用いたします。").append("\n");
			sb.append("(3)法令に定める場合を除き、個人情報を、本人の同意を得ることなく、第三者に提供いたしません。").append("\n");

			sb.append("3.IDならびにパスワードの管理").append("\n");
			sb.append("(1)ユーザーは、IDならびにパスワードの管理責任を負うものとします。").append("\n");
			sb.append("(2)ユーザーによるIDならびにパスワードの管理不十分、使用上の過誤、第三者の使用等による損害はユーザーが負担するものとし、当社は一切責任を負わないものとします。").append("\n");
			sb.append("(3)ユーザーは、IDならびにパスワードが第三者に使用されていることが判明した場合、直ちに当社にその旨連絡するとともに、当社からの指示がある場合にはこれに従うものとします。").append("\n");
			sb.append("(4)ユーザーが、IDならびにパスワードを当社に無断で第三者に提供し、これを第三者が利用した場合、ユーザーに通知することなくアカウントを削除し、サービスの利用を禁止します。").append("\n");

			sb.append("4.登録の削除").append("\n");
			sb.append("当社は、ユーザーが以下のいずれかに該当すると判断した場合、ユーザーに通知することなくアカウントを削除し、サービスの利用を禁止することができるものとします。").append("\n");
			sb.append("(1) 過去に本規約違反などによりユーザー登録の抹消処分を受けていることが判明した場合。").append("\n");
			sb.append("(2) ユーザーが本規約に違反したと当社が判断した場合。").append("\n");

			sb.append("5.設備等の準備").append("\n");
			sb.append("(1)ユーザーは、携帯電話、通信機器、その他これらに付随して必要となる全ての機器の準備、設置、接続および設定、回線、利用契約の締結ならびに携帯電話サービス、インターネット接続サービスへの加入、その他ユーザー自身の利用する戦国村を作ろう2のサービスを利用するために必要な準備を、ユーザー自身の費用と責任において行うものとします").append("\n");

			sb.append("6.禁止事項").append("\n");
			sb.append("ユーザーは戦国村を作ろう2の利用にあたって以下の行為を行ってはならないものとします。").append("\n");
			sb.append("(1)サービスまたはサービスに接続しているサーバーもしくはネットワークを妨害したり、混乱させたりすること、あるいはサービスに接続しているネットワークの使用条件、操作手順、諸規約、規定に従わないこと。").append("\n");
			sb.append("(2)法令、裁判所の判決、決定もしくは命令、または法令上拘束力のある行政措置に違反すること。").append("\n");
			sb.append("(3)公の秩序または善良の風俗を害するおそれのあること(過度に暴力的な表現、露骨な性的表現、その他反社会的な内容を含み他人に不快感を与える表現を投稿、掲載、公開、送信する行為などを含みます。)。").append("\n");
			sb.append("(4)当社または第三者になりすますこと、または意図的に虚偽の情報を流布させること。").append("\n");
			sb.append("(5)当社の事前の同意を得ずに営利を目的として本サービスを利用すること、異性との出会い、交際等を希望することが主な目的と認められること、その他本サービスが予定している利用目的と異なる目的で本サービスを利用すること。").append("\n");
			sb.append("(6)反社会的勢力に対する利益供与その他協力すること。").append("\n");
			sb.append("(7)宗教活動または宗教団体へ勧誘すること。").append("\n");
			sb.append("(8)当社および利用者に無断で、利用者の個人情報、登録情報、利用履歴情報などを収集、開示または提供すること。").append("\n");
			sb.append("(9)当社による本サービスの運営または他の利用者による本サービスの利用を妨害し、これらに支障を与えること。").append("\n");
			sb.append("(10)サイト内に蓄積された情報を不正に書き換え、又は消去すること。").append("\n");
			sb.append("(11)上記(1)から(10)のいずれかに該当する行為を援助または助長すること。").append("\n");
			sb.append("(12)その他、当社が不適当と判断したこと。").append("\n");

			sb.append("7.サービスの利用").append("\n");
			sb.append("(1)ユーザーが戦国村を作ろう2を利用する際は、その利用に関する一切の責任とリスク（不利益を被るなど）をユーザー自身が負担することを承知したうえで行うことに同意するものとします。").append("\n");
			sb.append("(2)当社は、必要に応じてユーザーのサービスの利用に関する諸規定を作成し、利用の制約をする権利を保有しています。").append("\n");
			sb.append("(3)当社は、ユーザーの通信内容やサービス上のコンテンツを削除すること、または保存しなかったことについて一切責任を負いません。").append("\n");

			sb.append("8.サービスの変更等").append("\n");
			sb.append("当社は、ユーザーに予告無くサービス内容を変更する場合があります。").append("\n");
			sb.append("変更した場合にも、ユーザーに対しては一切責任を負わないものとします。").append("\n");

			sb.append("9.当社の責任の免除").append("\n");
			sb.append("(1)当社は、本サービスに起因して利用者に生じたあらゆる損害について一切の責任を負いません。ただし、本サービスに関する当社と利用者との間の契約(本規約を含みます。)が消費者契約法に定める消費者契約となる場合、本項の免責規定は適用されません。").append("\n");
			sb.append("(2)前項ただし書に定める場合であっても、当社は、当社の過失(重過失を除きます。以下、本項において同じ。)による債務不履行または不法行為により利用者に生じた損害のうち特別な事情から生じた損害(当社または利用者が損害発生につき予見し、または予見し得た場合を含みます。)について一切の責任を負いません。また、当社の過失による債務不履行または不法行為により利用者に生じた損害の賠償は利用者から当該損害が発生した月に受領した利用料の額を上限とします。").append("\n");

			sb.append("10.補償").append("\n");
			sb.append("(1)以下に起因または関連して生じたすべてのクレームや請求については、ユーザーの費用と責任で解決するものとします。").append("\n");
			sb.append("1)ユーザーの本規約違反").append("\n");
			sb.append("2)ユーザーがサービス中に送信および発信したコンテンツ").append("\n");
			sb.append("3)ユーザーによるサービスの利用、またはこれに関連した一切の行動").append("\n");
			sb.append("4)ユーザーによる第三者の権利侵害").append("\n");
			sb.append("(2)(1)のクレームや請求への対応に関連して当社に費用が発生した場合または賠償金等の支払いを行った場合については、ユーザーは当該費用および賠償金等(当社が支払った弁護士費用を含む)を負担するものとします。").append("\n");
			sb.append("(3)ユーザーが他人の名誉を毀損した場合、プライバシー権を侵害した場合、許諾なく第三者の個人情報を開示した場合、著作権法（昭和45年法律第48号）に違反する行為を行った場合その他他人の権利を侵害した場合には、当該ユーザーは自己の責任と費用において解決しなければならず、当社は一切の責任を負いません。").append("\n");

			sb.append("11.リンクの扱いについて").append("\n");
			sb.append("第三者が、サービス上から他のウェブサイトやリソースへのリンクを提供することがありますが、当社はこれらの外部リソースの有用性に対して一切責任を負いません。").append("\n");
			sb.append("ユーザーは、当該サイトやリソースの利用について、ユーザー自身の責任において行うものとします。").append("\n");

			sb.append("12.財産権").append("\n");
			sb.append("(1)ユーザーが送信および発信したものを含め、サービスのすべてのページに関する財産権は当社が所有しています。").append("\n");
			sb.append("(2)サービスに関連して使用されるすべてのソフトウェアは、知的財産権に関する法令等により保護されている財産権および営業秘密を包含しています。").append("\n");
			sb.append("(3)サービス内のコンテンツは、著作権法、商標法、意匠法等により保護されています。").append("\n");

			sb.append("13.安全").append("\n");
			sb.append("当社は、当ウェブサイトの安全の確保に全力を尽くしますが、それを保証することはできません。当ウェブサイトの安全を保つには、皆様のご協力が不可欠です。").append("\n");
			sb.append("(1)当ウェブサイトで不正な商用メッセージ(迷惑メールなど)を投稿することはできません。").append("\n");
			sb.append("(2)利用者は他の人のコンテンツまたは情報を収集することはできません。また、弊社から事前に許可を得ることなく、自動化された手段(情報収集ボット、ロボット、スパイダー、スクレーパーなど)を使用して、当ウェブサイトにアクセスすることはできません。").append("\n");
			sb.append("(3)当ウェブサイトで、ピラミッド商法など、非合法なマルチ商法を行うことはできません。").append("\n");
			sb.append("(4)ウイルスまたはその他の悪質なコードをアップロードしないものとします。").append("\n");
			sb.append("(5)他の人のログイン情報を求めたり、他の人のアカウントにアクセスすることはできません。").append("\n");
			sb.append("(6)他の利用者に対するいじめ、脅迫、嫌がらせに当たる行為は禁止します。").append("\n");
			sb.append("(7)次のようなコンテンツを投稿することはできません。差別的、脅迫的、またはわいせつなコンテンツや、暴力を誘発するようなコンテンツ、ヌード、露骨な、あるいは根拠のない暴力の描写が含まれるコンテンツ。").append("\n");
			sb.append("(8)適切な年齢制限を設けることなく、アルコール関連、出会い目的、またはその他の成人向けコンテンツ(広告を含む)を含む外部のアプリケーションを開発または運営することはできません。").append("\n");
			sb.append("(9)当ウェブサイトを使用して、非合法な行為、誤解を招く行為、悪質な行為、差別的な行為を行わないものとします。").append("\n");
			sb.append("(10)本規約または当社ポリシーの違反を助長または推奨しないものとします。").append("\n");

			sb.append("14.準拠法、裁判管轄").append("\n");
			sb.append("ウェブサイトの利用ならびに本利用規定の解釈および適用は、他に別段の定めのない限り、日本国法に準拠するものとします。また、このウェブサイトの利用に関わる全ての紛争については、他に別段の定めのない限り、東京地方裁判所を第一審の専属管轄裁判所とします。").append("\n");

			sb.append("15.利用規約違反について").append("\n");
			sb.append("ユーザーが、本利用規約に違反するような行為等を発見された場合には当社までご連絡ください。").append("\n");

			sb.append("2012年12月1日制定").append("\n");
			sb.append("2017年1月4日最終改訂").append("\n");

			new MyDialogFragment.Builder(UserRegistActivity.this)
					.title("利用規約").message(sb.toString()).requestCode(100)
					.showClose(true).show();

		}
	};

	View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Closes the form without sending anything. The back key is disabled below, so this
			// button is the way out of the form.
			finish();
		}
	};

	/**
	 * Runs on the worker thread. It returns the server's response text or null, and the handler
	 * maps null to the retry notice.
	 */
	public String doRegist() {
		NetworkUtil httpUtil = new NetworkUtil();
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

		// The scheme and host come from two string resources; the fixed path ends with "?" so the
		// parameters can be appended.
		final String url = getText(R.string.https).toString()
				+ getText(R.string.serverUrlHttps).toString()
				+ "/myojiSengoku2Web/userRegist.htm?";

		try {
			// Six parameters are sent: uuid, village name, country id, nickname, ownSex and
			// ownKind. The spouse choices and spouse name stay local.
			nameValuePair.add(new BasicNameValuePair("uuid", uuid));
			nameValuePair.add(new BasicNameValuePair("myoji", myoji));
			nameValuePair.add(new BasicNameValuePair("country", country));
			nameValuePair.add(new BasicNameValuePair("nickname", nickname));
			nameValuePair.add(new BasicNameValuePair("ownSex", ownSex));
			nameValuePair.add(new BasicNameValuePair("ownKind", ownKind));

			// Performs the GET; the reply is read back from the same NetworkUtil instance.
			httpUtil.doGetHttp(url, nameValuePair);

			return httpUtil.getData();

		} catch (Exception e) {
		}

		// Reached only when building the parameters or the request threw.
		return null;
	}

    /**
     * Detector created in onCreate with the GestureListener below.
     */
    GestureDetector gestureDetector;

	/**
	 * ダブルタップ処理クラスのダミー実装。
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true from onDown lets the detector keep tracking the gesture so a double tap
         * can be recognised; onDoubleTap then consumes it without doing anything.
         */
        @Override
        public boolean onDown(MotionEvent event) {
        	return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
        	return true;
        }

    }

	@Override
	public void onMyDialogSucceeded(final int requestCode, int resultCode,
			final Bundle data) {

		// Only the completion dialog (101) leads anywhere. Notices with code 100 just close.
		if (requestCode == 101) {
			// チュートリアルを開始して村画面へ遷移
			SharedPreferences.Editor editor = getSharedPreferences(getText(
					R.string.prefs_name).toString(), Context.MODE_PRIVATE)
					.edit();
			// Flags the tutorial as active at scene 1 and commits synchronously, before
			// VillageActivity starts and can read them.
			editor.putBoolean("isTutorial", true);
			editor.putInt("tutorialScene", 1);
			editor.commit();

			Intent intent = new Intent(this, VillageActivity.class);
			// Starts the village screen with a tutorial extra of 0, then finishes this activity so
			// back does not return to the form.
			intent.putExtra("tutorial", 0);
			startActivity(intent);
			finish();
		}

	}

	@Override
	public void onMyDialogCancelled(final int requestCode, final Bundle data) {

		// Cancelling the completion dialog also closes the form, but without setting the tutorial
		// flags or opening the village. The registration data was already saved by the handler.
		if (requestCode == 101) {
			// 画面遷移
			finish();
		}

	}

	/**
	 * ズーム変数
	 */
    private float mScale = 2.5f;

    /**
     * Pinch detector for the map dialog, assigned anew each time the dialog opens.
     */
    private ScaleGestureDetector mScaleDetector;

    /**
     * Overridden without calling super, so the back key leaves the form open; the cancel button is
     * how the user leaves.
     */
    @Override
    public void onBackPressed(){
    	// 入力中だけど、戻させない
    }

}
