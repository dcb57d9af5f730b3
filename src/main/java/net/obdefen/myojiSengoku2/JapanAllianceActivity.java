/*
 * Shows the outcome of sending an alliance envoy to the house given by the countryMap extra, then
 * records a successful alliance and any milestone reward. A single click listener runs a
 * three-step flow keyed on the next button's label: the first click rolls for success and keeps it
 * in the alliance field, the second reports the result, writes the user database and offers
 * sharing, and the third checks the combined count of controlled and allied countries. At counts
 * of 5, 15, 25, 35, 45 and 55 it raises the stored officeRank and shows a dialog, at 60 it grants
 * an item and moves on to UnityJapanActivity, and otherwise it returns to JapanActivity. The media
 * player created in onCreate is released in onDestroy.
 */
package net.obdefen.myojiSengoku2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Map;

/**
 * Both listeners are field initializers that read countryMap, which onCreate sets before any click
 * can reach them.
 */
public class JapanAllianceActivity extends TemplateGameMainActivity {

	/**
	 * Game data read here through getCountry for the player's row, getByRank for rank names and
	 * getItem for items.
	 */
	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;

	/**
	 * Plays on a confirmed alliance; it is null after onDestroy, so playback checks for null
	 * first.
	 */
	MediaPlayer shortSound;

	/**
	 * Progress store written on success (country, village history, office rank history, items) and
	 * queried for the controlled and allied counts.
	 */
	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;

	/**
	 * Country row taken from the launching intent; the keys read in this class are head_name,
	 * compatibility and country_id.
	 */
	Map countryMap;

