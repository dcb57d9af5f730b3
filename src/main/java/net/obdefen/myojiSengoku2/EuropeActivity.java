/*
 * Shows a pannable, pinch-zoomable map with one castle button for each country returned by
 * getCountries(3). The player picks a castle and, if the checks pass, spends 500,000 ine to start
 * EuropeBattleActivity for that country. onCreate builds attackCountries from the static country
 * data and the user's country records, fills the ine, population and office-rank header, and wires
 * every listener. The selected country id lives in the country field, which the castle buttons
 * write and the attack button and request-101 callback read. Dialog results come back through
 * onMyDialogSucceeded and onMyListDialogSucceeded, told apart by request codes 100, 101, 102, 111
 * and 112.
 */
package net.obdefen.myojiSengoku2;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.BothScrollView;
import net.obdefen.util.widget.MyDialogFragment;
import net.obdefen.util.widget.MyListDialogFragment;

/**
 * Registered as the callback for both dialog fragment types, so each dialog it opens carries a
 * request code that the callbacks below switch on. Request 100 has no branch of its own and only
 * reaches the superclass handler.
 */
public class EuropeActivity extends TemplateGameMainActivity  implements MyDialogFragment.Callback, MyListDialogFragment.Callback {
    // ScaleGestureDetector
    private ScaleGestureDetector mScaleDetector;
    /**
     * Holds the inverse of the map zoom: the frame layout is scaled to 1/mScale. With the clamp to
     * 0.5..5 below, the visible scale stays between 0.2 and 2.
     */
    private float mScale = 1f;
    /**
     * Set on the first focus gain so that the map is centred only once.
     */
    private boolean mMapCentered = false;

	// 選択中の城
    String country = "";

	/**
	 * Obtained as a singleton in onCreate. Supplies country definitions (castle coordinates,
	 * names, attack_country_id lists) and office-rank tables.
	 */
	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	/**
	 * Per-user store, also a singleton. Read for country records and their kind, population, ine
	 * histories, office-rank history and owned items, and written when the attack is paid for.
	 */
	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;

