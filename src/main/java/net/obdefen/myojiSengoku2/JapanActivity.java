/*
 * Shows the player's map of Japan as a pinch-zoomable, two-way-scrolling field of castle buttons,
 * with a header for the player's rice (稲) balance, population and office rank. onCreate reads the
 * game master data and the player's save data, works out which unowned countries border the
 * player's holdings, places one button per country at its stored map position, and wires the
 * attack and alliance buttons. Picking a castle sets the shared `country` field, which the attack
 * and alliance handlers read; they check progress thresholds and open confirmation dialogs. The
 * dialog callbacks, matched by request code, charge the rice cost and then hand the chosen
 * country's data to the battle or alliance screen.
 */
package net.obdefen.myojiSengoku2;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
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
 * Receives its confirm and list-dialog results through the two Callback interfaces, each routed by
 * the request code given when the dialog was built.
 */
public class JapanActivity extends TemplateGameMainActivity implements MyDialogFragment.Callback, MyListDialogFragment.Callback{
	// データベースのオブジェクト
	MyojiSengoku2Data myojiSengoku2Data = null;
	// データベースのオブジェクト
	SQLiteDatabase myojiSengoku2DataDb;
	// データベースのオブジェクト
	MyojiSengoku2UserData myojiSengoku2UserData = null;
	// データベースのオブジェクト
	SQLiteDatabase myojiSengoku2UserDataDb;
	/**
	 * Turns two-finger pinch gestures into changes of mScale; it is fed from dispatchTouchEvent.
	 */
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Inverse of the zoom shown on screen: the map is drawn at 1 / mScale. The 0.5 to 5.0 clamp
	 * therefore limits the visible zoom to between 2x and 0.2x.
	 */
	private float mScale = 1f;
	/**
	 * country_id of the castle last tapped, as a string; empty means nothing is selected yet, and
	 * the attack and alliance handlers check for that before parsing it.
	 */
	String country = "";
	/**
	 * Makes the first-focus scroll to the player's own castle happen once per activity instance.
	 */
	boolean firstTime = true;
	/**
	 * Countries that may be attacked or allied with: unowned neighbours of countries the player
	 * holds. Filled once in onCreate and read when a castle is tapped.
	 */
	List<Integer> attackCountries;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The layout has to be set first, because every findViewById below looks inside it.
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.japan);
        // データベースの設定

		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this,getResources().getAssets());
		// Both data objects are obtained before any listener is wired, because the lists and
		// handlers below query them directly.
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this,getResources().getAssets());
        // 移動
        findViewById(R.id.menuMoveButton).setOnClickListener(menuMoveListener);
        // menuVillageDetailListener is used without its own label, unlike the other menu buttons
        // around it.
        findViewById(R.id.menuVillageDetailButton).setOnClickListener(menuVillageDetailListener);
        // ランキング
    	findViewById(R.id.menuRankingButton).setOnClickListener(menuRankingListener);
        // 稲チャージ
        findViewById(R.id.menuChargeButton).setOnClickListener(menuChargeListener);
        // 村
        findViewById(R.id.menuVillageButton).setOnClickListener(menuVillageListener);
        // 掲示板
        findViewById(R.id.menuBbsButton).setOnClickListener(menuBbsListener);

        // 拡大・縮小
        mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Spreading fingers gives a factor above 1, so delta is negative and mScale
                // shrinks, which enlarges the map. Example: mScale 1.0 with factor 1.1 gives delta
                // -0.1 and mScale 0.9, so the drawn scale goes from 1/1.0 = 1 to 1/0.9 ≈ 1.11.
                float delta = 1 - detector.getScaleFactor();
                // Keeps the scale before this step so the animation can start from the current
                // visible size.
                float xScale = mScale;
                mScale += delta;
                // Clamping happens before the animation values are built, so an extreme gesture
                // can never push the visible scale beyond 2x or below 0.2x.
                if (mScale < 0.5f) {
                    mScale = 0.5f;
                }
                if (mScale > 5.0f) {
                    mScale = 5.0f;
                }

                // The map container, not the scroll view, is scaled, so castle buttons stay at
                // their margins relative to the map image.
                FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
				PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat("scaleX", 1 / xScale, 1 / mScale);
                PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat("scaleY", 1 / xScale, 1 / mScale);
                // Fixing both pivots at 0 makes the map grow and shrink from its top-left corner,
                // matching the top-left margins of the castle buttons.
                PropertyValuesHolder x = PropertyValuesHolder.ofFloat("pivotX", 0, 0);
				PropertyValuesHolder y = PropertyValuesHolder.ofFloat("pivotY", 0, 0);
				ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(frameLayout, holderX, holderY, x, y);
				// A zero duration applies the new scale at once. Each onScale event thus acts as a
				// direct set, not a visible tween.
				animator.setDuration(0);
                animator.start();

                // Returning true tells the detector the factor was used, so the next factor is
                // measured from this event.
                return true;
            }
        });

        // Collects the attackable set. For every map country whose save record has kind 1, 2 or 3,
        // each id in its comma-separated attack_country_id list is added if the save data holds no
        // record for that country. An id bordering two held countries is added twice; only
        // contains() is used later, so repeats are harmless.
        attackCountries = new ArrayList<Integer>();
        List<Map<String,Object>> countryList = myojiSengoku2Data.getCountries(1);
		for(int y=0;y<countryList.size(); y++) {
			Map<String,Object> temp = countryList.get(y);
			// A null or empty map means the player has no record for this country, so it is
			// skipped as a source of neighbours.
			Map country = myojiSengoku2UserData.getCountry(Integer.parseInt(temp.get("country_id").toString()));
			if(country == null || country.size() == 0 || !(country.get("kind").toString().equals("1") || country.get("kind").toString().equals("2") || country.get("kind").toString().equals("3"))) {
				continue;
			}
			// attack_country_id must be a comma-separated list of integers; an empty or
			// non-numeric entry makes parseInt throw during onCreate.
			String[] ids = temp.get("attack_country_id").toString().split(",");
			for(int x=0; x<ids.length; x++){
				int id = Integer.parseInt(ids[x]);
				Map tempCountry = myojiSengoku2UserData.getCountry(id);
				if(tempCountry == null || tempCountry.size() == 0) {
					attackCountries.add(id);
				}
			}
		}

		// Population and office rank are read once here for the header; the attack and alliance
		// handlers read them again on every click, so those checks use current values.
		int personCount = myojiSengoku2UserData.getPopulation();
		int ownOfficeRank=0;
        // An officeRank of 0 means no rank. The header then shows 官位なし instead of looking up a
        // rank name.
        if(settings.getInt("officeRank", 0)!=0){
        	ownOfficeRank = settings.getInt("officeRank", 0);
        }

		FontFitTextView ineTextView = (FontFitTextView)findViewById(R.id.ineTextView);
		// The header shows the current balance from IneCrypt. The progress checks in the attack
		// and alliance handlers use a separate total summed from the rice history.
		ineTextView.setText(IneCrypt.getInePoints(this) + "稲");
		FontFitTextView personCountTextView = (FontFitTextView)findViewById(R.id.personCountTextView);
		personCountTextView.setText(personCount+"人");
		FontFitTextView officeRankTextView = (FontFitTextView)findViewById(R.id.officeRankTextView);
		if(ownOfficeRank == 0){
			officeRankTextView.setText("官位なし");
		}else{
			Map<String,Object> officeRankMap = myojiSengoku2Data.getByRankInfo(ownOfficeRank);
			officeRankTextView.setText(officeRankMap.get("name").toString());
		}
		// 稲
		((LinearLayout) findViewById(R.id.ineLinearLayout)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Converts dp to pixels for the 6 dp divider between rows.
				final float dip = getResources().getDisplayMetrics().density;

				// The history is loaded once when the dialog opens. The adapter below reads this
				// same list, so entries added while it is open do not appear.
				final List<Map<String,Object>> ineUseHistory = myojiSengoku2UserData.getIneUseHistory();
				// ダイアログで表示
				final Dialog dialog = new Dialog(JapanActivity.this);
				// ダイアログにレイアウトを指定
				dialog.setContentView(R.layout.spouse_dialog);
				FontSetTextView titleTextView = (FontSetTextView) dialog.findViewById(R.id.title);
				// ダイアログにタイトルを書き込む
				titleTextView.setText("村の財政記録");
				// リストビューのインスタンスを生成
				ListView listView = (ListView)dialog.findViewById(R.id.listView);
				//区切り線を設定
				listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null));
				//区切り線の太さ
				listView.setDividerHeight((int) (6 * dip));
				// Captured by the adapter below to build each row.
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				// リストビューにアダプターとしてBaseAdapterを継承したadapterを設定
				listView.setAdapter(new BaseAdapter() {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// A new row is inflated on every call instead of reusing convertView, so
						// each row's image and text are always set from scratch.
						convertView = layoutInflater.inflate(R.layout.item_list, null);

						ImageView itemImageView = (ImageView)convertView.findViewById(R.id.itemImageView);
						net.obdefen.util.widget.FontFitTextView nameTextView = (net.obdefen.util.widget.FontFitTextView)convertView.findViewById(R.id.nameTextView);
						net.obdefen.util.widget.FontFitTextView descriptionTextView = (net.obdefen.util.widget.FontFitTextView)convertView.findViewById(R.id.descriptionTextView);

						Map<String,Object> temp = ineUseHistory.get(position);
						int resId = 0;

						// Looks for a bundled drawable named after item_image without ".png".
						// getIdentifier returns 0 when none exists, and the resId < 1000 test
						// treats that as not bundled, so the image is loaded from app storage
						// instead.
						resId = getResources().getIdentifier(temp.get("item_image").toString().replace(".png", ""), "drawable", getPackageName());
						if(resId < 1000) {
							try {
								String filePath = "";
								// Picks the storage sub-folder from item_kind: kind 1 uses
								// /item/1/, kinds 2 and 3 share /item/2/, and kinds 4 and 5 have
								// their own folders. Any other kind leaves the path empty, and the
								// file is looked for directly under getFilesDir().
								if(temp.get("item_kind").toString().equals("1")){
									filePath = "/item/1/";
								}else if(temp.get("item_kind").toString().equals("2") || temp.get("item_kind").toString().equals("3")){
									filePath = "/item/2/";
								}else if(temp.get("item_kind").toString().equals("4")){
									filePath = "/item/4/";
								}else if(temp.get("item_kind").toString().equals("5")){
									filePath = "/item/5/";
								}
								File f = new File(getFilesDir() + filePath + temp.get("item_image").toString());
								// Kind 4 images are stored with a "_1" suffix, so "x.png" is read
								// as "x_1.png".
								if(temp.get("item_kind").toString().equals("4")) {
									f = new File(getFilesDir() + filePath + temp.get("item_image").toString().replace(".png", "_1.png"));
								}
								// Picasso loads the file off the main thread and scales it to fit
								// the row's ImageView.
								Picasso picasso = Picasso.with(JapanActivity.this);
								picasso.load(f).fit().centerInside().into(itemImageView);
							} catch (Exception e) {
							}
						}else{
							itemImageView.setImageResource(resId);
						}
						// The row title is the item name followed by the rice change of that
						// entry.
						nameTextView.setText(temp.get("item_name").toString() + "(" + temp.get("ine").toString() + "稲)");
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
						// ine_use_date is stored as epoch milliseconds, possibly in floating-point
						// form, so it is parsed as a double and cut to a long before formatting.
						String formattedTime = sdf.format(new Date((long) Double.parseDouble(temp.get("ine_use_date").toString())));
						// The row detail is the time plus the balance left after that use.
						descriptionTextView.setText(formattedTime + " " + temp.get("current_ine").toString() + "稲");

						return convertView;
					}
					@Override
					public Object getItem(int position) {
						// Rows are indexed directly into the history list, so getCount and getItem
						// stay consistent with getView.
						return ineUseHistory.get(position);
					}
					@Override
					public int getCount() {
						return ineUseHistory.size();
					}
					@Override
					public long getItemId(int position) {
						return (long) position;
					}
				});
				// 閉じるボタンにリスナーを設定
				dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// ダイアログを閉じる
						dialog.dismiss();
					}
				});
				// 背景を透明にする
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				// ダイアログを表示
				dialog.show();
			}
		});
		// 官位
		((LinearLayout) findViewById(R.id.officeRankLinearLayout)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request code 111 is handled in onMyListDialogSucceeded: item 0 shows the
				// player's rank history and item 1 shows every rank.
				new MyListDialogFragment.Builder(JapanActivity.this)
					.title("官位").requestCode(111)
					.items("これまでにもらった官位","官位一覧")
					.negative("キャンセル").show();
			}
		});
		// 人口
		((LinearLayout) findViewById(R.id.personCountLinearLayout)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request code 112 is handled in onMyListDialogSucceeded: item 0 opens the
				// resident list and item 1 opens the famous-resident list.
				new MyListDialogFragment.Builder(JapanActivity.this)
						.title("村人・有名武将").requestCode(112)
						.items("村人一覧","有名武将一覧")
						.negative("キャンセル").show();
			}
		});

		// 城アイコンを配置
        final FrameLayout layout = (FrameLayout)findViewById(R.id.frameLayout);
        // castle_x and castle_y are in dp, and this density turns them into pixel margins.
        final float dip = getResources().getDisplayMetrics().density;
        // Each country returned for map 1 gets its own castle button, added on top of the map
        // image in the FrameLayout.
        final List<Map<String,Object>> countryList2 = myojiSengoku2Data.getCountries(1);
        for(final Map m:countryList2) {
            Button castle = new Button(this);
            castle.setBackgroundResource(R.drawable.map_icon1);
            // Each castle icon is 32 dp square, for example 64 px at density 2.0.
            final int iconSize=(int)(32*dip);
            FrameLayout.LayoutParams params_btn = new FrameLayout.LayoutParams(iconSize, iconSize);
            params_btn.gravity = Gravity.LEFT|Gravity.TOP;
            // With top-left gravity, the margins act as absolute coordinates. For example,
            // castle_x 150 at density 2.0 puts the icon's left edge 300 px from the map's left
            // edge.
            params_btn.setMargins((int)(Integer.parseInt(m.get("castle_x").toString())*dip),(int)(Integer.parseInt(m.get("castle_y").toString())*dip),0,0);
            castle.setLayoutParams(params_btn);
            castle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Stores the selection in the shared field, so the attack and alliance buttons
					// act on the castle tapped most recently.
					country = m.get("country_id").toString();
					FontFitTextView selectedCountryTextView = (FontFitTextView)findViewById(R.id.selectedCountryTextView);
					ImageView enemyImageView = (ImageView)findViewById(R.id.enemyImageView);
					// Reads the preferences fresh on each tap, with country 1 as the default when
					// the player's own country is not yet saved.
					SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);
	    	        int ownCountry = settings.getInt("country",1);
					// Tapping the player's own castle shows the player's surname and avatar. The
					// avatar drawable is chosen from the saved kind and sex, where sex "0" selects
					// the own_man images.
					if(Integer.parseInt(country) == ownCountry) {
						selectedCountryTextView.setText(settings.getString("myoji", "")+"家\n"+m.get("country_name").toString());
	    			    String kind = myojiSengoku2UserData.getDefaults("ownKind");
	    			    String sex  = myojiSengoku2UserData.getDefaults("ownSex");
	    			    if(sex.equals("0")){
	    			    	enemyImageView.setImageResource(getResources().getIdentifier("own_man"+kind,  "drawable", getPackageName()));
	    			    }else{
	    			    	enemyImageView.setImageResource(getResources().getIdentifier("own_woman"+kind,  "drawable", getPackageName()));
	    			    }
	    		        // 自国は攻撃・同盟不可
						findViewById(R.id.attackButton).setEnabled(false);
						findViewById(R.id.allianceButton).setEnabled(false);
						enemyImageView.clearColorFilter();
					}else{
						selectedCountryTextView.setText(m.get("head_name").toString()+"家\n"+m.get("country_name").toString());
						// 敵キャラ
						try {
							// Enemy portraits are asset files named by country_id. A missing file
							// is caught and logged, and the previous image stays in place.
							InputStream in = getResources().getAssets().open("country/enemy_country"+country+".png");
							Bitmap bitmap = BitmapFactory.decodeStream(in);
							// softReference経由で設定する
							SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(bitmap);
							enemyImageView.setImageBitmap(softReference.get());
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 同盟済みだった場合は攻撃しない
						Map underCountry = myojiSengoku2UserData.getCountry(Integer.parseInt(country));
						// Kinds 2 and 3 both mark countries already held, so neither attack nor
						// alliance is offered, and the portrait is shown in full colour.
						if(underCountry != null && !underCountry.isEmpty() && underCountry.get("kind").toString().equals("2")) {
							findViewById(R.id.attackButton).setEnabled(false);
							findViewById(R.id.allianceButton).setEnabled(false);
							enemyImageView.clearColorFilter();
						}else if(underCountry != null && !underCountry.isEmpty() && underCountry.get("kind").toString().equals("3")) {
							findViewById(R.id.attackButton).setEnabled(false);
							findViewById(R.id.allianceButton).setEnabled(false);
							enemyImageView.clearColorFilter();
						}else if(!attackCountries.contains(Integer.parseInt(country))) {
							findViewById(R.id.attackButton).setEnabled(false);
							findViewById(R.id.allianceButton).setEnabled(false);
							// SRC_IN with 0xcc000000 keeps the image's outline but fills it with
							// mostly opaque black, drawing an unconquered ruler as a dark
							// silhouette.
							enemyImageView.setColorFilter(0xcc000000, PorterDuff.Mode.SRC_IN);
						}else{
							// Only an adjacent, unheld country enables both buttons. Its portrait
							// stays a silhouette, the same as any other non-held country.
							findViewById(R.id.attackButton).setEnabled(true);
							findViewById(R.id.allianceButton).setEnabled(true);
							enemyImageView.setColorFilter(0xcc000000, PorterDuff.Mode.SRC_IN);
						}
					}

				}

            });
			// Flags mark ownership at build time: kind 2 shows flag2, kind 3 shows flag3, and
			// otherwise only the player's own country gets flag1. These flags are not refreshed
			// until the activity is recreated.
			Map country = myojiSengoku2UserData.getCountry(Integer.parseInt(m.get("country_id").toString()));
			if(country != null && country.size() != 0 && country.get("kind").toString().equals("2")) {
				castle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.flag2, 0);
			}else if(country != null && country.size() != 0 && country.get("kind").toString().equals("3")) {
				castle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.flag3, 0);
			}else{
				if(Integer.parseInt(m.get("country_id").toString()) == settings.getInt("country", 0)){
					castle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.flag1, 0);
				}
			}
            // Buttons are added after the map content already in the layout, so they draw above
            // it.
            layout.addView(castle);
		}
        // 攻撃ボタン
        findViewById(R.id.attackButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// countryMap stays null when nothing is selected. Every branch that reads it comes
				// after the empty-selection check, so it is never used while null.
				HashMap countryMap = null;
				if(country.length()!=0) {
					countryMap = new HashMap(myojiSengoku2Data.getCountry(Integer.parseInt(country)));
				}
				// The number of held countries, controlled plus allied, decides which extra
				// threshold applies below.
				int controllCountry = myojiSengoku2UserData.getUnderControllCountry(1);
				int allianceCountry = myojiSengoku2UserData.getAllianceCountry(1);
				int ownOfficeRank=0;
				if(settings.getInt("officeRank", 0)!=0){
					ownOfficeRank = settings.getInt("officeRank", 0);
				}
				int ownCountry = settings.getInt("country",1);
				int personCount = myojiSengoku2UserData.getPopulation();
				// 稲計算
				long ineCount = 0;
				List<Map<String,Object>> ineHistory = myojiSengoku2UserData.getIneHistory();
				for(Map temp:ineHistory){
					if(temp.get("ine_kind").toString().equals("ine1")){
						ineCount+=Long.parseLong(temp.get("ine_count").toString());
					}else if(temp.get("ine_kind").toString().equals("ine2")){
						ineCount+=10*Long.parseLong(temp.get("ine_count").toString());
					}else if(temp.get("ine_kind").toString().equals("ine3")){
						ineCount+=20*Long.parseLong(temp.get("ine_count").toString());
					}else if(temp.get("ine_kind").toString().equals("ine4")){
						ineCount+=100*Long.parseLong(temp.get("ine_count").toString());
					}else if(temp.get("ine_kind").toString().equals("ine9")){
						ineCount+=Long.parseLong(temp.get("ine_count").toString());
					}
				}
				// 対象が未選択
				if(country.length()==0) {
					new MyDialogFragment.Builder(JapanActivity.this)
						.title("お知らせ")
						.message("城を選択してください")
						.requestCode(100).positive("OK").show();
				}else if( !(ownOfficeRank < 2 || personCount < 250 || ineCount < 100000) ) {
					// 支配・同盟済みの国の数
					int attackSoldierCount = controllCountry+allianceCountry;
					// The stricter checks apply only when the held count is exactly 5, 15, 25, 35,
					// 45 or 55. Example: holding 15 with rank 95 and population 900 is blocked
					// because 900 < 1000, while holding 16 skips every extra check.
					if(attackSoldierCount==5 && (ownOfficeRank < 40 || personCount < 500 || ineCount < 500000)) {
						new MyDialogFragment.Builder(JapanActivity.this)
								.title(countryMap.get("head_name").toString()+"家を攻める")
								.message("次の国に攻め入ることができません。村をもっと発展させると攻め込めるようになります。")
								.requestCode(100).positive("OK").show();
					}else if(attackSoldierCount==15 && (ownOfficeRank < 90 || personCount < 1000 || ineCount < 1200000)) {
						new MyDialogFragment.Builder(JapanActivity.this)
								.title(countryMap.get("head_name").toString()+"家を攻める")
								.message("次の国に攻め入ることができません。村をもっと発展させると攻め込めるようになります。")
								.requestCode(100).positive("OK").show();
					}else if(attackSoldierCount==25 && (ownOfficeRank < 140 || personCount < 1500 || ineCount < 2000000)) {
						new MyDialogFragment.Builder(JapanActivity.this)
								.title(countryMap.get("head_name").toString()+"家を攻める")
								.message("次の国に攻め入ることができません。村をもっと発展させると攻め込めるようになります。")
								.requestCode(100).positive("OK").show();
					}else if(attackSoldierCount==35 && (ownOfficeRank < 190 || personCount < 2000 || ineCount < 3000000)) {
						new MyDialogFragment.Builder(JapanActivity.this)
								.title(countryMap.get("head_name").toString()+"家を攻める")
								.message("次の国に攻め入ることができません。村をもっと発展させると攻め込めるようになります。")
								.requestCode(100).positive("OK").show();
					}else if(attackSoldierCount==45 && (ownOfficeRank < 240 || personCount < 2500 || ineCount < 5000000)) {
						new MyDialogFragment.Builder(JapanActivity.this)
								.title(countryMap.get("head_name").toString()+"家を攻める")
								.message("次の国に攻め入ることができません。村をもっと発展させると攻め込めるようになります。")
								.requestCode(100).positive("OK").show();
					}else if(attackSoldierCount==55 && (ownOfficeRank < 290 || personCount < 3000 || ineCount < 10000000)) {
						new MyDialogFragment.Builder(JapanActivity.this)
								.title(countryMap.get("head_name").toString()+"家を攻める")
								.message("次の国に攻め入ることができません。村をもっと発展させると攻め込めるようになります。")
								.requestCode(100).positive("OK").show();
					}else{
						// Passing every check only asks for confirmation; the 8000 rice is charged
						// in onMyDialogSucceeded under request code 101.
						new MyDialogFragment.Builder(JapanActivity.this)
								.title(countryMap.get("head_name").toString()+"家を攻める")
								.message("出陣には8,000稲必要です。よろしいですか？")
								.requestCode(101)
								.positive("OK").negative("キャンセル").show();
                    }
				}else{
					new MyDialogFragment.Builder(JapanActivity.this)
							.title(countryMap.get("head_name").toString() + "家を攻める")
							.message("まだ他国に攻め入ることができません。まずは村をもっと発展させましょう。")
							.requestCode(100)
							.positive("OK").show();
				}
			}
		});
        // The alliance flow repeats the attack checks with the same thresholds, but first refuses
        // countries of kind 2 or 3, and on success asks to confirm a 5000 rice cost under request
        // code 103.
        findViewById(R.id.allianceButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HashMap countryMap = null;
				if(country.length()!=0) {
					countryMap = new HashMap(myojiSengoku2Data.getCountry(Integer.parseInt(country)));
				}
				int controllCountry = myojiSengoku2UserData.getUnderControllCountry(1);
				int allianceCountry = myojiSengoku2UserData.getAllianceCountry(1);
				int ownOfficeRank = 0;
				if(settings.getInt("officeRank", 0) != 0){
					ownOfficeRank = settings.getInt("officeRank", 0);
				}
				int ownCountry = settings.getInt("country",1);
				int personCount = myojiSengoku2UserData.getPopulation();
				// 稲計算
				long ineCount = 0;
				List<Map<String,Object>> ineHistory = myojiSengoku2UserData.getIneHistory();
				for(Map temp:ineHistory){
					if(temp.get("ine_kind").toString().equals("ine1")){
						ineCount+=Long.parseLong(temp.get("ine_count").toString());
					}else if(temp.get("ine_kind").toString().equals("ine2")){
						ineCount+=10*Long.parseLong(temp.get("ine_count").toString());
					}else if(temp.get("ine_kind").toString().equals("ine3")){
						ineCount+=20*Long.parseLong(temp.get("ine_count").toString());
					}else if(temp.get("ine_kind").toString().equals("ine4")){
						ineCount+=100*Long.parseLong(temp.get("ine_count").toString());
					}else if(temp.get("ine_kind").toString().equals("ine9")){
						ineCount+=Long.parseLong(temp.get("ine_count").toString());
					}
				}
				// 対象が未選択
				if(country.length()==0) {
					new MyDialogFragment.Builder(JapanActivity.this)
						.title("お知らせ")
						.message("城を選択してください")
							.requestCode(100).positive("OK").show();
				}else{
					// Kinds 2 and 3 both produce the already-allied message, even though the
					// buttons for such countries are disabled when the castle is tapped.
					Map underCountry = myojiSengoku2UserData.getCountry(Integer.parseInt(country));
					if(underCountry != null && !underCountry.isEmpty() && underCountry.get("kind").toString().equals("2")) {
						new MyDialogFragment.Builder(JapanActivity.this)
								.title(countryMap.get("head_name").toString()+"家と同盟")
								.message("すでに同盟しています")
								.requestCode(100).positive("OK").show();
					}else if(underCountry != null && !underCountry.isEmpty() && underCountry.get("kind").toString().equals("3")) {
						new MyDialogFragment.Builder(JapanActivity.this)
								.title(countryMap.get("head_name").toString()+"家と同盟")
								.message("すでに同盟しています")
								.requestCode(100).positive("OK").show();
					}else if( !(ownOfficeRank < 2 || personCount < 250 || ineCount < 100000) ) {
						// 支配・同盟済みの国の数
						int attackSoldierCount = controllCountry+allianceCountry;
						if(attackSoldierCount==5 && (ownOfficeRank < 40 || personCount < 500 || ineCount < 500000)) {
							new MyDialogFragment.Builder(JapanActivity.this)
									.title(countryMap.get("head_name").toString()+"家と同盟")
									.message("次の国に同盟交渉することができません。村をもっと発展させると交渉できるようになります。")
									.requestCode(100).positive("OK").show();
						}else if(attackSoldierCount==15 && (ownOfficeRank < 90 || personCount < 1000 || ineCount < 1200000)) {
							new MyDialogFragment.Builder(JapanActivity.this)
									.title(countryMap.get("head_name").toString()+"家と同盟")
									.message("次の国に同盟交渉することができません。村をもっと発展させると交渉できるようになります。")
									.requestCode(100).positive("OK").show();
						}else if(attackSoldierCount==25 && (ownOfficeRank < 140 || personCount < 1500 || ineCount < 2000000)) {
							new MyDialogFragment.Builder(JapanActivity.this)
									.title(countryMap.get("head_name").toString()+"家と同盟")
									.message("次の国に同盟交渉することができません。村をもっと発展させると交渉できるようになります。")
									.requestCode(100).positive("OK").show();
						}else if(attackSoldierCount==35 && (ownOfficeRank < 190 || personCount < 2000 || ineCount < 3000000)) {
							new MyDialogFragment.Builder(JapanActivity.this)
									.title(countryMap.get("head_name").toString()+"家と同盟")
									.message("次の国に同盟交渉することができません。村をもっと発展させると交渉できるようになります。")
									.requestCode(100).positive("OK").show();
						}else if(attackSoldierCount==45 && (ownOfficeRank < 240 || personCount < 2500 || ineCount < 5000000)) {
							new MyDialogFragment.Builder(JapanActivity.this)
									.title(countryMap.get("head_name").toString()+"家と同盟")
									.message("次の国に同盟交渉することができません。村をもっと発展させると交渉できるようになります。")
									.requestCode(100).positive("OK").show();
						}else if(attackSoldierCount==55 && (ownOfficeRank < 290 || personCount < 3000 || ineCount < 10000000)) {
							new MyDialogFragment.Builder(JapanActivity.this)
									.title(countryMap.get("head_name").toString()+"家と同盟")
									.message("次の国に同盟交渉することができません。村をもっと発展させると交渉できるようになります。")
									.requestCode(100).positive("OK").show();
						}else{
							// The rice is charged only after confirmation, in the request code 103
							// branch of onMyDialogSucceeded.
							new MyDialogFragment.Builder(JapanActivity.this)
									.title(countryMap.get("head_name").toString()+"家と同盟を結ぶ")
									.message("同盟の使者を送るには5,000稲必要です。よろしいですか？")
									.requestCode(103)
									.positive("OK").negative("キャンセル").show();
	                    }
					}else{
						new MyDialogFragment.Builder(JapanActivity.this)
								.title(countryMap.get("head_name").toString()+"家と同盟")
								.message("まだ他国に同盟交渉することができません。まずは村をもっと発展させましょう。")
								.requestCode(100)
								.positive("OK").show();
					}
				}
			}
		});
    }

    /**
     * Every touch goes to the normal view dispatch first and is then also given to the scale
     * detector. The detector sees pinches even when the scroll view or a castle button handles the
     * same events.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);
        mScaleDetector.onTouchEvent(event);

        // The result of the normal dispatch is discarded, and false is returned for every event.
        return false;
    }

    /**
     * Focus change is used because the scroll view has its final size only after layout; getWidth
     * and getHeight would be 0 in onCreate.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
    	super.onWindowFocusChanged(hasFocus);

    	if(firstTime) {
    		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
    		int ownCountry = settings.getInt("country",1);

    		// 自分の城が見えるようにスクロールの調整
    		Map countryMap = myojiSengoku2Data.getCountry(ownCountry);
    		int castleX = Integer.parseInt(countryMap.get("castle_x").toString());
    		int castleY = Integer.parseInt(countryMap.get("castle_y").toString());
    		float dip = getResources().getDisplayMetrics().density;
    		BothScrollView bothScrollView = (BothScrollView)findViewById(R.id.scrollView);
    		// スクロール
    		bothScrollView.scrollTo((int)(castleX*dip - (bothScrollView.getWidth()/2)),(int)(castleY*dip - (bothScrollView.getHeight()/2)));

    		// Cleared only after scrolling, so later focus changes, such as closing a dialog,
    		// leave the player's scroll position alone.
    		firstTime = false;
    	}
    }

	/**
	 * Called when the Activity is resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called when the Activity is still visible
	 * and the user is not focusing on this Activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Called when the Activity becomes visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Called when the Activity disappeared.
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Called when the Activity finishes.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void onMyDialogSucceeded(int requestCode, int which, Bundle arguments) {
		// The parent's handler runs first; this class then handles only request codes 101, 102 and
		// 103.
		super.onMyDialogSucceeded(requestCode,which,arguments);
		if(requestCode == 101) {
			// Only the positive button acts. Cancel, and the OK of the notice dialogs under code
			// 100, do nothing here.
			if(which == DialogInterface.BUTTON_POSITIVE) {
				// 共有プリファレンスの取得
	            SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	            // 稲所持数
	            long ineCount = IneCrypt.getInePoints(this);
            	// A balance below 8000 offers a rice top-up through request code 102, and no rice
            	// is deducted.
            	if(ineCount < 8000){
					new MyDialogFragment.Builder(JapanActivity.this)
						.title("お知らせ").message("稲が足りません。稲チャージしますか？")
						.requestCode(102)
						.positive("稲チャージする").negative("キャンセル").show();
            	}else{
                	// 稲の使用
					ineCount = ineCount - 8000;
					// Saves the reduced balance before recording the point entry and use history,
					// so both record the amount left after paying.
					IneCrypt.setInePoints(this, ineCount);
                    // 書き込み
        			settings.edit().commit();
               		// The change is recorded as −8000 with record kind "20"; the use-history entry
               		// below uses kind "9" and the rice image.
               		pointRecordsInsert(ineCount,-8000,"20",0);
            		// 使用履歴の保存
            		myojiSengoku2UserData.insertIneUseHistory("9", "制圧","", "ine1.png", -8000, ineCount);

					// The selected country's master data is copied into a HashMap so it can travel
					// as a Serializable extra to the battle screen.
					HashMap countryMap = new HashMap(myojiSengoku2Data.getCountry(Integer.parseInt(country)));
        			Intent intent = new Intent(this, JapanBattleActivity.class);
					intent.putExtra("countryMap", countryMap);
        			startActivity(intent);
        			// finish() removes this map from the back stack, so returning from battle does
        			// not come back to an old map.
        			finish();
            	}
			}
		}else if(requestCode == 102) {
			if(which == DialogInterface.BUTTON_POSITIVE) {
				// Accepting the top-up offer from either cost check opens the charge screen and
				// closes the map.
				Intent intent = new Intent(this, ChargeActivity.class);
				startActivity(intent);
				finish();
			}
		}else if(requestCode == 103) {
			if(which == DialogInterface.BUTTON_POSITIVE) {
				// 共有プリファレンスの取得
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				// 稲所持数
				long ineCount = IneCrypt.getInePoints(this);
				// Alliance costs 5000 rice; a lower balance offers the same top-up dialog under
				// code 102.
				if(ineCount < 5000){
					new MyDialogFragment.Builder(JapanActivity.this)
						.title("お知らせ").message("稲が足りません。次回のために稲チャージしますか？")
						.requestCode(102)
						.positive("稲チャージする").negative("キャンセル").show();
				}else{
					// 稲の使用
					ineCount = ineCount - 5000;
                    IneCrypt.setInePoints(this, ineCount);
					// 書き込み
        			settings.edit().commit();
	           		// Recorded as −5000 with record kind "21", and in the use history as kind
	           		// "10".
	           		pointRecordsInsert(ineCount,-5000,"21",0);
	        		// 使用履歴の保存
	        		myojiSengoku2UserData.insertIneUseHistory("10", "同盟","", "ine1.png", -5000, ineCount);

					// Like the attack path, the chosen country's data is passed to the alliance
					// screen and the map is closed.
					HashMap countryMap = new HashMap(myojiSengoku2Data.getCountry(Integer.parseInt(country)));
					Intent intent = new Intent(this, JapanAllianceActivity.class);
					intent.putExtra("countryMap", countryMap);
					startActivity(intent);
        			finish();
            	}
			}
		}
	}

	public void onMyDialogCancelled(int requestCode, Bundle arguments) {	}

	public void onMyListDialogSucceeded(int requestCode, int which, Bundle arguments) {
		// The parent's handler runs first; codes 111 and 112 come from the header's rank and
		// population panels.
		super.onMyListDialogSucceeded(requestCode,which,arguments);
		if(requestCode == 111) {
			if(which == 0){
				final float dip = getResources().getDisplayMetrics().density;

				// Rows come from the player's saved rank history, each carrying the rank number,
				// name and the date it was granted.
				final List<Map<String,Object>> officeRankHistory = myojiSengoku2UserData.getOfficeRankHistory();
				// ダイアログで表示
				final Dialog dialog = new Dialog(JapanActivity.this);
				// ダイアログにレイアウトを指定
				dialog.setContentView(R.layout.spouse_dialog);
				FontSetTextView titleTextView = (FontSetTextView) dialog.findViewById(R.id.title);
				// ダイアログにタイトルを書き込む
				titleTextView.setText("官位の記録");
				// リストビューのインスタンスを生成
				ListView listView = (ListView)dialog.findViewById(R.id.listView);
				//区切り線を設定
				listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null));
				//区切り線の太さ
				listView.setDividerHeight((int) (6 * dip));
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

				// リストビューにアダプターとしてBaseAdapterを継承したadapterを設定
				listView.setAdapter(new BaseAdapter() {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						convertView = layoutInflater.inflate(R.layout.own_office_rank_list, null);

						ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
						net.obdefen.util.widget.FontFitTextView nameTextView = (net.obdefen.util.widget.FontFitTextView) convertView.findViewById(R.id.nameTextView);
						net.obdefen.util.widget.FontFitTextView descriptionTextView = (net.obdefen.util.widget.FontFitTextView) convertView.findViewById(R.id.descriptionTextView);

						Map<String, Object> temp = officeRankHistory.get(position);

						// Ranks 293 to 301 have their own icons, with 293 and 294 sharing one.
						// Every other rank shows the generic icon over a background color taken
						// from the rank's master data.
						int rank = Integer.parseInt(temp.get("office_rank").toString());
						if(rank == 293 || rank == 294) {
							imageView.setImageResource(R.drawable.office_rank293);
						} else if(rank == 295) {
							imageView.setImageResource(R.drawable.office_rank295);
						} else if(rank == 296) {
							imageView.setImageResource(R.drawable.office_rank296);
						} else if(rank == 297) {
							imageView.setImageResource(R.drawable.office_rank297);
						} else if(rank == 298) {
							imageView.setImageResource(R.drawable.office_rank298);
						} else if(rank == 299) {
							imageView.setImageResource(R.drawable.office_rank299);
						} else if(rank == 300) {
							imageView.setImageResource(R.drawable.office_rank300);
						} else if(rank == 301) {
							imageView.setImageResource(R.drawable.office_rank301);
						} else {
							// その他の官位は色で区別
							imageView.setImageResource(R.drawable.office_rank);
							Map<String,Object> officeRankMap = myojiSengoku2Data.getByRankInfo(rank);
							// The stored color is hex without a leading "#", so one is added.
							// Color.parseColor throws on any value that is not six or eight hex
							// digits.
							imageView.setBackgroundColor(Color.parseColor("#" + officeRankMap.get("color").toString()));
						}
						nameTextView.setText(temp.get("office_rank_name").toString());
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
						// office_rank_date is epoch milliseconds, parsed through double the same
						// way as the rice history dates.
						String formattedTime = sdf.format(new Date((long) Double.parseDouble(temp.get("office_rank_date").toString())));
						descriptionTextView.setText("取得日:" + formattedTime);

						return convertView;
					}
					@Override
					public Object getItem(int position) {
						return officeRankHistory.get(position);
					}
					@Override
					public int getCount() {
						return officeRankHistory.size();
					}
					@Override
					public long getItemId(int position) {
						return (long) position;
					}
				});
				// 閉じるボタンにリスナーを設定
				dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// ダイアログを閉じる
						dialog.dismiss();
					}
				});

				// 背景を透明にする
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				// ダイアログを表示
				dialog.show();
			}else if(which == 1){
				final float dip = getResources().getDisplayMetrics().density;

				// The full rank list comes from the master data, so every rank is shown whether or
				// not the player has it.
				final List<Map<String,Object>> officeRank = myojiSengoku2Data.getAllOfficeRank();
				// ダイアログで表示
				final Dialog dialog = new Dialog(JapanActivity.this);
				// ダイアログにレイアウトを指定
				dialog.setContentView(R.layout.spouse_dialog);
				FontSetTextView titleTextView = (FontSetTextView) dialog.findViewById(R.id.title);
				// ダイアログにタイトルを書き込む
				titleTextView.setText("官位一覧");
				// リストビューのインスタンスを生成
				ListView listView = (ListView)dialog.findViewById(R.id.listView);
				//区切り線を設定
				listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator, null));
				//区切り線の太さ
				listView.setDividerHeight((int) (6 * dip));
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

				// リストビューにアダプターとしてBaseAdapterを継承したadapterを設定
				listView.setAdapter(new BaseAdapter() {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						convertView = layoutInflater.inflate(R.layout.office_rank_list, null);

						ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
						net.obdefen.util.widget.FontFitTextView nameTextView = (net.obdefen.util.widget.FontFitTextView) convertView.findViewById(R.id.nameTextView);

						Map<String, Object> temp = officeRank.get(position);

						// The master list calls the rank number "rank" where the history uses
						// "office_rank". The icon rules are the same: 293 to 301 have set images
						// and the rest are colored by rank.
						int rank = Integer.parseInt(temp.get("rank").toString());
						if(rank == 293 || rank == 294) {
							imageView.setImageResource(R.drawable.office_rank293);
						} else if(rank == 295) {
							imageView.setImageResource(R.drawable.office_rank295);
						} else if(rank == 296) {
							imageView.setImageResource(R.drawable.office_rank296);
						} else if(rank == 297) {
							imageView.setImageResource(R.drawable.office_rank297);
						} else if(rank == 298) {
							imageView.setImageResource(R.drawable.office_rank298);
						} else if(rank == 299) {
							imageView.setImageResource(R.drawable.office_rank299);
						} else if(rank == 300) {
							imageView.setImageResource(R.drawable.office_rank300);
						} else if(rank == 301) {
							imageView.setImageResource(R.drawable.office_rank301);
						} else {
							// その他の官位は色で区別
							imageView.setImageResource(R.drawable.office_rank);
							Map<String,Object> officeRankMap = myojiSengoku2Data.getByRankInfo(rank);
							imageView.setBackgroundColor(Color.parseColor("#" + officeRankMap.get("color").toString()));
						}
						nameTextView.setText(temp.get("name").toString());

						return convertView;
					}
					@Override
					public Object getItem(int position) {
						return officeRank.get(position);
					}
					@Override
					public int getCount() {
						return officeRank.size();
					}
					@Override
					public long getItemId(int position) {
						return (long) position;
					}
				});
				// 閉じるボタンにリスナーを設定
				dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// ダイアログを閉じる
						dialog.dismiss();
					}
				});

				// 背景を透明にする
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				// ダイアログを表示
				dialog.show();
			}
		}else if(requestCode == 112) {
			if(which == 0){
				// Both list choices open their own screen and close this one.
				Intent intent = new Intent(this, ResidentListActivity.class);
				startActivity(intent);
				finish();
			}else if(which == 1){
				Intent intent = new Intent(this, FamousResidentListActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	public void onMyListDialogCancelled(int requestCode, Bundle arguments) {	}
	/**
	 * Claims every down event and double tap without doing anything further with them.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {

			return true;
		}
	}
}
