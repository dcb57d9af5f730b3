/*
 * Plays the bundled ending video and then returns to the village screen. Before playback, onCreate
 * opens the master and user data helpers and raises the stored office rank to at least 301. When
 * it does raise the rank, it records the appointment in the office history and in the village
 * event log. The prepared callback mutes the player according to the music preference, and the
 * completion callback starts VillageActivity and finishes this activity.
 */
package net.obdefen.myojiSengoku2;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

public class EndingActivity extends TemplateActivity {
    //MyojiSengoku2Data取得用
    MyojiSengoku2Data        myojiSengoku2Data;
    SQLiteDatabase           myojiSengoku2DataDb;
    MyojiSengoku2UserData    myojiSengoku2UserData;
    SQLiteDatabase           myojiSengoku2UserDataDb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ending);
        
        //MyojiSengoku2Dataインスタンス取得
        myojiSengoku2Data = MyojiSengoku2Data.getInstance(
                this,
                getResources().getAssets()
        );
        myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
        //MyojiSengoku2UserDataインスタンス取得
        myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(
                this,
                getResources().getAssets()
        );
        myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

        //現在の役職取得
        int officeRank = settings.getInt("officeRank", 0);
        myojiSengoku2Data.getByRank(officeRank);
        
        //役職ランクが301未満の場合は301に引き上げ、任命され履歴・事件簿に追加
        if (settings.getInt("officeRank", 0) < 301) {
            final int office_rank_new = 301; //新しい役職
            //役職ランクを書き換える
            editor.putInt("officeRank", office_rank_new);
            // commit writes synchronously, so the new rank is stored before the history rows are
            // added.
            editor.commit();
            //新たな役職取得
            String office_new = myojiSengoku2Data.getByRank(office_rank_new);
            
            //任命され履歴
            myojiSengoku2UserData.insertOfficeRankHistory(office_new, office_rank_new);
            myojiSengoku2UserData.insertVillageHistory(
                "「" + office_new + "」に任命されました！",
                "13" //役職任命
                );
        }

        //ボリューム調整
        VideoView video = (VideoView)findViewById(R.id.videoView);
        // Reads the music flag from the app's private preferences named by prefs_name; with no
        // saved value it is "1".
        String useMusic = getSharedPreferences(
            getText(R.string.prefs_name).toString(),
            Activity.MODE_PRIVATE
        ).getString("music", "1");
        
//再生したい動画のURIを設定
video.setVideoURI(Uri.parse("android.resource://" + 
getPackageName() + "/raw/ending"));
//準備完了を表すコールバック処理
video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	public void onPrepared(MediaPlayer mp) {
		// Only the value "0" mutes; the default "1" and any other value leave the volume
		// unchanged. The player exists only from here on.
		if (useMusic.equals("0")) {
			mp.setVolume(0, 0);
		}
		// 動画の再生を始める
		video.start();
	}
});
//再生完了を表すコールバック処理
video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	public void onCompletion(MediaPlayer mp) {
		// 動画再生が終了したら村へ戻る
		Intent intent = new Intent(EndingActivity.this, VillageActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the village does not
        // return to the ending.
        EndingActivity.this.finish();
	}
});
    }
}