	/**
	 * Set by the roll on the first click and read on the second; it starts false and only a
	 * successful roll sets it true.
	 */
	boolean alliance = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.japan_alliance);

		// Receive the intent
		// countryMap is read from the launching intent, also after recreation. Without it,
		// control goes back to JapanActivity and returns before any database or view setup.
		// Every later step reads countryMap.
		if (getIntent().getExtras() != null) {
			countryMap = (Map)getIntent().getExtras().getSerializable("countryMap");
		}
		if (countryMap == null) {
			Intent intent = new Intent(JapanAllianceActivity.this, JapanActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		// Initialize data
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
		myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
		myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();


		// Sound effect
		shortSound = MediaPlayer.create(this, R.raw.coin05);

		// Initialize prefs
		SharedPreferences shared = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();

		((TextView)findViewById(R.id.titleTextView)).setText(countryMap.get("head_name").toString() + "\u5bb6\u306b\u540c\u76df\u306e\u4f7f\u8005\u3092\u9001\u308a\u307e\u3057\u305f");

		((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);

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
		// Releases the player and clears the field, so the null check before playback skips a
		// player that has already been released.
		if (shortSound != null) {
			shortSound.release();
			shortSound = null;
		}
		super.onDestroy();
	}

	/**
	 * Single handler for the next button. The button's own label is the state, moving from the
	 * initial label to OK to a final label, so each click runs one of the three branches below.
	 */
	View.OnClickListener nextListener = new View.OnClickListener(){
		public void onClick(View v) {
			Button nextView = (Button)findViewById(R.id.nextButton);
			SharedPreferences shared = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

			TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);

			// The first branch runs only while the label equals this string, so the layout's
			// initial text must match it; any label other than this or OK falls through to the
			// final branch, where no roll happens.
			if(nextView.getText().equals("\u6b21\u3078")){

				// The player's country id comes from preferences with 1 as the default; both
				// compatibility values are parsed as ints, so a non-numeric value throws
				// NumberFormatException.
				int myCountryID = shared.getInt("country", 1);
				int myRank = Integer.parseInt(myojiSengoku2Data.getCountry(myCountryID).get("compatibility").toString());
				int enemyRank = Integer.parseInt(countryMap.get("compatibility").toString());
				// Only the absolute gap counts, so a target above or below the player's value by
				// the same amount gets the same odds.
				double rankDiff = (double)Math.abs(enemyRank - myRank);
				// The roll succeeds when Math.random() minus underControllArea/100 is at most
				// 10/(rankDiff+10). Example: rankDiff 10 gives a threshold of 0.5; with
				// underControllArea 20 the test becomes random <= 0.7, a 70% chance. Each unit of
				// underControllArea adds one percentage point, and once threshold plus that share
				// reaches 1, every roll succeeds.
				int underControllArea = myojiSengoku2UserData.getUnderControllCountry(1);

				// Always succeeds when the difference is 0; the chance drops as the difference grows
				if(rankDiff == 0 || (Math.random()-(double)underControllArea / 100.0 <= 1 / ((rankDiff + 10) / 10))){
					commentsTextView.setText(countryMap.get("head_name").toString() + "\u5bb6:\u9060\u3044\u3068\u3053\u308d\u3088\u304f\u304a\u3044\u3067\u304f\u3060\u3055\u3063\u305f\u3002\u4e21\u5bb6\u624b\u3092\u305f\u305a\u3055\u3048\u3001\u5171\u306b\u3053\u306e\u6226\u56fd\u4e71\u4e16\u3092\u4e57\u308a\u8d8a\u3048\u3088\u3046\u305e\uff01");
					alliance = true;
				}
				else{
					alliance = false;
					// On failure a gap of 80 or more picks a harsher message; the other text
					// inserts the player's myoji preference, empty by default. Both only change
					// the display.
					if(rankDiff >= 80){
						commentsTextView.setText(countryMap.get("head_name").toString() + "\u5bb6:\u3075\u3056\u3051\u305f\u3053\u3068\u3092\u3002\u3053\u306e\u8005\u3092\u3072\u3063\u3068\u3089\u3048\u3088\uff01");
					}
					else{
						commentsTextView.setText(countryMap.get("head_name").toString() + "\u5bb6:\u4eca\u306e\u5f53\u5bb6\u306b" + shared.getString("myoji", "") + "\u5bb6\u3068\u306e\u540c\u76df\u306f\u5fc5\u8981\u306a\u3044\u3002\u304a\u5e30\u308a\u304f\u3060\u3055\u308c\u3002");
					}
				}
				// Changing the label here is what routes the next click to the OK branch.
				nextView.setText("OK");
			}
			else if(nextView.getText().equals("OK")){
				// Alliance succeeded
				if(alliance){
					// Sound
					AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
					int mode = audioManager.getRingerMode();
					// Sound plays only when the player exists and the music preference is "1",
					// which is also its default.
					if(shortSound != null){
						if(shared.getString("music", "1").equals("1")){
							shortSound.start();
							// Listener called when playback completes
							shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
								}
							});
						}
					}
					// Success is written to the user database at this click, not at the roll, so
					// leaving before pressing OK records nothing.
					commentsTextView.setText(countryMap.get("head_name").toString() + "\u5bb6\u3068\u306e\u540c\u76df\u304c\u6210\u7acb\u3057\u307e\u3057\u305f\uff01");
					// country_id is parsed to int and stored with head_name and the fixed
					// arguments "3" and 1.
					myojiSengoku2UserData.insertCountry(Integer.parseInt(countryMap.get("country_id").toString()), countryMap.get("head_name").toString(), "3", 1);
					// The share button is made visible and given its listener only on success.
					findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
					((Button)findViewById(R.id.shareButton)).setOnClickListener(shareListener);
					// A village history entry with the same success text is added, with "22" as
					// its second argument.
					myojiSengoku2UserData.insertVillageHistory(countryMap.get("head_name").toString() + "\u5bb6\u3068\u306e\u540c\u76df\u304c\u6210\u7acb\u3057\u307e\u3057\u305f\uff01", "22");
				}
				else{
					// On failure the message depends on the target's compatibility: below 20 a
					// text naming the player's myoji, otherwise a plain failure text. Neither
					// changes stored data in this branch.
					if(Integer.parseInt(countryMap.get("compatibility").toString()) < 20){
						commentsTextView.setText("\u4f7f\u8005\u304c" + countryMap.get("head_name").toString() + "\u5bb6\u306b\u6355\u3089\u3048\u3089\u308c\u3066\u3057\u307e\u3044\u3001" + shared.getString("myoji", "") + "\u5bb6\u304c1\u4eba\u6e1b\u308a\u307e\u3057\u305f");
					}
					else{
						commentsTextView.setText(countryMap.get("head_name").toString() + "\u5bb6\u3068\u306e\u540c\u76df\u306b\u5931\u6557\u3057\u307e\u3057\u305f");
					}
				}
				// The final label sends the next click to the milestone check.
				nextView.setText("\u623b\u308b");
			}
			else{
				// Milestones compare for equality, so they fire only when the combined count is
				// exactly 5, 15, 25, 35, 45, 55 or 60; a count of 6, for example, goes straight
				// back to JapanActivity. This branch runs after a failed alliance too, so a count
				// already at a milestone shows its dialog again.
				int allController = myojiSengoku2UserData.getUnderControllCountry(1) + myojiSengoku2UserData.getAllianceCountry(1);
				// 5 countries conquered
				if(allController == 5){
					Map officeMap = myojiSengoku2Data.getItem(161);
					// The dialog shows the current rank name unless the stored officeRank is below
					// 38. In that case the rank is raised to 38, committed and logged. Example: a
					// stored 20 becomes 38, while a stored 50 stays 50.
					int myRank = shared.getInt("officeRank", 0);
					String rankName = myojiSengoku2Data.getByRank(myRank);
					if(shared.getInt("officeRank", 0) < 38){
						editor.putInt("officeRank",38);
						editor.commit();
						rankName = myojiSengoku2Data.getByRank(38);
						myojiSengoku2UserData.insertOfficeRankHistory(rankName, 38);
						myojiSengoku2UserData.insertVillageHistory("\u300c" + rankName + "\u300d\u306b\u4efb\u547d\u3055\u308c\u307e\u3057\u305f\uff01", "13");
					}

					// Back and outside touches cannot dismiss the dialog, so its OK button, which
					// finishes this activity, is the only way out.
					Dialog dialog = new Dialog(JapanAllianceActivity.this);
					dialog.setContentView(R.layout.result_dialog);
					dialog.setTitle(null);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);

					TextView titleView = (TextView)dialog.findViewById(R.id.titleTextView);
					titleView.setText("5\u30f6\u56fd\u3092\u5236\u8987\uff01");
					TextView messageView = (TextView)dialog.findViewById(R.id.messageTextView);
					messageView.setText("\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3059\u3002\u5b98\u4f4d" + rankName + "\u3092\u624b\u306b\u5165\u308c\u307e\u3057\u305f\uff01\n" +
							"\u307e\u305f\u3044\u304f\u3064\u304b\u306e\u6761\u4ef6\u3092\u30af\u30ea\u30a2\u3059\u308b\u3068\u3001\u6b21\u306e\u5730\u57df\u306b\u884c\u3051\u308b\u3088\u3046\u306b\u306a\u308a\u307e\u3059\u3002");
					ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
					// Milestone dialogs hide the image slot that the shared result_dialog layout
					// provides.
					imageView.setVisibility(View.GONE);
					
					dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(JapanAllianceActivity.this, JapanActivity.class);
							startActivity(intent);
							finish();
						}
					});
					// Clears the default window background of the dialog.
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.show();
				}
				// 15 countries conquered
				else if(allController == 15){
					// Same steps as the 5-country case, with 87 as the rank floor.
					Map officeMap = myojiSengoku2Data.getItem(161);
					int myRank = shared.getInt("officeRank", 0);
					String rankName = myojiSengoku2Data.getByRank(myRank);
					if(shared.getInt("officeRank", 0) < 87){
						editor.putInt("officeRank",87);
						editor.commit();
						rankName = myojiSengoku2Data.getByRank(87);
						myojiSengoku2UserData.insertOfficeRankHistory(rankName, 87);
						myojiSengoku2UserData.insertVillageHistory("\u300c" + rankName + "\u300d\u306b\u4efb\u547d\u3055\u308c\u307e\u3057\u305f\uff01", "13");
					}

					Dialog dialog = new Dialog(JapanAllianceActivity.this);
					dialog.setContentView(R.layout.result_dialog);
					dialog.setTitle(null);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);

					TextView titleView = (TextView)dialog.findViewById(R.id.titleTextView);
					titleView.setText("15\u30f6\u56fd\u3092\u5236\u8987\uff01");
					TextView messageView = (TextView)dialog.findViewById(R.id.messageTextView);
					messageView.setText("\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3059\u3002\u5b98\u4f4d" + rankName + "\u3092\u624b\u306b\u5165\u308c\u307e\u3057\u305f\uff01\n" +
							"\u307e\u305f\u3044\u304f\u3064\u304b\u306e\u6761\u4ef6\u3092\u30af\u30ea\u30a2\u3059\u308b\u3068\u3001\u6b21\u306e\u5730\u57df\u306b\u884c\u3051\u308b\u3088\u3046\u306b\u306a\u308a\u307e\u3059\u3002");
					ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
					imageView.setVisibility(View.GONE);
					
					dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(JapanAllianceActivity.this, JapanActivity.class);
							startActivity(intent);
							finish();
						}
					});
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.show();
				}
				// 25 countries conquered
				else if(allController == 25){
					// Same steps again, with 137 as the rank floor.
					Map officeMap = myojiSengoku2Data.getItem(161);
					int myRank = shared.getInt("officeRank", 0);
					String rankName = myojiSengoku2Data.getByRank(myRank);
					if(shared.getInt("officeRank", 0) < 137){
						editor.putInt("officeRank",137);
						editor.commit();
						rankName = myojiSengoku2Data.getByRank(137);
						myojiSengoku2UserData.insertOfficeRankHistory(rankName, 137);
						myojiSengoku2UserData.insertVillageHistory("\u300c" + rankName + "\u300d\u306b\u4efb\u547d\u3055\u308c\u307e\u3057\u305f\uff01", "13");
					}

					Dialog dialog = new Dialog(JapanAllianceActivity.this);
					dialog.setContentView(R.layout.result_dialog);
					dialog.setTitle(null);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);

					TextView titleView = (TextView)dialog.findViewById(R.id.titleTextView);
					titleView.setText("25\u30f6\u56fd\u3092\u5236\u8987\uff01");
					TextView messageView = (TextView)dialog.findViewById(R.id.messageTextView);
					messageView.setText("\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3059\u3002\u5b98\u4f4d" + rankName + "\u3092\u624b\u306b\u5165\u308c\u307e\u3057\u305f\uff01\n" +
							"\u307e\u305f\u3044\u304f\u3064\u304b\u306e\u6761\u4ef6\u3092\u30af\u30ea\u30a2\u3059\u308b\u3068\u3001\u6b21\u306e\u5730\u57df\u306b\u884c\u3051\u308b\u3088\u3046\u306b\u306a\u308a\u307e\u3059\u3002");
					ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
					imageView.setVisibility(View.GONE);
					
					dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(JapanAllianceActivity.this, JapanActivity.class);
							startActivity(intent);
							finish();
						}
					});
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.show();
				}
				// 35 countries conquered
				else if(allController == 35){
					// Same steps again, with 187 as the rank floor.
					Map officeMap = myojiSengoku2Data.getItem(161);
					int myRank = shared.getInt("officeRank", 0);
					String rankName = myojiSengoku2Data.getByRank(myRank);
					if(shared.getInt("officeRank", 0) < 187){
						editor.putInt("officeRank",187);
						editor.commit();
						rankName = myojiSengoku2Data.getByRank(187);
						myojiSengoku2UserData.insertOfficeRankHistory(rankName, 187);
						myojiSengoku2UserData.insertVillageHistory("\u300c" + rankName + "\u300d\u306b\u4efb\u547d\u3055\u308c\u307e\u3057\u305f\uff01", "13");
					}

					Dialog dialog = new Dialog(JapanAllianceActivity.this);
					dialog.setContentView(R.layout.result_dialog);
					dialog.setTitle(null);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);

					TextView titleView = (TextView)dialog.findViewById(R.id.titleTextView);
					titleView.setText("35\u30f6\u56fd\u3092\u5236\u8987\uff01");
					TextView messageView = (TextView)dialog.findViewById(R.id.messageTextView);
					messageView.setText("\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3059\u3002\u5b98\u4f4d" + rankName + "\u3092\u624b\u306b\u5165\u308c\u307e\u3057\u305f\uff01\n" +
							"\u307e\u305f\u3044\u304f\u3064\u304b\u306e\u6761\u4ef6\u3092\u30af\u30ea\u30a2\u3059\u308b\u3068\u3001\u6b21\u306e\u5730\u57df\u306b\u884c\u3051\u308b\u3088\u3046\u306b\u306a\u308a\u307e\u3059\u3002");
					ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
					imageView.setVisibility(View.GONE);
					
					dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(JapanAllianceActivity.this, JapanActivity.class);
							startActivity(intent);
							finish();
						}
					});
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.show();
				}
				// 45 countries conquered
				else if(allController == 45){
					// Same steps again, with 237 as the rank floor.
					Map officeMap = myojiSengoku2Data.getItem(161);
					int myRank = shared.getInt("officeRank", 0);
					String rankName = myojiSengoku2Data.getByRank(myRank);
					if(shared.getInt("officeRank", 0) < 237){
						editor.putInt("officeRank",237);
						editor.commit();
						rankName = myojiSengoku2Data.getByRank(237);
						myojiSengoku2UserData.insertOfficeRankHistory(rankName, 237);
						myojiSengoku2UserData.insertVillageHistory("\u300c" + rankName + "\u300d\u306b\u4efb\u547d\u3055\u308c\u307e\u3057\u305f\uff01", "13");
					}

					Dialog dialog = new Dialog(JapanAllianceActivity.this);
					dialog.setContentView(R.layout.result_dialog);
					dialog.setTitle(null);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);

					TextView titleView = (TextView)dialog.findViewById(R.id.titleTextView);
					titleView.setText("45\u30f6\u56fd\u3092\u5236\u8987\uff01");
					TextView messageView = (TextView)dialog.findViewById(R.id.messageTextView);
					messageView.setText("\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3059\u3002\u5b98\u4f4d" + rankName + "\u3092\u624b\u306b\u5165\u308c\u307e\u3057\u305f\uff01\n" +
							"\u307e\u305f\u3044\u304f\u3064\u304b\u306e\u6761\u4ef6\u3092\u30af\u30ea\u30a2\u3059\u308b\u3068\u3001\u6b21\u306e\u5730\u57df\u306b\u884c\u3051\u308b\u3088\u3046\u306b\u306a\u308a\u307e\u3059\u3002");
					ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
					imageView.setVisibility(View.GONE);
					
					dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(JapanAllianceActivity.this, JapanActivity.class);
							startActivity(intent);
							finish();
						}
					});
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.show();
				}
				// 55 countries conquered
				else if(allController == 55){
					// Same steps again, with 287 as the rank floor.
					Map officeMap = myojiSengoku2Data.getItem(161);
					int myRank = shared.getInt("officeRank", 0);
					String rankName = myojiSengoku2Data.getByRank(myRank);
					if(shared.getInt("officeRank", 0) < 287){
						editor.putInt("officeRank",287);
						editor.commit();
						rankName = myojiSengoku2Data.getByRank(287);
						myojiSengoku2UserData.insertOfficeRankHistory(rankName, 287);
						myojiSengoku2UserData.insertVillageHistory("\u300c" + rankName + "\u300d\u306b\u4efb\u547d\u3055\u308c\u307e\u3057\u305f\uff01", "13");
					}

					Dialog dialog = new Dialog(JapanAllianceActivity.this);
					dialog.setContentView(R.layout.result_dialog);
					dialog.setTitle(null);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);

					TextView titleView = (TextView)dialog.findViewById(R.id.titleTextView);
					titleView.setText("55\u30f6\u56fd\u3092\u5236\u8987\uff01");
					TextView messageView = (TextView)dialog.findViewById(R.id.messageTextView);
					messageView.setText("\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3059\u3002\u5b98\u4f4d" + rankName + "\u3092\u624b\u306b\u5165\u308c\u307e\u3057\u305f\uff01\n" +
							"\u307e\u305f\u3044\u304f\u3064\u304b\u306e\u6761\u4ef6\u3092\u30af\u30ea\u30a2\u3059\u308b\u3068\u3001\u6b21\u306e\u5730\u57df\u306b\u884c\u3051\u308b\u3088\u3046\u306b\u306a\u308a\u307e\u3059\u3002");
					ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
					imageView.setVisibility(View.GONE);
					
					dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(JapanAllianceActivity.this, JapanActivity.class);
							startActivity(intent);
							finish();
						}
					});
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.show();
				}
				// All of Japan unified
				else if(allController == 60){
					// Item 973 is read from game data and added to the user's items before the
					// dialog is built.
					Map itemMap = myojiSengoku2Data.getItem(973);

					myojiSengoku2UserData.insertItem(itemMap);

					// Unlike the milestone dialogs, this one is built with MyDialogTheme.
					Dialog dialog = new Dialog(new ContextThemeWrapper(JapanAllianceActivity.this, R.style.MyDialogTheme));
					dialog.setContentView(R.layout.result_dialog);
					dialog.setTitle(null);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);

					TextView titleView = (TextView)dialog.findViewById(R.id.titleTextView);
					titleView.setText("\u5929\u4e0b\u7d71\u4e00\uff01");
					TextView messageView = (TextView)dialog.findViewById(R.id.messageTextView);
					messageView.setText("\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3059\u3002" + itemMap.get("item_name").toString() + "\u3092\u624b\u306b\u5165\u308c\u307e\u3057\u305f\uff01");
					// Any exception while resolving or loading the image is swallowed, so the
					// dialog still appears, only without a picture.
					try {
						ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
						String dirPath = "";
						File itemFile;
						// The subfolder under the app files directory depends on item_kind: 1, 2
						// or 3 (2 and 3 share a folder), 4 or 5. Any other kind leaves dirPath
						// empty, and the image is looked up directly under the files directory.
						if (itemMap.get("item_kind").toString().equals("1")) {
							dirPath = "/item/1/";
						} else if (itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3")) {
							dirPath = "/item/2/";
						} else if (itemMap.get("item_kind").toString().equals("4")) {
							dirPath = "/item/4/";
						} else if (itemMap.get("item_kind").toString().equals("5")) {
							dirPath = "/item/5/";
						}
						itemFile = new File(getFilesDir() + dirPath + itemMap.get("item_image").toString());

						File sourceFile;
						// Kind 4 items load a variant whose name replaces ".png" with "_1.png", so
						// a.png becomes a_1.png; other kinds load the item_image file as is.
						if (itemMap.get("item_kind").toString().equals("4")) {
							sourceFile = new File(getFilesDir() + dirPath + itemMap.get("item_image").toString().replace(".png", "_1.png"));
						} else {
							sourceFile = itemFile;
						}
						// Picasso scales the file to fit the image view and keeps it centred.
						Picasso.with(JapanAllianceActivity.this).load(sourceFile).fit().centerInside().into(imageView);
					} catch (Exception e) {
					}

					// Unlike the milestones, OK here moves on to UnityJapanActivity.
					dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(JapanAllianceActivity.this, UnityJapanActivity.class);
							startActivity(intent);
							finish();
						}
					});
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.show();
				}
				else{
					// Counts that match no milestone return to JapanActivity at once.
					Intent intent = new Intent(JapanAllianceActivity.this, JapanActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}
	};

	/**
	 * Builds a plain-text message from the head name, a fixed link and a hashtag, and opens the
	 * system chooser through ShareCompat.
	 */
	View.OnClickListener shareListener = new View.OnClickListener(){
		public void onClick(View v) {
			try {
				String shareText = countryMap.get("head_name").toString() + "\u5bb6\u3068\u306e\u540c\u76df\u304c\u6210\u7acb\u3057\u307e\u3057\u305f\uff01 " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2" + " #\u6226\u56fd\u67512";

				ShareCompat.IntentBuilder.from(JapanAllianceActivity.this)
						.setChooserTitle("\u5171\u6709")
						.setSubject("\u3010\u6226\u56fd\u6751\u3092\u4f5c\u308d\u30462\u3011")
						.setText(shareText)
						.setType("text/plain")
						.startChooser();

			} catch (Exception e) {
				// Failures are only printed, so a share error leaves the screen unchanged.
				e.printStackTrace();
			}
		}
	};
}
