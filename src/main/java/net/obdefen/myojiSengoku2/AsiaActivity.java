/*
 * Shows a pinch-zoomable, scrollable map of castles as buttons, together with the village's rice,
 * population and court rank, and lets the player pick a castle and start an attack on it. onCreate
 * reads the static game data and the user data to work out which countries may be attacked, fills
 * the header, places one button per castle and wires every listener. A castle click stores its id
 * in the shared field country, and the attack button, the confirmation dialog and the battle
 * launch all read that field. The attack button checks four thresholds and then opens a
 * confirmation with request code 101. onMyDialogSucceeded takes 50,000 rice for code 101 and
 * starts the battle, and it routes code 102 to the charge screen. List dialogs 111 and 112 open
 * rank lists or resident screens.
 */
package net.obdefen.myojiSengoku2;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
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

public class AsiaActivity extends TemplateGameMainActivity implements MyDialogFragment.Callback, MyListDialogFragment.Callback{
	/**
	 * Zoom divisor: the map layout is drawn at 1/mScale and kept within 0.5 to 5.0, so 0.5 shows
	 * the map at twice its size and 5.0 at one fifth.
	 */
	private float mScale = 1.0f;
	/**
	 * Starts false on every new instance, so a recreated activity centres the map again on its
	 * first focus gain.
	 */
	private boolean mMapCentered = false;
	MyojiSengoku2Data myojiSengoku2Data;
    SQLiteDatabase myojiSengoku2DataDb;
    MyojiSengoku2UserData myojiSengoku2UserData;
    SQLiteDatabase myojiSengoku2UserDataDb;
    /**
     * Id of the selected castle as a string, empty until a map button is clicked; the attack
     * handler treats length 0 as no selection, and the other readers pass it to Integer.parseInt.
     */
    String country = "";
    private ScaleGestureDetector mScaleDetector;
	/**
	 * Ids next to a country the user holds with kind 1 to 3 that have no user record of their own;
	 * filled once in onCreate and checked with contains(), so an id added twice by two held
	 * neighbours does no harm.
	 */
	List<Integer> attackCountries;
	
