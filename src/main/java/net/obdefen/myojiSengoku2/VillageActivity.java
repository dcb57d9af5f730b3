/*
 * Runs the village screen: it draws the player's village as an isometric grid of tile, building
 * and overlay views, lets the player place, turn, move or remove buildings, and raises timed
 * events. onCreate reads any pending purchase or joining family from the intent, grows the map by
 * population, draws it and starts a 5-second timer that posts update() to the main thread.
 * update() opens at most one event dialog per tick, guarded by the shared isEvent flag.
 * onMyDialogSucceeded routes each request code, usually stamping a time key, starting another
 * screen and finishing this one.
 */
package net.obdefen.myojiSengoku2;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.support.v4.content.res.ResourcesCompat;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.BothScrollView;
import net.obdefen.util.widget.MyDialogFragment;
import net.obdefen.util.widget.MyListDialogFragment;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both dialog callbacks arrive here keyed by request code, and codes 111 and 112 mean different
 * things per callback. From MyDialogFragment they lead to ChinaBattleActivity and
 * ImperialActivity. From MyListDialogFragment they are the office-rank and resident menus opened
 * from the header bar.
 */
public class VillageActivity extends TemplateGameMainActivity implements MyDialogFragment.Callback, MyListDialogFragment.Callback {

	/**
	 * Master data, only read in this class: items by id, office ranks, surnames by rank, villager
	 * messages, famous visitors and mission definitions.
	 */
	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	/**
	 * Player save data: buildings per cell and layer, residents, the defaults table of time keys,
	 * missions, items and ine history. Every call to it in this class runs on the main thread.
	 */
	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;
	
    /**
     * Handles pinch gestures; dispatchTouchEvent feeds it every touch event the activity receives.
     */
    private ScaleGestureDetector mScaleDetector;
    /**
     * Inverse zoom factor: the village frame is drawn at 1/mScale, so the 0.5 to 5 clamp in
     * onScale gives frame scales from 2 down to 0.2.
     */
    private float mScale = 1f;

    /**
     * Raw list of maps with informationId, title and validFrom keys. getInformationList replaces
     * it from a background task, and the notice dialog adapter reads it by position each time it
     * draws a row.
     */
    List informationList = new ArrayList();
    
	/**
	 * Tiles per side of the square map. It is loaded from the mapSize default (5 if absent),
	 * raised by the population ladder in onCreate and saved back. drawVillage, drawBuilding and
	 * drawVillager then use it for all positioning.
	 */
	int mapSize;
	/**
	 * Set to 1 here; the branches that test for 1 load, seed and save the player's own village.
	 */
	int mapNo = 1;
	/**
	 * Every building row of the village; drawVillager picks cells for villagers from it. onCreate
	 * seeds a default building when the list is empty, so the pick always has at least one entry.
	 */
	List<Map> buildings;
	/**
	 * The floating building panel most recently created. Opening a panel from a tap removes the
	 * current one first, and each close path removes it from the frame.
	 */
	View buildingButtonView;
	/**
	 * True while the side menu is on screen. It flips only when the slide animation ends, so
	 * during the 500 ms run the old value still picks the target margin.
	 */
	boolean isAddMenuShowing = false;
	/**
	 * True from onResume until onPause or onStop; update() raises no event dialog while it is
	 * false, so nothing pops up for a hidden screen.
	 */
	boolean isForeground = false;
	
	//音楽再生プレイヤー
	MediaPlayer shortSound;
	
	//定期処理
	MyTimerTask timerTask = null;
	/**
	 * Timer and task are replaced together, because a cancelled TimerTask or Timer cannot be
	 * scheduled again; onResume therefore builds new ones.
	 */
	Timer mTimer = null;
	/**
	 * Created with the activity on the main thread, so a Runnable posted from the timer thread
	 * runs update() on the UI thread, where views may be touched.
	 */
	Handler mHandler = new Handler();
	/**
	 * Set only when onPause actually cancelled a running timer; onResume uses it to know a new
	 * timer is needed.
	 */
	boolean timerPaused = false;
	
	/**
	 * Family waiting to join, carried in the intent when code 103 restarts this screen to build
	 * housing. It is consumed when the purchased building is placed, and stays set if there is
	 * still no room.
	 */
	String insertResidentMyoji;
	String insertResidentKind;
	int insertResidentNum;
	/**
	 * Non-null while the player is choosing where to put a building. The map gains buildingX,
	 * buildingY and direction entries as the player picks and turns it, and update() raises no
	 * events while it is set.
	 */
	public Map purchaseBuilding = null;	
	/**
	 * The building whose panel is open from a long press or a move; a tap on an empty cell while
	 * it is set moves this building there.
	 */
	public Map movingBuilding = null;
	/**
	 * True while a building panel is open; it blocks further long-press panels, villager taps and
	 * every event branch in update().
	 */
	boolean showMenu = false;
	
