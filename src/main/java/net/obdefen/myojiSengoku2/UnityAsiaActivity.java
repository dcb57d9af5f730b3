/*
 * Raises the player's stored office rank to at least 300 and records the appointment in the user
 * history, then plays the bundled "unity_asia" video and moves on to VillageActivity when it ends.
 * The rank update and both history inserts run in onCreate, before the video starts. The prepared
 * listener mutes the video when the "music" preference is "0". The completion listener then starts
 * VillageActivity and closes this screen.
 */
package net.obdefen.myojiSengoku2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;


public class UnityAsiaActivity extends TemplateActivity {

	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.unity_asia);

		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
		myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();

		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
		myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

		int officeRank = settings.getInt("officeRank", 0);
		String officeName = myojiSengoku2Data.getByRank(officeRank);

		// 官位が300未満なら300に任命する
		if (settings.getInt("officeRank", 0) < 300) {
			editor.putInt("officeRank", 300);
			// commit writes synchronously, so the new rank is saved before the history rows are
			// added.
			editor.commit();

			officeName = myojiSengoku2Data.getByRank(300);
			myojiSengoku2UserData.insertOfficeRankHistory(officeName, 300);

			myojiSengoku2UserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");
		}


		final VideoView videoView = (VideoView)findViewById(R.id.videoView);

		// BGM処理
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		final String music = prefs.getString("music", "1");

		Uri uri= Uri.parse("android.resource://"+getPackageName()+"/raw/unity_asia");
		videoView.setVideoURI(uri);
		// Playback starts only once the player is prepared, so the mute can be applied to that
		// MediaPlayer before any sound plays.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

			@Override
			public void onPrepared(MediaPlayer mp) {
				if (music.equals("0")) {
					mp.setVolume(0, 0);
				}
				videoView.start();
			}

		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
	            Intent intent = new Intent(UnityAsiaActivity.this, VillageActivity.class);
	            startActivity(intent);
	            // Finishing removes this screen from the back stack, so going back from the
	            // village does not replay the video or repeat the rank check.
	            finish();
			}
		});
	}

}
