/*
 * Shows the famous warlords who have come to the village, read from the master data with the
 * comeFamousId stored in preferences, each with a portrait loaded from the app's assets. When the
 * result is null or empty, an information dialog says that none have come yet. The list and the
 * bottom menu are set up in every case, and row taps reach a listener that does nothing with the
 * selected row.
 */
package net.obdefen.myojiSengoku2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Map;

import net.obdefen.util.widget.MyDialogFragment;

public class FamousResidentListActivity extends TemplateGameMainActivity {
    //MyojiSengoku2Data取得用
    MyojiSengoku2Data        myojiSengoku2Data;
    SQLiteDatabase           myojiSengoku2DataDb;
    MyojiSengoku2UserData    myojiSengoku2UserData;
    SQLiteDatabase           myojiSengoku2UserDataDb;
    
    List itemList;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.famous_resident_list);
        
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
        
        SharedPreferences settings = getSharedPreferences(
            getText(R.string.prefs_name).toString(),
            Activity.MODE_PRIVATE
        );
        // Without a stored value, 0 is passed to getComeFamousExist.
        int comeFamousId = settings.getInt("comeFamousId", 0);
            
        itemList = myojiSengoku2Data.getComeFamousExist(comeFamousId);

        // A null result and an empty list both show the same notice.
        if (itemList == null || itemList.size() == 0) {
            //まだ一度も有名武将がきていない場合、その旨を表記
            new MyDialogFragment.Builder(this)
                .title("有名武将一覧")
                .message("まだ村に有名武将は来ていないようです")
                .requestCode(100)
                .positive("OK").show();
        }

        //リスト表示
        ListView listView = (ListView) findViewById(R.id.listView);
        final LayoutInflater layoutInflater
            = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        listView.setAdapter(new BaseAdapter() {
            public int getCount() {
                // One row per entry, with no paging, so the position is the index into itemList.
                return itemList.size();
            }
            public Object getItem(int position) {
                return itemList.get(position);
            }
            public long getItemId(int position) {
                return position;
            }
            // Inflates a new row for each call and fills the portrait and the full name from the
            // row's id, myoji and namae values.
            public View getView(int position, View convertView, ViewGroup parent) {
                // layoutInflaterでxmlからViewに変換
                final View view = layoutInflater.inflate(R.layout.famous_resident_list_list, null);
                // 必要なView取得
                ImageView imageView      = (ImageView)view.findViewById(R.id.imageView);
                TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
                TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
                ImageView rareImageView = (ImageView)view.findViewById(R.id.rareImageView);

                //そこに入っているデータを取得
                Map item = (Map)itemList.get(position);

                try {
                    //表示設定する
                    InputStream in = getResources().getAssets().open("comeFamous/comeFamous" + item.get("id") + ".png");
                    Bitmap iLoad = BitmapFactory.decodeStream(in);
                    //SoftReference経由で取得
                    SoftReference srBitmap = new SoftReference(iLoad);
                    Bitmap bmp = (Bitmap) srBitmap.get();
                    imageView.setImageBitmap(bmp);
                    in.close();
                    // The name is the surname joined directly to the given name, with no
                    // separator.
                    nameTextView.setText(item.get("myoji").toString() + item.get("namae").toString());
                } catch (Exception e){
                }

                return view;
                
            }
        });
        
        listView.
    setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //リストクリック時イベント
            //    この処理は未作成
            Map<String, Object> item = (Map<String, Object>)itemList.get(position);
        }
    });

        // The menu buttons use the inherited listeners, in the same way as on the expel list
        // screen.
        findViewById(R.id.menuMoveButton).setOnClickListener(menuMoveListener);
        findViewById(R.id.menuVillageDetailButton).setOnClickListener(menuVillageDetailListener);
        findViewById(R.id.menuRankingButton).setOnClickListener(menuRankingListener);
        findViewById(R.id.menuChargeButton).setOnClickListener(menuChargeListener);
        findViewById(R.id.menuVillageButton).setOnClickListener(menuVillageListener);
        findViewById(R.id.menuBbsButton).setOnClickListener(menuBbsListener);

    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    /*
     * onStop
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