	/**
	 * Ids of countries that have no user record and are listed in attack_country_id of some
	 * country whose user kind is 1, 2 or 3. Built once in onCreate, never empty afterwards, and
	 * may hold duplicates, which contains() tolerates.
	 */
	List<Integer> attackCountries;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.europe);
		
		// Both stores are fetched before any listener is wired, because the header, the castle
		// buttons and every handler below read from them.
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());

        // 各種リスナーの設定
        findViewById(R.id.menuMoveButton).setOnClickListener(menuMoveListener);
        findViewById(R.id.menuVillageDetailButton).setOnClickListener(menuVillageDetailListener);
        findViewById(R.id.menuRankingButton).setOnClickListener(menuRankingListener);
        findViewById(R.id.menuChargeButton).setOnClickListener(menuChargeListener);
        findViewById(R.id.menuVillageButton).setOnClickListener(menuVillageListener);
        findViewById(R.id.menuBbsButton).setOnClickListener(menuBbsListener);
        
		// ScaleGuestureDetectorの設定
        mScaleDetector = new ScaleGestureDetector(this, 
        		new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {

                // The scale factor is above 1 when the fingers spread, so diff is negative and
                // mScale falls, which enlarges the map. The step is additive. Example: mScale 1.0
                // and factor 1.1 give diff -0.1 and mScale 0.9, so the layout goes from scale 1.0
                // to about 1.11.
                float diff = 1f - detector.getScaleFactor();
                float previousMScale = mScale;

                mScale += diff;

                // スケールの上限値と下限値の設定
                if( mScale < 0.5f ) {
                    // Lower bound for mScale, giving a maximum visible zoom of 1/0.5 = 2.
                    mScale = 0.5f;
                }
                // Upper bound for mScale, giving a minimum visible zoom of 1/5 = 0.2.
                if( mScale > 5f ) {
                    mScale = 5f;
                }

                FrameLayout layout = (FrameLayout)findViewById(R.id.frameLayout);

                // Both scale axes animate from the old inverse scale to the new one. The pivot is
                // fixed at the top-left, so the origin that the castle margins are measured from
                // stays put while the map grows or shrinks.
                ObjectAnimator scaleAnime = ObjectAnimator.ofPropertyValuesHolder(
                        layout,
                        PropertyValuesHolder.ofFloat("scaleX", 1f / previousMScale, 1f / mScale),//複数パラはカンマ区切り
                        PropertyValuesHolder.ofFloat("scaleY", 1f / previousMScale, 1f / mScale),
                        PropertyValuesHolder.ofFloat("pivotX", 0f, 0f),
                        PropertyValuesHolder.ofFloat("pivotY", 0f, 0f)//拡大縮小の中心点（左上）
                );
                // A zero duration applies the new scale at once, so quick successive onScale calls
                // never overlap.
                scaleAnime.setDuration(0);//１回で終えるため0
                scaleAnime.start();

                // Returning true marks the event as handled, so the next getScaleFactor is
                // measured from this event rather than accumulated.
                return true;
            }
        });
		
		// 攻めれるか判定用に、攻められる国の一覧を作る
		attackCountries = new ArrayList<Integer>();
		// Every country is checked. Only those whose user record exists and has kind 1, 2 or 3
		// contribute their neighbours.
		List<Map<String, Object>> countries = myojiSengoku2Data.getCountries();
		for(int i=0; i < countries.size(); i++) {
			Map<String, Object> c = countries.get(i);
            // Static and user records share the same country_id. An absent or empty user record
            // means that country is skipped.
            Map<String, Object> country =
                myojiSengoku2UserData.getCountry(Integer.parseInt(c.get("country_id").toString()));
            // kind が 1,2,3 の国から攻められる国のうち、まだユーザーデータにない国を追加する
            if(country != null && country.size() != 0) {
                if(
                        country.get("kind").toString().equals("1") ||
                        country.get("kind").toString().equals("2") ||
                        country.get("kind").toString().equals("3")
                  ) {
                    // attack_country_id is a comma-separated id list, e.g. "12,15" yields 12 and
                    // 15. A blank or non-numeric entry makes Integer.parseInt throw and aborts
                    // onCreate.
                    String[] attackCountryIds = c.get("attack_country_id").toString().split(",");
                    for(int j = 0; j < attackCountryIds.length; j++) {
                        int attackCountryId = Integer.parseInt(attackCountryIds[j]);
                        Map<String, Object> attackCountry =
                            myojiSengoku2UserData.getCountry(attackCountryId);
                        // Only neighbours without any user record are added, so countries already
                        // present in user data never become targets.
                        if(attackCountry == null || attackCountry.size() == 0) {
                            attackCountries.add(attackCountryId);
                        }
                    }
                }
            }
		}
		// 攻められる国がなければ国90を追加しておく
		if(attackCountries.isEmpty()) {
			// Guarantees at least one target, so the attack button can still be enabled for
			// country 90 when nothing else qualifies.
			attackCountries.add(90);
		}
		
		int population = myojiSengoku2UserData.getPopulation();
		int officeRank = 0;
		// A missing key and a stored 0 both leave officeRank at 0, which is shown as "官位なし" below.
		if(settings.getInt("officeRank", 0) != 0) {
			officeRank = settings.getInt("officeRank", 0);
		}
		
		FontFitTextView ineTextView = (FontFitTextView)findViewById(R.id.ineTextView);
		ineTextView.setText(IneCrypt.getInePoints(this) + "稲");
		
		FontFitTextView personCountTextView = (FontFitTextView)findViewById(R.id.personCountTextView);
		personCountTextView.setText(population + "人");
		
		FontFitTextView officeRankTextView = (FontFitTextView)findViewById(R.id.officeRankTextView);
		if(officeRank == 0) {
			officeRankTextView.setText("官位なし");
		}
		else {
			// Non-zero ranks are resolved to a display name through getByRankInfo.
			officeRankTextView.setText(myojiSengoku2Data.getByRankInfo(officeRank).get("name").toString());
		}
		
		// 稲の使用履歴ダイアログ
		LinearLayout ineLinearLayout = (LinearLayout)findViewById(R.id.ineLinearLayout);
		ineLinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // Screen density converts dp values to pixels; the 6 used for the divider height
			    // is in dp.
			    float fmagnification = getResources().getDisplayMetrics().density;
			    // The history list is read once when the dialog opens and is captured by the
			    // adapter, so it does not refresh while the dialog is showing.
			    final List<Map<String, Object>> list = myojiSengoku2UserData.getIneUseHistory();
			    final Dialog dialog = new Dialog(EuropeActivity.this);
			    dialog.setContentView(R.layout.spouse_dialog);
			    FontSetTextView textView =
			        (FontSetTextView)dialog.findViewById(R.id.title);
			    textView.setText("村の財政記録");
			    // リストビューの設定
			    ListView listView =
			        (ListView)dialog.findViewById(R.id.listView);
			    Resources res = getResources();
			    Drawable divider =
			        ResourcesCompat.getDrawable(res, R.drawable.separator_tile, null);
			    listView.setDivider(divider);
			    listView.setDividerHeight((int)(6 * fmagnification));
			    final LayoutInflater layoutInflater =
			        (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			    BaseAdapter adapter = new BaseAdapter() {
			        public View getView(int pos, View convertView, ViewGroup parent) {
			            View view = layoutInflater.inflate(R.layout.item_list, null);
			            ImageView itemImageView = (ImageView)view.findViewById(R.id.itemImageView);
			            net.obdefen.util.widget.FontFitTextView nameTextView =
			                (net.obdefen.util.widget.FontFitTextView)view.findViewById(R.id.nameTextView);
			            net.obdefen.util.widget.FontFitTextView descriptionTextView =
			                (net.obdefen.util.widget.FontFitTextView)view.findViewById(R.id.descriptionTextView);
			            Map<String, Object> itemData = list.get(pos);
			            // getIdentifier returns 0 when no drawable is named after the image (minus
			            // ".png"), so that case falls through to the file branch. A found resource
			            // id is far above 1000.
			            int id = getResources().getIdentifier(itemData.get("item_image").toString().replace(".png", ""),
			                                                  "drawable",
			                                                  getPackageName());
                        if (id >= 1000) {
                            itemImageView.setImageResource(id);
                        }
                        else {
                            try {
                                // item_kind picks a folder under the app's files directory: kinds
                                // 2 and 3 share /item/2/, and other kinds leave baseDir empty so
                                // the file sits directly in getFilesDir().
                                String baseDir = "";
                                if (itemData.get("item_kind").toString().equals("1")) {
                                    baseDir = "/item/1/";
                                }
                                else if (itemData.get("item_kind").toString().equals("2")
                                         || itemData.get("item_kind").toString().equals("3")) {
                                    baseDir = "/item/2/";
                                }
                                else if (itemData.get("item_kind").toString().equals("4")) {
                                    baseDir = "/item/4/";
                                }
                                else if (itemData.get("item_kind").toString().equals("5")) {
                                    baseDir = "/item/5/";
                                }

                                File file = new File(EuropeActivity.this.getFilesDir()+baseDir
                                        + itemData.get("item_image").toString());
                                
                                // Example: kind "4" with image "a.png" loads files/item/4/a_1.png
                                // instead of files/item/4/a.png.
                                if (itemData.get("item_kind").toString().equals("4")) {
                                    // item_kind 4 は "_1" が付加された画像ファイルを使う
                                    file = new File(EuropeActivity.this.getFilesDir() + baseDir
                                                    + itemData.get("item_image").toString().replace(".png", "_1.png"));
                                }
                                // Picasso loads asynchronously and scales the image to fit inside
                                // the ImageView. Any exception here, e.g. a missing item_kind, is
                                // swallowed and leaves the image empty.
                                Picasso.with(EuropeActivity.this)
                                    .load(file)
                                    .fit()
                                    .centerInside()
                                    .into(itemImageView);
                            } catch (Exception e) {
                            }
                        }
			            // Shows the item name followed by the ine amount of that use in brackets.
			            nameTextView.setText(itemData.get("item_name").toString() + "(" + itemData.get("ine").toString() + "稲)");

			            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		                // ine_use_date is parsed as a double and truncated to epoch milliseconds,
		                // so both "1500000000000" and "1.5E12" work. The text also shows the
		                // balance left after that use.
		                descriptionTextView.setText(format.format(new Date((long)Double.parseDouble(itemData.get("ine_use_date").toString()))) + " " +
			                                        itemData.get("current_ine").toString() + "稲");
			            
			            return view;
			        }

			        public Object getItem(int position) {
			            return list.get(position);
			        }

			        public int getCount() {
			            return list.size();
			        }

			        public long getItemId(int position) {
			            return position;
			        }
			    };
			    listView.setAdapter(adapter);
			    //キャンセル
			    dialog.findViewById(R.id.close_button).setOnClickListener(
			        new OnClickListener() {
			            @Override
			            public void onClick(View v) {
			                dialog.dismiss();
			            }
			        }
			    );
			    // A transparent window background lets the dialog layout's own shape show instead
			    // of the default frame.
			    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			    dialog.show();
			}
		});
		
		// 官位一覧ダイアログ
		LinearLayout officeRankLinearLayout = (LinearLayout)findViewById(R.id.officeRankLinearLayout);
		officeRankLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen index comes back to onMyListDialogSucceeded with request 111: 0 opens
				// the player's rank history, 1 opens the full rank list.
				new MyListDialogFragment.Builder(EuropeActivity.this)
				.title("官位")
				.requestCode(111)
				.items("これまでにもらった官位", "官位一覧")
				.negative("キャンセル")
				.show();
			}
		});
		
		// 人数・有名武将一覧ダイアログ
		LinearLayout personCountLinearLayout = (LinearLayout)findViewById(R.id.personCountLinearLayout);
		personCountLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request 112: index 0 opens the resident list and 1 opens the famous-resident
				// list. Both finish this screen.
				new MyListDialogFragment.Builder(EuropeActivity.this)
				.title("村人・有名武将")
				.requestCode(112)
				.items("村人一覧", "有名武将一覧")
				.negative("キャンセル")
				.show();
			}
		});
		
		FrameLayout layout = (FrameLayout)findViewById(R.id.frameLayout);
		
        float fmagnification = getResources().getDisplayMetrics().density;

		// ヨーロッパの国の城ボタンを配置
		List<Map<String,Object>> europeaCountryData = myojiSengoku2Data.getCountries(3);
		int len = europeaCountryData.size();
		for(int i=0; i < len; i++){
			final Map<String,Object> m = europeaCountryData.get(i);
			Button button = new Button(EuropeActivity.this);
			button.setBackgroundResource(R.drawable.map_icon3);
			
			// Each castle button is a 32 dp square whose top-left corner is placed at the castle
			// point by the left and top margins. Example: castle (100, 40) on a density-2 screen
			// gives margins of 200 and 80 px.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)(32f * fmagnification), (int)(32f * fmagnification));
			lp.gravity = Gravity.TOP | Gravity.LEFT; //複数設定はパイプで繋ぐ
			lp.setMargins((int)(Integer.parseInt(m.get("castle_x").toString())* fmagnification),
			    (int)(Integer.parseInt(m.get("castle_y").toString()) * fmagnification),
			    0,0);//左、上、右、下
			button.setLayoutParams(lp);	

			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					// Stores the selection in the shared field, which the attack button and
					// request-101 handler later parse as an int.
					country = m.get("country_id").toString();

					FontFitTextView selectedCountryInfo = (FontFitTextView)findViewById(R.id.selectedCountryTextView);
					ImageView enemyImage = (ImageView)findViewById(R.id.enemyImageView);

					// プレイヤーの国を取得
					getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE).getInt("country", 1);
                    // 選択した国の名前
                    selectedCountryInfo.setText(m.get("head_name").toString() + "\n" + m.get("country_name").toString());
                    // 国画像差し替え
                    try{
                        // The picture comes from assets at country/enemy_country<id>.png. If the
                        // asset is missing, the exception is logged and the previous picture
                        // stays.
                        InputStream is = 
                        getResources().getAssets().open("country/" + "enemy_country" + country + ".png");
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        // メモリ確保しているがＧＣに任せるとき
                        SoftReference<Bitmap> bmpSoft = new SoftReference<Bitmap>(bmp);
                        enemyImage.setImageBitmap(bmpSoft.get());

                        is.close();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
					
					
					// 対象国の kind が 2 であれば攻めれないようにする
					Map<String,Object> selectedCountry = myojiSengoku2UserData.getCountry(Integer.parseInt(country));
					// There are three outcomes. A kind-2 user record disables attack and shows the
					// picture untinted. Otherwise attack is enabled only when the id is in
					// attackCountries, and the picture gets a dark translucent SRC_IN tint either
					// way.
					if(selectedCountry != null && !selectedCountry.isEmpty() &&
					  selectedCountry.get("kind").toString().equals("2")
					) {
						findViewById(R.id.attackButton).setEnabled(false);
						enemyImage.clearColorFilter();
					}
					else {
						// This enabled state only governs the button. The attack handler applies
						// its own separate checks on rank, population, ine history and items.
						if(!attackCountries.contains(Integer.parseInt(country))) {
							findViewById(R.id.attackButton).setEnabled(false);
                            // 画像に色つけ
							enemyImage.setColorFilter(0xcc000000, PorterDuff.Mode.SRC_IN);
						}
						else {
							findViewById(R.id.attackButton).setEnabled(true);
                            // 画像に色つけ
							enemyImage.setColorFilter(0xcc000000, PorterDuff.Mode.SRC_IN);
						}
					}
				}
			});
			// kind が 2 の国には旗アイコンを付ける
			Map<String,Object> country = myojiSengoku2UserData.getCountry(Integer.parseInt(m.get("country_id").toString()));
			if(country != null && country.size() != 0
			  ) {
			    if(country.get("kind").toString().equals("2")) {
			    	button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.flag2, 0);
			    }
			}

			// Buttons are added in data order, so a later castle overlapping an earlier one is
			// drawn on top and receives the touch.
			layout.addView(button);
		}
		
		findViewById(R.id.attackButton)
		.setOnClickListener(
		new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays null when nothing is selected. It is only dereferenced in the branches
				// below that run after the empty-selection check.
				HashMap<String,Object> countryMap = null;
				if(country.length() != 0) {
					Map<String,Object> tmpCountryMap = myojiSengoku2Data.getCountry(Integer.parseInt(country));
					countryMap = new HashMap<String,Object>(tmpCountryMap);
				}
				
				// 官位
				int tmpOfficeRank = 0;
				// Read fresh on each click rather than reusing the officeRank shown in the header.
				if(settings.getInt("officeRank", 0) != 0) {
					tmpOfficeRank = settings.getInt("officeRank", 0);
				}
				
				// 人数
				int tmpPopulation = myojiSengoku2UserData.getPopulation();
				
				// 稲の獲得履歴の累計
				long tmpNowUseIne = 0;
				// Weights each history record by kind: ine1 and ine9 count 1, ine2 counts 10, ine3
				// counts 20, ine4 counts 100, and other kinds are ignored. Example: ine1 50, ine2
				// 5 and ine4 2 give 50 + 50 + 200 = 300, compared below against 100,000,000.
				List<Map<String,Object>> ineHistory = myojiSengoku2UserData.getIneHistory();
				for(Map<String,Object> addIneData : ineHistory) {
				    if(addIneData.get("ine_kind").toString().equals("ine1")) {
				    	tmpNowUseIne = tmpNowUseIne + Long.parseLong(addIneData.get("ine_count").toString());
				    }
				    else if (addIneData.get("ine_kind").toString().equals("ine2")) {
				    	tmpNowUseIne = tmpNowUseIne + Long.parseLong(addIneData.get("ine_count").toString()) * 10;
				    }
				    else if (addIneData.get("ine_kind").toString().equals("ine3")) {
				    	tmpNowUseIne = tmpNowUseIne + Long.parseLong(addIneData.get("ine_count").toString()) * 20;
				    }
				    else if (addIneData.get("ine_kind").toString().equals("ine4")) {
				    	tmpNowUseIne = tmpNowUseIne + Long.parseLong(addIneData.get("ine_count").toString()) * 100;
				    }
				    else if (addIneData.get("ine_kind").toString().equals("ine9")) {
				    	tmpNowUseIne = tmpNowUseIne + Long.parseLong(addIneData.get("ine_count").toString());
				    }
				}
				
				// 所持アイテム
				boolean tmpItem27 = false;
				// tmpItem27 becomes true if any increase item has item_id 27. A null list leaves
				// it false.
				List<Map<String,Object>> increaseItems = myojiSengoku2UserData.getIncreaseItems();
				if(increaseItems != null)
				{
					for(int i = 0; i < increaseItems.size(); i++) {
						// アイテムid27の時
						if(Integer.parseInt(increaseItems.get(i).get("item_id").toString()) == 27) {
							tmpItem27 = true;
						}
					}
				}
				
				// Checks run in order: no selection shows a notice, all four thresholds met shows
				// the confirm dialog (request 101), and anything else shows the refusal. The
				// thresholds are rank 300, population 5000, weighted ine 100,000,000 and item 27.
				if(country.length() == 0) {
		            // ダイアログ
                    new MyDialogFragment.Builder(EuropeActivity.this)
                         .title("お知らせ")
                         .message("城を選択してください")
                         .requestCode(100)
                         .positive("OK")
                         .show();
				}
				else if(
				        tmpOfficeRank >= 300
						&& tmpPopulation >= 5000
						&& tmpNowUseIne >= 100000000
						&& tmpItem27 != false
						) {
		            // ダイアログ
                    new MyDialogFragment.Builder(EuropeActivity.this)
                         .title(countryMap.get("head_name").toString() + "を攻める")
                         .message("出陣には500,000稲必要です。よろしいですか？")
                         .requestCode(101)
                         .positive("OK")
                         .negative("キャンセル")
                         .show();
				}
				else {
		            // ダイアログ
                    new MyDialogFragment.Builder(EuropeActivity.this)
                         .title(countryMap.get("head_name").toString() + "を攻める")
                         .message("次の国に攻め入ることができません。村をもっと発展させると攻め込めるようになります。")
                         .requestCode(100)
                         .positive("OK")
                         .show();
				}
			}
		});
	}
	
    /**
     * Scroll size is known only after layout, so centring happens on focus rather than in
     * onCreate. Only the first focus gain centres the view on country 74's castle, so returning
     * from a dialog keeps the user's scroll position.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus || mMapCentered) {
            return;
        }
        mMapCentered = true;
        // 国74の城までスクロール
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        // Country 74's castle point is converted to pixels, and half the viewport is subtracted so
        // that the castle lands at the centre of the scroll view.
        Map<String,Object> myCountry = myojiSengoku2Data.getCountry(74);
        int startCastleX = Integer.parseInt(myCountry.get("castle_x").toString());
        int startCastleY = Integer.parseInt(myCountry.get("castle_y").toString());
        float fmagnification = getResources().getDisplayMetrics().density;
        BothScrollView scrollView = (BothScrollView)findViewById(R.id.scrollView);
        scrollView.scrollTo(
            (int)(startCastleX*fmagnification - scrollView.getWidth()/2),
            (int)(startCastleY*fmagnification - scrollView.getHeight()/2)
        );
    }
	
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
		super.onDestroy();
	}

    // ScaleGuesturDetectorの処理をActivityに引き渡す
	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Children get the event first, so scrolling and the castle buttons keep working. The
        // scale detector then sees every event, including ones the children consumed. The return
        // value is false in every case.
        super.dispatchTouchEvent(event);

        // event detect ピンチインアウトされたかどうか
        mScaleDetector.onTouchEvent(event);

        return false;
    }
	
    // MyDialogFragment.Callbackインターフェースを介して呼び出される
    @Override
    public void onMyDialogSucceeded(int requestCode, int type, Bundle bundle) {
        // The superclass runs first, so request codes it handles are processed before the ones
        // below.
        super.onMyDialogSucceeded(requestCode, type, bundle);
        
        if(requestCode == 101) {
            if (type == DialogInterface.BUTTON_POSITIVE) {
                SharedPreferences.Editor editor = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE).edit();
        		// The balance is read again at confirmation time, so ine spent since the header
        		// was drawn is accounted for. Below 500,000, the charge prompt (request 102) opens
        		// instead.
        		long ine = IneCrypt.getInePoints(this);
        		if(ine < 500000) {
		            // ダイアログ
                    new MyDialogFragment.Builder(EuropeActivity.this)
                         .title("お知らせ")
                         .message("稲が足りません。稲チャージしますか？")
                         .requestCode(102)
                         .positive("稲チャージする")
                         .negative("キャンセル")
                         .show();
        		}
        		else {
        			// 稲クリプトの設定
        			IneCrypt.setInePoints(EuropeActivity.this, ine - 500000);
        			editor.commit();
        			
        			// ポイント履歴を記録
        			pointRecordsInsert(ine - 500000, -500000, "20", 0);

        			// 稲の使用履歴を記録
        			myojiSengoku2UserData.insertIneUseHistory("9", "制圧", "",
        					                                  "ine1.png", -500000L,
        					                                  ine - 500000);
        			
                    // 城を取得し、渡す
                    Map<String,Object> myCountryMap = myojiSengoku2Data.getCountry(Integer.parseInt(country));
                    // The country is copied into a HashMap because an Intent extra needs a
                    // Serializable value. Finishing afterwards means Back from the battle does not
                    // return to this map.
                    HashMap<String,Object> countryMap = new HashMap<String,Object>(myCountryMap);

                    Intent intent = new Intent(EuropeActivity.this, EuropeBattleActivity.class);
                    intent.putExtra("countryMap", countryMap);
                    startActivity(intent);
                    finish();
        		}
            }
        }
        else if(requestCode == 102) {
        	// Only the positive button of the charge prompt leaves for ChargeActivity; cancelling
        	// keeps the map open.
        	if(type == DialogInterface.BUTTON_POSITIVE ) {
        		// 課金画面へ遷移
        		startActivity(new Intent(this, ChargeActivity.class));
        		finish();
        	}
        }
    }

    // MyDialogFragment.Callbackインターフェースを介して呼び出される
    @Override
    public void onMyDialogCancelled(int requestCode, Bundle bundle) {
    }

    // 選択肢ダイアログ
    // MyListDialogFragment.Callbackインターフェースを介して呼び出される
    @Override
    public void onMyListDialogSucceeded(int requestCode, int which, Bundle bundle) {
        // The superclass is called first, as in onMyDialogSucceeded, before requests 111 and 112
        // are handled here.
        super.onMyListDialogSucceeded(requestCode, which, bundle);
        
		if(requestCode == 111) {
			if(which == 0) {
				float fmagnification = getResources().getDisplayMetrics().density;
			    // Lists the ranks the player has received, each with the date it was obtained.
			    final List<Map<String, Object>> list = myojiSengoku2UserData.getOfficeRankHistory();
			    final Dialog dialog = new Dialog(EuropeActivity.this);
			    dialog.setContentView(R.layout.spouse_dialog);
			    FontSetTextView textView =
			        (FontSetTextView)dialog.findViewById(R.id.title);
			    textView.setText("官位の記録");
			    // リストビューの設定
			    ListView listView =
			        (ListView)dialog.findViewById(R.id.listView);
			    Resources res = getResources();
			    Drawable divider =
			        ResourcesCompat.getDrawable(res, R.drawable.separator_tile, null);
			    listView.setDivider(divider);
			    listView.setDividerHeight((int)(6 * fmagnification));
			    final LayoutInflater layoutInflater =
			        (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			    BaseAdapter adapter = new BaseAdapter() {
			        public View getView(int pos, View convertView, ViewGroup parent) {
			            View view = layoutInflater.inflate(R.layout.own_office_rank_list, null);
			            ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
			            net.obdefen.util.widget.FontFitTextView nameTextView =
			                (net.obdefen.util.widget.FontFitTextView)view.findViewById(R.id.nameTextView);
			            net.obdefen.util.widget.FontFitTextView descriptionTextView =
			                (net.obdefen.util.widget.FontFitTextView)view.findViewById(R.id.descriptionTextView);
			            Map<String, Object> itemData = list.get(pos);
			            
			            // Ranks 293 and 294 share one image, and 295 through 301 each have their
			            // own. Any other rank uses the generic icon on a background colour from
			            // getByRankInfo, stored as hex without '#': "ff0000" becomes "#ff0000",
			            // and a malformed value makes parseColor throw.
			            int riceOfficeRank = Integer.parseInt(itemData.get("office_rank").toString());
		                if (riceOfficeRank == 293 || riceOfficeRank == 294) {
		                	// 293 と 294 は同じ画像
		                	imageView.setImageResource(R.drawable.office_rank293);
		                }
		                else if (riceOfficeRank == 295) {
		                	imageView.setImageResource(R.drawable.office_rank295);
		                }
		                else if (riceOfficeRank == 296) {
		                	imageView.setImageResource(R.drawable.office_rank296);
		                }
		                else if (riceOfficeRank == 297) {
		                	imageView.setImageResource(R.drawable.office_rank297);
		                }
		                else if (riceOfficeRank == 298) {
		                	imageView.setImageResource(R.drawable.office_rank298);
		                }
		                else if (riceOfficeRank == 299) {
		                	imageView.setImageResource(R.drawable.office_rank299);
		                }
		                else if (riceOfficeRank == 300) {
		                	imageView.setImageResource(R.drawable.office_rank300);
		                }
		                else if (riceOfficeRank == 301) {
		                	imageView.setImageResource(R.drawable.office_rank301);
		                }
		                else {
		                    imageView.setImageResource(R.drawable.office_rank);
		                    imageView.setBackgroundColor(Color.parseColor("#" + myojiSengoku2Data.getByRankInfo(riceOfficeRank).get("color").toString()));
		                }

			            nameTextView.setText(itemData.get("office_rank_name").toString());
			            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		                // office_rank_date is parsed like ine_use_date, as a double truncated to
		                // epoch milliseconds.
		                descriptionTextView.setText("取得日:" + format.format(new Date((long)Double.parseDouble(itemData.get("office_rank_date").toString()))));
			            return view;
			        }

			        public Object getItem(int position) {
			            return list.get(position);
			        }

			        public int getCount() {
			            return list.size();
			        }

			        public long getItemId(int position) {
			            return position;
			        }
			    };
			    listView.setAdapter(adapter);
			    dialog.findViewById(R.id.close_button).setOnClickListener(
			        new OnClickListener() {
			            @Override
			            public void onClick(View v) {
			                dialog.dismiss();
			            }
			        }
			    );
			    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			    dialog.show();
			}
			else if(which == 1) {
				float fmagnification = getResources().getDisplayMetrics().density;
			    // The full rank table, whose rows use the key "rank" instead of the "office_rank"
			    // key of the history rows.
			    final List<Map<String, Object>> list = myojiSengoku2Data.getAllOfficeRank();
			    final Dialog dialog = new Dialog(EuropeActivity.this);
			    dialog.setContentView(R.layout.spouse_dialog);
			    FontSetTextView textView =
			        (FontSetTextView)dialog.findViewById(R.id.title);
			    textView.setText("官位一覧");
			    // リストビューの設定
			    ListView listView =
			        (ListView)dialog.findViewById(R.id.listView);
			    Resources res = getResources();
			    Drawable divider =
			        ResourcesCompat.getDrawable(res, R.drawable.separator_tile, null);
			    listView.setDivider(divider);
			    listView.setDividerHeight((int)(6 * fmagnification));
			    final LayoutInflater layoutInflater =
			        (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			    BaseAdapter adapter = new BaseAdapter() {
			        public View getView(int pos, View convertView, ViewGroup parent) {
			            View view = layoutInflater.inflate(R.layout.office_rank_list, null);
			            ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
			            net.obdefen.util.widget.FontFitTextView nameTextView =
			                (net.obdefen.util.widget.FontFitTextView)view.findViewById(R.id.nameTextView);
			            Map<String, Object> itemData = list.get(pos);
			            
			            // Uses the same image mapping as the history list, so both lists show
			            // identical icons for a rank.
			            int riceOfficeRank = Integer.parseInt(itemData.get("rank").toString());
		                if (riceOfficeRank == 293 || riceOfficeRank == 294) {
		                	// 293 と 294 は同じ画像
		                	imageView.setImageResource(R.drawable.office_rank293);
		                }
		                else if (riceOfficeRank == 295) {
		                	imageView.setImageResource(R.drawable.office_rank295);
		                }
		                else if (riceOfficeRank == 296) {
		                	imageView.setImageResource(R.drawable.office_rank296);
		                }
		                else if (riceOfficeRank == 297) {
		                	imageView.setImageResource(R.drawable.office_rank297);
		                }
		                else if (riceOfficeRank == 298) {
		                	imageView.setImageResource(R.drawable.office_rank298);
		                }
		                else if (riceOfficeRank == 299) {
		                	imageView.setImageResource(R.drawable.office_rank299);
		                }
		                else if (riceOfficeRank == 300) {
		                	imageView.setImageResource(R.drawable.office_rank300);
		                }
		                else if (riceOfficeRank == 301) {
		                	imageView.setImageResource(R.drawable.office_rank301);
		                }
		                else {
		                    imageView.setImageResource(R.drawable.office_rank);
		                    imageView.setBackgroundColor(Color.parseColor("#" + myojiSengoku2Data.getByRankInfo(riceOfficeRank).get("color").toString()));
		                }

		                nameTextView.setText(itemData.get("name").toString());
			            return view;
			        }

			        public Object getItem(int position) {
			            return list.get(position);
			        }

			        public int getCount() {
			            return list.size();
			        }

			        public long getItemId(int position) {
			            return position;
			        }
			    };
			    listView.setAdapter(adapter);
			    dialog.findViewById(R.id.close_button).setOnClickListener(
			        new OnClickListener() {
			            @Override
			            public void onClick(View v) {
			                dialog.dismiss();
			            }
			        }
			    );
			    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			    dialog.show();
			}
		}
		else if(requestCode == 112) {
			// Both choices start a new screen and finish this one, so Back does not return to the
			// map.
			if(which == 0) {
                // 村人一覧に遷移
                startActivity(new Intent(this, ResidentListActivity.class));
                finish();
			}
			else if(which == 1) {
                // 有名武将一覧に遷移
                startActivity(new Intent(this, FamousResidentListActivity.class));
                finish();
			}
		}
    }

    // MyListDialogFragment.Callbackインターフェースを介して呼び出される
    @Override
    public void onMyListDialogCancelled(int requestCode, Bundle bundle) {
    }

    // ジェスチャー検出用のリスナー
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        // ダブルタップが発生した時に呼び出される
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Returning true marks the double tap as handled; no action is taken on it.
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // 全てのイベントを処理できるように true を返す必要あり
            return true;
        }
    }
}
