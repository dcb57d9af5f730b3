/*
 * Runs the Nanban visitor event. On creation it greets the player by the surname stored in shared
 * preferences and adds the gift item to the user data store. The next button then steps a scene
 * counter. The first press shows the received-item message, reveals the share button and logs a
 * village history entry. The second press opens the village screen and finishes this one.
 */
package net.obdefen.myojiSengoku2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;

/**
 * 南蛮人来訪イベント
 */
public class SouthSeaActivity extends TemplateGameMainActivity{

    MyojiSengoku2Data myojiSengoku2Data;
    SQLiteDatabase myojiSengoku2DataDb;
    MyojiSengoku2UserData myojiSengoku2UserData;
    SQLiteDatabase myojiSengoku2UserDataDb;
    String myoji;
    /**
     * Step counter for the next button: it is 1 before the first press and is raised after every
     * press, so any value other than 1 takes the leave-screen branch.
     */
    int scene;
    int rank;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.south_sea);

        //イベント処理
        scene = 1;
        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);

        //マスタデータベース情報取得
        myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
        myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
        //ユーザーデータデータベース情報取得
        myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
        myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();
        // アプリ共通情報の呼び出し
        SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

        TextView comments = (TextView)findViewById(R.id.commentsTextView);
        // With no stored surname the default is an empty string, so the greeting still reads as a
        // sentence, just without a name.
        comments.setText("ココガ" + settings.getString("myoji", "") + "村ナノデスネー" + " " +
                "イイトコロデスカラ、イイモノヲアゲマショウ");

        //アイテムプレゼント(火縄銃)
        Map item = myojiSengoku2Data.getItem(236);
        // The gift is stored as soon as the screen is created, before any button press, so leaving
        // without pressing next still keeps the item.
        myojiSengoku2UserData.insertItem(item);

    }

    /**
     * 次へボタン配置処理
     */
    View.OnClickListener nextListener = new View.OnClickListener(){
        public void onClick(View v) {

            Button nextButton = (Button) findViewById(R.id.nextButton);

            // Only the first press changes the text and writes history, so the history entry is
            // added once per pass through the scenes.
            if (scene == 1){

                TextView comments = (TextView)findViewById(R.id.commentsTextView);
                comments.setText("南蛮人から火縄銃をもらいました");
                nextButton.setText("OK");

                Button shareButton = (Button) findViewById(R.id.shareButton);
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(shareListener);

                //村の歴史
                myojiSengoku2UserData.insertVillageHistory("村に南蛮人がやってきました", "28");

            }else{
                SouthSeaActivity activity = SouthSeaActivity.this;
                Intent intent = new Intent(SouthSeaActivity.this, VillageActivity.class);
                startActivity(intent);
                finish();
            }

            // Incremented after either branch, so the first press moves the counter to 2 and the
            // next press leaves the screen.
            scene++;
        }
    };

    /**
     * 共有処理
     */
    View.OnClickListener shareListener = new View.OnClickListener(){
        public void onClick(View v) {
            try {
                // 引数の設定
                String subject =
                        "【戦国村を作ろう2】" +
                                settings.getString("myoji", "") +
                                "村に南蛮人がやってきました #戦国村2";
                // The shared text is the subject plus the store page address, so the subject
                // appears in both the subject and body fields.
                String text = subject +
                        " https://play.google.com/store/apps/details?id=" +
                        "net.obdefen.myojiSengoku2";
                // 共有画面の呼び出し
                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(SouthSeaActivity.this);
                builder.setChooserTitle("共有");
                builder.setSubject(subject);
                builder.setText(text);
                builder.setType("text/plain");
                // Any exception while building or starting the chooser is only printed, leaving
                // the event screen as it was.
                builder.startChooser();
            } catch (Exception e) {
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
}
