/*
 * Runs a two-step scene in which a Jesuit missionary arrives in the village. The first press of
 * the next button replaces the greeting with a notice that a Nanban temple can now be built. It
 * also shows a share button and records the arrival in the village history. The second press opens
 * VillageActivity, passing the item data of that building as the purchaseBuilding extra, and
 * closes this screen.
 */
package net.obdefen.myojiSengoku2;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/** 
 * イエズス会伝道師到来 
 *  
 */  
public class MissionaryActivity extends TemplateGameMainActivity {
	
	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;

	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;

	
	String myoji;
	int rank;
	
	/**
	 * Counts presses of the next button. It is 1 while the greeting shows and 2 once the building
	 * notice and share button are up; the click handler branches on it and increments it after
	 * every press.
	 */
	int scene;

	/** 
	 * Called when the activity is first created.
	 */ 
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.missionary); 

		scene = 1;
		
		Button nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
		
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
		myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
		
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
		myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();
		
		getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
		
		TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
		commentsTextView.setText("イエズス会カラキマシタ、フランシスコデス。コノムラノミナサンニモ、デウス様のオシエヲヒロメタイデス。");
	}
	
	View.OnClickListener nextListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Button nextButton = (Button) findViewById(R.id.nextButton);
			
			if (scene == 1) {
				TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
				commentsTextView.setText("村に南蛮寺を建てられるようになりました。\n" +
						"「OK」を押すと村画面に戻りますので、建てる場所を選んでください。");
				
				nextButton.setText("OK");

				findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
				Button shareButton = (Button) findViewById(R.id.shareButton);
				shareButton.setOnClickListener(shareListener);				
				
				// Written only on the first press, so each visit to this screen adds a single
				// history entry.
				myojiSengoku2UserData.insertVillageHistory("村に宣教師がやってきました", "26");
			}
			else {
				Map purchaseBuildingItem = myojiSengoku2Data.getItem(693);

				// Copied into a HashMap because putExtra needs a Serializable value and the Map
				// interface type does not promise one; the village screen receives it under the
				// key purchaseBuilding.
				HashMap<String, Object> putExtrasPurchaseBuildingItem = new HashMap<>(purchaseBuildingItem);
				
				Intent villageIntent = new Intent(MissionaryActivity.this, VillageActivity.class);
				villageIntent.putExtra("purchaseBuilding", putExtrasPurchaseBuildingItem);
				startActivity(villageIntent);

				// Finishing removes this screen from the task, so backing out of the village does
				// not return here.
				finish();
			}
			
			scene ++;
		}
	};

	
	View.OnClickListener shareListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				// The surname comes from the stored myoji preference and is empty if unset; any
				// failure while building or launching the chooser is only logged.
				String shareSubject = "【戦国村を作ろう2】" + settings.getString("myoji", "") + "村に宣教師がやってきました #戦国村2";
				
				String shareText = shareSubject + " https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";
				
	            ShareCompat.IntentBuilder.from(MissionaryActivity.this)
	            .setChooserTitle("共有")
	            .setSubject(shareSubject)
	            .setText(shareText)
	            .setType("text/plain")
	            .startChooser();
        	}
        	catch (Exception e) {e.printStackTrace();}
		}
	};
	
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();	
	}


}