	/**
	 * Both callbacks return true, so a GestureDetector built on this listener reports down and
	 * double-tap events as consumed.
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
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.asia);
        
        // Both data singletons are fetched before any listener is set, because every handler below
        // reads them.
        myojiSengoku2Data = MyojiSengoku2Data.getInstance(this,this.getResources().getAssets());
        myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this,this.getResources().getAssets());

    	findViewById(R.id.menuMoveButton).setOnClickListener(menuMoveListener);
    	findViewById(R.id.menuVillageDetailButton).setOnClickListener(menuVillageDetailListener);
    	findViewById(R.id.menuRankingButton).setOnClickListener(menuRankingListener);
    	findViewById(R.id.menuChargeButton).setOnClickListener(menuChargeListener);
    	findViewById(R.id.menuVillageButton).setOnClickListener(menuVillageListener);
    	findViewById(R.id.menuBbsButton).setOnClickListener(menuBbsListener);
    	
    	// Fed from dispatchTouchEvent, so pinches are seen even when a child view takes the touch.
    	mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener(){
    		@Override
    		public boolean onScale(ScaleGestureDetector detector) {
    			float beforescale = mScale;
    			// A pinch outward gives a factor above 1 and lowers mScale, which enlarges the
    			// map: with mScale 1.0 and factor 1.2 the divisor becomes 0.8 and the view scale
    			// goes from 1.0 to 1.25.
    			mScale -= detector.getScaleFactor() - 1.0f;
    			if(mScale < 0.5f) mScale = 0.5f;
    			if(mScale > 5.0f) mScale = 5.0f;

    			FrameLayout ivTarget = (FrameLayout)findViewById(R.id.frameLayout);
                
                // The scale is applied with a pivot at 0,0 so the map grows from its top-left
                // corner, the same origin the castle buttons' margins are measured from; duration
                // 0 makes the change instant.
                ObjectAnimator pva = ObjectAnimator.ofPropertyValuesHolder(ivTarget,
                        PropertyValuesHolder.ofFloat("scaleX", (float)1/beforescale, (float)1/mScale),
                        PropertyValuesHolder.ofFloat("scaleY", (float)1/beforescale, (float)1/mScale),
                        PropertyValuesHolder.ofFloat("pivotX", 0, 0),
                        PropertyValuesHolder.ofFloat("pivotY", 0, 0));
                pva.setDuration(0);
                pva.start();
    			// Returning true marks the step as handled, so the next factor is measured from
    			// this point and the running adjustment of mScale stays incremental.
    			return true;  
    		}  
    	});
    	
    	//攻めて良い国リストの作成
    	attackCountries = new ArrayList<Integer>();
        // For each country the user holds with kind 1, 2 or 3, its comma-separated neighbour list
        // is scanned and every neighbour with no user record is added.
        List<Map<String,Object>> countries = myojiSengoku2Data.getCountries();
        for(int i=0;i<countries.size();i++){
        	Map<String,Object> farCountry = countries.get(i);
        	//ユーザーデータに kind 1〜3 で登録されている国のみ対象
        	Map<String,Object> prevCountry = myojiSengoku2UserData.getCountry(Integer.parseInt(farCountry.get("country_id").toString()));
        	// A missing or empty user record, or a kind other than "1", "2" or "3", means the
        	// country is not held, so its neighbours are not considered.
        	if(prevCountry == null || prevCountry.size() == 0 || (!prevCountry.get("kind").toString().equals("1") && !prevCountry.get("kind").toString().equals("2") && !prevCountry.get("kind").toString().equals("3"))){
        		continue;
        	}
        	
			//隣接リスト
        	String[] attackCountriesList = farCountry.get("attack_country_id").toString().split(",");
        	for(int n=0;n<attackCountriesList.length;n++){
        		//隣接国が主権を持っていない国のみ追加（→攻めることが出来る）
        		Map<String,Object> country = myojiSengoku2UserData.getCountry(Integer.parseInt(attackCountriesList[n]));
        		if(country == null || country.size() == 0){
        			attackCountries.add(Integer.parseInt(attackCountriesList[n]));
        		}
        	}
        }        
        int personCount = myojiSengoku2UserData.getPopulation();
    	int officeRank = 0;
        // An officeRank of 0, also the value when the key is absent, means no rank, and the header
        // then shows the no-rank text instead of a looked-up name.
        if(settings.getInt("officeRank", 0) != 0){
	    	officeRank = settings.getInt("officeRank", 0);
        }
        FontFitTextView fontFitTextView = (FontFitTextView)findViewById(R.id.ineTextView);
		// The rice total comes from IneCrypt and not from the history sum used by the attack
		// check.
		fontFitTextView.setText(IneCrypt.getInePoints(this) + "稲");
		fontFitTextView = (FontFitTextView)findViewById(R.id.personCountTextView);
		fontFitTextView.setText(personCount + "人");
		fontFitTextView = (FontFitTextView)findViewById(R.id.officeRankTextView);
		if(officeRank == 0){
			fontFitTextView.setText("官位なし");
		}else{
			Map<String,Object> office = myojiSengoku2Data.getByRankInfo(officeRank);
			fontFitTextView.setText(office.get("name").toString());
		}

		((LinearLayout)findViewById(R.id.ineLinearLayout)).setOnClickListener(new View.OnClickListener()
        {
           public void onClick(View v)
           {
        	   float scale = getResources().getDisplayMetrics().density;
        	   final List<Map<String,Object>> ine_history = myojiSengoku2UserData.getIneUseHistory();
        	   final Dialog dialog = new Dialog(AsiaActivity.this);
    	       dialog.setContentView(R.layout.spouse_dialog);
    	       ((FontSetTextView)dialog.findViewById(R.id.title)).setText("村の財政記録");

    	       ListView selectSpouseListView = (ListView)dialog.findViewById(R.id.listView);
    	       selectSpouseListView.setDivider(ResourcesCompat.getDrawable(getResources(),R.drawable.separator_tile, null));
    	       // The 6dp divider is converted to pixels, so a density of 2.0 gives 12px.
    	       selectSpouseListView.setDividerHeight((int) ((6)*scale));
    			
    	       final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	       BaseAdapter adapter = new BaseAdapter() {
    	    		@Override
    				public View getView(int position, View convertView, ViewGroup parent) {
    	       			// A fresh row is inflated on every call and convertView is not reused.
    	       			View view = layoutInflater.inflate(R.layout.item_list, null);
    	       			ImageView imageView = (ImageView)view.findViewById(R.id.itemImageView);
    	       			net.obdefen.util.widget.FontFitTextView nameTextView = (net.obdefen.util.widget.FontFitTextView)view.findViewById(R.id.nameTextView);
    	       			net.obdefen.util.widget.FontFitTextView descriptionTextView = (net.obdefen.util.widget.FontFitTextView)view.findViewById(R.id.descriptionTextView);
    	       			
    					Map<String,Object> itemMap = ine_history.get(position);
    					// getIdentifier returns 0 when no drawable has that name, and app resource
    					// ids are far above 1000, so a value below 1000 means the image is loaded
    					// from a file in internal storage.
    					int resId = getResources().getIdentifier(itemMap.get("item_image").toString().replace(".png", ""),"drawable",getPackageName());
    					if(resId < 1000){
    						try{
	    						File file = null;
	    		    			String itemDirPath = "";
	    		    			// item_kind picks the subfolder: 1 gives /item/1/, 2 and 3 share
	    		    			// /item/2/, 4 gives /item/4/ and 5 gives /item/5/; any other kind
	    		    			// leaves the path empty, so the file is looked for directly under
	    		    			// the files directory.
	    		    			if(itemMap.get("item_kind").toString().equals("1")){
	    		    				itemDirPath = "/item/1/";
	    		    			}else if(itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3")){
	    		    				itemDirPath = "/item/2/";
	    		    			}else if(itemMap.get("item_kind").toString().equals("4")){
	    		    				itemDirPath = "/item/4/";
	    		    			}else if(itemMap.get("item_kind").toString().equals("5")){
	    		    				itemDirPath = "/item/5/";
	    		    			}
	    		    			
	    		        		file = new File(getFilesDir() + itemDirPath + itemMap.get("item_image").toString());
	    		        		
	    	    				// Kind 4 uses the _1 variant of the image, so "abc.png" becomes
	    	    				// "abc_1.png".
	    	    				if(itemMap.get("item_kind").toString().equals("4")){
	    	    					file = new File(getFilesDir() + itemDirPath + itemMap.get("item_image").toString().replace(".png", "_1.png"));
	    	    				}
	    		        		Picasso.with(AsiaActivity.this).load(file).fit().centerInside().into(imageView);
    						}catch(Exception e){
    							//picassoの例外は仕方ないため何もしない
    						}
        				}else{
        					imageView.setImageResource(resId);
        				}
    					
    					nameTextView.setText(itemMap.get("item_name").toString()+"(" + itemMap.get("ine").toString() + "稲)");
    					
    					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    					// The stored date text is parsed as a double and cut to a long of epoch
    					// milliseconds, so both "1500000000000" and "1.5E12" are accepted.
    					Date date = new Date((long)Double.parseDouble(itemMap.get("ine_use_date").toString()));
    					// The row shows when the rice was used and the balance left after that
    					// use.
    					descriptionTextView.setText(sdf.format(date) + " " + itemMap.get("current_ine").toString() + "稲");
    					
    					return view;
    				}
    				@Override
    				public Object getItem(int position) {
    					return ine_history.get(position);
    				}
    				@Override
    				public int getCount() {
    					return ine_history.size();
    				}
    				@Override
    				public long getItemId(int position) {
    					return position;
    				}
    			};
    			selectSpouseListView.setAdapter(adapter);
    			
    			dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					dialog.dismiss();
    				}
    			});

    			// A transparent window background lets the layout's own drawables show in place of
    			// the default dialog frame.
    			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    			dialog.show();
           }
        });
		
		((LinearLayout)findViewById(R.id.officeRankLinearLayout)).setOnClickListener(new View.OnClickListener()
        {
           public void onClick(View v)
           {
        	   // Request code 111; the chosen index, 0 for the player's past ranks and 1 for all
        	   // ranks, is handled in onMyListDialogSucceeded.
        	   new MyListDialogFragment.Builder(AsiaActivity.this)
		        .title("官位")
		        .requestCode(111)
		        .items("これまでにもらった官位","官位一覧")
		        .negative("キャンセル")
		       .show();
           }
        });
		
		((LinearLayout)findViewById(R.id.personCountLinearLayout)).setOnClickListener(new View.OnClickListener()
        {
           public void onClick(View v)
           {
        	   // Request code 112; index 0 opens the resident list and index 1 opens the
        	   // famous-general list.
        	   new MyListDialogFragment.Builder(AsiaActivity.this)
		        .title("村人・有名武将")
		        .requestCode(112)
		        .items("村人一覧","有名武将一覧")
		        .negative("キャンセル")
		       .show();
           }
        });
		
		//国の地点を表示
		FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
		float density = getResources().getDisplayMetrics().density;
        // Only the countries returned for argument 2 get a castle button.
        List<Map<String, Object>> pullDownCountryList = myojiSengoku2Data.getCountries(2);
        for(final Map<String,Object> countryMap: pullDownCountryList){
        	Button countryButton = new Button(this);
            countryButton.setBackgroundResource(R.drawable.map_icon2);
        	int size = (int) (32*density);
        	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
        	layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        	// Each castle is a 32dp square placed from the top-left corner at castle_x and
        	// castle_y in dp, so castle_x 100 at a density of 2.0 gives a 200px left margin.
        	layoutParams.setMargins((int) (Integer.parseInt(countryMap.get("castle_x").toString())*density), (int) (Integer.parseInt(countryMap.get("castle_y").toString())*density), 0, 0);
        	countryButton.setLayoutParams(layoutParams);

        	countryButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Storing the id in the field is what the attack button and the code 101
					// callback later read.
					country = countryMap.get("country_id").toString();
					final FontFitTextView selectedCountryTextView = (FontFitTextView)findViewById(R.id.selectedCountryTextView);
					final ImageView enemyImageView = (ImageView)findViewById(R.id.enemyImageView);
		    		final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					int selectedGashinindoPlayer = settings.getInt("country", 1);

		    		selectedCountryTextView.setText(countryMap.get("head_name").toString() + "\n" +countryMap.get("country_name").toString());

		    		try {
			    		//画像読込
		    			AssetManager assetManager = getResources().getAssets();
		    			// The image path is built from the id, so country 7 loads
		    			// "country/enemy_country7.png"; if the load fails the error is printed and
		    			// the previous image stays on screen.
		    			InputStream istr = assetManager.open("country/enemy_country"+country+".png");
		    			Bitmap bitmap = BitmapFactory.decodeStream(istr);
		    			SoftReference<Bitmap> sBitmap = new SoftReference<Bitmap>(bitmap);
		    	    	enemyImageView.setImageBitmap(sBitmap.get());
		    	    	istr.close();
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
	    			Map<String,Object> controllCountry = myojiSengoku2UserData.getCountry(Integer.parseInt(country));
	    			// There are three outcomes: kind 2 disables attack and shows the image in its
	    			// own colours; a country not in attackCountries disables attack and darkens
	    			// the image; any other country enables attack with the same dark tint, which
	    			// SRC_IN with 0xcc000000 applies by filling the image's shape with translucent
	    			// black.
	    			if(controllCountry != null && !controllCountry.isEmpty() && controllCountry.get("kind").toString().equals("2")){
	    				//kind が 2 の国は攻撃できない
	    				findViewById(R.id.attackButton).setEnabled(false);
	    				enemyImageView.clearColorFilter();
	    			}else if(!attackCountries.contains(Integer.parseInt(country))){
	    				//自国と隣接していない場合は攻撃できない
	    				findViewById(R.id.attackButton).setEnabled(false);
		    			enemyImageView.setColorFilter(0xcc000000,PorterDuff.Mode.SRC_IN);
	    			}else{
	    				//攻撃できる
	    				findViewById(R.id.attackButton).setEnabled(true);
		    			enemyImageView.setColorFilter(0xcc000000,PorterDuff.Mode.SRC_IN);
	    			}
				}
			});
        	
        	// Countries of kind 2 also get a flag drawn on the right of their button when the map
        	// is built.
        	Map<String,Object> controllCountry = myojiSengoku2UserData.getCountry(Integer.parseInt(countryMap.get("country_id").toString()));
        	if(controllCountry != null && controllCountry.size() != 0 && controllCountry.get("kind").toString().equals("2")){
                countryButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.flag2, 0);
        	}
			
            // Buttons are added in list order, so a later castle is drawn on top of an earlier one
            // where they overlap.
            frameLayout.addView(countryButton);
        }
		
		//攻め込むボタンを押す
        findViewById(R.id.attackButton).setOnClickListener(new View.OnClickListener(){
        	@Override
            public void onClick(View v){
            	// With no castle selected a notice is shown with request code 100, which
            	// onMyDialogSucceeded does not act on.
            	if(AsiaActivity.this.country.length() == 0){
            		new MyDialogFragment.Builder(AsiaActivity.this)
    		        .title("お知らせ")
    		        .message("城を選択してください")
    		        .requestCode(100)
    		        .positive("OK")
    		        .show();
            		return;
            	}
        		// The local name country hides the field, which is why the selected id is read as
        		// AsiaActivity.this.country.
        		final HashMap<String,Object> country = new HashMap<String,Object>(myojiSengoku2Data.getCountry(Integer.parseInt(AsiaActivity.this.country)));
        		myojiSengoku2UserData.getUnderControllCountry(1);
        		myojiSengoku2UserData.getAllianceCountry(1);
        		
        		int officeRank = 0;
                if(settings.getInt("officeRank", 0) != 0){
                	officeRank = settings.getInt("officeRank", 0);
                }
                int personCount = myojiSengoku2UserData.getPopulation();
                List<Map<String,Object>> ine_history = myojiSengoku2UserData.getIneHistory();
                // Rice history is summed with weights: ine1 and ine9 count once, ine2 ten times,
                // ine3 twenty times and ine4 a hundred times, and other kinds are ignored; for
                // example, 5 of ine2 and 3 of ine4 give 350. A long is used so large totals do not
                // wrap.
                long ine = 0;
    			for(int i=0;i<ine_history.size();i++){
    				Map<String,Object> ine_use_sum = ine_history.get(i);
    				if(ine_use_sum.get("ine_kind").toString().equals("ine1")){
    					ine += (long)Long.parseLong(ine_use_sum.get("ine_count").toString());
    				}else if(ine_use_sum.get("ine_kind").toString().equals("ine2")){
    					ine += (long)Long.parseLong(ine_use_sum.get("ine_count").toString()) * 10;
    				}else if(ine_use_sum.get("ine_kind").toString().equals("ine3")){
    					ine += (long)Long.parseLong(ine_use_sum.get("ine_count").toString()) * 20;
    				}else if(ine_use_sum.get("ine_kind").toString().equals("ine4")){
    					ine += (long)Long.parseLong(ine_use_sum.get("ine_count").toString()) * 100;
    				}else if(ine_use_sum.get("ine_kind").toString().equals("ine9")){
    					ine += (long)Long.parseLong(ine_use_sum.get("ine_count").toString());
    				}
    			}
                List<Map<String,Object>> ineMusumeList = myojiSengoku2UserData.getIncreaseItems();
            	// The flag becomes 1 if any increase item has item_id 26; a null list leaves it at
            	// 0.
            	int ineMusumeFlag = 0;
            	if(ineMusumeList != null){
                	for(int i=0;i<ineMusumeList.size();i++){
            			if(Integer.parseInt(ineMusumeList.get(i).get("item_id").toString()) == 26){
            				ineMusumeFlag = 1;
            			}
                	}
            	}
            	// All four conditions must hold to go on: rank at least 297, population at least
            	// 4000, weighted rice at least 30,000,000 and item 26 owned. If any one fails, the
            	// refusal dialog appears; otherwise the confirmation uses request code 101.
            	if(officeRank < 297 || personCount < 4000 || ine < 30000000 || ineMusumeFlag == 0){
            		//出陣できない
            		new MyDialogFragment.Builder(AsiaActivity.this)
    		        .title(country.get("head_name").toString()+"を攻める")
    		        .message("次の国に攻め入ることができません。村をもっと発展させると攻め込めるようになります。")
    		        .requestCode(100)
    		        .positive("OK")
    		        .show();
            		return;
            	}else{
            		new MyDialogFragment.Builder(AsiaActivity.this)
		        .title(country.get("head_name").toString()+"を攻める")
		        .message("出陣には50,000稲必要です。よろしいですか？")
		        .requestCode(101)
		        .positive("OK")
		        .negative("キャンセル")
		       .show();
            	}
            }
        });
    }
    
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    super.dispatchTouchEvent(ev);
	    mScaleDetector.onTouchEvent(ev);
	    return false;
	}
    
    @Override
    public void onWindowFocusChanged(boolean isFocus)
    {
    	super.onWindowFocusChanged(isFocus);
    	// Nothing happens when focus is lost or once centring has already run.
    	if(!isFocus || mMapCentered){
    		return;
    	}
    	mMapCentered = true;
    	
    	// The map is centred on country 62 only on the first focus gain, so later focus changes
    	// keep the user's scroll position. It runs after layout, so the scroll view's width and
    	// height are already known here.
    	final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

    	Map<String, Object> separatedAuthorityKyoto = myojiSengoku2Data.getCountry(62);
    	
    	int x = Integer.parseInt(separatedAuthorityKyoto.get("castle_x").toString());
    	int y = Integer.parseInt(separatedAuthorityKyoto.get("castle_y").toString());

        //画面スケールを取得
		float scale = getResources().getDisplayMetrics().density;
        
		//国62の城を中心にする
		BothScrollView mapScrollView = (BothScrollView)findViewById(R.id.scrollView);
		// For example, castle_x 500 at a density of 2.0 in an 800px-wide view gives a scroll x of
		// 1000 - 400 = 600; the current zoom is not taken into account.
		mapScrollView.scrollTo((int) (x*scale - (mapScrollView.getWidth()/2)),(int) (y*scale - (mapScrollView.getHeight()/2)));
    }
    
    /**
     * Each lifecycle override from here to onDestroy only passes the call to the base class.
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
	public void onStop(){
        super.onStop();
	}
	
	@Override	
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onMyDialogSucceeded(int requestCode, int which, Bundle args){
		// The base class is called first, and then this class acts on request codes 101 and 102.
		super.onMyDialogSucceeded(requestCode, which, args);
		if(requestCode == 101){
			if(which == DialogInterface.BUTTON_POSITIVE){
				//稲チェック
				//稲が足りない場合、チャージ画面へ
		        SharedPreferences.Editor editor = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE).edit();
				// With less than 50,000 rice, the player is offered the charge screen under
				// request code 102 and nothing is deducted.
				long ine_points = IneCrypt.getInePoints(this);
				if(ine_points < 50000){
					new MyDialogFragment.Builder(AsiaActivity.this)
			        .title("お知らせ")
			        .message("稲が足りません。稲チャージしますか？")
			        .requestCode(102)
			        .positive("稲チャージする")
			        .negative("キャンセル")
			       .show();
				}else{
	            	//攻撃画面へ進む
	            	long remainIne = ine_points - 50000;

	            	// The new balance is written and the spend is logged, both in the point
	            	// records with code "20" and in the rice use history, before the battle screen
	            	// is started.
	            	IneCrypt.setInePoints(this, remainIne);
	    			editor.commit();
	    			
		            pointRecordsInsert(remainIne, -50000, "20", 0);

	                myojiSengoku2UserData.insertIneUseHistory("9","制圧","","ine1.png",-50000,remainIne);
					
	    	    	// The field country still holds the castle chosen on the map, and its static
	    	    	// data is passed as a serializable HashMap under "countryMap"; finish() takes
	    	    	// the map screen off the back stack.
	    	    	HashMap<String,Object> countryMap = new HashMap<String,Object>(myojiSengoku2Data.getCountry(Integer.parseInt(country)));
	            	Intent intent = new Intent(AsiaActivity.this,AsiaBattleActivity.class);
	            	intent.putExtra("countryMap", countryMap);
	            	startActivity(intent);
	            	finish();
				}
			}
		}else if(requestCode == 102){
			// Only the positive button leads to the charge screen; cancel leaves the map open.
			if(which == DialogInterface.BUTTON_POSITIVE){
            	//稲チャージ画面へ進む
                startActivity(new Intent(AsiaActivity.this,ChargeActivity.class));
            	finish();
			}
		}
	}
	
	public void onMyDialogCancelled(int requestCode, Bundle args){
	}
	
	@Override
	public void onMyListDialogSucceeded(int requestCode, int which, Bundle args){
		super.onMyListDialogSucceeded(requestCode, which, args);
		if(requestCode == 111){				
			if(which == 0){
				float scale = getResources().getDisplayMetrics().density;
				// Rows come from the player's rank history, which uses the keys office_rank,
				// office_rank_name and office_rank_date.
				final List<Map<String,Object>> office_rank_history = myojiSengoku2UserData.getOfficeRankHistory();
		       
				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.spouse_dialog);
				
				((FontSetTextView)dialog.findViewById(R.id.title)).setText("官位の記録");
				
				ListView selectSpouseListView = (ListView)dialog.findViewById(R.id.listView);
				selectSpouseListView.setDivider(ResourcesCompat.getDrawable(getResources(),R.drawable.separator_tile, null));
				selectSpouseListView.setDividerHeight((int) ((6)*scale));
		
				final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				BaseAdapter adapter = new BaseAdapter() {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = layoutInflater.inflate(R.layout.own_office_rank_list, null);
						ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
						net.obdefen.util.widget.FontFitTextView nameTextView = (net.obdefen.util.widget.FontFitTextView)view.findViewById(R.id.nameTextView);
						net.obdefen.util.widget.FontFitTextView descriptionTextView = (net.obdefen.util.widget.FontFitTextView)view.findViewById(R.id.descriptionTextView);
						
						Map<String,Object> officeRank = office_rank_history.get(position);
						int rank = Integer.parseInt(officeRank.get("office_rank").toString());
						// Ranks 293 and 294 share one image and 295 to 301 each have their own;
						// any other rank uses the generic image on a background colour built by
						// putting "#" before the rank's color value, so "ff0000" becomes
						// "#ff0000".
						if(rank == 293 || rank == 294){
							imageView.setImageResource(R.drawable.office_rank293);
						}else if(rank == 295){
							imageView.setImageResource(R.drawable.office_rank295);
						}else if(rank == 296){
							imageView.setImageResource(R.drawable.office_rank296);
						}else if(rank == 297){
							imageView.setImageResource(R.drawable.office_rank297);
						}else if(rank == 298){
							imageView.setImageResource(R.drawable.office_rank298);
						}else if(rank == 299){
							imageView.setImageResource(R.drawable.office_rank299);
						}else if(rank == 300){
							imageView.setImageResource(R.drawable.office_rank300);
						}else if(rank == 301){
							imageView.setImageResource(R.drawable.office_rank301);
						}else{
							imageView.setImageResource(R.drawable.office_rank);
							imageView.setBackgroundColor(Color.parseColor("#"+myojiSengoku2Data.getByRankInfo(rank).get("color").toString()));
						}
						nameTextView.setText(officeRank.get("office_rank_name").toString());
						
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
						// The date text is parsed in the same double-to-epoch-milliseconds way as
						// in the rice history rows.
						Date date = new Date((long)Double.parseDouble(officeRank.get("office_rank_date").toString()));
						descriptionTextView.setText("取得日:" + sdf.format(date));
						return view;
					}
					@Override
					public Object getItem(int position) {
						return office_rank_history.get(position);
					}
					@Override
					public int getCount() {
						return office_rank_history.size();
					}
					@Override
					public long getItemId(int position) {
						return position;
					}
				};

				selectSpouseListView.setAdapter(adapter);
				dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.show();
			}else if(which == 1){
				float scale = getResources().getDisplayMetrics().density;
				// The full rank list comes from the static data, whose entries use the keys rank
				// and name, unlike the history rows.
				final List<Map<String,Object>> office_rank_all = myojiSengoku2Data.getAllOfficeRank();
		       
				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.spouse_dialog);
				
				((FontSetTextView)dialog.findViewById(R.id.title)).setText("官位一覧");
				
				ListView selectSpouseListView = (ListView)dialog.findViewById(R.id.listView);
				selectSpouseListView.setDivider(ResourcesCompat.getDrawable(getResources(),R.drawable.separator_tile, null));
				selectSpouseListView.setDividerHeight((int) ((6)*scale));
		
				final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				BaseAdapter adapter = new BaseAdapter() {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = layoutInflater.inflate(R.layout.office_rank_list, null);
						ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
						net.obdefen.util.widget.FontFitTextView nameTextView = (net.obdefen.util.widget.FontFitTextView)view.findViewById(R.id.nameTextView);
						
						Map<String,Object> officeRank = office_rank_all.get(position);
						int rank = Integer.parseInt(officeRank.get("rank").toString());
						// Ranks map to images exactly as in the history dialog above.
						if(rank == Integer.parseInt("293") || rank == Integer.parseInt("294")){
							imageView.setImageResource(R.drawable.office_rank293);
						}else if(rank == Integer.parseInt("295")){
							imageView.setImageResource(R.drawable.office_rank295);
						}else if(rank == Integer.parseInt("296")){
							imageView.setImageResource(R.drawable.office_rank296);
						}else if(rank == Integer.parseInt("297")){
							imageView.setImageResource(R.drawable.office_rank297);
						}else if(rank == Integer.parseInt("298")){
							imageView.setImageResource(R.drawable.office_rank298);
						}else if(rank == Integer.parseInt("299")){
							imageView.setImageResource(R.drawable.office_rank299);
						}else if(rank == Integer.parseInt("300")){
							imageView.setImageResource(R.drawable.office_rank300);
						}else if(rank == Integer.parseInt("301")){
							imageView.setImageResource(R.drawable.office_rank301);
						}else{
							imageView.setImageResource(R.drawable.office_rank);
							imageView.setBackgroundColor(Color.parseColor("#"+myojiSengoku2Data.getByRankInfo(rank).get("color").toString()));
						}
						nameTextView.setText(officeRank.get("name").toString());
						return view;
					}
					@Override
					public Object getItem(int position) {
						return office_rank_all.get(position);
					}
					@Override
					public int getCount() {
						return office_rank_all.size();
					}
					@Override
					public long getItemId(int position) {
						return position;
					}
				};

				selectSpouseListView.setAdapter(adapter);
				dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.show();
			}
		}else if(requestCode == 112){				
			// Either choice starts the matching list screen and finishes this one.
			if(which == 0){
            	//村人一覧画面へ進む
                startActivity(new Intent(AsiaActivity.this,ResidentListActivity.class));
            	finish();
			}else if(which == 1){
            	//有名武将一覧画面へ進む
                startActivity(new Intent(AsiaActivity.this,FamousResidentListActivity.class));
            	finish();
			}
		}
	}
	
	public void onMyListDialogCancelled(int requestCode, Bundle args){
	}
}
