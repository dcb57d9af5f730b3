/*
 * Lists the village's resident households in pages of 100 and lets the player expel one of them
 * after a confirmation dialog. onCreate loads the full resident list once into itemList, and the
 * shared page counter decides which slice of it the adapter shows. The next and previous listeners
 * move that counter and refresh the list. A tap on a row opens a MyDialogFragment whose request
 * code routes the answer to onMyDialogSucceeded, which deletes the household, uses item 805, logs
 * the event and, after a closing dialog, returns to the village.
 */
package net.obdefen.myojiSengoku2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

import net.obdefen.util.widget.MyDialogFragment;

/**
 * Implements MyDialogFragment.Callback so the dialogs built with this activity report their button
 * presses through onMyDialogSucceeded and onMyDialogCancelled.
 */
public class ExpelResidentListActivity extends TemplateGameMainActivity implements MyDialogFragment.Callback  {
    //MyojiSengoku2Data取得用
    MyojiSengoku2Data        myojiSengoku2Data;
    SQLiteDatabase           myojiSengoku2DataDb;
    MyojiSengoku2UserData    myojiSengoku2UserData;
    SQLiteDatabase           myojiSengoku2UserDataDb;
    
    /**
     * Current 1-based page: page n shows entries (n-1)*100 to n*100-1 of itemList. The adapter,
     * the row click listener and both paging listeners all read it.
     */
    int page = 1;
    /**
     * Raw list of Map rows from getResident, read through the keys own_flg, myoji and population.
     * It is loaded only in onCreate and is not reloaded after an expulsion.
     */
    List itemList;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expel_resident_list);
        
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
            
        itemList = myojiSengoku2UserData.getResident();

        Button nextButton = (Button)findViewById(R.id.nextButton);
        // The next button is usable only when there is more than one page: 100 residents fit on
        // page 1 and leave it disabled, while 101 enable it.
        if (itemList.size() <= 100) {
            nextButton.setEnabled(false);
        }else{
            nextButton.setEnabled(true);
        }

        getSharedPreferences(
            getText(R.string.prefs_name).toString(),
            Activity.MODE_PRIVATE
        );
        
        //リスト表示
        ListView listView = (ListView) findViewById(R.id.listView);
        final LayoutInflater layoutInflater
            = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        listView.setAdapter(new BaseAdapter() {
            // Returns 100 except on the last page, where it returns the remainder. With 250
            // residents size/100 is 2, so pages 1 and 2 give 100 and page 3 gives 50. With exactly
            // 200 residents page 2 still gives 100, because 2 is not 1. An empty list gives 0 on
            // page 1.
            public int getCount() {
                if (itemList.size()/100 == page-1) {
                    return itemList.size()%100;
                } else {
                    return 100;
                }
            }
            // Maps the on-screen position into the full list by adding the page offset, so
            // position 5 on page 3 is element 205.
            public Object getItem(int position) {
                return itemList.get(position + (page-1)*100);
            }
            public long getItemId(int position) {
                return position + (page-1)*100;
            }
            // Inflates a new row on every call without reusing convertView, then fills it from the
            // item at the same offset getItem uses.
            public View getView(int position, View convertView, ViewGroup parent) {
                // layoutInflaterでxmlからViewに変換
                final View view = layoutInflater.inflate(R.layout.resident_list_list, null);
                // 必要なView取得
                ImageView imageView      = (ImageView)view.findViewById(R.id.imageView);
                TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
                TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
                ImageView rareImageView = (ImageView)view.findViewById(R.id.rareImageView);

                //そこに入っているデータを取得
                final Map item = (Map)itemList.get(position + (page-1)*100);

                // Any failure in this block, such as a non-numeric own_flg or population, leaves
                // the row with whatever had been set before the failure, and the row is still
                // returned.
                try {
                    // 表示設定する
                    if (Integer.parseInt(item.get("own_flg").toString()) == 1) {
                        String ownKind = myojiSengoku2UserData.getDefaults("ownKind");
                        if (myojiSengoku2UserData.getDefaults("ownSex").equals("0")) {
                            imageView.setImageResource(getResources().getIdentifier("own_man"+ownKind, "drawable", getPackageName()));
                        } else {
                            imageView.setImageResource(getResources().getIdentifier("own_woman"+ownKind, "drawable", getPackageName()));
                        }
                    } else {
                        imageView.setImageResource(R.drawable.house);
                    }
                    nameTextView.setText(item.get("myoji").toString() + "家");
                    // Formats the population with the default locale's grouping and appends the
                    // people suffix, so 12345 becomes 12,345 in locales that group with commas.
                    descriptionTextView.setText(
                        NumberFormat.getNumberInstance().format(
                            Integer.parseInt(item.get("population").toString())
                        ) + "人"
                    );
                    //ランク外または５万位を超える場合と、千位未満の場合にはアイコンを変える
                    int myoji_rank = myojiSengoku2Data.getMyojiByKanji(item.get("myoji").toString());
                    // The surname's rank comes from the master data by its kanji. A rank of 0 or
                    // above 50000 shows the rare badge, and a rank below 1000 shows the large
                    // badge. Ranks from 1000 to 50000 leave the badge as the layout defines it.
                    if (myoji_rank == 0 || myoji_rank > 50000) {
                        rareImageView.setImageResource(R.drawable.rare_resident);
                        rareImageView.setVisibility(View.VISIBLE);
                    } else if (myoji_rank < 1000) {
                        rareImageView.setImageResource(R.drawable.large_resident);
                        rareImageView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e){
                }

                return view;
            }
        });
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Converts the visible position to the index in itemList with the same offset
                // getItem applies, so a tap on row 0 of page 2 selects element 100.
                position = position + (page-1)*100;
                Map item = (Map)itemList.get(position);

                // The player's own household cannot be expelled. This dialog uses request code
                // 100, which onMyDialogSucceeded does not act on, so its OK only closes it.
                if(item.get("own_flg").toString().equals("1")) {
                    //追放できない旨表記
                    new MyDialogFragment.Builder((ExpelResidentListActivity)ExpelResidentListActivity.this)
                        .title(item.get("myoji").toString() + "家")
                        .message("自分自身は追放できません")
                        .requestCode(100)
                        .positive("OK").show();
                        
                } else {
                    //追放確認ダイアログ表示
                    Bundle bundle = new Bundle();
                    // The surname travels in the dialog's params bundle because
                    // onMyDialogSucceeded receives only the request code, the button id and that
                    // bundle.
                    bundle.putString("myoji", item.get("myoji").toString());
                    new MyDialogFragment.Builder((ExpelResidentListActivity)ExpelResidentListActivity.this)
                        .title(item.get("myoji").toString() + "家")
                        .message(item.get("myoji").toString() + "家を追放しますか？")
                        .requestCode(101)
                        .params(bundle)
                        .positive("OK")
                        .negative("キャンセル")
                        .show();
                }
            }
        });
        
        //１ページ目を設定
        page = 1;
        //ヘッダー中央にページ表示
        TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
        // The header shows the page number, and the paging listeners rewrite this same text after
        // each move.
        titleTextView.setText("村人一覧(P."+page+") どの家を追放しますか？");
        //ヘッダー人口表示
        int population = myojiSengoku2UserData.getPopulation();
        TextView populationTextView = (TextView)findViewById(R.id.populationTextView);
        // Shows the total from getPopulation next to the number of households, which is the full
        // list size and not the number of rows on the current page.
        populationTextView.setText("人口:" + population + "人 家の種類:" + itemList.size());
        Button button;
        button = (Button)findViewById(R.id.nextButton);
            button.setOnClickListener(nextListener);
        button = (Button)findViewById(R.id.previousButton);
            button.setOnClickListener(previousListener);
        
        // The bottom menu buttons use the listeners this class inherits.
        findViewById(R.id.menuMoveButton).setOnClickListener(menuMoveListener);
        findViewById(R.id.menuVillageDetailButton).setOnClickListener(menuVillageDetailListener);
        findViewById(R.id.menuRankingButton).setOnClickListener(menuRankingListener);
        findViewById(R.id.menuChargeButton).setOnClickListener(menuChargeListener);
        findViewById(R.id.menuVillageButton).setOnClickListener(menuVillageListener);
        findViewById(R.id.menuBbsButton).setOnClickListener(menuBbsListener);

    }

    //   ------------------
    //　次のページへ
    //   ------------------
    View.OnClickListener nextListener = new View.OnClickListener() {
        // Advances one page and disables next once the page reaches the end of the list: with 250
        // residents, page 3 covers up to 300, so next turns off. Previous is enabled because the
        // page is now at least 2.
        public void onClick(View view) {
            Button nextButton = (Button)findViewById(R.id.nextButton);
            Button previousButton = (Button)findViewById(R.id.previousButton);
            page ++;
            //「次へ」ボタンの有効・無効設定
            if (itemList.size() <= page*100) {
                nextButton.setEnabled(false);
            }
            previousButton.setEnabled(true);
            
            //リスト再描画
            ListView listView = (ListView) findViewById(R.id.listView);
            BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
            // notifyDataSetChanged makes the list call getCount and getView again, and both read
            // the new page value.
            adapter.notifyDataSetChanged();
            //リスト位置を一番上にする
            listView.scrollTo(0, 0);
            //タイトルバーのページを変更
            TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
            titleTextView.setText("村人一覧(P."+page+") どの家を追放しますか？");
        }
    };

    //   ------------------
    //　前のページへ
    //   ------------------
    View.OnClickListener previousListener = new View.OnClickListener() {
        public void onClick(View view) {
            Button nextButton = (Button)findViewById(R.id.nextButton);
            Button previousButton = (Button)findViewById(R.id.previousButton);
            // Stays on page 1, since a page of 0 would give a negative offset of -100.
            if (page == 1) {
                return;
            }
            page --;
            //「前へ」ボタンの有効・無効設定
            if (page == 1) {
                previousButton.setEnabled(false);
            }
            nextButton.setEnabled(true);
            
            //リスト再描画
            ListView listView = (ListView) findViewById(R.id.listView);
            BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
            adapter.notifyDataSetChanged();
            //リスト位置を一番上にする
            listView.scrollTo(0, 0);
            //タイトルバーのページを変更
            TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
            titleTextView.setText("村人一覧(P."+page+") どの家を追放しますか？");
        }
    };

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
    
    /*
     * マーケット誘導
     */
    private void confirmMarketMyojiAndroid() {
        // AlertDialogを作成
        AlertDialog.Builder ad
            = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
        // Builds a dialog with the MyDialogTheme style. Its yes button opens the store details
        // page for the app id in the market URI through an ACTION_VIEW intent, and its no button
        // only closes the dialog.
        ad.setTitle(R.string.myoji_android_not_installed);
        ad.setMessage(R.string.myoji_android_confirm_goto_market);
        // 「はい」ボタンを押されたときのボタンを設定
        ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              //マーケット起動
              Uri uri = Uri.parse("market://details?id=net.obdefen.myojiAndroid");
              // A market: URI is handled by whichever installed app claims that scheme, and
              // startActivity throws ActivityNotFoundException if none does.
              Intent it  = new Intent(Intent.ACTION_VIEW, uri);
              // 別画面の起動(インテントの発行)
              startActivity(it);
          }
        });
        // 「いいえ」ボタンを設定
        ad.setNegativeButton(R.string.no, null);
        ad.create().show();
    }
    /*
     * マーケット誘導
     *   名字おみくじ
     */
    private void confirmMarketMyojiOmikuji() {
        // AlertDialogを作成
        AlertDialog.Builder ad
            = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
        // Same dialog as the one above, with this app's title and message resources and its own
        // app id.
        ad.setTitle(R.string.myoji_omikuji_not_installed);
        ad.setMessage(R.string.myoji_omikuji_confirm_goto_market);
        // 「はい」ボタンを押されたときのボタンを設定
        ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              //マーケット起動
              Uri uri = Uri.parse("market://details?id=net.obdefen.myojiOmikuji");
              Intent it  = new Intent(Intent.ACTION_VIEW, uri);
              // 別画面の起動(インテントの発行)
              startActivity(it);
          }
        });
        // 「いいえ」ボタンを設定
        ad.setNegativeButton(R.string.no, null);
        ad.create().show();
    }
    /*
     * マーケット誘導
     *   名字相性
     */
    private void confirmMarketMyojiChemistry() {
        // AlertDialogを作成
        AlertDialog.Builder ad
            = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
        // Same pattern again, differing only in the title and message resources and the app id in
        // the URI.
        ad.setTitle(R.string.myoji_chemistry_not_installed);
        ad.setMessage(R.string.myoji_chemistry_confirm_goto_market);
        // 「はい」ボタンを押されたときのボタンを設定
        ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              //マーケット起動
              Uri uri = Uri.parse("market://details?id=net.obdefen.myojiChemistry");
              Intent it  = new Intent(Intent.ACTION_VIEW, uri);
              // 別画面の起動(インテントの発行)
              startActivity(it);
          }
        });
        // 「いいえ」ボタンを設定
        ad.setNegativeButton(R.string.no, null);
        ad.create().show();
    }
    /*
     * マーケット誘導
     *   名字席順
     */
    private void confirmMarketMyojiSeat() {
        // AlertDialogを作成
        AlertDialog.Builder ad
            = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
        // Same pattern, with this app's title and message resources and its own app id.
        ad.setTitle(R.string.myoji_seat_not_installed);
        ad.setMessage(R.string.myoji_seat_confirm_goto_market);
        // 「はい」ボタンを押されたときのボタンを設定
        ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              //マーケット起動
              Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSeat");
              Intent it  = new Intent(Intent.ACTION_VIEW, uri);
              // 別画面の起動(インテントの発行)
              startActivity(it);
          }
        });
        // 「いいえ」ボタンを設定
        ad.setNegativeButton(R.string.no, null);
        ad.create().show();
    }
    /*
     * マーケット誘導
     *   名字家系図
     */
    private void confirmMarketMyojiFamilyTree() {
        // AlertDialogを作成
        AlertDialog.Builder ad
            = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
        // Same pattern, differing only in the resources and the app id.
        ad.setTitle(R.string.myoji_family_tree_not_installed);
        ad.setMessage(R.string.myoji_family_tree_confirm_goto_market);
        // 「はい」ボタンを押されたときのボタンを設定
        ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              //マーケット起動
              Uri uri = Uri.parse("market://details?id=net.obdefen.myojiFamilyTree");
              Intent it  = new Intent(Intent.ACTION_VIEW, uri);
              // 別画面の起動(インテントの発行)
              startActivity(it);
          }
        });
        // 「いいえ」ボタンを設定
        ad.setNegativeButton(R.string.no, null);
        ad.create().show();
    }
    /*
     * マーケット誘導
     *   芸能界名字ランキング
     */
    private void confirmMarketMyojiCelebrity() {
        // AlertDialogを作成
        AlertDialog.Builder ad
            = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
        // Same pattern, with this app's title and message resources and its own app id.
        ad.setTitle(R.string.myoji_celebrity_not_installed);
        ad.setMessage(R.string.myoji_celebrity_confirm_goto_market);
        // 「はい」ボタンを押されたときのボタンを設定
        ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              //マーケット起動
              Uri uri = Uri.parse("market://details?id=net.obdefen.myojiCelebrity");
              Intent it  = new Intent(Intent.ACTION_VIEW, uri);
              // 別画面の起動(インテントの発行)
              startActivity(it);
          }
        });
        // 「いいえ」ボタンを設定
        ad.setNegativeButton(R.string.no, null);
        ad.create().show();
    }
    
    //【追放確認】
    //   ------------------
    //   ダイアログ　実行された時（MyDialogFragment）
    //   ------------------
    @Override
    public void onMyDialogSucceeded(int requestCode, int id, Bundle params) {
        // Only request codes 101 and 102 lead to any action here; code 100 falls through.
        super.onMyDialogSucceeded(requestCode, id, params);
        if (requestCode == 101) {
            // Only the positive button expels, so any other button id leaves the household in
            // place.
            if (id == AlertDialog.BUTTON_POSITIVE) {
                String myoji = params.getString("myoji");
                //住民情報から該当名字を消す
                myojiSengoku2UserData.deleteMyoji(myoji);
                //追放アイテムを使う
                myojiSengoku2UserData.useItem(myojiSengoku2Data.getItem(805));
                //追放完了メッセージ表示
                new MyDialogFragment.Builder(this)
                    .title("一家の追放")
                    .message(myoji + "家を追放しました。悲しそうな顔で舟に乗せられていきました。")
                    .requestCode(102)
                    .positive("OK")
                    .show();
                //事件簿に表示
                myojiSengoku2UserData.insertVillageHistory(
                        myoji + "家を追放しました",
                        "19" //家追放
                        );

            }
        } else if (requestCode == 102) {
            //【遷移】→村へ
            startActivity(new Intent(this, VillageActivity.class));
            // Finishing leaves the village as the next screen in place of this list, whose
            // itemList still holds the expelled household.
            this.finish();
        }
    }

    @Override
    public void onMyDialogCancelled(int requestCode, Bundle params) {
        //なにもしない
    }
}
