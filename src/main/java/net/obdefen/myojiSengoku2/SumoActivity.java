/*
 * Runs the sumo event. On creation it sums current satisfaction from buildings and items,
 * registers item 917 as used, and for non-premium users starts loading an interstitial ad. The
 * first press of the next button plays a sound, logs history and recounts satisfaction. When the
 * hundreds level has changed, it shows a dialog, saves the level and may award a random item. The
 * second press stores the event time, returns to the village screen and shows the ad if it has
 * loaded.
 */
package net.obdefen.myojiSengoku2;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.mediation.nend.NendAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Map;

import net.obdefen.util.widget.MyDialogFragment;

/**
 * 相撲イベント
 */
public class SumoActivity extends TemplateGameMainActivity{

    MyojiSengoku2Data myojiSengoku2Data;
    SQLiteDatabase myojiSengoku2DataDb;
    MyojiSengoku2UserData myojiSengoku2UserData;
    SQLiteDatabase myojiSengoku2UserDataDb;
    MediaPlayer shortSoundWin;
    private InterstitialAd interstitial;

    /**
     * 1 until the first next press, then raised after every press; any other value takes the
     * leave-screen branch.
     */
    int scene = 1;
    /**
     * Pre-event satisfaction total, compared with a fresh count on the first press.
     */
    int satisfaction = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sumo);

        //イベント処理
        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);

        scene = 1;

        //マスタデータベース情報取得
        myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
        myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
        //ユーザーデータデータベース情報取得
        myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());
        myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

        //音声ファイル
        shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

        // アプリ共通情報の呼び出し
        SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

        TextView comments = (TextView)findViewById(R.id.commentsTextView);
        comments.setText(settings.getString("myoji", "") + "さま、良い取組ですな。村人たちも楽しんでいるようです。");

        // イベント前の満足度取得
        satisfaction = satisfaction + myojiSengoku2UserData.getSatisfactionBuildings();
        satisfaction = satisfaction + myojiSengoku2UserData.getSatisfactionItem();

        // 使用済みアイテムとして登録
        Map rouralItem = myojiSengoku2Data.getItem(917);
        myojiSengoku2UserData.insertUsedItem(rouralItem);

        // The ad is requested only when the application's isPremium flag is exactly "0"; otherwise
        // interstitial stays null and nothing is shown on leaving.
        if (((MyojiSengoku2Application) getApplication()).isPremium.equals("0")) {
            //インタースティシャル広告
            loadInterstitial();
        }
    }

    /**
     * 次へボタン配置処理
     */
    View.OnClickListener nextListener = new View.OnClickListener(){
        public void onClick(View v) {

            Button nextButton = (Button) findViewById(R.id.nextButton);

            if (scene == 1){

                // The sound plays only if the player was created and the music setting is "1",
                // with "1" as the default when unset.
                if (shortSoundWin != null && settings.getString("music", "1").equals("1")) {
                    shortSoundWin.start();
                }

                TextView comments = (TextView)findViewById(R.id.commentsTextView);
                comments.setText("相撲により、村人の満足度が上がりました");
                nextButton.setText("OK");

                Button shareButton = (Button) findViewById(R.id.shareButton);
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(shareListener);

                //村の歴史
                myojiSengoku2UserData.insertVillageHistory("村で相撲が行われました", "27");

                //イベント後の満足度を取得
                int afterSatisfaction = 0;
                afterSatisfaction = afterSatisfaction + myojiSengoku2UserData.getSatisfactionBuildings();
                afterSatisfaction = afterSatisfaction + myojiSengoku2UserData.getSatisfactionItem();

                //満足度レベルを取得
                int beforeSatisfactionLevel = satisfaction / 100;
                int afterSatisfactionLevel = afterSatisfaction / 100;

                //満足度レベルが変化しているかチェック
                if (beforeSatisfactionLevel != afterSatisfactionLevel){

                    SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                    // An item is awarded when the new level is a multiple of 3 above the stored
                    // satisfactionLevel, or is at least 3 above the old level. For example, 250 to
                    // 310 gives levels 2 to 3, and with a stored level under 3 that awards an
                    // item. 150 to 420 gives 1 to 4, which also awards one. Any other change of
                    // level takes the plain dialog.
                    SharedPreferences.Editor editor = settings.edit();

                    //未到達の3の倍数レベルに達したか、3レベル以上上がったか
                    if ((afterSatisfactionLevel % 3 == 0 && afterSatisfactionLevel > settings.getInt("satisfactionLevel", 0))
                            || (satisfaction / 100) <= afterSatisfactionLevel - 3){

                        //アイテムプレゼント（17～24からランダム）
                        Map item = myojiSengoku2Data.getItem(17 + (int) (Math.random() * 8));
                        // The id is 17 plus a whole number from 0 to 7, because Math.random is
                        // below 1 and the cast truncates, so the item is always one of ids 17 to
                        // 24.
                        myojiSengoku2UserData.insertItem(item);

                        //機能ダイアログ
                        final Dialog errorDialog = new Dialog(SumoActivity.this);
                        errorDialog.setContentView(R.layout.result_dialog);
                        errorDialog.setTitle("満足度");

                        TextView titleTextView = (TextView)errorDialog.findViewById(R.id.titleTextView);
                        titleTextView.setText("");
                        TextView messageTextView = (TextView)errorDialog.findViewById(R.id.messageTextView);
                        messageTextView.setText("村人の満足度レベルが" + afterSatisfactionLevel + "に上がり、" + item.get("item_name") + "を手に入れました！");

                        //アイテムの画像も表示
                        try {
                            // Kinds 2 and 3 share one folder. A kind outside 1 to 6 leaves the
                            // prefix empty, so the image is looked up at the asset root.
                            String subDrectory = "";
                            if (item.get("item_kind").toString().equals("1")) {
                                subDrectory = "item/1/";
                            }else if (item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")){
                                subDrectory = "item/2/";
                            }else if (item.get("item_kind").toString().equals("4")){
                                subDrectory = "item/4/";
                            }else if (item.get("item_kind").toString().equals("5")){
                                subDrectory = "item/5/";
                            }else if (item.get("item_kind").toString().equals("6")){
                                subDrectory = "item/6/";
                            }

                            AssetManager assetManager = getResources().getAssets();
                            // Any failure opening or decoding the image is swallowed by the empty
                            // catch, so the dialog still shows, just without a picture.
                            InputStream inputStream = assetManager.open(subDrectory + item.get("item_image").toString());
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            SoftReference bitmapRef = new SoftReference(bitmap);

                            ImageView imageView = (ImageView)errorDialog.findViewById(R.id.imageView);
                            imageView.setImageBitmap((Bitmap) bitmapRef.get());

                            inputStream.close();

                        }catch (Exception e){}


                        Button okButton = (Button)errorDialog.findViewById(R.id.okButton);
                        //ボタンリスナー
                        okButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                errorDialog.dismiss();
                            }
                        });

                        //背景を透明化
                        errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        //ダイアログを表示する
                        errorDialog.show();

                        //満足度Lvの保存
                        editor.putInt("satisfactionLevel", afterSatisfactionLevel);
                        // The reached level is saved before the history entry. Later events
                        // compare against it, so the same multiple of 3 does not award twice.
                        editor.commit();

                        //村の歴史
                        myojiSengoku2UserData.insertVillageHistory("村人の満足度レベルが" + afterSatisfactionLevel + "に上がり、" + item.get("item_name") + "を手に入れました！", "20");

                    }else{

                        //機能ダイアログボックス
                        new MyDialogFragment.Builder(SumoActivity.this)
                                .title("満足度")
                                .message("村人の満足度レベルが" + afterSatisfactionLevel + "に上がりました！")
                                .requestCode(100)
                                .positive("OK")
                                .show();

                        //満足度Lvの保存
                        editor.putInt("satisfactionLevel", afterSatisfactionLevel);
                        // The level is saved in this branch too, raising the bar for the
                        // multiple-of-3 check in later events.
                        editor.commit();

                        //村の歴史
                        myojiSengoku2UserData.insertVillageHistory("村人の満足度レベルが" + afterSatisfactionLevel + "に上がりました！", "20");
                    }
                }

            }else{
                SumoActivity activity = SumoActivity.this;
                // Records when this event ended, using the editor this class inherits, before the
                // village screen is started.
                editor.putLong("lastEventTime", System.currentTimeMillis());
                editor.commit();
                Intent intent = new Intent(SumoActivity.this, VillageActivity.class);
                startActivity(intent);
                finish();

                // The ad is shown after finish; showInterstitial shows it only if loading has
                // already completed.
                if (interstitial != null) {
                    //インタースティシャル広告
                    showInterstitial();
                }
            }

            scene++;
        }
    };

    /**
     * 共有処理
     */
    View.OnClickListener shareListener = new View.OnClickListener(){
        public void onClick(View v) {
            try {

                // アプリ共通情報の呼び出し
                SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

                // 引数の設定
                String subject =
                        "【戦国村を作ろう2】" +
                                settings.getString("myoji", "") +
                                "村で相撲が行われました #戦国村2";
                String text = subject +
                        " https://play.google.com/store/apps/details?id=" +
                        "net.obdefen.myojiSengoku2";
                // 共有画面の呼び出し
                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(SumoActivity.this);
                builder.setChooserTitle("共有");
                builder.setSubject(subject);
                builder.setText(text);
                builder.setType("text/plain");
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

    /**
     * Requests a Nend video-type interstitial through the mediation extras bundle. Loading is
     * asynchronous, so isLoaded may still be false when the player leaves.
     */
    public void loadInterstitial() {
        //インタースティシャル広告
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        Bundle extras = new Bundle();
        extras.putSerializable("key_interstitial_type", NendAdapter.InterstitialType.TYPE_VIDEO);
        adRequestBuilder.addNetworkExtrasBundle(NendAdapter.class, extras);
        AdRequest adRequest = adRequestBuilder.build();

        interstitial.loadAd(adRequest);
    }

    public void showInterstitial(){
        // An ad that has not finished loading is skipped silently rather than waited for.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    public void onStop(){
        super.onStop();

    }

    @Override
    public void onDestroy(){
        // Releases the sound player and clears the reference, so the null check before start
        // covers a released player.
        if (shortSoundWin != null) {
            shortSoundWin.release();
            shortSoundWin = null;
        }
        super.onDestroy();
    }
}
