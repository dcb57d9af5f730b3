/*
 * Runs one battle screen between the player's village and a randomly drawn enemy family, then
 * settles the outcome. onCreate picks the enemy surname, its displayed head count and its star
 * ratings from the village population. It also loads up to four equipped item images and sizes two
 * 200dp health gauges. The start button hides itself and the escape button and starts a Timer
 * whose task posts battle() to the main thread every 1.5 seconds; each call alternates attacker by
 * the parity of turn and shrinks one gauge. A win shows a panel whose OK button leads either to a
 * recruitment offer or a rice reward; a loss or an escape costs rice or residents. Every result is
 * reported through MyDialogFragment request codes 101 to 104, which onMyDialogSucceeded chains
 * together until code 101 returns to VillageActivity.
 */
package net.obdefen.myojiSengoku2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.mediation.nend.NendAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.FontFitTextView;
import net.obdefen.util.widget.MyDialogFragment;

/**
 * Implements the dialog callback so that each MyDialogFragment shown here reports its button
 * press, tagged by request code, to onMyDialogSucceeded below.
 */
public class BattleActivity extends TemplateActivity implements
MyDialogFragment.Callback
{
	/**
	 * Counts battle() calls; an even value means the player attacks, an odd value means the enemy
	 * attacks, so the player always strikes first.
	 */
	int turn;

	/**
	 * Player offense from the equipped items; it also selects the damage divisor used by both
	 * sides in battle().
	 */
	double itemEffectOffense;
	/**
	 * Player defense, which is the item defense plus the building defense, set once in onCreate.
	 */
	double itemEffectDefense;
	/**
	 * Enemy offense, drawn once in onCreate in the range [d, 2d) where d comes from the population
	 * tier.
	 */
	double enemyItemEffectOffense;
	double enemyItemEffectDefense;
	
	
	/**
	 * Real enemy head count, 1 to 3; this is the number added to the village if the enemy is
	 * recruited.
	 */
	int enemyNum;
	/**
	 * Head count shown in the title and in the escape and reward messages; it grows with
	 * population and can be much larger than enemyNum.
	 */
	int dispEnemyNum;
	int attackLabelAnimationCount;
	int enemyImageWrapAnimationCount;
	/**
	 * Enemy surname in kanji, used in every message and passed to VillageActivity when a house is
	 * bought for new residents.
	 */
	String enemyMyoji;
	/**
	 * Balloon that shows whose attack it is; it is created by the start button, so battle() must
	 * not run before that click.
	 */
	FontSetTextView attackTextView;
	View enemyGaugeView;
	View villageGaugeView;
	/**
	 * Holds getDisplayMetrics().density, so every size below is in dp; with density 2, a 200dp
	 * gauge is 400 pixels wide.
	 */
	float scaledDensity;
	
	/**
	 * Added unchanged to the damage of both sides; the code shown here never assigns it anything
	 * other than 0.
	 */
	int rareBonus = 0;
	
	 /**
	  * Non-null only while a battle is running; every stop path cancels it and sets it back to
	  * null.
	  */
	 Timer mTimer = null;	
	 /**
	  * Created during construction on the main thread, so the Runnables that MyTimerTask posts
	  * here run on the UI thread and may touch views.
	  */
	 Handler mHandler = new Handler();
	
	
	
	/**
	 * Row of the data database for the drawn surname; only its myoji_kanji entry is read.
	 */
	Map myojiMap;
    MyojiSengoku2Data myojiSengoku2Data;
    SQLiteDatabase myojiSengoku2DataDb;
    MyojiSengoku2UserData myojiSengoku2UserData;
    SQLiteDatabase myojiSengoku2UserDataDb;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
    	// The layout must be set before any findViewById call below.
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.battle);

        if (savedInstanceState != null) {
        	savedInstanceState.isEmpty();
        }
        
        // The static game data and the player's own saved data live in two separate databases, and
        // both are obtained through getInstance.
        myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
        myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
        
        myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
        myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();
        
        // These players are released in onDestroy; the battle music itself is played through
        // BgmManager in onResume.
        bgm = MediaPlayer.create(this, R.raw.game_maoudamashii_1_battle25);
        shortSoundHit = MediaPlayer.create(this, R.raw.se_maoudamashii_battle18);
        shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);
        shortSoundCombo = MediaPlayer.create(this, R.raw.middle_punch1);
		
		double d=0;
        
        // Picks a surname id from 1 to 9999 inclusive, since Math.random() is below 1 and the cast
        // truncates.
        myojiMap = myojiSengoku2Data.getMyoji( (int)  (Math.random()*9999+1));
        
        enemyMyoji = myojiMap.get("myoji_kanji").toString();
      
        
        // Yields 1, 2 or 3 with equal chance.
        enemyNum = (int) (Math.random() * 3 + 1);
        
        
        
        SharedPreferences prefs = getSharedPreferences((String)getText(R.string.prefs_name), MODE_PRIVATE);
		
        // The population drives both the displayed enemy size and the enemy star ratings below.
        int population = myojiSengoku2UserData.getPopulation();
        
	    String itemStrs = "";
       	  
        
        
        //人口が100より多いとき、遭遇する敵も増える
        if(population>100)
        {
        	// Above 100 people the crowd scales with the population; for example, with population
        	// 150 and enemyNum 2 the value lies between 71 and 170.
        	dispEnemyNum = (enemyNum * 10 + population -((int)(Math.random()*100)));
        }
        else if(population>50)
        {
        	// From 51 to 100 people; with population 80 and enemyNum 3 the result lies from 30 to
        	// 109.
        	dispEnemyNum = (enemyNum * 10 + ((int)(Math.random()*population)));
        }
        //人口が5より多いとき、遭遇する敵も増える
        else if(population>5)
        {
        	// From 6 to 50 people, two extra heads are shown; at 5 or fewer the real count is
        	// shown.
        	dispEnemyNum = enemyNum + 2;
        }
        else
        {
        	dispEnemyNum = enemyNum ;
        }
        
        ((TextView)findViewById(R.id.titleTextView)).setText("敵の情報:" + enemyMyoji + "家 " +   dispEnemyNum + "人");
       
        //アイテムを取得
        List items = myojiSengoku2UserData.getFitItems();
        
        if(items.size()==0)
        {
        	// An empty equipment list leaves all four image views untouched and only builds this
        	// label.
        	itemStrs = itemStrs + "装備なし";
        }
        else
        {
        	for(int ii=0; ii<items.size(); ii++)
	        {
	        	
	        	// Only four image views exist, so items past the fourth are skipped.
	        	if(ii<4)
	        	{
	        		
	        		Map item = (Map)items.get(ii);
		        	
		        	// A missing key makes toString() throw; the catch logs it and moves on to the
		        	// next item, so one bad row does not stop the rest.
		        	try
		        	{
			        	File file;
	            		
	            		String dir = "";
	            		// Chooses the sub-folder of the app's files directory from item_kind; a
	            		// kind outside 1 to 5 leaves dir empty and looks in the files directory
	            		// itself.
	            		if(item.get("item_kind").toString().equals("1"))dir = "/item/1/";
	            		else if(item.get("item_kind").toString().equals("2"))dir = "/item/2/";
	            		else if(item.get("item_kind").toString().equals("3"))dir = "/item/2/";
	            		else if(item.get("item_kind").toString().equals("4"))dir = "/item/4/";
	            		else if(item.get("item_kind").toString().equals("5"))dir = "/item/5/";
	            		
	                	file = new File(getFilesDir() + dir
	                    			+ item.get("item_image").toString());
	                	
	                	// Kind 4 items use a variant image whose name ends in _1.png instead of
	                	// the stored name.
	                	if(item.get("item_kind").toString().equals("4"))
	                	{
	                		file = new File(getFilesDir() + dir
	                    			+ item.get("item_image").toString().replace(".png", "_1.png"));
	                    }
	                	
		        		if(ii==0)
			        	{
			        		ImageView imageView1 = (ImageView)findViewById(R.id.itemImageView1);
			                
			            	// Picasso loads the file off the main thread and scales it to fit the
			            	// view without cropping.
			            	Picasso.with(this)
			    			.load(file)
			    			.fit()		        	
			    			.centerInside()		        	
			    			.into(imageView1);
			        	}
			        	else if(ii==1)
			        	{
			        		ImageView imageView1 = (ImageView)findViewById(R.id.itemImageView2);
			                
			            	Picasso.with(this)
			    			.load(file)
			    			.fit()		        	
			    			.centerInside()		        	
			    			.into(imageView1);
			        	}
			        	else if(ii==2)
			        	{
			        		ImageView imageView1 = (ImageView)findViewById(R.id.itemImageView3);
			                
			            	Picasso.with(this)
			    			.load(file)
			    			.fit()		        	
			    			.centerInside()		        	
			    			.into(imageView1);
			        	}
			        	else if(ii==3)
			        	{
			        		ImageView imageView1 = (ImageView)findViewById(R.id.itemImageView4);
			                
			            	Picasso.with(this)
			    			.load(file)
			    			.fit()		        	
			    			.centerInside()		        	
			    			.into(imageView1);
			        	}
		        	
		        	}
		        	catch(Exception e)
		        	{	
		        		e.printStackTrace();
		        	}
	        	}
	        	
	        }
        	
        }
        	
        turn = 0;
        
        // r runs from 0 to 9: 0 gives enemy2 (10%), 1 to 3 give enemy3 (30%), 4 to 7 give enemy4
        // (40%), and 8 or 9 give enemy5 (20%).
        int r = (int) (Math.random() * 10);
        ImageView imageView= (ImageView)findViewById(R.id.enemyImageView);
        
        if(r<1)imageView.setImageResource(R.drawable.enemy2);
        else if(r<4)imageView.setImageResource(R.drawable.enemy3);
        else if(r<8)imageView.setImageResource(R.drawable.enemy4);
        else if(r<10)imageView.setImageResource(R.drawable.enemy5);
        
        
        itemEffectOffense = myojiSengoku2UserData.getFitEffectOffense();
        
        itemEffectDefense= myojiSengoku2UserData.getFitEffectDefense() + myojiSengoku2UserData.getBuildingDefense();
        
        
        FontFitTextView villageTextView =(FontFitTextView) findViewById(R.id.villageTextView); 
        villageTextView.setText((String)prefs.getString("myoji","") + "家の情報");
        
        FontFitTextView villageOffenseTextView =(FontFitTextView) findViewById(R.id.villageOffenseTextView); 
        // Stars are shown rounded up, so an offense of 12.3 is displayed as ★x13.
        villageOffenseTextView.setText("★x" + Integer.toString((int) Math.ceil(itemEffectOffense)));
        
        FontFitTextView villageDefenseTextView =(FontFitTextView) findViewById(R.id.villageDefenseTextView); 
        villageDefenseTextView.setText("★x" + Integer.toString((int) Math.ceil(itemEffectDefense)));
        
        // Reset before the population tiers below assign the real values.
        enemyItemEffectOffense=0;
        enemyItemEffectDefense=0;
       
        //攻撃力を村の人口から決定する
        //防御力は攻撃力-20%
      if(population<100)
      {
      	// d is the base enemy strength and rises faster as the village grows: 80 people give 16,
      	// 300 give 150, 2000 give about 2222, and 60000 give 120000.
      	d = population / 5.0;
      }
      else if(population<250)
      {
      	d = population / 3.0;
      }
      else if(population<500)
      {
      	d = population / 2.0;
      }
      else if(population<1000)
      {
      	d = population;
      }
      else if(population<3000)
      {
      	d = population / 0.9;
      }
      else if(population<5000)
      {
      	d = population / 0.8;
      }
      else if(population<10000)
      {
      	d = population / 0.7;
      }
      else if(population<50000)
      {
      	d = population / 0.6;
      }
      else
      {
      	d = population / 0.5;
      }
       
	     // With d = 150 the offense falls in [150, 300) and the defense below in [120, 240), so
	     // the enemy's defense is 80% of the offense scale.
	     enemyItemEffectOffense =  d + Math.random()*(d) ;
        
        
        enemyItemEffectDefense =  (d* 0.8) + Math.random()*(d* 0.8 );
        
        FontFitTextView enemyOffenseTextView =(FontFitTextView) findViewById(R.id.enemyOffenseTextView); 
        enemyOffenseTextView.setText("★x" + Integer.toString((int) Math.ceil(enemyItemEffectOffense)));
        
        FontFitTextView enemyDefenseTextView =(FontFitTextView) findViewById(R.id.enemyDefenseTextView); 
        enemyDefenseTextView.setText("★x" + Integer.toString((int) Math.ceil(enemyItemEffectDefense)));
        
        
        Button startButton = (Button) findViewById(R.id.startButton);
        startButton.setOnClickListener(startListener);
        
        Button escapeButton = (Button) findViewById(R.id.escapeButton);
        escapeButton.setOnClickListener(escapeListener);
        
        // Tapping either star panel or the item strip opens the equipped-item dialog.
        findViewById(R.id.villageOffenseLinearLayout).setOnClickListener(itemListener);
        findViewById(R.id.villageDefenseLinearLayout).setOnClickListener(itemListener);
        findViewById(R.id.itemLinearLayout).setOnClickListener(itemListener);
        
        
        //スケールを取得
        scaledDensity = this.getResources().getDisplayMetrics().density;
        
        // The gauges are built in code at 200dp by 20dp; battle() reads their laid-out pixel width
        // as the remaining health.
        enemyGaugeView = new View(this);
        enemyGaugeView.setBackgroundColor(Color.RED);
		FrameLayout.LayoutParams layoutParams6 = new FrameLayout.LayoutParams((int) (200 * scaledDensity) , (int) (20 * scaledDensity) );
		layoutParams6.gravity= Gravity.TOP|Gravity.LEFT;
		layoutParams6.setMargins(0, 0, 0, 0);       	        	
		enemyGaugeView.setLayoutParams(layoutParams6);
        
		
		
		villageGaugeView = new View(this);
		villageGaugeView.setBackgroundColor(Color.BLUE);
		FrameLayout.LayoutParams layoutParams7 = new FrameLayout.LayoutParams((int) (200 * scaledDensity) , (int) (20 * scaledDensity) );
		layoutParams7.gravity= Gravity.TOP|Gravity.LEFT;
		layoutParams7.setMargins(0, 0, 0, 0);       	        	
		villageGaugeView.setLayoutParams(layoutParams7);
        
        FrameLayout enemyGaugeFrameLayout = (FrameLayout)findViewById(R.id.enemyGaugeFrameLayout);
        FrameLayout villageGaugeFrameLayout = (FrameLayout)findViewById(R.id.villageGaugeFrameLayout);
        enemyGaugeFrameLayout.addView(enemyGaugeView);
        villageGaugeFrameLayout.addView(villageGaugeView);
        
        // The interstitial is only loaded for non-premium players; for others interstitial stays
        // null, and the guard before showInterstitial skips it.
        if(((MyojiSengoku2Application)getApplication()).isPremium.equals("0"))
        {
          loadInterstitial(); // バックグランドでのインタースティシャル広告のロードです。
        }
        
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        // Battle music starts each time the screen comes to the front and is only requested to
        // stop in onPause; onStop does the actual stop.
        BgmManager.newIntance(BattleActivity.this).playSound(R.raw.game_maoudamashii_1_battle25);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Only marks a stop request; onStop stops the music if the mode is still STOP_REQUESTED by
        // then.
        BgmManager.newIntance(BattleActivity.this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
    }
    
    /**
     * Taps on the enemy since the player's last attack; the total is added to the next player
     * damage and then reset.
     */
    int comboCount = 0;
    
    OnClickListener startListener = new OnClickListener()
    {
        public void onClick(View view)
        {
        	// Music preference key "music" defaults to "1", which means sound on, wherever it is
        	// read in this class.
        	SharedPreferences prefs = getSharedPreferences((String)getText(R.string.prefs_name), MODE_PRIVATE);
			   
			   
	       // *** バトルスタートボタンを非表示
			findViewById(R.id.startButton).setVisibility(View.INVISIBLE);
			// Hiding both buttons stops a second press from starting another Timer, and escape is
			// no longer offered once fighting has begun.
			findViewById(R.id.escapeButton).setVisibility(View.INVISIBLE);
	       //***
			
			final FrameLayout frameLayout = ((FrameLayout)findViewById(R.id.frameLayout));
			
			attackTextView = new FontSetTextView(BattleActivity.this);
			
			// A 240dp by 60dp balloon pinned to the bottom centre, 20dp above the edge.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (240 * scaledDensity) , (int) (60 * scaledDensity) );
			layoutParams.gravity= Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			layoutParams.setMargins(0, 0, 0, (int)(20 * scaledDensity) );       	        	
			attackTextView.setLayoutParams(layoutParams);
			          
			attackTextView.setBackgroundResource(R.drawable.balloon_white);
			
			frameLayout.addView(attackTextView);
			
			
			timerTask = new MyTimerTask();
			// A daemon Timer; the first battle() runs after 1 second and each later one runs 1.5
			// seconds after the previous start.
			mTimer = new Timer(true);
			mTimer.schedule(timerTask, 1000, 1500);
	
			
			//コンボ処理
			
			findViewById(R.id.enemyImageView).setOnClickListener(
			      new OnClickListener()
			      {
			          // Each tap on the enemy raises the combo and shows a short red +N popup; the
			          // listener is removed again when the battle ends.
			          public void onClick(View view)
			          {
			        	  comboCount++;
			        	  FrameLayout frameLayout = ((FrameLayout)findViewById(R.id.frameLayout));
			        	  
			        	  final FontSetTextView textView = new FontSetTextView(BattleActivity.this);
			        	  
			        	  textView.setText("+"+comboCount);
			        	  textView.setTextColor(Color.RED);
			 			
			        	  FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams((int) (30 * scaledDensity) , (int) (20 * scaledDensity) );
			 			  layoutParams3.gravity= Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			 			layoutParams3.setMargins(0, 0, 0, (int)(100 * scaledDensity) );       	        	
			        	  textView.setLayoutParams(layoutParams3);
			 			
			 			frameLayout.addView(textView);
			 			
			 			
			 			// Grows the popup from 1x to 4x over 500ms, with the pivot at 10% left of
			 			// and 10% below its own top-left corner.
			 			ScaleAnimation scaleAnimation =new ScaleAnimation(1,4,1,4,Animation.RELATIVE_TO_SELF,-0.1f,Animation.RELATIVE_TO_SELF,0.1f);
			 			scaleAnimation.setDuration(500);
		    			textView.startAnimation(scaleAnimation);
		    			
		    			scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							// Removing the popup when the animation ends keeps repeated taps from
							// piling views into the frame.
							@Override
							public void onAnimationEnd(Animation animation) {
								FrameLayout frameLayout = ((FrameLayout)findViewById(R.id.frameLayout));
								frameLayout.removeView(textView);
							}
								    			
			 			});
		    			
		    			
			    		SharedPreferences prefs = getSharedPreferences((String)getText(R.string.prefs_name), MODE_PRIVATE);
			    		
			    		
						// The combo sound plays only when the music preference is "1".
						if(shortSoundCombo !=null){if(prefs.getString("music","1").equals("1")){shortSoundCombo.start();}}
			        	  
			          }
			        }
			        );
	        
        }
    };
    
    OnClickListener shareListener = new OnClickListener()
    {
        // Opens the system share chooser with a victory line that names the enemy family and is
        // followed by a fixed address; any failure is only logged.
        public void onClick(View view)
        {
        	try
        	{
				SharedPreferences prefs = getSharedPreferences((String)getText(R.string.prefs_name), MODE_PRIVATE);
		    	        
		    	//プレイヤーの名前を取得
        		String name = prefs.getString("myoji", "");
        		
		    	String shareText = "";
		    	String shareSubject = "";
		    	
		    	
	        	// The subject doubles as the start of the shared text.
	        	shareSubject = "【戦国村を作ろう2】" + enemyMyoji + "家に勝利しました!! #戦国村2" ;
	        	shareText = shareSubject +" "+ "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";
	        	
				ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(BattleActivity.this);
            	builder.setChooserTitle("共有");
            	
            	
            	builder.setSubject(shareSubject);
            	builder.setText(shareText);
            	builder.setType("text/plain");
            	builder.startChooser();
            }
        	catch (Exception e)
        	{
            	try
            	{
            		e.printStackTrace();
            	}
            	catch (Exception ee) {
            		ee.printStackTrace();
            	}
            }
        }	
    };
    /**
     * One turn of the fight: it is called only on the main thread through mHandler, applies one
     * side's damage, and ends the battle when a gauge width reaches zero.
     */
    void battle()
    {	
    	SharedPreferences prefs = getSharedPreferences((String)getText(R.string.prefs_name), MODE_PRIVATE);
    	prefs.edit();
    	
		
    	/*******************************************/
		/******バトル経過時間の記録*****************/
		/*******************************************/
		long battleTime = System.currentTimeMillis();
		// Saves the current time in milliseconds under battleTime on every turn, so the stored
		// value is the time of the latest turn.
		myojiSengoku2UserData.insertDefaults("battleTime",Long.toString(battleTime));
		//*********終**************/
		
		
    	int gaugeWidth =0;
    	int villageGaugeWidth =0;
    	
    	// Both widths start as the current gauge widths, so only the side hit this turn can reach
    	// zero here.
    	gaugeWidth =  enemyGaugeView.getWidth();
    	villageGaugeWidth = villageGaugeView.getWidth();
    	
    
    	// The divisor grows tenfold with each tier of player offense: offense 250 gives 500, and
    	// offense 20000 gives 50000. It keeps the offense and defense terms in step with num.
    	int effect = 100;
    	
    	if(itemEffectOffense>100000)effect = 500000;
    	else if(itemEffectOffense>10000)effect = 50000;
    	else if(itemEffectOffense>1000)effect = 5000;
    	else if(itemEffectOffense>100)effect = 500;
    	else effect = 100;
    	
    	
    	// Even turns are the player's attack and odd turns the enemy's.
    	if (turn %2==0)
		{
			
			attackTextView.setText("　" + (String)prefs.getString("myoji","") + "家の攻撃\n　敵にダメージを与えた");
			
			enemyImageWrapAnimationCount =0;
			// num and defenseNum are random pixel amounts below 55dp, so a hit takes a similar
			// share of the gauge on any screen density.
			int num = (int) (Math.random() * 55 * scaledDensity);
			int defenseNum = (int) (Math.random() * 55 * scaledDensity);
	    	
	    	//***[敵に与えるダメージ]***
	    	int damage = (int) (num + itemEffectOffense * num / effect - defenseNum * enemyItemEffectDefense / effect + (double)rareBonus) + comboCount;
	    	
	    	// Damage is clamped between 1 and the remaining width. For example, at density 2 with
	    	// num 60, defenseNum 40, offense 250, enemy defense 120, effect 500 and 3 combos: 60 +
	    	// 30 - 9.6 = 80.4, which becomes 80, then 83 after the combo.
	    	if(damage > enemyGaugeView.getWidth()){
	    		damage = enemyGaugeView.getWidth();
	     	}
	    	else if(damage < 1){
	    		damage = 1;
	    	}
	     	//***
	    	
	    	gaugeWidth = enemyGaugeView.getWidth() - damage;
	    	
	    	//ゲージを縮める
	    	FrameLayout.LayoutParams layoutParams7 = new FrameLayout.LayoutParams(enemyGaugeView.getWidth() - damage, (int) (20 * scaledDensity) );
			// Replacing the layout params is what shrinks the bar; the next turn reads its width
			// again after layout, 1.5 seconds later.
			layoutParams7.gravity= Gravity.TOP|Gravity.LEFT;
			layoutParams7.setMargins(0, 0, 0, 0);       	        	
			enemyGaugeView.setLayoutParams(layoutParams7);
			enemyGaugeView.invalidate();
	    	
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			int ringerMode = am.getRingerMode();
			if(shortSoundHit!=null)
			{
				if(prefs.getString("music","1").equals("1")){shortSoundHit.start();}
			}
			
			// Combo taps made during the enemy's turn therefore carry over to the player's next
			// attack.
			comboCount=0;
			
		}
		else
		{
			
			// The enemy's damage uses the same formula with the roles swapped, but it gets no
			// combo, and effect still comes from the player's offense.
			attackTextView.setText("　敵の攻撃\n　敵からダメージを受けた");
			
			enemyImageWrapAnimationCount =0;
			int num = (int) (Math.random() * 55 * scaledDensity);
			int defenseNum = (int) (Math.random() * 55 * scaledDensity);
	    	
	    	//***[村が受けるダメージ]***
	    	int damage = (int) (num + enemyItemEffectOffense * num / effect - defenseNum * itemEffectDefense / effect + (double)rareBonus);
	    	
	    	if(damage > villageGaugeView.getWidth()){
	    		damage = villageGaugeView.getWidth();
	     	}
	    	else if(damage < 1){
	    		damage = 1;
	    	}
	     	//***
	    	
	    	villageGaugeWidth = villageGaugeView.getWidth() - damage;
	    	
	    	//ゲージを縮める
	    	FrameLayout.LayoutParams layoutParams7 = new FrameLayout.LayoutParams(villageGaugeView.getWidth() - damage, (int) (20 * scaledDensity) );
			layoutParams7.gravity= Gravity.TOP|Gravity.LEFT;
			layoutParams7.setMargins(0, 0, 0, 0);       	        	
			villageGaugeView.setLayoutParams(layoutParams7);
			villageGaugeView.invalidate();
	    	
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			int ringerMode = am.getRingerMode();
			if(shortSoundHit!=null)
			{
				if(prefs.getString("music","1").equals("1")){shortSoundHit.start();}
			}
		}
		
		// Counting the turn here flips the attacker for the next tick, even on the turn that ends
		// the battle.
		turn++;
		
		
		// A win is checked first, and only one side's gauge changes per turn, so a win and a loss
		// never happen on the same call.
		if(gaugeWidth<=0)
		{
			//タイマーの停止
			
			if ( mTimer != null )
            {
                // Cancelling the timer stops further battle() calls; any call already posted to
                // mHandler still runs.
                mTimer.cancel();
                mTimer = null;
            }
			
			
			// Removing the tap listener ends combo input once the battle is over.
			findViewById(R.id.enemyImageView).setOnClickListener(null);
			
			
			//効果音の出力
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			int ringerMode = am.getRingerMode();
			if(shortSoundWin!=null)
			{
				if(prefs.getString("music","1").equals("1")){shortSoundWin.start();}
			}
			//*******************
			
			//勝利画面
			final FrameLayout frameLayout2 = ((FrameLayout)findViewById(R.id.frameLayout));
			// Builds the victory panel in code: a 240dp by 160dp balloon holding the caption, the
			// OK button at 50dp and the share button at 100dp from the top.
			FrameLayout frameLayout3 = new FrameLayout(BattleActivity.this);
			
			FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams((int) (240 * scaledDensity) , (int) (160 * scaledDensity) );
			layoutParams4.gravity= Gravity.TOP | Gravity.LEFT;
			layoutParams4.setMargins((int)(40 * scaledDensity) ,(int)(10 * scaledDensity) , 0, 0);       	        	
			frameLayout3.setLayoutParams(layoutParams4);
			
			frameLayout3.setBackgroundResource(R.drawable.balloon_white);
			
			TextView imageView12= new TextView(BattleActivity.this);
			
			FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams((int) (240 * scaledDensity) , (int) (220 * scaledDensity) );
			layoutParams3.gravity= Gravity.TOP | Gravity.LEFT;
			layoutParams3.setMargins((int)(20 * scaledDensity) ,(int)(10 * scaledDensity) , 0, 0);       	        	
			imageView12.setLayoutParams(layoutParams3);
			
			imageView12.setText("戦いに勝利!!");
			
			frameLayout3.addView(imageView12);
			
			
			FontSetButton shareButton = new FontSetButton(BattleActivity.this);
			
			FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams((int) (200 * scaledDensity) , (int) (40 * scaledDensity) );
			layoutParams5.gravity= Gravity.TOP | Gravity.LEFT;
			layoutParams5.setMargins((int)(20 * scaledDensity) ,(int)(100 * scaledDensity) , 0, 0);       	        	
			shareButton.setLayoutParams(layoutParams5);
			  
	        shareButton.setText("シェアする");
	        shareButton.setTextColor(Color.WHITE);
	           
	        shareButton.setOnClickListener(shareListener);
	          
	        shareButton.setBackgroundResource(R.drawable.button_blue_middle);
			
			frameLayout3.addView(shareButton);
			
			
			FontSetButton okButton = new FontSetButton(BattleActivity.this);
			
			FrameLayout.LayoutParams layoutParams20 = new FrameLayout.LayoutParams((int) (200 * scaledDensity) , (int) (40 * scaledDensity) );
			layoutParams20.gravity= Gravity.TOP | Gravity.LEFT;
			layoutParams20.setMargins((int)(20 * scaledDensity) ,(int)(50 * scaledDensity) , 0, 0);       	        	
			okButton.setLayoutParams(layoutParams20);
			  
	        okButton.setText("OK");
	        okButton.setTextColor(Color.WHITE);
	           
	        okButton.setOnClickListener(okListener);
	          
	        okButton.setBackgroundResource(R.drawable.button_red_middle);
			
			frameLayout3.addView(okButton);
			
			
			// bringToFront draws the panel above the enemy image and the attack balloon that share
			// the frame.
			frameLayout2.addView(frameLayout3);
				
			frameLayout3.bringToFront();
			
			// The win is logged in the village history right away; the reward itself is decided
			// later, when OK is pressed.
			myojiSengoku2UserData.insertVillageHistory(enemyMyoji+ "家に勝利しました","10");
			
		}
		//敗北した場合
		else if(villageGaugeWidth<=0)
		{
			if ( mTimer != null )
            {
                mTimer.cancel();
                mTimer = null;
            }
			
			findViewById(R.id.enemyImageView).setOnClickListener(null);
			
			
			// Defeat: a village of at least 1000 has a 40% chance (a roll of 60 to 99 out of 0 to
			// 99) to lose residents instead of rice, but only if getAwayResident returns a
			// non-empty row.
			boolean isRunaway = false;
			
			Map awayResident = null;
			int population = myojiSengoku2UserData.getPopulation();
			
			if(population>=1000){
			
				if((int) (Math.random() * 100) >= 60)
				{
					awayResident = myojiSengoku2UserData.getAwayResident();
					if(awayResident!=null && awayResident.size()!=0)
					{
						isRunaway = true;
					}
				}
			}
			
			long ine = 0;
	           
            ine = IneCrypt.getInePoints(BattleActivity.this);
			
			if(isRunaway)
			{
				int runaway = 0;
				// A family of more than 20 loses 10 to 14 members through a negative
				// insertResident; a smaller family is deleted entirely and its full size is
				// reported.
				if(Integer.parseInt(awayResident.get("population").toString())>20)
				{
					runaway = (int) (Math.random() * 5) + 10;
	    			myojiSengoku2UserData.insertResident( awayResident.get("myoji").toString(), (int)-runaway , "7" ,"0","0");
				}
				else
				{
					runaway = Integer.parseInt(awayResident.get("population").toString());
	    			myojiSengoku2UserData.deleteMyoji(awayResident.get("myoji").toString());
				}
				
				//***[MyDialogFragmentを使用]
				new MyDialogFragment.Builder(BattleActivity.this).title("戦いに敗北・・・")
            	.message("次回の戦いに向け、装備を強化してください！\n" + awayResident.get("myoji").toString() + "家" +  runaway + "人が連れ去られました")
            	.requestCode(101).positive("OK").show();
             //***[MyDialogFragmentを使用]終
				
			}
			else
			{
				
				// Rice lost: 10 to 100 normally, or above 1000 people 10 up to 100 +
				// population/100 (population 5000 gives 10 to 150).
				long runaway = 0;
				
				//人口に応じて奪われる稲が増える
				if(population>1000)
    			{
					runaway = (int) (Math.random() * (91+population/100)) + 10;
    			}
				else
				{
					runaway = (int) (Math.random() * 91) + 10;
				}
				
				
				// Capping the loss at the current rice keeps the balance from dropping below zero
				// when it started at zero or more.
				if (runaway>ine)runaway = ine;
				
				ine = ine - runaway;
				
				// The new balance is saved before the dialog appears, and the history entry below
				// records the loss as a negative amount.
				IneCrypt.setInePoints(BattleActivity.this, ine);
				
				//***[MyDialogFragmentを使用]
				new MyDialogFragment.Builder(BattleActivity.this).title("戦いに敗北・・・")
            	.message("次回の戦いに向け、装備を強化してください！\n" +  enemyMyoji + "家に" + runaway + "稲を奪われました")
            	.requestCode(101).positive("OK").show();
             //***[MyDialogFragmentを使用]終
				
				
				myojiSengoku2UserData.insertIneUseHistory("6", "戦いに敗北", "", "ine1.png", -runaway ,ine);
				
			}
		
		}
    }
    
	
	 @Override
	 public void onDestroy() 
	 {
		// Stopping the timer and clearing mHandler keeps a queued battle() from touching views
		// after the activity is gone.
		if ( mTimer != null )
		{
			mTimer.cancel();
			mTimer = null;
		}
		mHandler.removeCallbacksAndMessages(null);
		// Each player is released and set to null; the null checks elsewhere then skip the sound.
		if(bgm!=null){bgm.release();bgm=null;}
		if(shortSoundHit!=null){shortSoundHit.release();shortSoundHit=null;}
		if(shortSoundWin!=null){shortSoundWin.release();shortSoundWin=null;}
		if(shortSoundCombo!=null){shortSoundCombo.release();shortSoundCombo=null;}
		super.onDestroy();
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
   	 
   	 // Stops the music with playSound(-1) only if nothing changed the mode after onPause requested
   	 // the stop.
   	 if(BgmManager.newIntance(BattleActivity.this).getMode()==BgmManager.BgmManagerState.STOP_REQUESTED)
   		{
   			BgmManager.newIntance(BattleActivity.this).playSound(-1);
   		}

    } 
    
    
    MyTimerTask timerTask = null;
    /**
     * Runs on the Timer's background thread, so it only forwards battle() to the main thread
     * through mHandler.
     */
    class MyTimerTask extends TimerTask
    {

        @Override
        public void run()
        {
        	mHandler.post( new Runnable() {
                public void run()
                {
                	battle();
                }
            });
        
        }
    }
    
    
    OnClickListener itemListener = new OnClickListener()
    {
        public void onClick(View view)
        {
        	// The list is read once per click, and the adapter below works on that snapshot.
        	List itemList = myojiSengoku2UserData.getFitItems();
        	
        	final Dialog dialog = new Dialog(BattleActivity.this); // ダイアログのインスタンスを作成
    		
    		// Reuses the spouse_dialog layout for this list, with the rows below inflated from
    		// ine_history_list.
    		dialog.setContentView(R.layout.spouse_dialog);
    		
    		((FontSetTextView)dialog.findViewById(R.id.title)).setText("装備中アイテム");
    		
    		ListView listView = (ListView)dialog.findViewById(R.id.listView);
    		// A 6dp tiled separator sits between rows.
    		listView.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.separator_tile, null));
    		listView.setDividerHeight((int) (6 * scaledDensity));
    		
    		final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		BaseAdapter BaseAdapter = new BaseAdapter() {
            	// Inflates a fresh row for every position and does not reuse convertView.
            	@Override
            	public View getView( int position, View convertView, ViewGroup parent) {
            		
                	//レイアウトファイルからビューを生成
        	    	convertView = layoutInflater.inflate(R.layout.ine_history_list, null);
                	
                	ImageView imageView;
                	
                	TextView title;
                	TextView time;
                	
                	imageView = (ImageView) convertView.findViewById(R.id.imageView);
                	title = (TextView) convertView.findViewById(R.id.nameTextView);
                	time = (TextView) convertView.findViewById(R.id.descriptionTextView);
                	
                	
                	Map item = (Map)itemList.get(position);
                	
                	// Image errors are swallowed silently here, so a row still shows its name and
                	// text without an icon.
                	try
                	{
                		String dir = "";
                		// Same folder choice and kind-4 _1.png variant as the item strip built in
                		// onCreate.
                		if(item.get("item_kind").toString().equals("1"))dir = "/item/1/";
                		else if(item.get("item_kind").toString().equals("2"))dir = "/item/2/";
                		else if(item.get("item_kind").toString().equals("3"))dir = "/item/2/";
                		else if(item.get("item_kind").toString().equals("4"))dir = "/item/4/";
                		else if(item.get("item_kind").toString().equals("5"))dir = "/item/5/";
                        
                		File file ;
                		
                		file = new File(getFilesDir() + dir
            			+ item.get("item_image").toString());
                		
	                	
		                 if(item.get("item_kind").toString().equals("4"))
		                 {
		                 	file = new File(getFilesDir() + dir
		             			+ item.get("item_image").toString().replace(".png", "_1.png"));
		                 }
                        
                        	Picasso.with(BattleActivity.this)
           			.load(file)
           			.fit()		        	
           			.centerInside()		        	
           			.into(imageView);
                	
                	}
                	catch(Exception e)
                	{	
                		
                	}
                	 NumberFormat nf = NumberFormat.getNumberInstance();
                    // The count is formatted for the default locale, for example 1234 becomes
                    // 1,234 where commas group digits; a non-numeric item_count throws.
                    title.setText(item.get("item_name").toString() +" x"+ nf.format(Integer.parseInt(item.get("item_count").toString())));
                    time.setText(item.get("item_text").toString());
                    
                    return convertView;   
            	}
            	
            	@Override
            	public Object getItem( int position ) {
            		return itemList.get( position );
            	}
            		
            	@Override
            	public int getCount() {
            		return itemList.size();
            	}
            		
            	@Override
            	public long getItemId( int position ) {
            		return position;
            	}
            };
 
            listView.setAdapter(BaseAdapter);
    	              
    	    dialog.findViewById(R.id.close_button).setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				dialog.dismiss();
    			}
    		});
    	              

    		// A transparent window background so that only the layout's own drawable shows around
    		// the dialog.
    		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0)); // 背景色をなくす
    		dialog.show(); // ダイアログを表示する
        }
    };
    
    MediaPlayer shortSoundHit;
    
    MediaPlayer shortSoundWin;
    MediaPlayer shortSoundCombo;
    
    MediaPlayer bgm;

	private InterstitialAd interstitial;
    
    
    /**
     * Leaving the body empty consumes the back key, so the screen is left only through the escape
     * button or the result dialogs.
     */
    @Override
    public void onBackPressed() {
      /* BACKキー押下時の処理 */
    }
    
   @Override
    public void onWindowFocusChanged(boolean hasFocus) {
		
    	 // Runs on every focus change, after layout, so getWidth below returns the real width.
    	 super.onWindowFocusChanged(hasFocus); //呼び出す
		
    	 ImageView backImageView = (ImageView)findViewById(R.id.backImageView);
    	 int width = backImageView.getWidth();
    	 
    	 // Keeps the background at a fixed 1125:2436 width-to-height ratio; a width of 540 pixels
    	 // gives a height of 1169 after integer division.
    	 int height = 2436 * width / 1125;
    	 
    	 FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(width , height );
		 layoutParams3.gravity= Gravity.TOP | Gravity.LEFT;
		 layoutParams3.setMargins(0, 0, 0, 0);       	        	
		 backImageView.setLayoutParams(layoutParams3);
		 
		 backImageView.invalidate();
    }
    
    OnClickListener escapeListener = new OnClickListener()
    {
        // Fleeing without a fight has the same costs as a defeat, with an extra middle tier for
        // resident loss and a message that uses the displayed head count.
        public void onClick(View view)
        {
        	int population = myojiSengoku2UserData.getPopulation();
        	
        	SharedPreferences prefs = getSharedPreferences(
					     	(String)getText(R.string.prefs_name), MODE_PRIVATE);
	    	final SharedPreferences.Editor editor = prefs.edit();

	    	boolean isRunaway =false;
	    	Map awayResident = null;
	    	//***[住人連れ去り判定]
            if(population>=1000&&(int) (Math.random() * 100) >= 60)
    		{
    			// Reached only for a village of at least 1000 and with a 40% roll; an empty or
    			// null row falls back to losing rice.
    			awayResident = myojiSengoku2UserData.getAwayResident();
    			
				if(awayResident!=null)
				{
					//***[住人残留あり]
					if(awayResident.size()!=0)
					{
						isRunaway =true;
					}
					//***[住人残留終]
				}
    		}
    		//***[住人連れ去り判定終]
            
            if(isRunaway==false)
			{
	            //***[稲を奪われる判定]
				long escape = 0;
				
				
				// The rice taken follows the same ranges as after a defeat: 10 to 100, or up to
				// 100 + population/100 above 1000 people.
				if(population>1000)
    			{
					//人口に応じて奪われる稲が増える
    				escape = (int) (Math.random() * (91+population/100)) + 10;	
    			}
				else
				{
					escape =(int) (Math.random() * 91 + 10);	
				}
	            
	            long ine=0;
	            
	            ine = IneCrypt.getInePoints(BattleActivity.this);
				
				// The capped amount is both deducted and shown, so the message never claims more
				// rice than the player had.
				if (escape>ine)escape = ine;
				
	            ine = ine - escape;
	            
				IneCrypt.setInePoints(BattleActivity.this, ine);
				
				
				editor.commit();
				//***[稲を奪われる判定終]
				 //***[MyDialogFragmentを使用]
	    		new MyDialogFragment.Builder(BattleActivity.this).title("")
	        	.message(  enemyMyoji + "家" +  dispEnemyNum + "人に" +  escape + "稲を奪われました")
	        	.requestCode(101).positive("OK").show();
	             //***[MyDialogFragmentを使用]終
				
		    	myojiSengoku2UserData.insertIneUseHistory("6", "敵から逃げる", "", "ine1.png", -escape ,ine);
			}
			else
			{
				// When there is no abduction, the rice branch above runs, so awayResident is
				// non-null whenever this branch is reached.
				if(awayResident!=null)
				{
					int runaway = 0;
					// More than 20 members loses 10 to 14, 11 to 20 loses 5 to 7, and 10 or fewer
					// loses the whole family through deleteMyoji.
					if(Integer.parseInt(awayResident.get("population").toString())>20)
					{
						runaway =  (int) (Math.random() * 5) + 10;
		     			
		     			myojiSengoku2UserData.insertResident( awayResident.get("myoji").toString(), -runaway , "7","0","0");
						//***[MyDialogFragmentを使用]
						new MyDialogFragment.Builder(BattleActivity.this).title("")
			            	.message(awayResident.get("myoji").toString() + "家" +  runaway + "人が連れ去られました")
			            	.requestCode(101).positive("OK").show();
			             //***[MyDialogFragmentを使用]終
					}
					
					else if(Integer.parseInt(awayResident.get("population").toString())>10)
					{
						
						runaway =  (int) (Math.random() * 3) + 5;
						
		     			myojiSengoku2UserData.insertResident( awayResident.get("myoji").toString(), -runaway, "7","0","0");
						//***[MyDialogFragmentを使用]
						new MyDialogFragment.Builder(BattleActivity.this).title("")
			            	.message(awayResident.get("myoji").toString() + "家" +  runaway + "人が連れ去られました")
			            	.requestCode(101).positive("OK").show();
			             //***[MyDialogFragmentを使用]終
						
					}
					else
					{
						
						runaway = Integer.parseInt(awayResident.get("population").toString());
						
		     			myojiSengoku2UserData.deleteMyoji( awayResident.get("myoji").toString());
						//***[MyDialogFragmentを使用]
						new MyDialogFragment.Builder(BattleActivity.this).title("")
			            	.message(awayResident.get("myoji").toString() + "家" +  runaway + "人が連れ去られました")
			            	.requestCode(101).positive("OK").show();
			             //***[MyDialogFragmentを使用]終
						
					}
				}
			}
		}
	};
	
	OnClickListener okListener = new OnClickListener()
    {
        // Handles OK on the victory panel, and each path ends in a dialog whose request code
        // drives onMyDialogSucceeded.
        public void onClick(View view)
        {
        	SharedPreferences prefs = getSharedPreferences(
					     	(String)getText(R.string.prefs_name), MODE_PRIVATE);
	    	 // A roll of 0 or 1 out of 0 to 9, a 20% chance, turns the reward into an offer to
	    	 // take the enemy in as villagers.
	    	 prefs.edit();

				//***[住民に移住したい]
				if( (int) (Math.random() * 10) < 2)
				{
					//***[MyDialogFragmentを使用]
					int niche = myojiSengoku2Data.getMyojiByKanji(enemyMyoji);
					
					// niche below 1000 adds the prefix 大家の, above 50000 adds 希少な, and anything
					// between adds nothing.
					String nicheText = "";
					
					if(niche<1000)nicheText = "大家の";
					else if(niche>50000)nicheText = "希少な";
					
    				// Offers enemyNum (1 to 3) new residents, not the displayed count; code 102
    				// carries the answer to onMyDialogSucceeded.
    				new MyDialogFragment.Builder(BattleActivity.this).title("")
                	.message(nicheText + enemyMyoji + "家" + enemyNum +"人が村に住みたいと言っています。どうしますか？")
                	.requestCode(102).positive("村人にする").negative("断る").show();
                 //***[MyDialogFragmentを使用]終
				}
				//***[住民に移住したい終]
				else
				{
					
					int population = myojiSengoku2UserData.getPopulation();
	    			
					int ine =0;
					
					// Above 100 people the reward is 300 to 489 plus population/20 (400 people
					// give 320 to 509); otherwise it is 10 to 499.
					if(population>100)
					{
						ine = 300+(int) (Math.random() * 190) + population/20;
					}
					else
					{
						ine = 10+(int) (Math.random() * 490)   ;
					}
					

	    			long ine1 =0;
	    			ine1 = IneCrypt.getInePoints(BattleActivity.this);
	    						
	    			// The reward is added to the saved rice before the history entry is written
	    			// with both the amount and the new balance.
	    			ine1 = ine1 + (long)ine;
	    			
					IneCrypt.setInePoints(BattleActivity.this, ine1);
					
					//稲の履歴
					myojiSengoku2UserData.insertIneUseHistory("6", "敵に勝利", "", "ine1.png", ine ,ine1);
							
					//***[MyDialogFragmentを使用]
					new MyDialogFragment.Builder(BattleActivity.this).title("")
	            	.message(enemyMyoji + "家" + dispEnemyNum + "人は" + ine +  "稲を置いていきました")
	            	.requestCode(101).positive("OK").show();
	             //***[MyDialogFragmentを使用]終
				}

		}
	};
	
	
	@Override
    public void onMyDialogSucceeded(int requestCode, int resultCode, Bundle arguments) {
        // 101 closes every result chain: it stamps lastEventTime, opens the village, finishes this
        // screen, and then tries the interstitial.
        if (requestCode == 101) {
        	SharedPreferences prefs = getSharedPreferences(
				     	(String)getText(R.string.prefs_name), MODE_PRIVATE);
        	SharedPreferences.Editor editor = prefs.edit();
        	
        	long time = System.currentTimeMillis();
 	       
			editor.putLong("lastEventTime",time);
			editor.commit();
        	
	        Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
		    startActivity(intent);
		    finish();
		    
		    // interstitial is null for premium players, and showInterstitial also skips an ad that
		    // has not finished loading.
		    if (interstitial!=null){
				showInterstitial(); // 画面遷移と同時にインタースティシャル広告を表示します。
		    }
        }
        else if (requestCode == 102) {
    	
        	 // Any result other than RESULT_OK, which means declining, sends the enemy home and
        	 // then returns to the village through code 101.
        	 if (resultCode != Activity.RESULT_OK)
             {
				new MyDialogFragment.Builder(BattleActivity.this)
					.title("")
            	.message(enemyMyoji + "家はトボトボ帰っていきました")
            	.requestCode(101).positive("OK").show();
             
             }
             else
             {
            	 int maxPopulation = myojiSengoku2UserData.getMaxPopulation();
				 int population = myojiSengoku2UserData.getPopulation();
				 
				 
				 // Recruitment fits only if the new total stays within the housing limit;
				 // otherwise a house purchase is offered under code 103.
				 if(population + enemyNum <= maxPopulation)
				 {
					
					//”はい”で村人に
					for(int i=0; i<enemyNum; i++)
					{
						// The mission update with 11 is called once for each new resident, so it
						// runs 1 to 3 times.
						myojiSengoku2UserData.updateMission(11);
	    			}
	    			
	    			// Comparing the resident list size before and after the insert shows whether a
	    			// new entry was added rather than an existing one changed; only then is
	    			// updateMission(12) called.
	    			List residents = myojiSengoku2UserData.getResident();
					int initPopulation = residents.size();
					myojiSengoku2UserData.insertResident( enemyMyoji ,  enemyNum ,"5" ,"0","0");
					
					
					residents = myojiSengoku2UserData.getResident();
					int lastPopulation = residents.size();
					
					if(initPopulation!=lastPopulation){myojiSengoku2UserData.updateMission(12);}
					
					
					new MyDialogFragment.Builder(BattleActivity.this)
						.title("")
	            	.message(enemyMyoji + "家が村に加わりました!")
	            	.requestCode(101).positive("OK").show();
	             
	
					myojiSengoku2UserData.insertVillageHistory(enemyMyoji+ "家が村に加わりました!" ,"18");
				 }
				 else
				 {
					 new MyDialogFragment.Builder(BattleActivity.this).title("")
	                	.message("住居が足りないため、村人にできません。商人が来ていますが、住居(2000稲)を建てますか？")
	                	.requestCode(103).positive("建てる").negative("諦める").show();
				 }
             }
		}
        else if (requestCode == 103) {
        	
        	 if (resultCode == Activity.RESULT_OK)
             {
            	 // Fewer than 2000 rice leads to the charge offer under code 104 instead of
            	 // building.
            	 if(IneCrypt.getInePoints(BattleActivity.this) < 2000)
            	 {
					new MyDialogFragment.Builder(BattleActivity.this).title("稲が足りません")
                	.message("次回のために稲チャージしますか？")
                	.requestCode(104).positive("稲チャージ").negative("キャンセル").show();
            	 }
            	 else
            	 {
                    //住居を購入して村画面へ
					Map item = myojiSengoku2Data.getItem(600);
					// Copies the item into a HashMap so that it can be passed as a Serializable
					// extra; VillageActivity receives the building together with the residents to
					// add.
					Map item2 = new HashMap(item);
					
					
					Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
					
					intent.putExtra("purchaseBuilding",(HashMap<String,String>)item2);
					
					intent.putExtra("insertResidentMyoji",enemyMyoji);
					intent.putExtra("insertResidentNum",enemyNum);
					intent.putExtra("insertResidentKind","2");
					
					startActivity(intent);
		    		// finish() removes the battle screen, so back from the village does not return
		    		// here.
		    		finish();
            	 }
             }
        	 else
             {
				new MyDialogFragment.Builder(BattleActivity.this).title("")
            	.message(enemyMyoji + "家はトボトボ帰っていきました")
            	.requestCode(101).positive("OK").show();
			 }
		}
        else if (requestCode == 104) {
        	
       	 if (resultCode == Activity.RESULT_OK)
            {
       		 		// Agreeing opens the charge screen and closes this one; declining sends the
       		 		// enemy home through code 101.
       		 		Intent tNewintent = new Intent(BattleActivity.this, ChargeActivity.class);
					startActivity(tNewintent);
					finish();
            }
       	 else
            {
				new MyDialogFragment.Builder(BattleActivity.this).title("")
           	.message(enemyMyoji + "家はトボトボ帰っていきました")
           	.requestCode(101).positive("OK").show();
			 }
		}
    }
	
	
	/**
	 * A cancelled dialog triggers no action here.
	 */
	@Override
    public void onMyDialogCancelled(int requestCode, Bundle arguments) {
    }



    /**
     * Creates the interstitial and starts loading it in the background during onCreate, so it can
     * be ready when the battle ends.
     */
    public void loadInterstitial() {
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        
     //***[nend動画設定]
        Bundle bundleAdMobNend = new Bundle();
        // Network extras ask the nend adapter for its video type of interstitial.
        bundleAdMobNend.putSerializable("key_interstitial_type", NendAdapter.InterstitialType.TYPE_VIDEO);
        adRequestBuilder.addNetworkExtrasBundle(NendAdapter.class, bundleAdMobNend);
     //[***]

        // インタースティシャル広告のロードの開始
        interstitial.loadAd(adRequestBuilder.build());
    }

    /**
     * Shows the ad only if loading has finished; otherwise the call does nothing and no retry is
     * made.
     */
    public void showInterstitial(){
        // インタースティシャル広告の表示
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
	
}
