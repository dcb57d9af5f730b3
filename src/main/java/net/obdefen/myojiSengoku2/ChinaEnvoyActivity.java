/*
 * An event screen in which an envoy hands the player an item. onCreate restores the scene counter,
 * opens the databases, loads a sound effect and greets the player by the surname saved in
 * preferences. The first click on next plays the sound if music is enabled and adds item 26 to the
 * user's items. It also records the event in the village history and reveals a share button. Any
 * later click opens VillageActivity and closes this screen.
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

public class ChinaEnvoyActivity extends TemplateGameMainActivity{
    SQLiteDatabase myojiSengoku2DataDb, myojiSengoku2UserDataDb;
    MyojiSengoku2Data myojiSengoku2Data;
    MyojiSengoku2UserData myojiSengoku2UserData;
    /**
     * Released and set to null in onDestroy, and checked for null before each use, since
     * MediaPlayer.create returns null when it fails.
     */
    MediaPlayer shortSoundWin;
    /**
     * 1 means the item has not been given yet; each click on next adds one.
     */
    int scene = 1;
    int satisfaction = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.china_envoy);
        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);

        // Restoring the counter keeps a recreated screen from granting the item a second time on
        // the next click.
        scene = savedInstanceState != null ? savedInstanceState.getInt("scene", 1) : 1;
        myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, this.getResources().getAssets());
        myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
        myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, this.getResources().getAssets());
        myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

        // イベント用音声読み込み
        shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

        // 自分の名字を取得
        SharedPreferences pref = this.getSharedPreferences(this.getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

        TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
        // The surname comes from the "myoji" preference and is empty if none was saved.
        commentsTextView.setText("よく我々明の侵略を防いだな。" + pref.getString("myoji", "") + "を日本国王と認め貿易をしてやろう。次はぜひ、明帝国へ攻め込んで来るがよい、ハハハ");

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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("scene", scene);
    }

    @Override
    protected void onDestroy() {
        // Releasing frees the player's native resources; setting it to null stops the click
        // handler from using it afterwards.
        if (shortSoundWin != null) {
            shortSoundWin.release();
            shortSoundWin = null;
        }
        super.onDestroy();
    }

    View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SharedPreferences pref = getSharedPreferences(
                        getText(R.string.prefs_name).toString(),
                        Activity.MODE_PRIVATE);
                String shareText = "【戦国村を作ろう2】明から使者がやってきました #戦国村2" + " "
                        + "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";
                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(ChinaEnvoyActivity.this);
                builder.setChooserTitle("共有");
                builder.setSubject("【戦国村を作ろう2】明から使者がやってきました #戦国村2");
                builder.setText(shareText);
                builder.setType("text/plain");
                // Any exception while building or starting the chooser is printed, and the screen
                // stays as it is.
                builder.startChooser();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

	View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			TextView commentsTextView = null;
            Button nextButton = (Button) findViewById(R.id.nextButton);
            if (scene == 1) {
                // 効果音
                if (shortSoundWin != null) {
                    // サウンド再生
                    if (settings.getString("music", "1").equals("1")){
                        shortSoundWin.start();
                    }
                }

                // The returned map supplies item_name for the messages below and is the record
                // added to the user's items.
                Map map = myojiSengoku2Data.getItem(26);
                // 所持品への追加
                myojiSengoku2UserData.insertUsedItem(map);
                commentsTextView = (TextView) findViewById(R.id.commentsTextView);
                commentsTextView.setText("明の使者から" + map.get("item_name") + "をもらいました！");
                nextButton.setText("OK");
                // シェアボタン表示
                findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
                Button shareButton = (Button) findViewById(R.id.shareButton);
                shareButton.setOnClickListener(shareListener);

                // The history entry repeats the on-screen message and is tagged "27".
                myojiSengoku2UserData.insertVillageHistory("明の使者から" + map.get("item_name") + "をもらいました！", "27");


            } else {
                // イベント終了遷移
                Intent intent = new Intent(ChinaEnvoyActivity.this, VillageActivity.class);
                startActivity(intent);
                finish();
            }
            // Runs after both branches, so the first click moves scene to 2 and every later click
            // takes the exit branch.
            scene++;
        }
	};
}