    //アクティビティー生成時
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.village);
    	
    	// Both data objects must exist before userDbCheck and everything after it in onCreate read
    	// them.
    	myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, this.getResources().getAssets());
    	myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, this.getResources().getAssets());
    	
    	// Intent extras are read only on a fresh start. When the activity is restored from a
    	// non-empty saved state they are ignored, and no purchase or family is pending.
    	if(savedInstanceState == null || savedInstanceState.isEmpty()){
	    	if(getIntent().getExtras() != null){
		       	if(getIntent().getExtras().get("purchaseBuilding") != null){
		    		// The purchase map arrives as a Serializable extra; the code 103 handler sends
		    		// a HashMap.
		    		purchaseBuilding = (Map) getIntent().getExtras().getSerializable("purchaseBuilding");
		    	}
		       	if(getIntent().getExtras().get("insertResidentMyoji") != null){
		       		insertResidentMyoji = getIntent().getExtras().getString("insertResidentMyoji");
		       	}
		       	if(getIntent().getExtras().get("insertResidentKind") != null){
		       		insertResidentKind = getIntent().getExtras().getString("insertResidentKind");
		       	}
		       	if(getIntent().getExtras().get("insertResidentNum") != null){
		       		insertResidentNum = getIntent().getExtras().getInt("insertResidentNum");
		       	}
	    	}
    	}
    	
    	//DB登録
    	userDbCheck();

    	//お知らせ取得
    	getInformationList();
    	
    	//アイテム音読み込み
    	try{
    		// MediaPlayer.create returns null when the sound cannot be prepared, so the placement
    		// handler and onDestroy check for null before use.
    		shortSound = MediaPlayer.create(this, R.raw.knocking_wood_door2);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	//追加メニュー
    	Button addMenuButton = (Button)findViewById(R.id.addMenuButton);
    	addMenuButton.setOnClickListener(new OnClickListener(){
    		public void onClick(View v){
    			final LinearLayout addMenuLinearLayout = (LinearLayout)findViewById(R.id.addMenuLinearLayout);
    			// This animation ignores interpolatedTime and writes the end margin on every
    			// frame, so the panel goes straight to its target and the 500 ms run mainly delays
    			// the flag flip.
    			Animation a = new Animation(){
    				@Override
    				protected void applyTransformation(float interpolatedTime, Transformation t) {
    					final float dscale = getResources().getDisplayMetrics().density;
    					FrameLayout.LayoutParams lp;
    					lp = (FrameLayout.LayoutParams) addMenuLinearLayout.getLayoutParams();
    			        if(isAddMenuShowing){
    			        	// Hiding pushes the panel 184dp past the right edge; at density 2 that
    			        	// is a margin of -368 px.
    			        	lp.rightMargin = (int)(-184 * dscale);
    			        }else{
    			        	lp.rightMargin = 0;
    			        }
    					addMenuLinearLayout.setLayoutParams(lp);
    					addMenuLinearLayout.requestLayout();
    				}
    				
    				@Override
    	            public boolean willChangeBounds() {
    	                return true;
    	            }
    			};
    			a.setDuration(500);
    			a.setAnimationListener(new AnimationListener(){
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					// Flipping here rather than on click keeps the margin target the same on every
					// frame of one run.
					public void onAnimationEnd(Animation animation) {
						isAddMenuShowing = !isAddMenuShowing;
						addMenuLinearLayout.setAnimation(null);
					}
    			});
    			addMenuLinearLayout.startAnimation(a);
    		}
    	});
    	
    	//追加メニュー お知らせ
    	Button addMenuInfoButton = (Button)findViewById(R.id.addMenuInfoButton);
    	addMenuInfoButton.setOnClickListener(new OnClickListener(){
    		public void onClick(View v){
    			
    		    // Notice list dialog, reusing the spouse_dialog layout for its title, list and
    		    // close button.
    		    final Dialog dialog = new Dialog(VillageActivity.this);
    			dialog.setContentView(R.layout.spouse_dialog);
    			FontSetTextView titleTextView = (FontSetTextView) dialog.findViewById(R.id.title);
    			titleTextView.setText("お知らせ");
    			
    			ListView listView = (ListView) dialog.findViewById(R.id.listView);
    			final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

    			listView.setAdapter(new BaseAdapter() {
    			    @Override
    				public View getView(int position, View convertView, ViewGroup parent) {
    			        // A new row is inflated on each call; convertView is not reused.
    			        View view = layoutInflater.inflate(R.layout.information_list, null);
    			        ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
    			        FontSetTextView textView = (FontSetTextView)view.findViewById(R.id.textView);
    			        FontSetTextView dateTextView = (FontSetTextView)view.findViewById(R.id.dateTextView);
    			        
    			        Map infoMap = (Map)informationList.get(position);
    			        
    			        // Any failure while filling a row, such as a missing key or a bad number,
    			        // leaves that row partly blank instead of stopping the list.
    			        try{
	    			        //期間をとる
	    			        Date from = new Date(Long.parseLong(infoMap.get("validFrom").toString()));
	    					// validFrom holds epoch milliseconds as text; it is shown as
	    					// yyyy/MM/dd HH:mm in the device's time zone.
	    					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    			        	textView.setText(infoMap.get("title").toString());
	    			        dateTextView.setText(sdf.format(from));
	    			        //画像を表示
	    			        final float dscale = getResources().getDisplayMetrics().density;
	    					// Each notice image is fetched from the server by informationId and
	    					// scaled to fit inside 130 by 50 dp.
	    					Picasso.with(VillageActivity.this)
	    					.load(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/informationImages/" + infoMap.get("informationId").toString() + ".png")
	    					.resize((int)(130 * dscale), (int)(50 * dscale))
	    					.centerInside()
	    					.into(imageView);
    			        }catch(Exception e){}
    			        
    			        return view;
    			    }
    				public int getCount() {return informationList.size();}
    			    public Object getItem(int position) {return informationList.get(position);}
    			    public long getItemId(int position) {return position;}
    			});
    			
    			listView.setOnItemClickListener(new OnItemClickListener(){
    				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    					Map infoMap = (Map)informationList.get(position);
    					// The notice id decides what infoDetail fetches. The list dialog closes at
    					// once, and the detail dialog appears only when that fetch returns.
    					int informationId = Integer.parseInt(infoMap.get("informationId").toString());
    					infoDetail(informationId);
    					dialog.dismiss();
    				}
    			});
    			
    			View closeButton = dialog.findViewById(R.id.close_button);
    			closeButton.setOnClickListener(new OnClickListener(){
    				public void onClick(View v) {
    					dialog.dismiss();
    				}
    			});
    			
    			// ColorDrawable(0) is fully transparent, so the dialog window shows no default
    			// background of its own.
    			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    			dialog.show();
    		}
    	});	
    	
    	//追加メニュー 遊び方
    	Button addMenuHowtoButton = (Button)findViewById(R.id.addMenuHowtoButton);
    	addMenuHowtoButton.setOnClickListener(new OnClickListener(){
    		public void onClick(View v){
    			// Like most navigation here, this starts the other screen and finishes this one;
    			// coming back rebuilds the village from scratch in onCreate.
    			Intent intent = new Intent(VillageActivity.this, HowToUseActivity.class);
    			startActivity(intent);
    			finish();
    		}
    	});	
    	
    	//追加メニュー 音楽
    	final Button addMenuSoundButton = (Button)findViewById(R.id.addMenuSoundButton);
    	// The music preference is a string, "1" for on, and is treated as on when absent.
    	if(settings.getString("music", "1").equals("1")){
    		addMenuSoundButton.setBackgroundResource(R.drawable.add_menu_sound_on);
        }else{
        	addMenuSoundButton.setBackgroundResource(R.drawable.add_menu_sound_off);
        }
    	addMenuSoundButton.setOnClickListener(new OnClickListener(){
    		public void onClick(View v){
                // The toggle reads and writes the named preferences file directly and commits at
                // once, so the choice is stored before the music is started or stopped.
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            	SharedPreferences.Editor prefEditor = prefs.edit();
            	if(prefs.getString("music", "1").equals("1")){
                	prefEditor.putString("music", "0");
                	prefEditor.commit();
                	//BGMストップ
            		BgmManager.newIntance(VillageActivity.this).playSound(-1);
            		addMenuSoundButton.setBackgroundResource(R.drawable.add_menu_sound_off);
                }else{
                	prefEditor.putString("music", "1");
                	prefEditor.commit();
                	//BGM再生
            		BgmManager.newIntance(VillageActivity.this).playSound(R.raw.game_maoudamashii_7_event09b);
            		addMenuSoundButton.setBackgroundResource(R.drawable.add_menu_sound_on);
                }
	        }
    	});
    	
    	//追加メニュー タイトル画面
    	final Button addMenuTitleButton = (Button)findViewById(R.id.addMenuTitleButton);
    	addMenuTitleButton.setOnClickListener(new OnClickListener(){
    		public void onClick(View v){
    	    	// Request code 101; onMyDialogSucceeded opens TopActivity only on the positive
    	    	// button.
    	    	new MyDialogFragment.Builder(VillageActivity.this).title("タイトル画面")
						.message("タイトル画面に戻ります。よろしいですか？")
						.requestCode(101)
						.positive("OK")   //オプション
						.negative("キャンセル")   //オプション
						.show();
	        }
    	});
    	
    	//フローティングメニュー アイテムボタン
    	findViewById(R.id.itemButton).setOnClickListener(itemListener);
    	//フローティングメニュー ミッションボタン
    	findViewById(R.id.missionButton).setOnClickListener(missionListener);
    	//フローティングメニュー 収穫
    	findViewById(R.id.harvestButton).setOnClickListener(new OnClickListener(){
    		public void onClick(View v){
				// The harvest screen opens without touching isEvent or any time key.
				Intent intent = new Intent(VillageActivity.this, HarvestActivity.class);
				startActivity(intent);
				finish();
    		}
    	});
    	//メニュー 移動ボタン
    	findViewById(R.id.menuMoveButton).setOnClickListener(menuMoveListener);
    	//メニュー 村詳細ボタン
    	findViewById(R.id.menuVillageDetailButton).setOnClickListener(menuVillageDetailListener);
    	//メニュー ランキングボタン
    	findViewById(R.id.menuRankingButton).setOnClickListener(menuRankingListener);
    	//メニュー 課金ボタン
    	findViewById(R.id.menuChargeButton).setOnClickListener(menuChargeListener);
    	//メニュー 村画面ボタン
    	findViewById(R.id.menuVillageButton).setOnClickListener(menuVillageListener);
    	//メニュー 掲示板ボタン
    	findViewById(R.id.menuBbsButton).setOnClickListener(menuBbsListener);

    	/**
    	 * 拡大・縮小処理
    	 */
        mScaleDetector = new ScaleGestureDetector(this,
    		new ScaleGestureDetector.SimpleOnScaleGestureListener(){
		        @Override
		        public boolean onScale(ScaleGestureDetector detector) {
		        	// Pinching out gives a scale factor above 1 and lowers mScale, which enlarges
		        	// the frame. Example: mScale 1 and factor 1.1 give 0.9, so the frame goes from
		        	// scale 1 to about 1.11.
		        	float mOldScale = mScale;
		        	
		        	// スケールの拡大・縮小を返す
		        	mScale = mScale + (1 - detector.getScaleFactor());
		        	// The clamp runs before the animator is built, so 1/mScale stays between 0.2
		        	// and 2.
		        	if(mScale < 0.5f)
		        		mScale = 0.5f;
		        	if(mScale > 5f)
		        		mScale = 5f;
		        	
		        	
		        	FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
        		    // Scaling about the top-left pivot keeps the map origin fixed, and the zero
        		    // duration applies the new scale at once.
        		    ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(
        		    		frameLayout,
     		                PropertyValuesHolder.ofFloat("scaleX", 1/mOldScale, 1/mScale),
     		                PropertyValuesHolder.ofFloat("scaleY", 1/mOldScale, 1/mScale),
        		    		PropertyValuesHolder.ofFloat("pivotX", 0, 0),    //基準点（左上）
        		    		PropertyValuesHolder.ofFloat("pivotY", 0, 0));   //基準点（左上）
        		    anim.setDuration(0); //アニメーション時間
        		    anim.start(); //アニメーション開始
        		    
		            return true;
		        }
        });
    	/**
    	 * 拡大・縮小処理ここまで
    	 */

        long lastBootTime = 0;
        // Growth check on launch. The stored lastBootTime moves forward only when the wait has
        // passed, so short launches in between do not restart the wait.
        if(settings.getLong("lastBootTime", 0) != 0){
        	lastBootTime = settings.getLong("lastBootTime", 0);
        	int maxPopulation = myojiSengoku2UserData.getMaxPopulation();
        	
        	double checkTime = 0d;
        	// A spouse kind of "2" shortens the wait by 72 hours.
        	if("2".equals(myojiSengoku2UserData.getDefaults("spouseKind"))){
        		checkTime = 72 * 60 * 60 * 1000;
        	}
        	// Worked numbers: 5 days is 432,000,000 ms, which fits in int. With checkTime at
        	// 259,200,000, the wait becomes 172,800,000 ms, that is 2 days.
        	if(lastBootTime + (60 * 60 * 24 * 5) * 1000 - checkTime < System.currentTimeMillis()){
        		// A full village still has its timestamp renewed below, so its next chance comes
        		// only after another full wait.
        		if(myojiSengoku2UserData.getPopulation() < maxPopulation){
            		isEvent = true;
                	//世帯人数が増えるように変更
                	List residents = myojiSengoku2UserData.getResident();
                	//自分が10回中5回に追加
                	int casualtyRand = (int)(Math.random() * 10); 
                	// Rolls 0 to 4 of 0..9, half of them, pick the player's own family. The loop
                	// keeps the last resident whose own_flg is "1". If none has it, myoji stays
                	// empty and population 0, which reaches the final random branch below.
                	int population = 0;
                	String myoji = "";
                	if(casualtyRand < 5){
                		//自分が多い
                    	for(Iterator ir = residents.iterator();ir.hasNext();) {
                			Map resident = (Map) ir.next();
                			if(resident.get("own_flg").equals("1")){
	                    		myoji = resident.get("myoji").toString();
	                    		population = Integer.parseInt(resident.get("population").toString());
                			}
                		}
                	}else{
                		//村人からランダムに選ぶ
                    	int male = (int)(Math.random() * (double)residents.size());
                		// Otherwise a resident row is chosen uniformly by index.
                		myoji = ((Map)residents.get(male)).get("myoji").toString();
                		population = Integer.parseInt(((Map)residents.get(male)).get("population").toString());
                	}
                	// Household size decides the kind of growth: a single person marries and a
                	// couple has a child. Bigger households roll 0..2, with one chance in three of
                	// marriage.
                	if(population == 1){
                		myojiSengoku2UserData.insertResident(myoji, 1, "2", "1", "0");
	        			myojiSengoku2UserData.insertVillageHistory(myoji + "家が結婚により一人増えました!", "17");
                	}else if(population == 2){
                		myojiSengoku2UserData.insertResident(myoji, 1, "3", "1", "0");
	        			myojiSengoku2UserData.insertVillageHistory(myoji + "家に子供が生まれ一人増えました!", "17");
                	}else{
                		int rand = (int)(Math.random() * 3); 
                		if(rand < 1){
    	        			myojiSengoku2UserData.insertResident(myoji, 1, "2", "1", "0");
    	        			myojiSengoku2UserData.insertVillageHistory(myoji + "家が結婚により一人増えました!", "17");
                		}else{
                			myojiSengoku2UserData.insertResident(myoji, 1, "3", "1", "0");
	        			myojiSengoku2UserData.insertVillageHistory(myoji + "家に子供が生まれ一人増えました!", "17");
                		}
                	}
                	
    	    		// isEvent stays set until this dialog is answered or cancelled, so the timer
    	    		// raises nothing on top of the message.
    	    		isEvent = true;
		    	    new MyDialogFragment.Builder(this).title("").message(myoji + "家が一人増えました!")
		    		.requestCode(100)
		    		.positive("OK")   //オプション
		    		.show();
        		}
        		editor.putLong("lastBootTime", System.currentTimeMillis());
        	   	editor.commit();
        	}
        	
        }else{
        	//初回起動時
        	editor.putLong("lastBootTime", System.currentTimeMillis());
        	// On first launch only the time is stored, so the first growth chance comes a full
        	// wait later.
        	editor.commit();
        }
        
        
    	//マップサイズをつくる
    	if(myojiSengoku2UserData.getDefaults("mapSize") != null){
    		// Stored as text in the defaults table; 5 is the starting size.
    		mapSize = Integer.parseInt(myojiSengoku2UserData.getDefaults("mapSize"));
    	}else{
    		mapSize = 5;
    	}
		int population = myojiSengoku2UserData.getPopulation(); 
    	// In this ladder the first branch whose population floor is met and whose size test passes
    	// wins, setting the size for the highest floor reached. The size tests mean it never
    	// shrinks. Example: population 1,100 with stored size 10 passes the 1,000 branch (10 <=
    	// 14) and becomes 15; with stored size 20 no branch passes and 20 stays.
    	if(mapNo == 1){
        	if(population >= 50000 && mapSize <= 39){
        		mapSize = 40;
        	}else if(population >= 40000 && mapSize <= 38){
        		mapSize = 39;
        	}else if(population >= 35000 && mapSize <= 37){
        		mapSize = 38;
        	}else if(population >= 30000 && mapSize <= 36){
        		mapSize = 37;
        	}else if(population >= 25000 && mapSize <= 35){
        		mapSize = 36;
        	}else if(population >= 20000 && mapSize <= 34){
        		mapSize = 35;
        	}else if(population >= 17500 && mapSize <= 33){
        		mapSize = 34;
        	}else if(population >= 15000 && mapSize <= 32){
        		mapSize = 33;
        	}else if(population >= 12000 && mapSize <= 31){
        		mapSize = 32;
        	}else if(population >= 10000 && mapSize <= 30){
        		mapSize = 31;
        	}else if(population >= 9000 && mapSize <= 29){
        		mapSize = 30;
        	}else if(population >= 8000 && mapSize <= 28){
        		mapSize = 29;
        	}else if(population >= 7000 && mapSize <= 27){
        		mapSize = 28;
        	}else if(population >= 6000 && mapSize <= 26){
        		mapSize = 27;
        	}else if(population >= 5000 && mapSize <= 25){
        		mapSize = 26;
        	}else if(population >= 4500 && mapSize <= 24){
        		mapSize = 25;
        	}else if(population >= 4000 && mapSize <= 23){
        		mapSize = 24;
        	}else if(population >= 3500 && mapSize <= 22){
        		mapSize = 23;
        	}else if(population >= 3100 && mapSize <= 21){
        		mapSize = 22;
        	}else if(population >= 2700 && mapSize <= 20){
        		mapSize = 21;
        	}else if(population >= 2300 && mapSize <= 19){
        		mapSize = 20;
        	}else if(population >= 2000 && mapSize <= 18){
        		mapSize = 19;
        	}else if(population >= 1700 && mapSize <= 17){
        		mapSize = 18;
        	}else if(population >= 1400 && mapSize <= 16){
        		mapSize = 17;
        	}else if(population >= 1200 && mapSize <= 15){
        		mapSize = 16;
        	}else if(population >= 1000 && mapSize <= 14){
        		mapSize = 15;
        	}else if(population >= 800 && mapSize <= 13){
        		mapSize = 14;
        	}else if(population >= 650 && mapSize <= 12){
        		mapSize = 13;
        	}else if(population >= 500 && mapSize <= 11){
        		mapSize = 12;
        	}else if(population >= 400 && mapSize <= 10){
        		mapSize = 11;
        	}else if(population >= 300 && mapSize <= 9){
        		mapSize = 10;
        	}else if(population >= 200 && mapSize <= 8){
        		mapSize = 9;
        	}else if(population >= 150 && mapSize <= 7){
        		mapSize = 8;
        	}else if(population >= 100 && mapSize <= 6){
        		mapSize = 7;
        	}else if(population >= 50 && mapSize <= 5){
        		mapSize = 6;
        	}
        	// Saved on every launch, even when unchanged.
        	myojiSengoku2UserData.insertDefaults("mapSize", Integer.toString(mapSize));
    	}
    	
    	//建物をロード 1マップの場合は自分の村
    	List buildings = null;
    	if(mapNo == 1){
    		// An empty village gets the master building 600 at cell (2,2) with direction 1. The
    		// list is then read again so that it includes the new building.
    		buildings = myojiSengoku2UserData.getBuilding();
    		if(buildings.size() == 0){
            	Map defaultBiilding = myojiSengoku2Data.getItem(600);
            	myojiSengoku2UserData.insertBuilding(defaultBiilding, 1, 2, 2);
            	buildings = myojiSengoku2UserData.getBuilding();
    		}
    	}
    	// The local list is kept in the field for drawVillager.
    	this.buildings = buildings;
    	
    	int officeRank = 0;
    	// 0 means no office rank and is shown as a plain label below.
    	if(settings.getInt("officeRank", 0) != 0){
    		officeRank = settings.getInt("officeRank", 0);
    	}
        
    	//所持稲を読み込む
    	FontFitTextView ineTextView = (FontFitTextView)findViewById(R.id.ineTextView);
    	// The balance is read through IneCrypt, the same store that the purchase, login bonus and
    	// present code write.
    	ineTextView.setText(IneCrypt.getInePoints(VillageActivity.this) + "稲");
    	//村人
    	FontFitTextView personCountTextView = (FontFitTextView)findViewById(R.id.personCountTextView);
    	personCountTextView.setText(population + "人");
    	//官位
    	FontFitTextView officeRankTextView = (FontFitTextView)findViewById(R.id.officeRankTextView);
    	if(officeRank == 0){
    		officeRankTextView.setText("官位なし");
    	}else{
        	// Rank details, including the display name, come from master data by rank number.
        	Map officeRankMap = myojiSengoku2Data.getByRankInfo(officeRank);
        	officeRankTextView.setText(officeRankMap.get("name").toString());
    	}
    	
        //稲
    	LinearLayout ineLinearLayout = (LinearLayout)findViewById(R.id.ineLinearLayout);
    	// Ine history dialog; its rows come from getIneUseHistory, read once when the dialog
    	// opens.
    	ineLinearLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				//履歴を表示
				final float dscale = getResources().getDisplayMetrics().density;
	            final List ineHistory = myojiSengoku2UserData.getIneUseHistory();
	            final Dialog dialog = new Dialog(VillageActivity.this);
    			dialog.setContentView(R.layout.spouse_dialog);
    			
    			FontSetTextView titleTextView = (FontSetTextView) dialog.findViewById(R.id.title);
    			titleTextView.setText("村の財政記録");
    			
    			ListView listView = (ListView) dialog.findViewById(R.id.listView);
    			listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null));
    			// The divider height is given in dp and converted to px with the display density.
    			listView.setDividerHeight((int)(6 * dscale));
    			
    			final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

    			listView.setAdapter(new BaseAdapter() {
    			    @Override
    				public View getView(int position, View convertView, ViewGroup parent) {
    			        View view = layoutInflater.inflate(R.layout.item_list, null);
    			        ImageView itemImage = (ImageView)view.findViewById(R.id.itemImageView);
    			        net.obdefen.util.widget.FontFitTextView nameTextView = (net.obdefen.util.widget.FontFitTextView)view.findViewById(R.id.nameTextView);
    			        net.obdefen.util.widget.FontFitTextView descriptionTextView = (net.obdefen.util.widget.FontFitTextView)view.findViewById(R.id.descriptionTextView);

    			        Map ineHistoryMap = (Map)ineHistory.get(position);
    			        

    			        //画像を表示
    			        int identifier = getResources().getIdentifier(ineHistoryMap.get("item_image").toString().replace(".png",""), "drawable", getPackageName());
    			        // getIdentifier returns 0 when no bundled drawable has that name, and real
    			        // resource ids are far above 1000. This branch therefore covers images
    			        // that are not bundled. Those are read from the files directory, in a
    			        // folder chosen by item_kind; an unknown kind leaves the folder part
    			        // empty.
    			        if(identifier < 1000){
    			        	//直接ロード
    			        	try{
    			        		String uri = "";
    			        		if(ineHistoryMap.get("item_kind").toString().equals("1")){
    			        			uri = "/item/1/";
    			        		}else if(ineHistoryMap.get("item_kind").toString().equals("2") || ineHistoryMap.get("item_kind").toString().equals("3")){
    			        			uri = "/item/2/";
    			        		}else if(ineHistoryMap.get("item_kind").toString().equals("4")){
    			        			uri = "/item/4/";
    			        		}else if(ineHistoryMap.get("item_kind").toString().equals("5")){
    			        			uri = "/item/5/";
    			        		}
    			        		File file = new File(getFilesDir() + uri, ineHistoryMap.get("item_image").toString());
    			        		//家具
    			        		if(ineHistoryMap.get("item_kind").toString().equals("4")){
    			        			// Kind 4 files on disk carry a _1 suffix, so the name is
    			        			// rewritten before loading.
    			        			file = new File(getFilesDir() + uri, ineHistoryMap.get("item_image").toString().replace(".png", "_1.png"));
    			        		}
    			        		
        						Picasso.with(VillageActivity.this)
            					.load(file)
            					.fit()
            					.centerInside()
            					.into(itemImage);
    			        	}catch(Exception e){}
    			        }else{
    			        	itemImage.setImageResource(identifier);
    			        }
    					
    			        nameTextView.setText(ineHistoryMap.get("item_name").toString() + "(" + ineHistoryMap.get("ine").toString() + "稲)");

    			        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    					// ine_use_date is parsed as a double before the cast, so values stored in
    					// floating or exponent form still give epoch milliseconds.
    					Date date = new Date((long)Double.parseDouble(ineHistoryMap.get("ine_use_date").toString()) );
    			        descriptionTextView.setText(sdf.format(date) + " " + ineHistoryMap.get("current_ine").toString() + "稲");
    			        return view;
    			    }
    				public int getCount() {return ineHistory.size();}
    			    public Object getItem(int position) {return ineHistory.get(position);}
    			    public long getItemId(int position) {return position;}
    			});
    			View closeButton = dialog.findViewById(R.id.close_button);
    			closeButton.setOnClickListener(new OnClickListener(){
    				public void onClick(View v) {
    					dialog.dismiss();
    				}
    			});
    			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    			dialog.show();
			}
    	});
    	
        //官位
    	LinearLayout officeRankLinearLayout = (LinearLayout)findViewById(R.id.officeRankLinearLayout);
    	officeRankLinearLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// List code 111 is answered in onMyListDialogSucceeded: item 0 shows the player's
				// rank history and item 1 all ranks.
				new MyListDialogFragment.Builder(VillageActivity.this).title("官位").requestCode(111)
						.items("これまでにもらった官位", "官位一覧")
						.negative("キャンセル")   //オプション
						.show();
			}
    	});
    	//村人数
    	LinearLayout personCountLinearLayout = (LinearLayout)findViewById(R.id.personCountLinearLayout);
    	personCountLinearLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// List code 112: item 0 opens ResidentListActivity and item 1
				// FamousResidentListActivity.
				new MyListDialogFragment.Builder(VillageActivity.this).title("村人・有名武将").requestCode(112)
						.items("村人一覧", "有名武将一覧")
						.negative("キャンセル")   //オプション
						.show();
				
			}
    	});
		
    	//メニュー表示
		if(settings.getBoolean("seller", false)){
			((Button)findViewById(R.id.itemButton)).setBackgroundResource(R.drawable.button_item_seller);
		}
		
		//画像表示
    	drawVillage();
		
		//購入したばかりならトースト
		if(purchaseBuilding != null && purchaseBuilding.size() != 0){
			// Placement mode is on simply because purchaseBuilding is set; the next tap on an
			// empty cell selects the spot.
			Toast.makeText(this, "建てる場所を選んでください", Toast.LENGTH_LONG).show();
		}
		
		
		/** チュートリアル */
		if(settings.getBoolean("isTutorial", false)){
			// The tutorial counts as finished once building 605 is owned. Returning here also
			// skips the timer start and present fetch at the end of onCreate.
			if(myojiSengoku2UserData.isOwnedBuilding(605)){
				//米蔵を所持している = 完了
				editor.remove("isTutorial");
				editor.remove("tutorialScene");
	        	editor.commit();
	        	return;
			}else{
				//初回状況
				isEvent = true;
				// Scene numbers handled here: 1 shows the welcome text and moves to 2. Scene 5
				// with a pending purchase points at the map, and 5 without one steps back to 4.
				// Scene 4 points at the paddy button. isEvent is set for every open tutorial
				// state.
				if(settings.getInt("tutorialScene", 0) == 1){
					//メッセージ表示
					/*
					 * 初めてこのホーム画面が開いた
					 */
					StringBuilder sb = new StringBuilder();
					sb.append("戦国村を作ろう2へようこそ！\n");
					sb.append("あなたはこの村の長になりました。\n");
					sb.append("\n");
					sb.append("かんたんに遊び方を説明していきます。\n");
					sb.append("この「村画面」では村の外観である建物を建てたりしていきます。\n");
					sb.append("\n");
					sb.append("はじめのうちは一度建てた建物は移動したり壊したりできませんが、村に「穴太衆」を呼ぶとできるようになります。\n");
					sb.append("村が大きくなってきたら、穴太衆を手に入れて自分好みの村を作っていきましょう。\n");
					sb.append("\n");
					sb.append("次に水田の画面の説明をいたします。メニューの「移動」を選び、水田のアイコンをタップしてください。\n");

					String title = "チュートリアル1";
				    // update() stays idle while isTutorial is stored, so no timed event can follow
				    // this dialog.
				    new MyDialogFragment.Builder(this).title(title).message(sb.toString())
				    	.requestCode(99)
				    	.positive("OK")   //オプション
				    	.show();
					
				    // Advancing to 2 straight away means that reopening the screen does not show
				    // the welcome again.
				    editor.putInt("tutorialScene", 2);
		        	editor.commit();
		        	
		        	// The arrow's background is an AnimationDrawable, which must be started by
		        	// hand.
		        	findViewById(R.id.tutorialArrowImageView).setVisibility(View.VISIBLE);
					AnimationDrawable anim = (AnimationDrawable) findViewById(R.id.tutorialArrowImageView).getBackground();
					anim.start();

				}else if(settings.getInt("tutorialScene", 0) == 5){
					//米蔵を買いに行く
					if(purchaseBuilding != null && !purchaseBuilding.isEmpty()){
						//購入時
						findViewById(R.id.tutorialArrow2ImageView).setVisibility(View.VISIBLE);
						AnimationDrawable anim = (AnimationDrawable) findViewById(R.id.tutorialArrow2ImageView).getBackground();
						anim.start();
					}else{
						//水田
						editor.putInt("tutorialScene", 4);
						editor.commit();
						
						findViewById(R.id.tutorialArrow3ImageView).setVisibility(View.VISIBLE);
						AnimationDrawable anim = (AnimationDrawable) findViewById(R.id.tutorialArrow3ImageView).getBackground();
						anim.start();
					}
				}else if(settings.getInt("tutorialScene", 0) == 4){
					//水田を開く
					findViewById(R.id.tutorialArrow3ImageView).setVisibility(View.VISIBLE);
					AnimationDrawable anim = (AnimationDrawable) findViewById(R.id.tutorialArrow3ImageView).getBackground();
					anim.start();
					
				}
				
			}
		}
		
		//定期処理開始
		timerTask = new MyTimerTask();
		// Timer(true) runs on a daemon thread; the first tick comes 5 s after start and then every
		// 5 s.
		mTimer = new Timer(true);
		mTimer.schedule(timerTask, 5000, 5000);//5秒ごとに実行するTimerの作成
		
		//プレゼント受け取り
		new Thread(new Runnable(){ public void run(){ getPresent(); } }).start();
    }
	
    //表示
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Views get the event first through super, and then the scale detector sees the same
		// event, so a pinch works even when it starts on a child view.
		super.dispatchTouchEvent(ev);
		mScaleDetector.onTouchEvent(ev);
        return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// This runs on every focus change, gained or lost, so the resize and the screenshot upload
		// repeat each time a dialog or other window takes or returns focus.
		try{
			//背景画像のサイズ調整
			ImageView imageView = (ImageView)findViewById(R.id.backImageView);
	    	int backimghalf = imageView.getWidth();
	    	// Height follows 1125:2436 proportions. Example: a width of 1080 px gives 1080 × 2436
	    	// / 1125 = 2338 px after integer division.
	    	int scale = backimghalf * 2436 / 1125;
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					backimghalf, scale);
			lp.gravity = Gravity.TOP | Gravity.LEFT ;
			lp.setMargins(0, 0, 0, 0);
	        imageView.setLayoutParams(lp);
	        imageView.invalidate();
			
			//村のスクリーンショットを作成
			FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
			
			// The bitmap takes the frame's measured size. A zero size makes createBitmap throw,
			// and the catch skips the upload.
			Bitmap bmp = Bitmap.createBitmap(frameLayout.getMeasuredWidth(), frameLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(bmp);
		    frameLayout.draw(canvas);
			
			if(bmp != null){
				//画像のアップロード
				postVillageImage(bmp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// isForeground turns true here, which lets update() raise events again.
    	isForeground = true;
    	// A timer is rebuilt only after onPause cancelled one; the first onResume after onCreate
    	// keeps the timer that onCreate made.
    	if(timerPaused){
    		timerPaused = false;
    		timerTask = new MyTimerTask();
    		mTimer = new Timer(true);
    		mTimer.schedule(timerTask, 5000, 5000);
    	}
    }
    @Override
    protected void onPause() {
    	// Both are cancelled and nulled together. The timer is created in onCreate and again in onResume after a pause.
    	if(timerTask != null && mTimer != null){
    		timerPaused = true;
	    	//timerTaskを終了
	        timerTask.cancel();
	    	//タイマーを解除
	        mTimer.cancel();
	        timerTask = null;
	    	mTimer = null;
    	}
    	super.onPause();
    	// isForeground is cleared after super.onPause. An update() already posted may still run;
    	// it does the merchant and time-key steps but stops at the foreground check.
    	isForeground = false;
    }
    @Override
	public void onStart() {
		super.onStart();
    }
    @Override
    public void onStop() {
    	super.onStop();
    	isForeground = false;
    }
    @Override
    public void onDestroy() {
    	// Same pair check as in onPause. After a pause both fields are already null, and only the
    	// sound is released.
    	if(timerTask != null && mTimer != null){
	    	//timerTaskを終了
	        timerTask.cancel();
	    	//タイマーを解除
	        mTimer.cancel();
	        timerTask = null;
	    	mTimer = null;
    	}
    	// Releasing the MediaPlayer frees the native player; the field is nulled so that later
    	// null checks skip it.
    	if(shortSound != null){
    		shortSound.release();
    		shortSound = null;
    	}
    	super.onDestroy();
    }
    
	/**
	 * Timed-event driver, run on the main thread from MyTimerTask every 5 s. After the early exits
	 * it reads every time key. It then walks an else-if chain and opens at most one event, setting
	 * isEvent so that later ticks return at once until the event is answered.
	 */
	void update(){
		if(isEvent){
			return;
		}
		
		// The tutorial blocks all timed events, including the merchant.
		if(settings.getBoolean("isTutorial", false)){
			return;
		}
		
		long nowTime = System.currentTimeMillis();
		// The merchant arrives once bootTime plus a delay of 2 to 9 minutes has passed. The delay
		// is rolled again on each tick, so the exact moment varies. Once seller is stored as true,
		// this check is skipped.
		if(!settings.getBoolean("seller", false) &&
			settings.getLong("bootTime", 0)
			+ (int)((Math.random() * 8) + 2) * 60 * 1000 < System.currentTimeMillis()){
			//商人がやってくる
			((Button)findViewById(R.id.itemButton)).setBackgroundResource(R.drawable.button_item_seller);
			editor.putBoolean("seller", true);
        	editor.commit();
		}

		// lastEventTime is only read in this class. While it is less than 60 s old every event
		// below is held back, though the merchant check above still runs.
		if(settings.getLong("lastEventTime", 0) + 1000 * 60 > nowTime){
			return;
		}
		// Each decrease is a percent taken off its event's wait, capped at 90 so that a wait never
		// drops below a tenth. The imperial value is multiplied by 1.5 before the cap: 70 becomes
		// 105 and is cut to 90.
		int visitDecrease = (int) myojiSengoku2UserData.getDecreaseVisit(); 
		int imperialDecrease = (int)(myojiSengoku2UserData.getDecreaseImperial() * 1.5);
		int godDecrease = (int) myojiSengoku2UserData.getDecreaseGod();
		int battleDecrease = (int) myojiSengoku2UserData.getDecreaseBattle();
		if(visitDecrease >= 90){
			visitDecrease = 90;
		}
		if(imperialDecrease >= 90){
			imperialDecrease = 90;
		}
		if(godDecrease >= 90){
			godDecrease = 90;
		}
		if(battleDecrease >= 90){
			battleDecrease = 90;
		}
		int population = myojiSengoku2UserData.getPopulation(); 
        long lastCommingUpTime = 0;
        // When absent, the revolt time counts as 0, so a village of 5 or more can revolt on its
        // first eligible tick.
        if(myojiSengoku2UserData.getDefaults("lastCommingUpTime") != null){
        	lastCommingUpTime = Long.parseLong(myojiSengoku2UserData.getDefaults("lastCommingUpTime"));
        }
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
        // intToday is the date as an eight-digit yyyyMMdd number, so later days compare greater.
        // Its remainder mod 7 drives the weekly events below. That remainder steps by one from day
        // to day within a month but jumps at month and year ends, so it does not follow the
        // weekday.
        int intToday = Integer.parseInt(sdf2.format(new Date()));

        if(settings.getInt("loginBonusDate", 0) == 0){
        	// Seeding one less than today makes the login bonus due on the very first day. Only
        	// the > comparison uses it, so a value that is not a real date still works.
        	editor.putInt("loginBonusDate", intToday - 1);
        	editor.commit();
        }
        List churchEffect = myojiSengoku2UserData.getChurch();
        int officeRank = 0;
    	if(settings.getInt("officeRank", 0) != 0){
    		officeRank = settings.getInt("officeRank", 0);
    	}
    	// Only whether this count is above 0 is used, by the tribute branch.
    	int underControllCountry = myojiSengoku2UserData.getUnderControllCountry(1);
    	if(settings.getLong("evalDialogTime", 0) == 0){
    		// Seeded to now on first sight, so the review prompt first waits 30 days from the
    		// first tick.
    		editor.putLong("evalDialogTime", nowTime);
    		editor.commit();
		}
		long evalDialogTime = settings.getLong("evalDialogTime", 0);
    	long battleTime = 0;
    	if(myojiSengoku2UserData.getDefaults("battleTime") != null){
    		battleTime = Long.parseLong(myojiSengoku2UserData.getDefaults("battleTime"));
    	}
        long visitTime = 0;
        if(myojiSengoku2UserData.getDefaults("visitTime") != null){
        	visitTime = Long.parseLong(myojiSengoku2UserData.getDefaults("visitTime"));
        }
        long imperialTime = 0;
        if(myojiSengoku2UserData.getDefaults("imperialTime") != null){
        	imperialTime = Long.parseLong(myojiSengoku2UserData.getDefaults("imperialTime"));
        }else{
        	// Missing keys for imperial, comeOver, southSea, comeFamous and sumo are written as
        	// now, so those events wait their full interval. Every other missing key counts as 0
        	// and is due as soon as its other conditions hold.
        	myojiSengoku2UserData.insertDefaults("imperialTime", Long.toString(System.currentTimeMillis()));
        	imperialTime = System.currentTimeMillis();
        }
        long godTime = 0;
        if(myojiSengoku2UserData.getDefaults("godTime") != null){
        	godTime = Long.parseLong(myojiSengoku2UserData.getDefaults("godTime"));
        }
        long comeOverTime = 0;
        if(myojiSengoku2UserData.getDefaults("comeOverTime") != null){
        	comeOverTime = Long.parseLong(myojiSengoku2UserData.getDefaults("comeOverTime"));
        }else{
        	myojiSengoku2UserData.insertDefaults("comeOverTime", Long.toString(System.currentTimeMillis()));
        	comeOverTime = System.currentTimeMillis();
        }
        long southSeaTime = 0;
        if(myojiSengoku2UserData.getDefaults("southSeaTime") != null){
        	southSeaTime = Long.parseLong(myojiSengoku2UserData.getDefaults("southSeaTime"));
        }else{
        	myojiSengoku2UserData.insertDefaults("southSeaTime", Long.toString(System.currentTimeMillis()));
        	southSeaTime = System.currentTimeMillis();
        }
        long missionaryTime = 0;
        if(myojiSengoku2UserData.getDefaults("missionaryTime") != null){
        	missionaryTime = Long.parseLong(myojiSengoku2UserData.getDefaults("missionaryTime"));
        }
        long noTime = 0;
        if(myojiSengoku2UserData.getDefaults("noTime") != null){
        	noTime = Long.parseLong(myojiSengoku2UserData.getDefaults("noTime"));
        }
        long comeFamousTime = 0;
        if(myojiSengoku2UserData.getDefaults("comeFamousTime") != null){
        	comeFamousTime = Long.parseLong(myojiSengoku2UserData.getDefaults("comeFamousTime"));
        }else{
        	myojiSengoku2UserData.insertDefaults("comeFamousTime", Long.toString(System.currentTimeMillis()));
        	comeFamousTime = System.currentTimeMillis();
        }
        long teaTime = 0;
        if(myojiSengoku2UserData.getDefaults("teaTime") != null){
        	teaTime = Long.parseLong(myojiSengoku2UserData.getDefaults("teaTime"));
        }
        long dangoTime = 0;
        if(myojiSengoku2UserData.getDefaults("dangoTime") != null){
        	dangoTime = Long.parseLong(myojiSengoku2UserData.getDefaults("dangoTime"));
        }
        long vegetableTime = 0;
        if(myojiSengoku2UserData.getDefaults("vegetableTime") != null){
        	vegetableTime = Long.parseLong(myojiSengoku2UserData.getDefaults("vegetableTime"));
        }
        long festivalTime = 0;
        if(myojiSengoku2UserData.getDefaults("festivalTime") != null){
        	festivalTime = Long.parseLong(myojiSengoku2UserData.getDefaults("festivalTime"));
        }
        long yabusameTime = 0;
        if(myojiSengoku2UserData.getDefaults("yabusameTime") != null){
        	yabusameTime = Long.parseLong(myojiSengoku2UserData.getDefaults("yabusameTime"));
        }
        long sumoTime = 0;
        if(myojiSengoku2UserData.getDefaults("sumoTime") != null){
        	sumoTime = Long.parseLong(myojiSengoku2UserData.getDefaults("sumoTime"));
        }else{
        	myojiSengoku2UserData.insertDefaults("sumoTime", Long.toString(System.currentTimeMillis()));
        	sumoTime = System.currentTimeMillis();
        }
        long fishTime = 0;
        if(myojiSengoku2UserData.getDefaults("fishTime") != null){
        	fishTime = Long.parseLong(myojiSengoku2UserData.getDefaults("fishTime"));
        }
        long utaTime = 0;
        if(myojiSengoku2UserData.getDefaults("utaTime") != null){
        	utaTime = Long.parseLong(myojiSengoku2UserData.getDefaults("utaTime"));
        }
        long sunnyDayTime = 0;
        if(myojiSengoku2UserData.getDefaults("sunnyDayTime") != null){
        	sunnyDayTime = Long.parseLong(myojiSengoku2UserData.getDefaults("sunnyDayTime"));
        }
        long wellTime = 0;
        if(myojiSengoku2UserData.getDefaults("wellTime") != null){
        	wellTime = Long.parseLong(myojiSengoku2UserData.getDefaults("wellTime"));
        }
        long taxTime = 0;
        if(myojiSengoku2UserData.getDefaults("taxTime") != null){
        	taxTime = Long.parseLong(myojiSengoku2UserData.getDefaults("taxTime"));
        }
		
		if(isEvent){
			return;
		}
		// The reads above, including the seeding writes, still happen while the screen is hidden,
		// because this check comes after them.
		if(!isForeground){
			//画面非表示中
			return;
		}
		
		//A1
		if(evalDialogTime + (30L * 24 * 60 * 60 * 1000)  < nowTime && purchaseBuilding == null && !showMenu){
    		// Branches are tried in order and only the first whose condition holds runs, so an
    		// earlier event can hold back a later one. Every branch requires no pending purchase
    		// and no open building menu. This branch is the 30-day review prompt: its time is
    		// restamped when shown, and its close button or the Back key clears isEvent.
    		isEvent = true;

    		// The themed wrapper gives this dialog MyDialogTheme instead of the activity's theme.
    		final Dialog dialog = new Dialog(new ContextThemeWrapper(this, R.style.MyDialogTheme));
	    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	dialog.setContentView(R.layout.review_dialog);
	    	View closeButton = dialog.findViewById(R.id.button);
	    	// Both store buttons open the app's store page through a market: URI and leave the
	    	// dialog up; only the close button or a cancel clears isEvent.
	    	closeButton.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
					Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSengoku2");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
			    }
			});
	    	closeButton = dialog.findViewById(R.id.reviewButton);
	    	closeButton.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
					Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSengoku2");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
			    }
			});
	    	closeButton = dialog.findViewById(R.id.reviewCloseButton);
	    	closeButton.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	dialog.dismiss();
			    	isEvent = false;
			    }
			});
	    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){ public void onCancel(DialogInterface d){ isEvent = false; } });
	    	dialog.show();
    		// Stamped when shown rather than when closed, so the next prompt comes 30 days after
    		// this one appeared.
    		editor.putLong("evalDialogTime", nowTime);
    		editor.commit();
    	//A2
    	}else if(population > 3 && battleTime + (15 * 60 * 1000) -  (battleDecrease * (15 * 60 * 1000) / 100)< nowTime && purchaseBuilding == null && !showMenu){
			//戦のイベント
    		isEvent = true;
    		
    		// Battle needs more than 3 villagers and a wait of 15 minutes less battleDecrease
    		// percent; at 40 that is 900,000 − 360,000 = 540,000 ms, or 9 minutes. battleTime is
    		// stamped only when a battle dialog's OK is handled, so a cancelled dialog leaves this
    		// branch due on the next tick.
    		List incrImtems = myojiSengoku2UserData.getIncreaseItems();
    		int isItem26 = 0;
    		int isItem27 = 0;
    		// Owning increase item 26 or 27 rules out the matching invasion below; the loop only
    		// records whether each is present.
    		if(incrImtems != null){
				for(int i=0;i < incrImtems.size();i++){
					Map incr = (Map) incrImtems.get(i);
					if(Integer.parseInt(incr.get("item_id").toString()) == 26){
						isItem26 = 1;
					}
					if(Integer.parseInt(incr.get("item_id").toString()) == 27){
						isItem27 = 1;
					}
				}
    		}
    		// At office rank 297 without item 26, one roll in ten turns the battle into code 111.
    		// Rank 300 without item 27 likewise gives code 132. Every other case shows the plain
    		// battle, code 110.
    		if(officeRank == 297 && isItem26 == 0 && Math.random() * 10< 1){
	    		new MyDialogFragment.Builder(this).title("")
	        	.message("明から敵が攻めてきました")
	        	.requestCode(111)
	        	.positive("OK")   //オプション
	        	.show();
    		}else if(officeRank == 300 && isItem27 == 0 && Math.random() * 10< 1){
       		new MyDialogFragment.Builder(this).title("")
	            	.message("南蛮から敵が攻めてきました")
	            	.requestCode(132)
	            	.positive("OK")   //オプション
	            	.show();
    		}else{
	    		new MyDialogFragment.Builder(this).title("")
	            	.message("村に敵が現れました")
	            	.requestCode(110)
	            	.positive("OK")   //オプション
	            	.show();
    		}
    	//A3
    	}else if(visitTime + (20 * 60 * 1000) - (visitDecrease * (20 * 60 * 1000) / 100)< nowTime && purchaseBuilding == null && !showMenu){
			//来客イベント
    		isEvent = true;
    		// Visitor wait: 20 minutes less visitDecrease percent, so 90 gives 2 minutes. Unlike
    		// the dialog events, visitTime is stamped right here, so the wait restarts whether the
    		// family is taken or turned away.
    		visitEvent();
    		myojiSengoku2UserData.insertDefaults("visitTime", Long.toString(nowTime));
    	//A4
    	}else if(population >= 5 && lastCommingUpTime + (24 * 60 * 60 * 1000) * 2 < nowTime && purchaseBuilding == null && !showMenu){
    		//反乱
    		isEvent = true;
    		// A revolt needs at least 5 villagers and 2 days since lastCommingUpTime. revoltEvent
    		// moves that time whether or not it finds a family.
    		revoltEvent();
    	//A5
    	}else if(officeRank < 296 && imperialTime + (24 * 60 * 60 * 1000) * 14 - (((24L * 60 * 60 * 1000) * 14) * imperialDecrease / 100) < nowTime && purchaseBuilding == null && !showMenu){
			//朝廷イベント
    		new MyDialogFragment.Builder(this).title("")
            	.message("朝廷から使者が来ました")
            	.requestCode(112)
            	.positive("OK")   //オプション
            	.show();
    		
    		// Court envoy: only below office rank 296, every 14 days less imperialDecrease
    		// percent. At the 90 cap that is 1,209,600,000 − 1,088,640,000 = 120,960,000 ms, or
    		// 1.4 days. imperialTime is stamped in the code 112 handler.
    		isEvent = true;
    	//A6
    	}else if(godTime + (2 * 60 * 60 * 1000) - (godDecrease * (2 * 60 * 60 * 1000) / 100)< nowTime && purchaseBuilding == null && !showMenu){
    		//仙人イベント
    		new MyDialogFragment.Builder(this).title("").message("仙人が現れました")
    		.requestCode(113)
    		.positive("OK")   //オプション
    		.show();
    		
    		// God event: every 2 hours less godDecrease percent. godTime is not seeded, so it is
    		// due on the first eligible tick.
    		isEvent = true;
    	//A7
    	}else if(comeOverTime + (24 * 60 * 60 * 1000) * 14 < nowTime && purchaseBuilding == null && !showMenu){
    		//紅毛人が来た
    		new MyDialogFragment.Builder(this).title("").message("紅毛人がやってきました")
    		.requestCode(114)
    		.positive("OK")   //オプション
    		.show();
    		
    		// comeOver event every 14 days from the seeded comeOverTime. 14 days is 1,209,600,000
    		// ms and fits in int; the 30- and 50-day branches below multiply in long instead.
    		isEvent = true;
    	//A8
    	}else if(population > 600 && southSeaTime + (24L * 60 * 60 * 1000) * 30 < nowTime && purchaseBuilding == null && !showMenu){
    	//南蛮人が来た
    		new MyDialogFragment.Builder(this).title("").message("南蛮人がやってきました")
    		.requestCode(115)
    		.positive("OK")   //オプション
    		.show();
    		
    		// southSea event: population above 600 and a wait of 30 days, computed in long because
    		// 30 days is 2,592,000,000 ms, above Integer.MAX_VALUE.
    		isEvent = true;
    	//A9
    	}else if(population > 1000 && missionaryTime + (24L * 60 * 60 * 1000) * 50 < nowTime && purchaseBuilding == null && !showMenu
    		&& (churchEffect == null || churchEffect.size() == 0)
    	){
    		//宣教師がきた
    		new MyDialogFragment.Builder(this).title("").message("宣教師がやってきました")
        	.requestCode(116)
        	.positive("OK")   //オプション
        	.show();
    		
    		// Missionary: population above 1,000, a wait of 50 days, and only while getChurch
    		// returns null or an empty list.
    		isEvent = true;
    	//A10
    	}else if(noTime + (15 * 24 * 60 * 60 * 1000) < nowTime && purchaseBuilding == null && !showMenu
    		&& myojiSengoku2UserData.isOwnedItem(806)
    		&& myojiSengoku2UserData.isOwnedBuilding(675)
    	){
    		//能会
    		new MyDialogFragment.Builder(this).title("").message("村で能会が開かれることになりました")
        	.requestCode(117)
        	.positive("OK")   //オプション
        	.show();
    		
    		// noTime event every 15 days (1,296,000,000 ms), but only with item 806 owned and
    		// building 675 built.
    		isEvent = true;
    	//A11
    	}else if(teaTime + (20 * 24 * 60 * 60 * 1000) < nowTime && purchaseBuilding == null && !showMenu
    		&& (myojiSengoku2UserData.isOwnedBuilding(647) ||
    			myojiSengoku2UserData.isOwnedBuilding(648) ||
    			myojiSengoku2UserData.isOwnedBuilding(649) ||
    			myojiSengoku2UserData.isOwnedBuilding(650) ||
    			myojiSengoku2UserData.isOwnedBuilding(699) ||
    			myojiSengoku2UserData.isOwnedBuilding(700) ||
    			myojiSengoku2UserData.isOwnedBuilding(701) ||
    			myojiSengoku2UserData.isOwnedBuilding(702)
    			)
    	){
    		//茶会
    		new MyDialogFragment.Builder(this).title("").message("村で茶会が開かれることになりました")
        	.requestCode(118)
        	.positive("OK")   //オプション
        	.show();
    		
    		// Tea event every 20 days (1,728,000,000 ms, still within int) when any one of eight
    		// listed buildings is owned.
    		isEvent = true;
    	//A12
    	}else if(festivalTime + (10 * 24 * 60 * 60 * 1000) < nowTime && purchaseBuilding == null && !showMenu
    		&& (myojiSengoku2UserData.isOwnedBuilding(676) ||
    			myojiSengoku2UserData.isOwnedBuilding(677)
        		)
    	){
    		//お祭り
    		new MyDialogFragment.Builder(this).title("").message("村で祭が開かれることになりました")
        	.requestCode(119)
        	.positive("OK")   //オプション
        	.show();
    		
    		// Festival every 10 days with building 676 or 677.
    		isEvent = true;
    	//A13
    	}else if(dangoTime + (6 * 24 * 60 * 60 * 1000) < nowTime && purchaseBuilding == null && !showMenu
    		&& (intToday % 7 == 1)
    		&& myojiSengoku2UserData.isOwnedBuilding(680)
    		){
    		//団子屋
    		new MyDialogFragment.Builder(this).title("").message("団子屋が訪ねてきました")
        	.requestCode(120)
        	.positive("OK")   //オプション
        	.show();
    		
    		// From here, six-day waits are paired with one intToday % 7 remainder each: 1 dango, 5
    		// vegetable, 4 yabusame, 3 sumo, 2 fish, 6 sunny day and 0 well. On any day at most
    		// one of these can match, and the six-day wait stops an event repeating before its
    		// remainder comes round again.
    		isEvent = true;
    	//A14
    	}else if(vegetableTime + (6 * 24 * 60 * 60 * 1000) < nowTime && purchaseBuilding == null && !showMenu
    		&& (intToday % 7 == 5)
    		&& myojiSengoku2UserData.isOwnedBuilding(692)
    		){
    		//野菜
    		new MyDialogFragment.Builder(this).title("").message("村人が訪ねてきました")
        	.requestCode(121)
        	.positive("OK")   //オプション
        	.show();
    		
    		// Vegetable: remainder 5 and building 692.
    		isEvent = true;
    	}else if(taxTime + (7 * 24 * 60 * 60 * 1000) < nowTime && purchaseBuilding == null && !showMenu
    		&& underControllCountry > 0
    		){
    		//年貢
    		new MyDialogFragment.Builder(this).title("").message("制圧した国から年貢米が届きました")
        	.requestCode(122)
        	.positive("OK")   //オプション
        	.show();
    		// Tribute every 7 days while getUnderControllCountry(1) is above 0; this branch sits
    		// between the vegetable and yabusame checks.
    		isEvent = true;
    	//A15
    	}else if(yabusameTime + (6 * 24 * 60 * 60 * 1000) < nowTime && purchaseBuilding == null && !showMenu
        	&& (intToday % 7 == 4)
    		&& myojiSengoku2UserData.isOwnedBuilding(660)
    		){
    		//流鏑馬
    		new MyDialogFragment.Builder(this).title("").message("村で流鏑馬が開かれることになりました")
        	.requestCode(127)
        	.positive("OK")   //オプション
        	.show();
    		
    		// Yabusame: remainder 4 and building 660.
    		isEvent = true;
    	//A16
    	}else if(sumoTime + (6 * 24 * 60 * 60 * 1000) < nowTime && purchaseBuilding == null && !showMenu
        	&& (intToday % 7 == 3)
    		){
    		//相撲
    		new MyDialogFragment.Builder(this).title("").message("村で相撲が開かれることになりました")
        	.requestCode(128)
        	.positive("OK")   //オプション
        	.show();
    		
    		// Sumo needs no building; sumoTime is seeded, so the first one waits six days.
    		isEvent = true;
    	//A17
    	}else if(fishTime + (6 * 24 * 60 * 60 * 1000) < nowTime && purchaseBuilding == null && !showMenu
        	&& (intToday % 7 == 2)
    		&& (myojiSengoku2UserData.isOwnedBuilding(628) ||
    			myojiSengoku2UserData.isOwnedBuilding(629) ||
    			myojiSengoku2UserData.isOwnedBuilding(668) )
    		){
    		//魚
    		new MyDialogFragment.Builder(this).title("").message("村人が訪ねてきました")
        	.requestCode(129)
        	.positive("OK")   //オプション
        	.show();
    		
    		// Fish: remainder 2 and any of buildings 628, 629 or 668.
    		isEvent = true;
    	//A18
    	}else if(sunnyDayTime + (6 * 24 * 60 * 60 * 1000) < nowTime && purchaseBuilding == null && !showMenu
        	&& (intToday % 7 == 6)
    		){
    		//晴天
    		new MyDialogFragment.Builder(this).title("").message("村人が訪ねてきました")
        	.requestCode(131)
        	.positive("OK")   //オプション
        	.show();
    		
    		// Sunny day: remainder 6 and no building needed; sunnyDayTime is not seeded.
    		isEvent = true;
    	//A19
    	}else if(wellTime + (6 * 24 * 60 * 60 * 1000) < nowTime && purchaseBuilding == null && !showMenu
        	&& (intToday % 7 == 0)
    		&& myojiSengoku2UserData.isOwnedBuilding(691)
    		){
    		//井戸
    		new MyDialogFragment.Builder(this).title("").message("村人が訪ねてきました")
        	.requestCode(133)
        	.positive("OK")   //オプション
        	.show();
    		
    		// Well: remainder 0 and building 691.
    		isEvent = true;
    	//A20
    	}else if(intToday > settings.getInt("loginBonusDate", 0) && purchaseBuilding == null && !showMenu){
			//ログインボーナス
			String bonusName = "ログイン特典";
			// The base bonus is 500 ine; on the 1st or 15th of the month it is 500 × 6 = 3,000. It
			// sits late in the chain, so a due event above it takes the tick and the bonus comes
			// on a later one.
			int ine = 500;
			Calendar calendar = Calendar.getInstance();
			//本日が1日or15日の場合は特別ボーナス
			if (calendar.get(Calendar.DATE) == 1 || calendar.get(Calendar.DATE) == 15) {
				ine = ine * 6;
				bonusName = "スペシャルログイン特典";
			}
			
			TextView ineTextView = (TextView)(findViewById(R.id.ineTextView));
			// The new balance is written through IneCrypt, logged as history kind "2" and shown in
			// the header before the dialog appears.
			long currentPoint = IneCrypt.getInePoints(VillageActivity.this);
			long newBalance = currentPoint + ine;
        	IneCrypt.setInePoints(VillageActivity.this, newBalance);
        	editor.commit();
        	myojiSengoku2UserData.insertIneUseHistory("2", bonusName, "", "ine1.png", ine, newBalance);
        	ineTextView.setText(newBalance + "稲");
        	String title = bonusName;
        	
        	String message = "本日の" + bonusName + ine + "稲をプレゼントいたしました！";
        	
			Bundle bundle = new Bundle();
			// population and today travel to the code 123 handler, which may chain a villager
			// visit.
			bundle.putInt("population", population);
			bundle.putInt("today", intToday);
		    new MyDialogFragment.Builder(this).title(title).message(message)
		    	.requestCode(123)
		    	.params(bundle)
		    	.positive("OK")   //オプション
		    	.show();

		    // loginBonusDate now holds today's number, so the > test fails until the date changes.
		    editor.putInt("loginBonusDate", Integer.parseInt(sdf2.format(new Date())));
        	editor.commit();
        	isEvent = true;
    	//A21
    	}else if(comeFamousTime + (24 * 60 * 60 * 1000) * 14 < nowTime && purchaseBuilding == null && !showMenu){
    		//有名人
    		int comeFamousId = (int)(Math.random() * (double)80) + 1;
    		// A random id from 1 to 80 is looked up. No match clears isEvent and returns without
    		// stamping, so another id is tried on a later tick. comeFamousTime is stamped in the
    		// code 125 handler.
    		Map result = myojiSengoku2Data.getComeFamous(comeFamousId);
    		//ヒットがなかったらやめる
    		if(result == null || result.size() == 0){
    			isEvent = false;
    			return;
    		}
    		Bundle bundle = new Bundle();
    		bundle.putInt("comeFamousId", comeFamousId);
			bundle.putString("myoji", result.get("myoji").toString());
			bundle.putString("namae", result.get("namae").toString());
			bundle.putInt("item_id", Integer.parseInt(result.get("item_id").toString()));
			
    		new MyDialogFragment.Builder(this).title("")
    		.message("村に" + result.get("myoji") + result.get("namae") + "がやってきました")
    		.requestCode(125)
    		.params(bundle)
    		.positive("OK")   //オプション
    		.show();
    		isEvent = true;
    	//A22
    	}else if(officeRank >= 288 && utaTime + (24 * 60 * 60 * 1000) * 14 < nowTime && purchaseBuilding == null && !showMenu){
    		//歌会
    		new MyDialogFragment.Builder(this).title("").message("村で歌会が開かれることになりました")
        	.requestCode(130)
        	.positive("OK")   //オプション
        	.show();
    		
    		// Uta event: office rank 288 or higher, every 14 days, last in the chain.
    		isEvent = true;
    	}
	}
    
	/**
	 * Sizes the frame for the map, adds the views for every cell and then the villagers, and
	 * scrolls. Example: mapSize 5 at density 2 gives a map 640 px wide and (5 + 1) × 32 × 2 = 384
	 * px high, plus 200 px of top space.
	 */
	void drawVillage(){
		final float dscale = getResources().getDisplayMetrics().density;
		//マップを配置(バイアスも正しく)
    	FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
    	int mapWidth = (int)(mapSize * 64 * dscale);
    	int mapHeight = (int)((mapSize + 1) * 32 * dscale);
    	// When called from onCreate, before the first layout, getWidth and getHeight are still 0.
    	// The frame then gets exactly the map width and the map height plus 100dp, and the scroll
    	// below goes to half the map width.
    	int width = frameLayout.getWidth();
    	int height = frameLayout.getHeight();
    	if(mapWidth <= width){
    		mapWidth = width;
    	}
    	if(100 * dscale + mapHeight > height){
    		height = mapHeight + (int)(100 * dscale);
    	}
		frameLayout.setLayoutParams(new FrameLayout.LayoutParams(mapWidth, height));
		
		//マップ幅分のレイアウトを配置
		FrameLayout vFrameLayout = new FrameLayout(this);
		// A 1dp-high strip spanning the whole map width is added first, before any cell.
		FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(
				mapWidth, (int)(1 * dscale));
		frameLp.gravity = Gravity.TOP | Gravity.LEFT ;
		vFrameLayout.setLayoutParams(frameLp);
		frameLayout.addView(vFrameLayout);
		
		//タイルと建物を配置
		for(int y=0;y < mapSize;y++){
			// Cells are drawn row by row. Views added later draw on top, so later cells cover
			// earlier ones where their images overlap.
			for(int x=0;x < mapSize;x++){
				drawBuilding(x, y);
			}
		}
		
		// Villagers are added after every cell, so they draw above the buildings.
		drawVillager();
		
		BothScrollView scrollView = (BothScrollView)findViewById(R.id.scrollView);
		scrollView.scrollTo( mapWidth / 2 - width / 2, 0);
	}

	/**
	 * Adds the views for one cell in draw order. The layer-1 building goes in before the tile when
	 * it is item 664 and after it otherwise. Then come the road tile tagged "s,x,y" and the
	 * overlay holder tagged "b,x,y", which carries the layer-3 building image and the click
	 * handlers.
	 */
	void drawBuilding(final int x,final int y){
		final float dscale = getResources().getDisplayMetrics().density;
		
    	// Three lookups by cell and layer string "1", "2" and "3"; each can be null or an empty
    	// map when that layer holds nothing.
    	Map baseBuilding = myojiSengoku2UserData.getBuilding(x, y, "1");
    	Map baseBuilding2 = myojiSengoku2UserData.getBuilding(x, y, "2");
    	Map baseBuilding3 = myojiSengoku2UserData.getBuilding(x, y, "3");
    	
    	
    	/** 道タイルをロード  */
    	//バイアス
		int buildingXBias = (int)((mapSize - 1) * 32 * dscale) - (int) (y * 32 * dscale);
		// Isometric placement: with the offsets below, a holder's left edge is ((mapSize − 1 − y +
		// x) × 32 + 16) dp and its top is (100 + (x + y) × 16 + 32) dp. Example: mapSize 5 and
		// cell (2,2) give left 144dp and top 196dp. Each term is truncated to int on its own.
		int buildingYBias = (int)(100 * dscale) + (int)(x * 16 * dscale);

		final FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
		
    	/** 建物 */
		FrameLayout buildingLayout2 = new FrameLayout(this);
		int biasYBuilding2 = 0;
		// The layer-1 holder uses biasYBuilding2 while it is still 0; only the tile below sees the
		// 10dp lift when the layer-1 building is item 664.
		if(baseBuilding != null && !baseBuilding.isEmpty()){
	
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					(int)(32 * dscale), (int)(32 * dscale));
			lp.gravity = Gravity.TOP | Gravity.LEFT ;
			lp.setMargins(
				buildingXBias + (int) ((x * 32 + 16) * dscale),
				buildingYBias + (int) ((y * 16 + 32) * dscale - biasYBuilding2),
				0, 0);
			buildingLayout2.setLayoutParams(lp);
			
			
	    	// Item 664 is added to the frame here, before the tile, so the tile draws over it; any
	    	// other layer-1 building is added after the tile further down.
	    	if(baseBuilding.get("item_id").toString().equals("664")){
	    		biasYBuilding2 = (int)(10 * dscale);
				frameLayout.addView(buildingLayout2);
		    	
	    	}
			
			ImageView buildingImageView2 = new ImageView(this);
			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
					(int)(64 * dscale), (int)(64 * dscale));
			lp2.gravity = Gravity.BOTTOM | Gravity.CENTER ;
			buildingImageView2.setLayoutParams(lp2);
			
			// Building images are named item_id_direction.png under files/item/4, for example
			// 605_2.png for direction 2.
			File file2 = new File(getFilesDir() + "/item/4", baseBuilding.get("item_id").toString() + "_" + baseBuilding.get("direction").toString() + ".png");
			//画像を表示
			Picasso.with(VillageActivity.this)
			.load(file2)
			.fit()
			.centerInside()
			.into(buildingImageView2);
			
			//画像を表示
			buildingLayout2.addView(buildingImageView2);
		}
		
		/** 道画像 */
		FrameLayout buildingLayout = new FrameLayout(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				(int)(32 * dscale), (int)(32 * dscale));
		lp.gravity = Gravity.TOP | Gravity.LEFT ;
		lp.setMargins(
			buildingXBias + (int) ((x * 32 + 16) * dscale),
			buildingYBias + (int) ((y * 16 + 32) * dscale - biasYBuilding2),
			0, 0);
		buildingLayout.setLayoutParams(lp);
		
		frameLayout.addView(buildingLayout);
		// The tile holder's "s,x,y" tag lets the placement handler find this cell's road image
		// later.
		buildingLayout.setTag("s," + x + "," + y);
		
		ImageView buildingImageView = new ImageView(this);
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
				(int)(64 * dscale), (int)(64 * dscale));
		lp1.gravity = Gravity.BOTTOM | Gravity.CENTER ;
		buildingImageView.setLayoutParams(lp1);
				
		//タイル画像の選択
		File file = new File(getFilesDir() + "/item/4", "0.png");
		// A layer-2 tile building replaces the default 0.png road, using its image name with a _1
		// suffix.
		if(baseBuilding2 != null && !baseBuilding2.isEmpty()){
			file = new File(getFilesDir() + "/item/4", baseBuilding2.get("item_image").toString().replace(".png", "_1.png"));
		}
		
		//画像を表示
		Picasso.with(VillageActivity.this)
		.load(file)
		.fit()
		.centerInside()
		.into(buildingImageView);
		
		//画像を表示
		buildingLayout.addView(buildingImageView);

		// Layer-1 buildings other than 664 go in after the tile, so they draw over it.
		if(baseBuilding != null && !baseBuilding.isEmpty() && !baseBuilding.get("item_id").toString().equals("664")){
			//建物画像
    		frameLayout.addView(buildingLayout2);
		}
		
		//建物オーバーレイ
		final FrameLayout buildingLayout3 = new FrameLayout(this);
		FrameLayout.LayoutParams lpButton = new FrameLayout.LayoutParams(
				(int)(32 * dscale), (int)(32 * dscale));
		lpButton.gravity = Gravity.TOP | Gravity.LEFT ;
		lpButton.setMargins(
			buildingXBias + (int) ((x * 32 + 16) * dscale - 0),
			buildingYBias + (int) ((y * 16 + 32) * dscale - 0),
			0, 0);
		buildingLayout3.setLayoutParams(lpButton);
		
		frameLayout.addView(buildingLayout3);
		// The overlay holder's "b,x,y" tag is how the placement and move code find and clear an
		// earlier cell's image.
		buildingLayout3.setTag("b," + x + "," + y);
		
		final ImageView buildingImageView3 = new ImageView(this);
		FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(
				(int)(64 * dscale), (int)(64 * dscale));
		lp3.gravity = Gravity.BOTTOM | Gravity.CENTER ;
		buildingImageView3.setLayoutParams(lp3);
		
		buildingLayout3.addView(buildingImageView3);
		// buildingOver is captured when the cell is drawn, so a building placed or moved onto this
		// cell later has no long-press panel here until the screen is rebuilt.
		final Map buildingOver = baseBuilding3;
		buildingLayout3.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				// Only the cell stored as the building's position opens the panel. String.valueOf
				// compares the coordinates whether the map holds them as Integer or String; this
				// matters after the move code puts ints into position_x and position_y.
				if(buildingOver != null && !buildingOver.isEmpty()
					&& String.valueOf(x).equals(String.valueOf(buildingOver.get("position_x")))
					&& String.valueOf(y).equals(String.valueOf(buildingOver.get("position_y")))){
			    	if(!showMenu){
			    			// movingBuilding becomes the same map object as buildingOver, so edits
			    			// by the move code show up in this closure too.
			    			movingBuilding = buildingOver;
			    			showMenu = true;
			    			
			    			final LayoutInflater buildingButtonInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			    			buildingButtonView = buildingButtonInflater.inflate(R.layout.building_button, null);
			    			
			    			// The panel is 90 by 82 dp and sits 82dp above the pressed holder,
			    			// lined up with its left edge.
			    			FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
		    					(int)(90 * dscale), (int)(82 * dscale));
			    			panelLp.gravity = Gravity.TOP | Gravity.LEFT;
			    			panelLp.setMargins(
		    					(int)(v.getLeft()),
		    					(int)(v.getTop() - (int)(82 * dscale)),
		    					0, 0);
			    			buildingButtonView.setLayoutParams(panelLp);
			    			
			    			//移動ボタン
			    			View addButton11 = buildingButtonView.findViewById(R.id.buildingMoveButton);
			    			// The move button has no action; moving is done by tapping an empty
			    			// cell while movingBuilding is set.
			    			addButton11.setOnClickListener(new OnClickListener(){
			    				public void onClick(View view){
			    				}
			    			});
			    			//回転ボタン
			    			View addButton12 = buildingButtonView.findViewById(R.id.buildingTurnButton);
			    			addButton12.setOnClickListener(new OnClickListener(){
			    				public void onClick(View view){
			    					// Directions cycle 1, 2, …, max_direction and then back to 1;
			    					// with max_direction 4, direction 4 turns to 1. The new value
			    					// is saved before the image is reloaded.
			    					int userDirection = Integer.parseInt(buildingOver.get("direction").toString());
			    					int maxDirection = Integer.parseInt(buildingOver.get("max_direction").toString());
			    					if(userDirection < maxDirection){
			    						userDirection = userDirection + 1;
			    					}else{
			    						userDirection = 1;
			    					}
			    					
			    					myojiSengoku2UserData.turnBuilding(x, y, "3", userDirection);
			    					buildingOver.put("direction", userDirection);
			    					//画像を再表示
			    			    	File file2 = new File(getFilesDir() + "/item/4", buildingOver.get("item_id").toString() + "_" + userDirection + ".png");
			    					//画像を表示
			    					Picasso.with(VillageActivity.this)
			    					.load(file2)
			    					.fit()
			    					.centerInside()
			    					.into(buildingImageView3);
			    				}
			    			});
			    			//撤去ボタン
			    			View addButton14 = buildingButtonView.findViewById(R.id.buildingCleanButton);
			    			addButton14.setOnClickListener(new OnClickListener(){
			    				public void onClick(View view){
			    					// Removing needs item 803. The layer-3 row is deleted and the
			    					// building's master item is added back to the inventory.
			    					if(myojiSengoku2UserData.isOwnedItem(803)){
			    						myojiSengoku2UserData.deleteBuilding(x, y, "3");
			    				    	Map item = myojiSengoku2Data.getItem(Integer.parseInt(buildingOver.get("item_id").toString()));
			    				    	myojiSengoku2UserData.insertItem(item);
			    				    	
					    				buildingImageView3.setImageBitmap(null);
			    				    	frameLayout.removeView(buildingButtonView);
						    			showMenu = false;
						    			movingBuilding = null;
			    					}else{
			    						new MyDialogFragment.Builder(VillageActivity.this).title("お知らせ")
			    	    		    	.message("建物をしまうには、穴太衆が必要です。")
			    	    		    	.requestCode(100)
			    	    		    	.positive("OK")   //オプション
			    	    		    	.show();
			    					}
			    				}
			    			});
			    			//移動キャンセルボタン
			    			View addButton13 = buildingButtonView.findViewById(R.id.buildingCancelButton);
			    			addButton13.setOnClickListener(new OnClickListener(){
			    				public void onClick(View view){
			    					frameLayout.removeView(buildingButtonView);
					    			showMenu = false;
					    			movingBuilding = null;
			    				}
			    			});
			    			//配置ボタン
			    			View putButton = buildingButtonView.findViewById(R.id.buildingPutButton);
			    			putButton.setVisibility(View.GONE);
			    			
			    			frameLayout.addView(buildingButtonView);
			    	}
				}
				// Returning false leaves the long press unconsumed, so releasing afterwards can
				// also fire the holder's click listener.
				return false;
			}
		});

		if(baseBuilding3 != null && !baseBuilding3.isEmpty()){
			Map baseBuildingOver = baseBuilding3;

			//画像のサイズ指定
			int size = Integer.parseInt(baseBuildingOver.get("building_size").toString()); 
			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
					(int)(64 * size * dscale), (int)(64 * size* dscale));
			lp2.gravity = Gravity.BOTTOM | Gravity.CENTER ;
			buildingImageView3.setLayoutParams(lp2);
			
			//収穫建物チェック
			final int item_id = Integer.parseInt(baseBuildingOver.get("item_id").toString());
			// Harvest buildings 670, 671 and 672 each have their own time key, seeded to now on
			// first sight. After 7 days (604,800,000 ms) the normal image shows and a tap opens
			// dialog 134; before that the image with suffix _99 shows.
			if(item_id == 670 || item_id == 671 || item_id == 672){
				long lastTime = 0;
				String defaultKey = null;
				if(item_id == 670){
					defaultKey = "orangeTime";
				}else if(item_id == 671){
					defaultKey = "peachTime";
				}else if(item_id == 672){
					defaultKey = "apricotTime";
				}
				if(myojiSengoku2UserData.getDefaults(defaultKey) != null){
					lastTime = Long.parseLong(myojiSengoku2UserData.getDefaults(defaultKey));
				}else{
					myojiSengoku2UserData.insertDefaults(defaultKey, Long.toString(System.currentTimeMillis()));
					lastTime = System.currentTimeMillis();
				}
				if(lastTime + (7 * 24 * 60 * 60 * 1000) < System.currentTimeMillis()){
					//収穫OK
					File file2 = new File(getFilesDir() + "/item/4", baseBuildingOver.get("item_id").toString() + "_" + baseBuildingOver.get("direction").toString() + ".png");
					
					//画像を表示
					Picasso.with(VillageActivity.this)
					.load(file2)
					.fit()
					.centerInside()
					.into(buildingImageView3);

					//クリックに自分を登録
					buildingLayout3.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// The harvest time key is reset only in the code 134 handler, once OK
							// is pressed.
							Bundle bundle = new Bundle();
							bundle.putInt("item_id", item_id);
				    		new MyDialogFragment.Builder(VillageActivity.this).title("")
				    		.message("収穫できるようになりました")
				    		.requestCode(134)
				    		.params(bundle)
				    		.positive("OK")   //オプション
				    		.show();
						}
					});
				}else{
					//収穫前の画像
					File file2 = new File(getFilesDir() + "/item/4", baseBuildingOver.get("item_id").toString() + "_99.png");
					
					//画像を表示
					Picasso.with(VillageActivity.this)
					.load(file2)
					.fit()
					.centerInside()
					.into(buildingImageView3);
				}
			}else{
				
				//画像を読み込み
		    	File file2 = new File(getFilesDir() + "/item/4", baseBuildingOver.get("item_id").toString() + "_" + baseBuildingOver.get("direction").toString() + ".png");
				//画像を表示
				Picasso.with(VillageActivity.this)
				.load(file2)
				.fit()
				.centerInside()
				.into(buildingImageView3);
	
			}
		}else{
			/**
			 * 座標を指定して購入処理
			 */
			buildingLayout3.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(final View view2){
	
		    		// On an empty overlay cell, a pending purchase makes the tap choose the spot.
		    		// Otherwise the tap moves movingBuilding here if one is set, and with neither
		    		// nothing happens.
		    		if(purchaseBuilding != null && !purchaseBuilding.isEmpty()){
		    			//建物購入モード
		    			//サイズが2以上かつ外周であってはいけない
		    			int size = Integer.parseInt(purchaseBuilding.get("building_size").toString());
		    			// Example: a size-2 building tapped at (0,3) or (4,0) is ignored, while at
		    			// (1,1) it passes.
		    			if(size >= 2 && (x == 0 || y == 0)){
		    				return;
		    			}
		    			// Occupancy is read fresh from the database, since the captured
		    			// buildingOver dates from draw time.
		    			Map buildingOver = myojiSengoku2UserData.getBuilding(x, y, "3");
		    			//建物があった場合は配置できない
		    			if(buildingOver != null && !buildingOver.isEmpty()){
		    				return;
		    			}
	
	
			    		//対象の座標を確定させる
		    			//選択済みの場合は選択解除
		    			if(purchaseBuilding.get("buildingX") != null && purchaseBuilding.get("buildingY") != null){
		    				// A spot chosen earlier has its preview cleared through its "b" tag
		    				// before the new one is drawn; only the image goes, since no data was
		    				// written.
		    				int buildingX = Integer.parseInt(purchaseBuilding.get("buildingX").toString());
		    				int buildingY = Integer.parseInt(purchaseBuilding.get("buildingY").toString());
		    				FrameLayout buildingLayout3 = (FrameLayout)frameLayout.findViewWithTag("b," + buildingX + "," + buildingY);
		    				ImageView buildingImage = (ImageView) buildingLayout3.getChildAt(0);
		    				//消す
		    				buildingImage.setImageBitmap(null);
		    			}
		    			
	    				int buildingSize = (int)(64 * size * dscale);
			    		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
			    				buildingSize, buildingSize);
			    		lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
			    		buildingImageView3.setLayoutParams(lp);
			    		
			    		//選んだ座標を保持
			    		purchaseBuilding.put("buildingX", x);
			    		purchaseBuilding.put("buildingY", y);
	
			    		//画像を変更
						//画像を読み込み
						File file = new File(getFilesDir() + "/item/4", purchaseBuilding.get("item_id").toString() + "_1.png");
						//画像を表示
						Picasso.with(VillageActivity.this)
						.load(file)
						.fit()
						.centerInside()
						.into(buildingImageView3);
						
						//表示中のボタンを外す
						if(buildingButtonView != null){
							frameLayout.removeView(buildingButtonView);
						}
	
		    			// The panel shown before is dropped so that only one floats at a time;
		    			// showMenu then blocks long presses and events.
		    			showMenu = true;
			    		
		    			final LayoutInflater buildingButtonInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		    			buildingButtonView = buildingButtonInflater.inflate(R.layout.building_button, null);
		    			
		    			FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
	    					(int)(90 * dscale), (int)(82 * dscale));
	    				panelLp.gravity = Gravity.TOP | Gravity.LEFT;
	    				panelLp.setMargins(
		    					(int)(view2.getLeft()),
		    					(int)(view2.getTop() - (int)(82 * dscale)),
		    					0, 0);
		    			buildingButtonView.setLayoutParams(panelLp);
		    			
		    			//移動ボタン
		    			View addButton11 = buildingButtonView.findViewById(R.id.buildingMoveButton);
		    			addButton11.setOnClickListener(new OnClickListener(){
		    				public void onClick(View view){
		    				}
		    			});
		    			//回転ボタン
		    			View addButton12 = buildingButtonView.findViewById(R.id.buildingTurnButton);
		    			addButton12.setOnClickListener(new OnClickListener(){
		    				public void onClick(View view){
		    					// Before purchase, rotation starts from 1 when no direction is
		    					// stored, and only the map and the image change; the database gets
		    					// the direction when the building is inserted.
		    					int userDirection = 1;
		    					if(purchaseBuilding.get("direction") != null){
		    						userDirection = Integer.parseInt(purchaseBuilding.get("direction").toString());
		    					}
		    					int maxDirection = Integer.parseInt(purchaseBuilding.get("max_direction").toString());
		    					if(userDirection < maxDirection){
		    						userDirection = userDirection + 1;
		    					}else{
		    						userDirection = 1;
		    					}
		    					
		    					//購入時の回転
		    					//画像を読み込み
		    					File file = new File(getFilesDir() + "/item/4", purchaseBuilding.get("item_id").toString() + "_" + userDirection + ".png");
		    					purchaseBuilding.put("direction", userDirection);
		    					//画像を表示
		    					Picasso.with(VillageActivity.this)
		    					.load(file)
		    					.fit()
		    					.centerInside()
		    					.into(buildingImageView3);
		    				}
		    			});
		    			View addButton14 = buildingButtonView.findViewById(R.id.buildingCleanButton);
		    			// The remove button is hidden for a building that has not been placed.
		    			addButton14.setVisibility(View.GONE);
		    			//購入キャンセルボタン
		    			View addButton13 = buildingButtonView.findViewById(R.id.buildingCancelButton);
		    			addButton13.setOnClickListener(new OnClickListener(){
		    				public void onClick(View view){
				    			//購入処理時の初期化を実行する
								frameLayout.removeView(buildingButtonView);
						    	showMenu = false;
						    	purchaseBuilding = null;
				    			movingBuilding = null;
		    				}
		    			});
		    			//チュートリアル時は表示しない
				    	if(settings.getBoolean("isTutorial", false) &&
						   settings.getInt("tutorialScene", 0) == 5){
				    		// In tutorial scene 5 the cancel button is hidden, so the tutorial
				    		// building has to be placed.
				    		addButton13.setVisibility(View.GONE);
				    	}
				    	//配置確定ボタン
		    			View putButton = buildingButtonView.findViewById(R.id.buildingPutButton);
		    			putButton.setOnClickListener(new OnClickListener(){
		    				public void onClick(View view){
		    					AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		    					am.getRingerMode();
		    					
		    					// The placement sound plays only when music is on and the player
		    					// was created.
		    					if(shortSound != null && settings.getString("music", "1").equals("1")){
		    						try{
			   		            		shortSound.start();
			   		            		shortSound.setOnCompletionListener(new OnCompletionListener(){
											public void onCompletion(MediaPlayer mp) {
											}
			   		            		});			    							   		            		
		    						}catch(Exception e){
		    							e.printStackTrace();
		    						}
		    					}
		    					
				    			//タイル建物の場合は道画像を差し替える
				    			if(purchaseBuilding.get("building_kind").equals("2")){
	
					    			// building_kind "2" is a tile: the overlay preview is cleared
					    			// and the image is drawn into this cell's "s" road view
					    			// instead.
					    			buildingImageView3.setImageBitmap(null);
	
					    			int direction = 1;
				    				if(purchaseBuilding.get("direction") != null){
				    					direction = Integer.parseInt(purchaseBuilding.get("direction").toString());
				    				}
					    			
					    			
					    			FrameLayout buildingImageLayout = (FrameLayout)frameLayout.findViewWithTag("s," + x + "," + y);
					    			ImageView buildingImage = null;
					    			if(buildingImageLayout.getChildCount() != 0){
					    				buildingImage = (ImageView) buildingImageLayout.getChildAt(0);
					    			}
	
					    			
				    				File file = new File(getFilesDir() + "/item/4", purchaseBuilding.get("item_id").toString() + "_" + direction + ".png");
				    				//画像を表示
				    				Picasso.with(VillageActivity.this)
				    				.load(file)
				    				.fit()
				    				.centerInside()
				    				.into(buildingImage);
				    			}
	
		    					//購入時と更新時のif文
		    					if(purchaseBuilding.get("item_price") != null &&
		    			    	   Integer.parseInt(purchaseBuilding.get("item_price").toString()) != 0){
		    						//課金品
		    				    	long currentPoint = IneCrypt.getInePoints(VillageActivity.this);
		    				    	// A non-zero item_price means the building is bought with ine.
		    				    	// The price comes off the IneCrypt balance and is recorded by
		    				    	// pointRecordsInsert and as ine history kind "1"; the header
		    				    	// is updated and mission 4 advances. Example: a balance of
		    				    	// 5,000 and price 2,000 give 3,000. With no price, useItem
		    				    	// consumes an owned item instead.
		    				    	IneCrypt.setInePoints(VillageActivity.this, currentPoint - Integer.parseInt(purchaseBuilding.get("item_price").toString()));
		    						pointRecordsInsert(currentPoint - Integer.parseInt(purchaseBuilding.get("item_price").toString()), -Integer.parseInt(purchaseBuilding.get("item_price").toString()), "03", 0);
		    				    	//ログに登録
		    				    	myojiSengoku2UserData.insertIneUseHistory(
		    				    		"1", purchaseBuilding.get("item_name").toString(), purchaseBuilding.get("item_kind").toString(), purchaseBuilding.get("item_image").toString(), 
		    				    		-Integer.parseInt(purchaseBuilding.get("item_price").toString()), 
		    				    		currentPoint - Integer.parseInt(purchaseBuilding.get("item_price").toString()));
		    				    	TextView ineTextView = (TextView)findViewById(R.id.ineTextView);
		    				    	ineTextView.setText(currentPoint - Integer.parseInt(purchaseBuilding.get("item_price").toString()) + "稲");
		    				    	//ミッション
		    				    	myojiSengoku2UserData.updateMission(4);
		    					}else{
					    			//アイテム消費する
		    						myojiSengoku2UserData.useItem(purchaseBuilding);
		    					}
		    					//1マップの場合は自分の家を更新する
		    					if(mapNo == 1){
		    				    	// Only now is the building saved, with the chosen direction or
		    				    	// 1 if none was picked.
		    				    	int direction = 1;
					    			if(purchaseBuilding.get("direction") != null){
				    					direction = Integer.parseInt(purchaseBuilding.get("direction").toString());
				    				}
		    				    	myojiSengoku2UserData.insertBuilding(purchaseBuilding, direction, x, y);
		    					}
		    					
	    						// A family carried in from code 103 joins once the building is
	    						// placed, if the new total still fits maxPopulation. Mission 11
	    						// advances once per person, and mission 12 once when the resident
	    						// row count changed, that is when a new household row appeared.
	    						if(insertResidentMyoji != null && insertResidentMyoji.length() != 0){
	    				    		int population = myojiSengoku2UserData.getPopulation();
	    				        	int maxPopulation = myojiSengoku2UserData.getMaxPopulation();
	    				        	if(population + insertResidentNum <= maxPopulation){
	    				        		for(int i = 0;i < insertResidentNum;i++){
			    				        	myojiSengoku2UserData.updateMission(11);
	    				        		}
	    					        	List residents = myojiSengoku2UserData.getResident();
	    				    			int residentCount1 = residents.size();
	    					    		myojiSengoku2UserData.insertResident(insertResidentMyoji, insertResidentNum, "4", insertResidentKind, "0");
			    			        	residents = myojiSengoku2UserData.getResident();
			    			        	int residentCount2 = residents.size();
	    					        	if(residentCount1 != residentCount2){
	    			    					//世帯数は変わるはず
	    								    myojiSengoku2UserData.updateMission(12);
	    					        	}
	    					    		//履歴書き
	    			    				myojiSengoku2UserData.insertVillageHistory(insertResidentMyoji + "家が村に加わりました!", "16");		    
	    			    				
	    			    	    		// isEvent is set for this message, and the code 100 OK
	    			    	    		// clears it.
	    			    	    		isEvent = true;
	    					    	    new MyDialogFragment.Builder(VillageActivity.this).title("").message(insertResidentMyoji + "家が村に加わりました!")
	    					    		.requestCode(100)
										.positive("OK")   //オプション
										.show();
					    			    //人口表示を更新
					    			    population = myojiSengoku2UserData.getPopulation();
					    			    FontFitTextView personCountTextView = (FontFitTextView)findViewById(R.id.personCountTextView);
					    			    personCountTextView.setText(population + "人");
					    			    
					    			    // Clearing the fields stops the family joining again on
					    			    // later placements.
					    			    insertResidentMyoji = null;
					    			    insertResidentNum = 0;
					    			    insertResidentKind = null;
	    				        	}
	    			        	}	    					
	    						
		    					// Placing building 605 during tutorial scene 5 shows the closing
		    					// tutorial text and removes both tutorial keys.
		    					if(purchaseBuilding != null && !purchaseBuilding.isEmpty() &&
		    	    	    	   purchaseBuilding.get("item_id").toString().equals("605") && 
		    		    	   	   settings.getBoolean("isTutorial", false)){
		    					   	isEvent = true;
							    	if(settings.getInt("tutorialScene", 0) == 5){
							    		/*
							    		 * 米蔵を建てた
							    		 */
										StringBuilder sb = new StringBuilder();
										sb.append("村に米蔵が建ちましたね。\n");
										sb.append("このように水田で稲を刈りとって稲をため、建物を建てたり武器や防具を買っていき、村を成長させていってください。\n");
										sb.append("\n");
										sb.append("このチュートリアルはここでおしまいです。\n");
										sb.append("あとは村の長であるあなた好みの村を作り、この村から天下に覇を唱えましょう！\n");
										sb.append("\n");
										sb.append("それでは戦国村2をお楽しみください。\n");
				
										String title = "チュートリアル5";
									    new MyDialogFragment.Builder(VillageActivity.this).title(title).message(sb.toString())
									    	.requestCode(100)
									    	.positive("OK")   //オプション
									    	.show();
		    				    	
									    editor.remove("isTutorial");
										editor.remove("tutorialScene");
							        	editor.commit();
							        	
							        	findViewById(R.id.tutorialArrow2ImageView).setVisibility(View.GONE);
	
							    	}
		    				    }
		    						    					
		    					// Clearing purchaseBuilding ends placement mode; once the panel
		    					// state below is cleared too, update() may raise events again.
		    					purchaseBuilding = null;
		    			    	
				    			//購入処理時の初期化を実行する
								frameLayout.removeView(buildingButtonView);
					    		
						    	showMenu = false;
				    			movingBuilding = null;
		    				}
		    			});

						frameLayout.addView(buildingButtonView);
	
		    		}else{
		    			//移動モード
		    			if(movingBuilding != null){
		    				// Moving needs item 803, just as removing does.
		    				if(myojiSengoku2UserData.isOwnedItem(803)){
				    			//サイズが2以上かつ外周であってはいけない
				    			int size = Integer.parseInt(movingBuilding.get("building_size").toString());
				    			if(size >= 2 && (x == 0 || y == 0)){
				    				return;
				    			}
			    				
		    					//ほかの建物を排除
				    			if(buildingOver != null && !buildingOver.isEmpty()){
				    				return;
				    			}
				    			// The test just above uses the draw-time capture; this database
				    			// read catches buildings added since.
				    			Map buildingOver = myojiSengoku2UserData.getBuilding(x, y, "3");
				    			//建物があった場合は配置できない
				    			if(buildingOver != null && !buildingOver.isEmpty()){
				    				return;
				    			}
	
		    					//対象座標
		    		    		int buildingX = Integer.parseInt(movingBuilding.get("position_x").toString());
		    		    		int buildingY = Integer.parseInt(movingBuilding.get("position_y").toString());
			    				FrameLayout buildingLayout3 = (FrameLayout)frameLayout.findViewWithTag("b," + buildingX + "," + buildingY);
			    				ImageView buildingImage = (ImageView) buildingLayout3.getChildAt(0);
			    				//消す
			    				buildingImage.setImageBitmap(null);
			    				
			    		    	int buildingSize = (int)(64 * size * dscale);
			    		    	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
			    		    			buildingSize, buildingSize);
			    		    	lp.gravity = Gravity.BOTTOM | Gravity.CENTER ;
			    		    	buildingImageView3.setLayoutParams(lp);
	
			    				//選んだ座標を保持
			    				movingBuilding.put("position_x", x);
			    				movingBuilding.put("position_y", y);
			    				
								//建物情報を更新する
								myojiSengoku2UserData.updateBuildingPosition(buildingX, buildingY, movingBuilding.get("building_kind").toString(), x, y);
		    					
						    	//画像を読み込み
						    	File file2 = new File(getFilesDir() + "/item/4", movingBuilding.get("item_id").toString() + "_" + movingBuilding.get("direction") + ".png");
								//画像を表示
								Picasso.with(VillageActivity.this)
								.load(file2)
								.fit()
								.centerInside()
								.into(buildingImageView3);
								
			    				//表示中のボタンを外す
			    				if(buildingButtonView != null){
			    					frameLayout.removeView(buildingButtonView);
			    				}
			    				
				    			// A fresh panel opens at the new cell, so the player can move on,
				    			// turn or remove the building there.
				    			showMenu = true;
				    			
				    			final LayoutInflater buildingButtonInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				    			buildingButtonView = buildingButtonInflater.inflate(R.layout.building_button, null);
				    			
				    			FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
			    					(int)(90 * dscale), (int)(82 * dscale));
				    			panelLp.gravity = Gravity.TOP | Gravity.LEFT;
				    			panelLp.setMargins(
			    					(int)(view2.getLeft()),
			    					(int)(view2.getTop() - (int)(82 * dscale)),
			    					0, 0);
				    			buildingButtonView.setLayoutParams(panelLp);
				    			
				    			//移動ボタン
				    			View addButton11 = buildingButtonView.findViewById(R.id.buildingMoveButton);
				    			addButton11.setOnClickListener(new OnClickListener(){
				    				public void onClick(View view){
				    				}
				    			});
				    			//回転ボタン
				    			View addButton12 = buildingButtonView.findViewById(R.id.buildingTurnButton);
				    			addButton12.setOnClickListener(new OnClickListener(){
				    				public void onClick(View view){
				    					int userDirection = Integer.parseInt(movingBuilding.get("direction").toString());
				    					int maxDirection = Integer.parseInt(movingBuilding.get("max_direction").toString());
				    					if(userDirection < maxDirection){
				    						userDirection = userDirection + 1;
				    					}else{
				    						userDirection = 1;
				    					}
				    					
				    					// Turning after a move saves against this new cell's
				    					// coordinates.
				    					myojiSengoku2UserData.turnBuilding(x, y, "3", userDirection);
				    					movingBuilding.put("direction", userDirection);
				    					//画像を再表示
				    			    	File file2 = new File(getFilesDir() + "/item/4", movingBuilding.get("item_id").toString() + "_" + userDirection + ".png");
				    					//画像を表示
				    					Picasso.with(VillageActivity.this)
				    					.load(file2)
				    					.fit()
				    					.centerInside()
				    					.into(buildingImageView3);
				    				}
				    			});
				    			//撤去ボタン
				    			View addButton14 = buildingButtonView.findViewById(R.id.buildingCleanButton);
				    			addButton14.setOnClickListener(new OnClickListener(){
				    				public void onClick(View view){
				    					if(myojiSengoku2UserData.isOwnedItem(803)){
				    						myojiSengoku2UserData.deleteBuilding(x, y, "3");
				    				    	Map item = myojiSengoku2Data.getItem(Integer.parseInt(movingBuilding.get("item_id").toString()));
				    				    	myojiSengoku2UserData.insertItem(item);
		    				    			frameLayout.removeView(buildingButtonView);
						    				buildingImageView3.setImageBitmap(null);
							    			showMenu = false;
							    			movingBuilding = null;
				    					}else{
				    						new MyDialogFragment.Builder(VillageActivity.this).title("お知らせ")
				    	    		    	.message("建物をしまうには、穴太衆が必要です。")
				    	    		    	.requestCode(100)
				    	    		    	.positive("OK")   //オプション
				    	    		    	.show();
				    					}
				    				}
				    			});
				    			//移動キャンセルボタン
				    			View addButton13 = buildingButtonView.findViewById(R.id.buildingCancelButton);
				    			addButton13.setOnClickListener(new OnClickListener(){
				    				public void onClick(View view){
				    					frameLayout.removeView(buildingButtonView);
						    			showMenu = false;
						    			movingBuilding = null;
				    				}
				    			});
				    			//配置ボタン
				    			View putButton = buildingButtonView.findViewById(R.id.buildingPutButton);
				    			putButton.setVisibility(View.GONE);
				    			
				    			frameLayout.addView(buildingButtonView);
	
		    				}else{
		    					new MyDialogFragment.Builder(VillageActivity.this).title("お知らせ")
		    		    	.message("建物を移動するには、穴太衆が必要です。")
		    		    	.requestCode(100)
		    		    	.positive("OK")   //オプション
		    		    	.show();
		    				}
				    	}
					}
				}
				});
			}
	}

	/**
	 * Draws animated villagers over building cells: the count comes from a population ladder, is
	 * capped by the number of distinct cells, and each villager goes on a different random cell.
	 */
	void drawVillager(){
		final float dscale = getResources().getDisplayMetrics().density;
		/** 
		 * 村人を配置 
		 */
    	int population = myojiSengoku2UserData.getPopulation(); 
        // Example: population 120 is under 200 but not under 100, giving 3 villagers; 10,000 or
        // more gives the maximum of 17.
        int drawVillagerCount = 0;
    	//人口に応じて村人の数を決める
        if(population < 50){
			drawVillagerCount = 1;
		}else if(population < 100){
			drawVillagerCount = 2;
		}else if(population < 200){
			drawVillagerCount = 3;
		}else if(population < 300){
			drawVillagerCount = 4;
		}else if(population < 500){
			drawVillagerCount = 5;
		}else if(population < 750){
			drawVillagerCount = 6;
		}else if(population < 1000){
			drawVillagerCount = 7;
		}else if(population < 1500){
			drawVillagerCount = 8;
		}else if(population < 2000){
			drawVillagerCount = 9;
		}else if(population < 2500){
			drawVillagerCount = 10;
		}else if(population < 3000){
			drawVillagerCount = 11;
		}else if(population < 4000){
			drawVillagerCount = 12;
		}else if(population < 5000){
			drawVillagerCount = 13;
		}else if(population < 6500){
			drawVillagerCount = 14;
		}else if(population < 8000){
			drawVillagerCount = 15;
		}else if(population < 10000){
			drawVillagerCount = 16;
		}else{
			drawVillagerCount = 17;
		}
		
		//建物の座標を保持する
		Map villagerMap = new HashMap();
		// At most one villager per building cell, so never more villagers than cells.
		Set cells = new HashSet();
		for(Object b : buildings) cells.add(((Map)b).get("position_x") + "," + ((Map)b).get("position_y"));
		drawVillagerCount = Math.min(drawVillagerCount, cells.size());

		for(int i=0;i < drawVillagerCount;i++){
			//置く家をかぶらないようにする
			Map building;
			// Rejection sampling: it rolls until it lands on a cell not yet used. It ends because
			// the count was capped at the number of distinct cells, though near the cap it may
			// take many rolls.
			do{
				int max = buildings.size();
				int rand = (int)(Math.random() * (double)max);
				building = buildings.get(rand);
			}while(villagerMap.containsKey(building.get("position_x") + "," + building.get("position_y")));
			
			//人物ランダム
			int user = (int)(Math.random() * 5) + 1;
			
            int buildingX = Integer.parseInt(building.get("position_x").toString());
            int buildingY = Integer.parseInt(building.get("position_y").toString());
			
    		// A villager's position is the cell formula shifted 16dp left and 2dp up: left
    		// (mapSize − 1 − y + x) × 32 dp, top (100 + (x + y) × 16 + 30) dp. Example: mapSize 5
    		// and cell (2,2) give 128dp and 194dp.
    		int biasX = (int)((mapSize - 1) * 32 * dscale) - (int)(buildingY * 32 * dscale);
            int biasY = 0;
            
    		FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
            ImageView villagerView = new ImageView(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
    				(int)(15 * dscale), (int)(21 * dscale));
    		lp.gravity = Gravity.TOP | Gravity.LEFT ;
    		lp.setMargins(
    			biasX + (int)(buildingX * 32 * dscale) - 0,
    			biasY + (int)(100 * dscale) + (int)(buildingX * 16 * dscale) + (int)(buildingY * 16 * dscale) + (int)(30 * dscale),
    			0, 0);
            villagerView.setLayoutParams(lp);
    		frameLayout.addView(villagerView);
    		
    		// Sprites villager1 to villager5 are picked by name, and the background must be an
    		// AnimationDrawable for the cast and start.
    		villagerView.setBackgroundResource(getResources().getIdentifier("villager" + user, "drawable", getPackageName()));
    		AnimationDrawable robotAnimation = (AnimationDrawable)villagerView.getBackground();
    		robotAnimation.start();
    		
			villagerView.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
	
				    	// The tap is ignored while an event, a purchase or a panel is open;
				    	// otherwise it sets isEvent itself.
				    	if(isEvent || purchaseBuilding != null || showMenu){
				    		return;
				    	}
				    	isEvent = true;
	
						boolean isRevision = false;
				    	//日が変わったら
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						String current = sdf.format(new Date());
						// The stored date defaults to today, so a first-ever tap counts as the
						// same day with 0 taps. Either way at most 5 taps a day are marked as
						// revisions: a new day resets the count to 1, counts 1 to 4 each step up,
						// and 5 stops it.
						String villagerDate = settings.getString("villagerDate", current);
						if(current.equals(villagerDate)){
							//日が同じ
							int villagerCount = settings.getInt("villagerCount", 0);
							if(villagerCount < 5){
								isRevision = true;
								editor.putInt("villagerCount", villagerCount + 1);
					        	editor.commit();
							}
						}else{
							isRevision = true;
							editor.putString("villagerDate", current);
							editor.putInt("villagerCount", 1);
				        	editor.commit();
						}
						
						//4回に1回レア
						String message = "";
						// One roll in four (0 of 0..3) uses a rare message.
						int rand = (int)(Math.random() * 4);
						if(rand == 0){
							message = "" + myojiSengoku2Data.getVillagerMessageRare("1");
						}else{
							message = "" + myojiSengoku2Data.getVillagerMessageNormal("1");
						}
						
						int satisfaction = 0;
						// Satisfaction is read before insertUsedItem runs below; the code 126
						// handler reads it again and compares the hundreds.
						satisfaction += myojiSengoku2UserData.getSatisfactionBuildings();
						satisfaction += myojiSengoku2UserData.getSatisfactionItem();
						
						String title = "村人";
						
				    	Bundle bundle = new Bundle();
						bundle.putInt("satisfaction", satisfaction);
				    	
				    	if(isRevision){
				    		//使用済みアイテムとして登録する
							Map item = myojiSengoku2Data.getItem(917);
							// Revision taps record master item 917 as used.
							myojiSengoku2UserData.insertUsedItem(item);
				    	}
					    new MyDialogFragment.Builder(VillageActivity.this).title(title).message(message)
					    	.requestCode(126)
					    	.params(bundle)
					    	.positive("OK")   //オプション
					    	.show();
				    	
				}
			});
			
			//建物座標をキー、キャラを値にして、すでにその座標にいるかを判定できるようにする
			villagerMap.put(building.get("position_x") + "," + building.get("position_y"), Integer.toString(user));
		}
	}
	
	
	
	/**
	 * Uploads a reduced screenshot from an AsyncTask thread; every failure, including a bad
	 * status, is caught silently and nothing is shown to the player.
	 */
	void postVillageImage(final Bitmap bmp){
	    new AsyncTask<Void, Void, Void>(){

			String result;
	    	Map m = new HashMap();
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				try{
					float dscale = getResources().getDisplayMetrics().density;
			        // Shrinks the screenshot by the density, to dp size. Example: a 1280 × 1168 px
			        // frame at density 2 becomes 640 × 584.
			        Bitmap dist = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() / dscale), (int)(bmp.getHeight() / dscale), false);  
			        
			        // The top 100 px are cut off by drawing the image 100 px higher onto a canvas
			        // that is 100 px shorter and filled with #f7f2e4 first, so 640 × 584 becomes
			        // 640 × 484. An image 100 px high or less makes createBitmap throw and stops
			        // the upload.
			        Bitmap barBitmap = Bitmap.createBitmap(
			        	dist.getWidth(), dist.getHeight() - 100, Config.ARGB_8888);
			    	Canvas barCanvas = new Canvas(barBitmap);
			    	barCanvas.drawColor(Color.parseColor("#f7f2e4"));

			        barCanvas.drawBitmap(dist, 0, -100, null);

			        
					File tempFile = File.createTempFile("temp", ".jpg", getFilesDir());
					try{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// JPEG at quality 30 goes to a temp file, and the finally block deletes that
					// file whatever the outcome.
					barBitmap.compress(CompressFormat.JPEG, 30, bos);
					FileOutputStream fos = new FileOutputStream(tempFile);
					try{
						fos.write(bos.toByteArray(), 0, bos.toByteArray().length);
					}finally{
						fos.close();
					}

					String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/postVillageImage.htm";
					MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
					
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					String uuid = prefs.getString(getText(R.string.uuid).toString(), "");
					// The stored uuid identifies the player; an empty string is sent when none is
					// stored.
					builder.addFormDataPart("uuid", uuid);
					builder.addFormDataPart("inputFile1", tempFile.getName(), RequestBody.create(MediaType.parse("image/jpg") , tempFile));
					
					MultipartBody body = builder.build();
					

					OkHttpClient client = new OkHttpClient();
					// OkHttp's execute blocks, which is allowed here on the background thread. A
					// non-success code closes the body and throws into the silent catch.
					Request request = new Request.Builder().header("ClientName", "myojiAndroid").url(url).post(body).build();
					Response response = client.newCall(request).execute();
					if (!response.isSuccessful()){
						response.body().close();
						throw new IOException("Unexpected code " + response);
					}
					result = response.body().string();
					}finally{
						tempFile.delete();
					}
				}catch(Exception e){
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void v){
			}
	    }.execute();
	}
	
    /**
     * Routes dialog results by request code. Most event codes stamp their time key with the
     * current time, then open the event screen and finish this one, so each event's wait is
     * measured from when the player accepted it.
     */
    @Override
    public void onMyDialogSucceeded(int requestCode, int which, Bundle params){
    	super.onMyDialogSucceeded(requestCode, which, params);
    	// Code 100 is the plain OK that clears isEvent; many dialog chains end in it.
    	if(requestCode == 100){
			
    		isEvent = false;
    		return;
    	}else if(requestCode == 101){
        	if(which == Dialog.BUTTON_POSITIVE){
                Intent intent = new Intent(VillageActivity.this, TopActivity.class);
                startActivity(intent);
                finish();
        	}
    		return;
    	}else if(requestCode == 102){
    		String myoji = params.getString("myoji");
    		int num = params.getInt("num");
        	// When a visitor is accepted and population plus num fits maxPopulation, the family
        	// joins with kind "4"/"4". Missions 11 (per person) and 12 (new household) advance,
        	// and the history gets kind "18". Otherwise dialog 103 offers housing, with the same
        	// params.
        	if(which == Dialog.BUTTON_POSITIVE){
        		int population = myojiSengoku2UserData.getPopulation();
	        	int maxPopulation = myojiSengoku2UserData.getMaxPopulation();
	        	if(population + num <= maxPopulation){

    				for(int i = 0;i < num;i++){
	    				myojiSengoku2UserData.updateMission(11);
    				}
    				
    		    	List residents = myojiSengoku2UserData.getResident();
					int residentCount1 = residents.size();
		    		myojiSengoku2UserData.insertResident(myoji, num, "4", "4", "0");
		        	residents = myojiSengoku2UserData.getResident();
		        	int residentCount2 = residents.size();
		        	if(residentCount1 != residentCount2){
    					//世帯数は変わるはず
    				    myojiSengoku2UserData.updateMission(12);
		        	}
		    	    
		    	    // This message uses code 100, so its OK clears the isEvent that the visitor
		    	    // branch set.
		    	    new MyDialogFragment.Builder(this).title("").message(myoji + "家が村に加わりました!")
		    		.requestCode(100)
		    		.positive("OK")   //オプション
		    		.show();
					population = myojiSengoku2UserData.getPopulation();
					FontFitTextView personCountTextView = (FontFitTextView)findViewById(R.id.personCountTextView);
					personCountTextView.setText(population + "人");
					
					myojiSengoku2UserData.insertVillageHistory(myoji + "家が村に加わりました!", "18");
		        }else{

					//ポップアップを表示
		    		new MyDialogFragment.Builder(this).title("")
		            	.message("住居が足りないため、村人にできません。商人が来ていますが、住居(2000稲)を建てますか？")
		            	.requestCode(103)
		            	.params(params)
		            	.positive("建てる")   //オプション
		            	.negative("諦める")   //オプション
		            	.show();
		        }
        		
        	}else{
    			
    			new MyDialogFragment.Builder(this).title("")
    	    	.message(myoji + "家はトボトボ帰っていきました")
    	    	.requestCode(100)
				.positive("OK")   //オプション
				.show();
        		
        	}
    		return;
    	}else if(requestCode == 103){
    		String myoji = params.getString("myoji");
    		int num = params.getInt("num");
        	if(which == Dialog.BUTTON_POSITIVE){
        		// A balance below 2,000 offers a top-up through code 104. Otherwise the screen
        		// restarts in placement mode, with master item 600 as the purchase and the family
        		// in the extras; placing that building adds the family.
        		if(IneCrypt.getInePoints(VillageActivity.this) < 2000){
    				new MyDialogFragment.Builder(this).title("稲が足りません")
    	            	.message("次回のために稲チャージしますか？")
    	            	.requestCode(104)
    	            	.params(params)
    	            	.positive("稲チャージ")   //オプション
    	            	.negative("キャンセル")   //オプション
    	            	.show();
        		}else{
        			// Copying into a HashMap gives putExtra a Serializable map, which onCreate
        			// reads back with getSerializable.
        			HashMap item = new HashMap(myojiSengoku2Data.getItem(600));
    	            Intent intent = new Intent(VillageActivity.this, VillageActivity.class);
    	    		intent.putExtra("purchaseBuilding", item);
    	    		
    	    		intent.putExtra("insertResidentMyoji", myoji);
    	    		intent.putExtra("insertResidentNum", num);
    	    		intent.putExtra("insertResidentKind", "4");
    	            startActivity(intent);
    	            finish();
        		}
        	}else{
    			new MyDialogFragment.Builder(this).title("")
    	    	.message(myoji + "家はトボトボ帰っていきました")
    	    	.requestCode(100)
				.positive("OK")   //オプション
				.show();
        	}
    		return;
    	}else if(requestCode == 104){
    		String myoji = params.getString("myoji");
    		params.getInt("num");
        	if(which == Dialog.BUTTON_POSITIVE){
                Intent intent = new Intent(VillageActivity.this, ChargeActivity.class);
                startActivity(intent);
                finish();
        	}else{
    			new MyDialogFragment.Builder(this).title("")
    	    	.message(myoji + "家はトボトボ帰っていきました")
    	    	.requestCode(100)
				.positive("OK")   //オプション
				.show();
        		
        	}
    		return;
    	}else if(requestCode == 105){
    		String myoji = params.getString("myoji");
 			myojiSengoku2UserData.insertVillageHistory(myoji + "家が反乱を起こしました", "24");
			// Revolt losses are 10 to 99 ine, capped at the balance, and 1 to 4 people, capped at
			// the family's size. Example: a balance of 50 with a roll of 80 loses 50, and a family
			// of 3 with a roll of 4 loses 3.
			long minusIne = (long)(int)(Math.random() * 90) + 10;
			long currentPoint = IneCrypt.getInePoints(VillageActivity.this);
			if(minusIne > currentPoint){
				minusIne = currentPoint;
			}
			int minusPopulation = (int)(Math.random() * 4) + 1;
			int myojiPopulation = myojiSengoku2UserData.getMyojiPopulation(myoji);
			if(minusPopulation > myojiPopulation){
				minusPopulation = myojiPopulation;
			}
			
	    	myojiSengoku2UserData.insertIneUseHistory("6", "反乱", "", "ine1.png", -minusIne, currentPoint - minusIne);
	    	
			new MyDialogFragment.Builder(this).title("")
			.message("反乱によって、" + minusIne + "稲、人口" + minusPopulation + "人減りました")
			.requestCode(100)
			.positive("OK")   //オプション
			.show();
			
			// Losing the whole family deletes its rows; otherwise a negative resident entry of
			// kind "6" lowers its count.
			if(minusPopulation == myojiPopulation){
				//指定家系の村人をすべて削除
				myojiSengoku2UserData.deleteMyoji(myoji);
			}else{
				myojiSengoku2UserData.insertResident(myoji, -minusPopulation, "6", "1", "0" );
			}
			// The balance is written after the history and the dialog, and the header label is
			// then set to match.
			IneCrypt.setInePoints(VillageActivity.this, currentPoint - minusIne);
			TextView ineView = (TextView)findViewById(R.id.ineTextView);
			ineView.setText(currentPoint - minusIne + "稲");
			return;
    	}else if(requestCode == 110){
			// Battle codes 110, 111 and 132 all stamp battleTime and then open different battle
			// screens.
			myojiSengoku2UserData.insertDefaults("battleTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, BattleActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 111){
    		myojiSengoku2UserData.insertDefaults("battleTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, ChinaBattleActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 112){
    		myojiSengoku2UserData.insertDefaults("imperialTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, ImperialActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 113){
    		myojiSengoku2UserData.insertDefaults("godTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, GodActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 114){
    		myojiSengoku2UserData.insertDefaults("comeOverTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, ComeOverActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 115){
    		myojiSengoku2UserData.insertDefaults("southSeaTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, SouthSeaActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 116){
    		myojiSengoku2UserData.insertDefaults("missionaryTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, MissionaryActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 117){
    		myojiSengoku2UserData.insertDefaults("noTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, NoActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 118){
    		myojiSengoku2UserData.insertDefaults("teaTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, TeaActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 119){
    		myojiSengoku2UserData.insertDefaults("festivalTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, FestivalActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 120){
    		myojiSengoku2UserData.insertDefaults("dangoTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, DangoActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 121){
    		myojiSengoku2UserData.insertDefaults("vegetableTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, VegetableActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 122){
    		myojiSengoku2UserData.insertDefaults("taxTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, TaxActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 123){
    		// Login follow-up: with more than 5 villagers and intToday divisible by 3, a villager
    		// visit (code 124) follows; otherwise the event ends here.
    		int population = params.getInt("population");
    		int intToday = params.getInt("today");
		    if(population > 5 && (intToday % 3) == 0){
				//来客イベント
    	    	new MyDialogFragment.Builder(this).title("").message("村人が訪ねてきました")
				.requestCode(124)
				.positive("OK")   //オプション
				.show();
    		}else{
    			isEvent = false;
    		}
    		return;
    	}else if(requestCode == 124){
			Intent intent = new Intent(VillageActivity.this, VillagerActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 125){
    		String myoji = params.getString("myoji");
    		String namae = params.getString("namae");
    		int item_id = params.getInt("item_id");
    		int comeFamousId = params.getInt("comeFamousId");
        	//来訪時刻を保持する
			myojiSengoku2UserData.insertDefaults("comeFamousTime", Long.toString(System.currentTimeMillis()));
        	
			// comeFamousTime is stamped only here on OK, so when the dialog is cancelled a later
			// tick can roll another visitor.
			Intent intent = new Intent(VillageActivity.this, ComeFamousActivity.class);
	    	intent.putExtra("myoji", myoji);
	    	intent.putExtra("namae", namae);
	    	intent.putExtra("item_id", item_id);
	    	intent.putExtra("comeFamousId", comeFamousId);
		    startActivity(intent);
		    finish();
		    return;
    	}else if(requestCode == 126){
    		int satisfaction = params.getInt("satisfaction");
    		int userSatisfaction = 0;
    		userSatisfaction += myojiSengoku2UserData.getSatisfactionBuildings();
    		userSatisfaction += myojiSengoku2UserData.getSatisfactionItem();
    		
    		// Levels are hundreds of satisfaction, and equal levels end with no message. Example:
    		// 250 at the tap and 310 now give levels 2 and 3.
    		int mapSatisfactionLevel = satisfaction / 100;
    		int userSatisfactionLevel = userSatisfaction / 100;
    		if(mapSatisfactionLevel == userSatisfactionLevel){
    			//同じ
	    		isEvent = false;
	    		return;
    		}
    		
			//設定
			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
    		//上がったレベル分ミッションを更新する
    		for(int i = mapSatisfactionLevel;i < userSatisfactionLevel;i++){
	        	// Mission 10 advances once per level gained, so going from 2 to 5 makes three
	        	// updates.
	        	myojiSengoku2UserData.updateMission(10);
    		}
    		
    		
    		// A reward comes when the new level is a multiple of 3 above the stored
    		// satisfactionLevel, or when at least 3 levels were gained at once. Example: level 3
    		// with 0 stored qualifies.
    		if(((userSatisfactionLevel % 3) == 0 && userSatisfactionLevel > prefs.getInt("satisfactionLevel", 0))
    				|| mapSatisfactionLevel <= userSatisfactionLevel - 3){
				//プレゼントする
		    	
				Map item = myojiSengoku2Data.getItem((int)(Math.random() * 6) + 17);
	        	// The reward item is a random master id from 17 to 22.
	        	myojiSengoku2UserData.insertItem(item);
	        	final Dialog result = new Dialog(this);
	        	// This result_dialog is not a MyDialogFragment, so its own OK and cancel handlers
	        	// clear isEvent.
	        	result.setContentView(R.layout.result_dialog);
	        	
	        	result.setTitle("満足度");
	        	TextView titleText = (TextView)result.findViewById(R.id.titleTextView);
	        	titleText.setText("");
	
	        	TextView messageView = (TextView)result.findViewById(R.id.messageTextView);
	        	messageView.setText("村人の満足度レベルが" + userSatisfactionLevel + "に上がり、" + item.get("item_name") + "を手に入れました！");
	
	        	try{
		    		ImageView itemImage = (ImageView)result.findViewById(R.id.imageView);
	
		    		String uri = "";
		    		if(item.get("item_kind").toString().equals("1")){
		    			uri = "/item/1/";
		    		}else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")){
		    			uri = "/item/2/";
		    		}else if(item.get("item_kind").toString().equals("4")){
		    			uri = "/item/4/";
		    		}else if(item.get("item_kind").toString().equals("5")){
		    			uri = "/item/5/";
		    		}
		    		File file = new File(getFilesDir() + uri, item.get("item_image").toString());
		    		//家具
		    		if(item.get("item_kind").toString().equals("4")){
		    			file = new File(getFilesDir() + uri, item.get("item_image").toString().replace(".png", "_1.png"));
		    		}
					Picasso.with(VillageActivity.this)
					.load(file)
					.fit()
					.centerInside()
					.into(itemImage);
	        	}catch(Exception e){}
				
	        	View closeButton = result.findViewById(R.id.okButton);
	        	closeButton.setOnClickListener(new OnClickListener(){
				    public void onClick(View v) {
		            	result.dismiss();
		            	isEvent = false;
				    }
				});
	        	result.setOnCancelListener(new DialogInterface.OnCancelListener(){ public void onCancel(DialogInterface d){ isEvent = false; } });
	        	result.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	        	result.show();
	        	
		    	
				//設定
				prefsEditor.putInt("satisfactionLevel", userSatisfactionLevel);
	        	// The new level is stored, so the same multiple of 3 does not reward twice.
	        	prefsEditor.commit();
	    		
	    		myojiSengoku2UserData.insertVillageHistory("村人の満足度レベルが" + userSatisfactionLevel + "に上がり、" + item.get("item_name") + "を手に入れました！", "20");
		    	return;
			}else{
        		new MyDialogFragment.Builder(this).title("満足度")
		    	.message("村人の満足度レベルが" + userSatisfactionLevel + "に上がりました！")
		    	.requestCode(100)
				.positive("OK")   //オプション
				.show();
        		
				prefsEditor.putInt("satisfactionLevel", userSatisfactionLevel);
	        	prefsEditor.commit();
	    		
	    		myojiSengoku2UserData.insertVillageHistory("村人の満足度レベルが" + userSatisfactionLevel + "に上がりました！", "20");
	    		
	    		return;
			}
    	}else if(requestCode == 127){
    		myojiSengoku2UserData.insertDefaults("yabusameTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, YabusameActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 128){
    		myojiSengoku2UserData.insertDefaults("sumoTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, SumoActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 129){
    		myojiSengoku2UserData.insertDefaults("fishTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, FishActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 130){
    		myojiSengoku2UserData.insertDefaults("utaTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, UtaActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 131){
    		myojiSengoku2UserData.insertDefaults("sunnyDayTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, SunnyDayActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 132){
    		myojiSengoku2UserData.insertDefaults("battleTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, RomaBattleActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 133){
    		myojiSengoku2UserData.insertDefaults("wellTime", Long.toString(System.currentTimeMillis()));
			Intent intent = new Intent(VillageActivity.this, WellActivity.class);
		    startActivity(intent);
		    finish();
	        return;
    	}else if(requestCode == 134){
    		int item_id = params.getInt("item_id");
    		// Each harvest building resets its own time key before its screen opens.
    		if(item_id == 670){
    			//収穫時刻を保持する
    			myojiSengoku2UserData.insertDefaults("orangeTime", Long.toString(System.currentTimeMillis()));
    			Intent intent = new Intent(VillageActivity.this, OrangeActivity.class);
    		    startActivity(intent);
    		    finish();
		    }else if(item_id == 671){
    			//収穫時刻を保持する
    			myojiSengoku2UserData.insertDefaults("peachTime", Long.toString(System.currentTimeMillis()));
    			Intent intent = new Intent(VillageActivity.this, PeachActivity.class);
    		    startActivity(intent);
    		    finish();
		    }else if(item_id == 672){
    			//収穫時刻を保持する
    			myojiSengoku2UserData.insertDefaults("apricotTime", Long.toString(System.currentTimeMillis()));
    			Intent intent = new Intent(VillageActivity.this, ApricotActivity.class);
    		    startActivity(intent);
    		    finish();
		    }
	        return;
    	}
	}
    
    /**
     * Runs on the Timer's background thread and only posts update() to mHandler, so all view and
     * data work happens on the main thread.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
            	public void run() {
            		update();
            	}
            });
        }
    }
   
    /**********************************************************************
     * 
     * プレゼント受け取り
     */
    void getPresent(){
		// Runs on the plain thread started at the end of onCreate. It asks the server for pending
		// presents for this uuid and starts applyPresent for each entry, which confirms and
		// credits it. isEvent is set when at least one present has non-zero points.
		try{
			String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/presentJSON.htm?";

			//パラメータ作成
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", settings.getString(getText(R.string.uuid).toString(), "") ));

			NetworkUtil networkUtil = new NetworkUtil();
   	    	networkUtil.doGetHttp(url, params);
			String result = networkUtil.getData();
    		// Empty and "fail" replies mean nothing is pending; if isEvent is already set when the
    		// reply arrives, nothing is applied this time.
    		if(result != null && result.length() != 0 && !result.equals("fail") && !isEvent){
				JSONArray jsonArray = new JSONArray(result);
  				List thanksList = new ArrayList();
  				String message = "";
  				int points = 0;
  				for (int i=0; i < jsonArray.length(); i++) {
  					Map thanksMap = new HashMap();
  					thanksMap.put("presentId", jsonArray.getJSONObject(i).getInt("presentId"));
  					thanksMap.put("message", jsonArray.getJSONObject(i).getString("message"));
  					thanksMap.put("points", jsonArray.getJSONObject(i).getInt("points"));
  					message += jsonArray.getJSONObject(i).getString("message") + " ";
  					points += jsonArray.getJSONObject(i).getInt("points");
  					thanksList.add(thanksMap);
  	  				//プレゼントの受け取りを通知
  	  				applyPresent(jsonArray.getJSONObject(i));
  				}
  				if(!thanksList.isEmpty() && points != 0){
  					isEvent = true;
  				}
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Claims one present. The request runs on the AsyncTask thread, and the balance is credited in
     * onPostExecute only when the server answers exactly "success"; any other answer or a failure
     * clears isEvent instead.
     */
    public void applyPresent(final JSONObject json){
	    new AsyncTask<Void, Void, Void>(){
			String result = "";
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected Void doInBackground(Void... params) {
				// isEvent is set from the background thread so that no timed event opens while the
				// claim is in flight.
				isEvent = true;
				String url;
				try{
					url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/applyPresent.htm?";
				}catch(Exception e){
					return null;
				}
				
				try{
			    	//パラメータ作成
			    	ArrayList<NameValuePair> tokenParams = new ArrayList<NameValuePair>();
			    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			    	tokenParams.add(new BasicNameValuePair("uuid", prefs.getString(getText(R.string.uuid).toString(), "")));
			    	tokenParams.add(new BasicNameValuePair("presentId", Integer.toString(json.getInt("presentId"))));
	
					NetworkUtil networkUtil = new NetworkUtil();
					networkUtil.doGetHttp(url, tokenParams);
					result = networkUtil.getData();
				}catch(Exception e){}
	    		
				return null;
			}
			@Override
			protected void onPostExecute(Void v){
				try{
					if(result == null || !result.equals("success")){
						isEvent = false;
					}
					if(result != null && result.equals("success")){
						// The credit is logged as ine history kind "13" with the new balance, then
						// written through IneCrypt; the closing dialog uses code 100, whose OK
						// clears isEvent.
						long currentPoint = IneCrypt.getInePoints(VillageActivity.this);
				    	myojiSengoku2UserData.insertIneUseHistory(
					    		"13", json.getString("message"), "", "ine1.png", 
					    		json.getInt("points"), 
					    		currentPoint + json.getInt("points"));
				    	IneCrypt.setInePoints(VillageActivity.this, currentPoint + json.getInt("points"));
			    		new MyDialogFragment.Builder(VillageActivity.this).title("稲プレゼント")
			    			.message(json.getString("message") + "で" + json.getInt("points") + "稲を獲得しました!")
			    			.requestCode(100)
			    			.positive("OK")   //オプション
			    			.show();
				    	
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
	    }.execute();
    }
    
    @Override
	public void onMyListDialogSucceeded(int requestCode, int which, Bundle params) {
		// List dialog results: code 111 shows the rank history (item 0) or the full rank table
		// (item 1) in a spouse_dialog list, and code 112 opens a resident list screen.
		super.onMyListDialogSucceeded(requestCode, which, params);
    	if(requestCode == 111){
    		if(which == 0){
    			final float dscale = getResources().getDisplayMetrics().density;
                final List officeRankHistory = myojiSengoku2UserData.getOfficeRankHistory();
                final Dialog dialog = new Dialog(VillageActivity.this);
    			dialog.setContentView(R.layout.spouse_dialog);
    			
    			FontSetTextView titleTextView = (FontSetTextView) dialog.findViewById(R.id.title);
    			titleTextView.setText("官位の記録");
    			
    			ListView listView = (ListView) dialog.findViewById(R.id.listView);
    			listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null));
    			listView.setDividerHeight((int)(6 * dscale));
    			
    			final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

    			listView.setAdapter(new BaseAdapter() {
    			    @Override
    				public View getView(int position, View convertView, ViewGroup parent) {
    			        View view = layoutInflater.inflate(R.layout.own_office_rank_list, null);
    			        ImageView rankImageView = (ImageView)view.findViewById(R.id.imageView);
    			        net.obdefen.util.widget.FontFitTextView nameTextView = (net.obdefen.util.widget.FontFitTextView)view.findViewById(R.id.nameTextView);
    			        net.obdefen.util.widget.FontFitTextView descriptionTextView = (net.obdefen.util.widget.FontFitTextView)view.findViewById(R.id.descriptionTextView);

    			        Map officeRankHistoryMap = (Map)officeRankHistory.get(position);
    			        int officeRankInt = Integer.parseInt(officeRankHistoryMap.get("office_rank").toString());
    			        // Ranks 293 to 301 have their own drawables, with 293 and 294 sharing one.
    			        // Other ranks get a generic image on a background of the hex colour from
    			        // master data, prefixed with #.
    			        if(officeRankInt == 293 || officeRankInt == 294){
			    			rankImageView.setImageResource(R.drawable.office_rank293);
		    			}else if(officeRankInt == 295){
			    			rankImageView.setImageResource(R.drawable.office_rank295);
		    			}else if(officeRankInt == 296){
			    			rankImageView.setImageResource(R.drawable.office_rank296);
		    			}else if(officeRankInt == 297){
			    			rankImageView.setImageResource(R.drawable.office_rank297);
		    			}else if(officeRankInt == 298){
			    			rankImageView.setImageResource(R.drawable.office_rank298);
		    			}else if(officeRankInt == 299){
			    			rankImageView.setImageResource(R.drawable.office_rank299);
		    			}else if(officeRankInt == 300){
			    			rankImageView.setImageResource(R.drawable.office_rank300);
		    			}else if(officeRankInt == 301){
			    			rankImageView.setImageResource(R.drawable.office_rank301);
		    			}else{
			    			rankImageView.setImageResource(R.drawable.office_rank);
			    			Map rankMap = myojiSengoku2Data.getByRankInfo(officeRankInt);
				    		int color = Color.parseColor("#" + rankMap.get("color").toString());
				    		rankImageView.setBackgroundColor(color);
		    			}

    					nameTextView.setText(officeRankHistoryMap.get("office_rank_name").toString());

    			        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    					// office_rank_date is read as a double and cast, like the ine history
    					// dates.
    					Date date = new Date((long)Double.parseDouble(officeRankHistoryMap.get("office_rank_date").toString()) );
    			        descriptionTextView.setText("取得日:" + sdf.format(date));
    			        return view;
    			    }
    				public int getCount() {return officeRankHistory.size();}
    			    public Object getItem(int position) {return officeRankHistory.get(position);}
    			    public long getItemId(int position) {return position;}
    			});
    			
    			View closeButton = dialog.findViewById(R.id.close_button);
    			closeButton.setOnClickListener(new OnClickListener(){
    				public void onClick(View v) {
    					dialog.dismiss();
    				}
    			});
    			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    			dialog.show();
    		}else if(which == 1){
    			final float dscale = getResources().getDisplayMetrics().density;
                final List officeRank = myojiSengoku2Data.getAllOfficeRank();
                final Dialog dialog = new Dialog(VillageActivity.this);
    			dialog.setContentView(R.layout.spouse_dialog);
    			
    			FontSetTextView titleTextView = (FontSetTextView) dialog.findViewById(R.id.title);
    			titleTextView.setText("官位一覧");
    			
    			ListView listView = (ListView) dialog.findViewById(R.id.listView);

    			listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null));
    			listView.setDividerHeight((int)(6 * dscale));
    			
    			final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

    			listView.setAdapter(new BaseAdapter() {
    			    @Override
    				public View getView(int position, View convertView, ViewGroup parent) {
    			        View view = layoutInflater.inflate(R.layout.office_rank_list, null);
    			        ImageView rankImageView = (ImageView)view.findViewById(R.id.imageView);
    			        net.obdefen.util.widget.FontFitTextView nameTextView = (net.obdefen.util.widget.FontFitTextView)view.findViewById(R.id.nameTextView);

    			        Map officeRankMap = (Map)officeRank.get(position);
    			        // Same image rule as the history list, keyed by the master rank number.
    			        int officeRankInt = Integer.parseInt(officeRankMap.get("rank").toString());
    			        if(officeRankInt == 293 || officeRankInt == 294){
			    			rankImageView.setImageResource(R.drawable.office_rank293);
		    			}else if(officeRankInt == 295){
			    			rankImageView.setImageResource(R.drawable.office_rank295);
		    			}else if(officeRankInt == 296){
			    			rankImageView.setImageResource(R.drawable.office_rank296);
		    			}else if(officeRankInt == 297){
			    			rankImageView.setImageResource(R.drawable.office_rank297);
		    			}else if(officeRankInt == 298){
			    			rankImageView.setImageResource(R.drawable.office_rank298);
		    			}else if(officeRankInt == 299){
			    			rankImageView.setImageResource(R.drawable.office_rank299);
		    			}else if(officeRankInt == 300){
			    			rankImageView.setImageResource(R.drawable.office_rank300);
		    			}else if(officeRankInt == 301){
			    			rankImageView.setImageResource(R.drawable.office_rank301);
		    			}else{
	    					rankImageView.setImageResource(R.drawable.office_rank);
	    					Map rankMap = myojiSengoku2Data.getByRankInfo(officeRankInt);
				    		int color = Color.parseColor("#" + rankMap.get("color").toString());
				    		rankImageView.setBackgroundColor(color);
		    			}

		    			nameTextView.setText(officeRankMap.get("name").toString());
    			        return view;
    			    }
    				public int getCount() {return officeRank.size();}
    			    public Object getItem(int position) {return officeRank.get(position);}
    			    public long getItemId(int position) {return position;}
    			});
    			
    			View closeButton = dialog.findViewById(R.id.close_button);
    			closeButton.setOnClickListener(new OnClickListener(){
    				public void onClick(View v) {
    					dialog.dismiss();
    				}
    			});
    			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    			dialog.show();
    		}
    		return;
    	}else if(requestCode == 112){
    		if(which == 0){
                Intent intent = new Intent(VillageActivity.this, ResidentListActivity.class);
                startActivity(intent);
                finish();
    		}else if(which == 1){
    			Intent intent = new Intent(VillageActivity.this, FamousResidentListActivity.class);
                startActivity(intent);
                finish();
    		}
    		return;
    	}
	}
    
    @Override
	public void onMyListDialogCancelled(int requestCode, Bundle params) {
		super.onMyListDialogCancelled(requestCode, params);
	}
	@Override
    public void onMyDialogCancelled(int requestCode, Bundle params) {
    	// A cancelled MyDialogFragment ends the event without stamping its time key, so that event
    	// is due again on the next tick that passes the other checks.
    	isEvent = false;
    }
	

    
    /**
     * Fetches the notice list on an AsyncTask. Afterwards, on the main thread, it shows the notice
     * button with the first notice's image, or hides it when the list is empty.
     */
    void getInformationList(){
		new AsyncTask<Void, Void, Void>(){

	    	Bitmap bitmap;
			String result;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				try{
					String url = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiSengoku2Web/informationListJSON.htm";
					HttpGet get = new HttpGet(url);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse res = client.execute(get);
					
					int status = res.getStatusLine().getStatusCode();
					// Only HTTP 200 is read. Any other status throws into the silent catch, and
					// informationList keeps its previous value.
					if(status == HttpStatus.SC_OK){
						HttpEntity entity = res.getEntity();
						result = EntityUtils.toString(entity, "UTF-8");
						if(result != null && result.length() != 0 && !result.equals("fail")){
							informationList = parseInformationListJSON(result);
							if(informationList != null && informationList.size() != 0){
								Map map = (Map)informationList.get(0);
								// Picasso's get() loads the first image synchronously, which is
								// allowed because doInBackground runs off the main thread; the
								// bitmap becomes the button background.
								bitmap = Picasso.with(VillageActivity.this)
								.load(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/informationImages/" + map.get("informationId").toString() + ".png")
				            	.get();
							}
						}
					}else{
						Exception e = new Exception("");
						throw e;
					}
				}catch(Exception e){
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void v){
				try{
					Button infoButton = (Button)findViewById(R.id.infoButton);
					if(informationList == null || informationList.size() == 0){
						infoButton.setVisibility(View.GONE);
					}else{
						Map map = (Map)informationList.get(0);
						final int informationId = Integer.parseInt(map.get("informationId").toString());
						infoButton.setVisibility(View.VISIBLE);
				    	infoButton.setBackgroundDrawable(new BitmapDrawable(bitmap));
						infoButton.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								infoDetail(informationId);
							}
						});
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
	    }.execute();
    }
    
    /**
     * Reads a JSON array of objects with informationId, title and validFrom. On a JSONException it
     * returns the entries parsed before the error, so text that is not an array gives an empty
     * list. getString also accepts a numeric validFrom and turns it into text for the later
     * Long.parseLong.
     */
    public List<Map<String,Object>> parseInformationListJSON(String json) {
    	//JSONをパース(簡単なJSONのみサポート)
    	List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
    	try {
  			JSONArray jsonArray = new JSONArray(json);
  			for (int i=0; i < jsonArray.length(); i++) {
  				Map<String,Object> infoList = new HashMap<String,Object>();
  				infoList.put("informationId", jsonArray.getJSONObject(i).getInt("informationId"));
  				infoList.put("title", jsonArray.getJSONObject(i).getString("title"));
  				infoList.put("validFrom", jsonArray.getJSONObject(i).getString("validFrom"));
  				result.add(infoList);
  			}
  		} catch (JSONException e) {
  		}
    	return result;
	}
    
    /**
     * Fetches one notice by id and shows it in a WebView dialog. The id is URL-encoded into the
     * query, and validFrom is formatted as yyyy/MM/dd HH:mm before display.
     */
    void infoDetail(final int informationId){
		new AsyncTask<Void, Void, Void>(){
	    	Map detail = new HashMap();
			String result;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				try{
					String url = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiSengoku2Web/informationJSON.htm?";
					List dataList = new ArrayList();
			    	dataList.add(new BasicNameValuePair("informationId", Integer.toString(informationId)));
					String dataEnc = URLEncodedUtils.format(dataList, "UTF-8");
					HttpGet get = new HttpGet(url + dataEnc);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse res = client.execute(get);
					
					int status = res.getStatusLine().getStatusCode();
					if(status == HttpStatus.SC_OK){
						HttpEntity entity = res.getEntity();
						result = EntityUtils.toString(entity, "UTF-8");
						if(result != null && result.length() != 0 && !result.equals("fail")){
				    		JSONObject json = new JSONObject(result);
				    		detail.put("informationId", json.getInt("informationId"));
				    		detail.put("title", json.getString("title"));
				    		detail.put("contents", json.getString("contents"));
		    		        Date from = new Date(Long.parseLong(json.getString("validFrom")));
			    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			    			detail.put("validFrom", sdf.format(from));
						}
					}else{
						Exception e = new Exception("");
						throw e;
					}
				}catch(Exception e){
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void v){
				try{
    		    	final Dialog dialog = new Dialog(VillageActivity.this);
    	    		dialog.setContentView(R.layout.info_detail_dialog);
    	    		
    	    		WebView webView = (WebView) dialog.findViewById(R.id.webView);
    	    		// JavaScript is enabled for the notice HTML rendered below.
    	    		webView.getSettings().setJavaScriptEnabled(true);
    	    		// Title and date go through htmlEncode before being placed in markup, while
    	    		// contents are inserted as received HTML. If the fetch failed, detail has no
    	    		// informationId, the toString call below throws and the catch shows no dialog.
    	    		final String title = TextUtils.htmlEncode(String.valueOf(detail.get("title")));
    	    		final String validFrom = TextUtils.htmlEncode(String.valueOf(detail.get("validFrom")));
    	    		String imageUrl = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/informationImages/" + detail.get("informationId").toString() + ".png";
    				webView.loadDataWithBaseURL(null, "<h3>"+ title + "</h3><div style='text-align:right;width:100%;'>" + validFrom +"</div>" +
   						"<div style='text-align:center;'><img src='" + imageUrl + "' width='80%' />" +
   						"</div><hr />" + detail.get("contents"), "text/html", "utf-8", null);
    	    		
    	    		View closeButton = dialog.findViewById(R.id.close_button);
    				closeButton.setOnClickListener(new OnClickListener(){
    					public void onClick(View v) {
    						dialog.dismiss();
    					}
    				});
    	    		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    	    		dialog.show();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
	    }.execute();
    }
    
    /**
     * Adds a user mission row, with target and kind from master data, for each master mission the
     * player lacks. Existing rows are left as they are, so calling it again adds nothing.
     */
    void userDbCheck(){
    	List missionMaster = myojiSengoku2Data.getMissionMaster();
    	for(Iterator ir = missionMaster.iterator();ir.hasNext();) {
    		Map mission = (Map) ir.next();
    		Map missionResult = myojiSengoku2UserData.getMission(Integer.parseInt(mission.get("mission_id").toString()));
    		if(missionResult == null || missionResult.isEmpty()){
    	    	myojiSengoku2UserData.insertMission(Integer.parseInt(mission.get("mission_id").toString()), 
					Integer.parseInt(mission.get("target").toString()),
					Integer.parseInt(mission.get("kind").toString()));
    		}
    	}
    }
    
    //A3
    void visitEvent(){
    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
    	SharedPreferences.Editor prefsEditor = prefs.edit();
        int randMax = 0;
        randMax = 92930;
        
		//順位をランダムに選んで名字を決める
		int rand = (int)(Math.random() * randMax) + 1;
		// A rank from 1 to 92,930 is drawn uniformly and its surname fetched. Ranks under 1,000
		// get the 大家の prefix, ranks over 50,000 the 希少な prefix, and the rest none.
		String resultMyoji = myojiSengoku2Data.getMyojiByRank(rand);
		String rankStr = "";
		if(rand < 1000){
			rankStr = "大家の";
		}else if(rand > 50000){
			rankStr = "希少な";
		}
        long visitTime = 0;
        if(myojiSengoku2UserData.getDefaults("visitTime") != null){
        	visitTime = Long.parseLong(myojiSengoku2UserData.getDefaults("visitTime"));
        }
        
		
		// One person per visit; the surname and count go to code 102 in params.
		int count = 1;
		
		String messageOnline = "隣村から" + rankStr + resultMyoji + "家" + count + "人が村に住みたいと言っています。どうしますか？";
	    //ダイアログを出す
    	Bundle params = new Bundle();
		params.putString("myoji", resultMyoji);
		params.putInt("num", count);
    	new MyDialogFragment.Builder(this).title("")
    		.message(messageOnline)
    		.requestCode(102)
    		.params(params)
			.positive("村人にする")   //オプション
			.negative("断る")   //オプション
			.show();
    }
    
    //A4
    void revoltEvent(){
    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
    	SharedPreferences.Editor prefsEditor = prefs.edit();
    	
    	// getRevolutionResident picks the family; with none found, the event ends at once.
    	String revoltResident = myojiSengoku2UserData.getRevolutionResident();
    	if(revoltResident != null && revoltResident.length() != 0){
	    	Bundle params = new Bundle();
	    	params.putString("myoji", revoltResident);
	    	new MyDialogFragment.Builder(this).title("")
	    	.message("村で" + revoltResident +"家が反乱を起こしました")
	    	.requestCode(105)
	    	.params(params)
			.positive("OK")   //オプション
			.show();
    	}else{
    		isEvent = false;
    	}
    	// Stored as now minus 155,520,000 ms. Against the 172,800,000 ms (2-day) check in update,
    	// the next revolt can come 17,280,000 ms, or 4.8 hours, later.
    	myojiSengoku2UserData.insertDefaults("lastCommingUpTime", Long.toString(System.currentTimeMillis() - 155520000L));
    	
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }
}
