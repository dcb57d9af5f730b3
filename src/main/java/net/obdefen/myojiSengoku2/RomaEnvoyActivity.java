/*
 * Shows an envoy from the Roman pope who rewards the player, in two steps driven by one button.
 * onCreate wires the next button, opens both data singletons, loads the win sound and greets the
 * player by the stored family name. The first click plays the sound if music is on, gives item 27
 * from the game data, logs it to the village history and reveals a share button. The next click
 * opens VillageActivity and closes this screen, and the scene field is what tells the two clicks
 * apart.
 */
package net.obdefen.myojiSengoku2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;

public class RomaEnvoyActivity extends TemplateGameMainActivity{
	
	//シーン
	int scene = 1;
	int satisfaction = 0;
	MediaPlayer shortSoundWin;
	
	//データベース
	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.roma_envoy);
        
        Button nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);
        
        // Each creation starts at the reward step, which nextListener recognises as scene 1.
        scene = 1;
        
		//データベース
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(RomaEnvoyActivity.this, getResources().getAssets());
		myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(RomaEnvoyActivity.this, getResources().getAssets());
		myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

		// MediaPlayer.create returns null when the sound cannot be prepared, which is why the
		// click handler and onDestroy check for null before use.
		shortSoundWin = MediaPlayer.create(RomaEnvoyActivity.this, R.raw.kendo_girls05);

		SharedPreferences settings = this.getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
        TextView commentTextView = (TextView)findViewById(R.id.commentsTextView);
    	// The family name stored under "myoji" is spliced into the greeting; when none is stored,
    	// the getString default is used.
    	commentTextView.setText("よく我々の侵略を防いだな。"+settings.getString("myoji", "")+"を日本国王と認め貿易をしてやろう。次はぜひ、ローマへ攻め込んで来るがよい、ハハハ");
        
    }
    
    View.OnClickListener nextListener = new View.OnClickListener() { 
    	public void onClick(View view){
    		Button nextButton = (Button)findViewById(R.id.nextButton);
			// Scene 1 grants the reward; every later value takes the exit branch to the village.
			if (scene == 1){
				if (shortSoundWin != null){
					// The sound plays only when the "music" preference is "1", which is also the
					// value assumed when it is unset.
					String musicPrefs = settings.getString("music", "1");
					if (musicPrefs.equals("1"))
						shortSoundWin.start();
				}
				
    			// Item 27 is fetched as a column map and recorded as used; the same id is passed
    			// as text to the village history below, so both records refer to one item.
    			Map item = myojiSengoku2Data.getItem(27);
    			myojiSengoku2UserData.insertUsedItem(item);
    			TextView commentTextView = (TextView)findViewById(R.id.commentsTextView);
    			commentTextView.setText("ローマ教皇の使者から"+item.get("item_name")+"をもらいました！");
    			nextButton.setText("OK");
    			// The share button is shown and given its listener only once the reward has been
    			// granted.
    			findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
    			((Button)findViewById(R.id.shareButton)).setOnClickListener(shareListener);
    			myojiSengoku2UserData.insertVillageHistory("ローマ教皇の使者から"+item.get("item_name")+"をもらいました！","27");
    		}else{
    			Intent intent;
	    		intent = new Intent(RomaEnvoyActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
    		}

    		// Moving past 1 here makes every later click leave the screen.
    		scene++;
    	}
    };

	View.OnClickListener shareListener = new View.OnClickListener() { 
	  	public void onClick(View view){
	  		try {
	  			SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
	  			// The share text is the message plus the store link, sent as text/plain through
	  			// the system chooser; any failure is only printed to the log.
	  			String shareText = "【戦国村を作ろう2】ローマ教皇から使者がやってきました #戦国村2" + " " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";
		  		ShareCompat.IntentBuilder sharerBuilder = ShareCompat.IntentBuilder.from(RomaEnvoyActivity.this);
		  		sharerBuilder.setChooserTitle("共有");
		  		sharerBuilder.setSubject("【戦国村を作ろう2】ローマ教皇から使者がやってきました #戦国村2");
		  		sharerBuilder.setText(shareText);
		  		sharerBuilder.setType("text/plain");
		  		sharerBuilder.startChooser();
	  		}catch (Exception e) {
	  			e.printStackTrace();
	  		}
	  	}
	};
    
    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onDestroy(){
        // Releasing frees the native player, and nulling the field keeps later code from touching
        // a released instance.
        if (shortSoundWin != null){
            shortSoundWin.release();
            shortSoundWin = null;
        }
        super.onDestroy();
    }
    
}
