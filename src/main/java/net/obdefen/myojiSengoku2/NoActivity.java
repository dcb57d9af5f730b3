/*
 * Runs a one-off village event screen. On creation it takes a baseline satisfaction total and then
 * inserts a used item whose effect is scaled by a building count. A two-step Next button drives
 * the rest of the event. The first press plays a sound, shows the result text and a share button,
 * and logs village history; it also compares satisfaction levels (hundreds of points) from before
 * and after, which advances missions and may grant a random item. The second press saves the event
 * time and returns to VillageActivity.
 */
package net.obdefen.myojiSengoku2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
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

public class NoActivity extends TemplateGameMainActivity {
    MyojiSengoku2Data myojiSengoku2Data;
    SQLiteDatabase myojiSengoku2DataDb;
    MyojiSengoku2UserData myojiSengoku2UserData;
    SQLiteDatabase myojiSengoku2UserDataDb;
    /**
     * Created in onCreate, started on the first Next press, then released and set to null in
     * onDestroy so later null checks skip it.
     */
    MediaPlayer shortSoundWin;

    int rank;
    /**
     * Step counter for nextListener: 1 shows the result, and any later value leaves the screen. It
     * is set to 1 in onCreate and incremented after each press.
     */
    int scene;
    /**
     * Satisfaction total read in onCreate; the first Next press compares it with a freshly read
     * total to detect a level change.
     */
    int satisfaction = 0;
    String myoji;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no);
        scene = 1;

        Button nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);

        myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, this.getResources().getAssets());
        myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
        myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, this.getResources().getAssets());
        myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

        shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

        SharedPreferences saveData = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

        TextView commentTextView = (TextView)findViewById(R.id.commentsTextView);
        commentTextView.setText("人間五十年、下天のうちをくらぶれば、夢幻の如くなり・・・\n一度生をうけ、滅せぬもののあるべきか・・・");

        // The baseline is summed before insertUsedItem below, so the click handler compares totals
        // from before and after that insert.
        satisfaction += myojiSengoku2UserData.getSatisfactionBuildings();
        satisfaction += myojiSengoku2UserData.getSatisfactionItem();

        Map itemInfo = myojiSengoku2Data.getItem(911);
        double effectPercent = Double.parseDouble(itemInfo.get("item_effect_percent").toString());
        int buildingCount = myojiSengoku2UserData.getBuildingCount(675);
        // The effect scales with the building count and is truncated to int. For example, 1.5 with
        // 3 buildings stores 4 (4.5 truncated), and zero buildings store 0.
        itemInfo.put("item_effect_percent", (int)(effectPercent * buildingCount));
        myojiSengoku2UserData.insertUsedItem(itemInfo);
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
        // MediaPlayer.create returns null when the sound can't be prepared, so the check also
        // covers a failed create.
        if (shortSoundWin != null) {
            shortSoundWin.release();
            shortSoundWin = null;
        }
        super.onDestroy();
    }

    View.OnClickListener nextListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            Button nextButton = (Button) findViewById(R.id.nextButton);

            if(scene == 1) {
                // The sound plays only when the "music" setting is "1", which is also the default
                // when the key is missing.
                if(shortSoundWin != null && settings.getString("music", "1").equals("1")) shortSoundWin.start();
                TextView commentTextView = (TextView)findViewById(R.id.commentsTextView);
                commentTextView.setText("能会により、村人の満足度が上がりました");
                nextButton.setText("OK");
                findViewById(R.id.shareButton).setVisibility(View.VISIBLE);
                ((Button)findViewById(R.id.shareButton)).setOnClickListener(shareListener);

                myojiSengoku2UserData.insertVillageHistory("村で能会が開かれました", "27");

                int newSatisfaction = myojiSengoku2UserData.getSatisfactionBuildings() + 0 + myojiSengoku2UserData.getSatisfactionItem();
                // Levels are integer hundreds: 250 is level 2 and 310 is level 3. This block runs
                // only when the level changes, not on every gain.
                if((satisfaction / 100) != (newSatisfaction / 100)){
                    SharedPreferences saveData = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = saveData.edit();

                    // One mission update runs per level gained. Going from 250 to 520 runs i = 2,
                    // 3, 4, which is three calls; a lower new level runs none.
                    for(int i = satisfaction / 100; i < newSatisfaction / 100; i++){
                        myojiSengoku2UserData.updateMission(10);
                    }

                    // && binds before ||, so there are two ways to get a reward. Either the new
                    // level is a multiple of 3 and above the saved satisfactionLevel, or the level
                    // jumped by three or more at once. Saved 2, old 2, new 3 passes the first
                    // test; old 1, new 4 passes the second.
                    if((((int)newSatisfaction/100) % 3) == 0 && (int)newSatisfaction/100 > saveData.getInt("satisfactionLevel", 0) || (int)(satisfaction/100) <= ((int)newSatisfaction/100)-3){
                        // 6 * Math.random() lies in [0, 6), so the cast picks an item id from 17
                        // to 22 inclusive.
                        Map randomItem = myojiSengoku2Data.getItem((int)(6 * Math.random()) + 17);
                        myojiSengoku2UserData.insertItem(randomItem);

                        final Dialog resultDialog = new Dialog(NoActivity.this);
                        resultDialog.setContentView(R.layout.result_dialog);
                        resultDialog.setTitle("満足度");
                        ((TextView)resultDialog.findViewById(R.id.titleTextView)).setText("");
                        ((TextView)resultDialog.findViewById(R.id.messageTextView)).setText("村人の満足度レベルが" + ((int)newSatisfaction/100) + "に上がり、" + randomItem.get("item_name") + "を手に入れました！");

                        // Any failure while choosing or loading the image is caught, so the dialog
                        // still shows, only without a picture.
                        try{
                            ImageView imageView = (ImageView) resultDialog.findViewById(R.id.imageView);
                            String filesDirPath = "";
                            // Kinds 2 and 3 share one folder. A kind outside 1 to 5 leaves the
                            // folder empty, so the image is looked up directly under the files
                            // directory.
                            if (randomItem.get("item_kind").toString().equals("1")) {
                                filesDirPath = "/item/1/";
                            } else if (randomItem.get("item_kind").toString().equals("2") || randomItem.get("item_kind").toString().equals("3")) {
                                filesDirPath = "/item/2/";
                            } else if (randomItem.get("item_kind").toString().equals("4")) {
                                filesDirPath = "/item/4/";
                            } else if (randomItem.get("item_kind").toString().equals("5")) {
                                filesDirPath = "/item/5/";
                            }

                            String filePath = getFilesDir() + filesDirPath + randomItem.get("item_image").toString();
                            File file = new File(filePath);

                            if (randomItem.get("item_kind").toString().equals("4")) {
                                // Kind 4 uses a suffixed image in the same folder: "sword.png"
                                // becomes "sword_1.png".
                                filePath = getFilesDir() + filesDirPath + randomItem.get("item_image").toString().replace(".png", "_1.png");
                                file = new File(filePath);
                            }
                            Picasso.with(NoActivity.this).load(file).fit().centerInside().into(imageView);
                        }catch (Exception e){
                        }

                        resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                resultDialog.dismiss();
                            }
                        });
                        // Color 0 is fully transparent, which removes the default dialog
                        // background behind the custom layout.
                        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        resultDialog.show();

                        // The saved level is what the multiple-of-3 test compares against on later
                        // events, so both branches write it.
                        editor.putInt("satisfactionLevel", ((int)newSatisfaction/100));
                        editor.commit();

                        myojiSengoku2UserData.insertVillageHistory("村人の満足度レベルが" + ((int)newSatisfaction/100) + "に上がり、" + randomItem.get("item_name") + "を手に入れました！", "20");
                    }else {
                        new AlertDialog.Builder(new ContextThemeWrapper(NoActivity.this, R.style.MyDialogTheme))
                                .setTitle("満足度")
                                .setMessage("村人の満足度レベルが" + ((int) newSatisfaction/100) + "に上がりました！")
                                .setNegativeButton("OK", null)
                                .show().setCanceledOnTouchOutside(false);

                        editor.putInt("satisfactionLevel", ((int)newSatisfaction/100));
                        editor.commit();

                        myojiSengoku2UserData.insertVillageHistory("村人の満足度レベルが" + ((int)newSatisfaction/100) + "に上がりました！", "20");
                    }
                }
            }else {
                SharedPreferences saveData = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = saveData.edit();
                // Records in epoch milliseconds when this event finished; finish() then ends this
                // screen so Back does not return to it.
                editor.putLong("lastEventTime", System.currentTimeMillis());
                editor.commit();

                Intent intent = new Intent(NoActivity.this, VillageActivity.class);
                startActivity(intent);
                finish();
            }
            // Runs after either branch, so scene is 2 once the first press is handled.
            scene++;
        }
    };

    View.OnClickListener shareListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            try{
                SharedPreferences saveData = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

                // The saved "myoji" value goes into the text, or nothing if none is saved; the
                // store link is added after a space.
                String shareText = "【戦国村を作ろう2】" + saveData.getString("myoji", "") + "村で能会が開かれました。 #戦国村2";
                String shareUrl = shareText + " " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengoku2";

                ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(NoActivity.this);
                intentBuilder.setChooserTitle("共有");
                intentBuilder.setSubject(shareText);
                intentBuilder.setText(shareUrl);
                intentBuilder.setType("text/plain");
                // Opens the system chooser with a plain-text intent; any failure is only logged.
                intentBuilder.startChooser();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };
}
