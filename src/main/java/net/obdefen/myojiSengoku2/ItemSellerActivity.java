/*
 * Shows a shop list of item maps from MyojiSengoku2Data and lets the player buy them with the
 * points that IneCrypt reads and writes, while marking owned items and a tutorial arrow in each
 * row. A tap on a row runs checks in a fixed order: seller presence, a required building, single
 * ownership, then price against balance. The first failing check shows a MyDialogFragment and sets
 * isAlert, which stops every later check. An item that passes gets one of three confirmation
 * dialogs, which update user data, the balance, the title, the history records and the list. The
 * tab buttons set the tab field and call getData, which swaps itemList under the one adapter.
 */
package net.obdefen.myojiSengoku2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.string.StringUtil;
import net.obdefen.util.widget.FontFitTextView;
import net.obdefen.util.widget.MyDialogFragment;
import net.obdefen.util.widget.MyListDialogFragment;

/**
 * Implements both dialog callbacks so MyDialogFragment results come back here: request code 100 is
 * used for notices that need no action, and 101 for the "not enough points" dialog, whose positive
 * button opens the charge screen.
 */
public class ItemSellerActivity extends TemplateGameMainActivity implements MyDialogFragment.Callback, MyListDialogFragment.Callback
{

	/**
	 * Raw list of item maps keyed by item_id, item_name, item_price, item_kind, item_image,
	 * item_text, item_seller, item_need, item_effect and item_rare, all read through toString.
	 * getData replaces it, and the adapter reads this field on every call, so a swap plus a notify
	 * is enough to change what is shown.
	 */
	List itemList;

	/**
	 * Coin sound created once and replayed on each purchase; it is released and set to null in
	 * onDestroy, and every use checks it for null first.
	 */
	MediaPlayer	shortSound;

	MyojiSengoku2Data myojiSengoku2Data;
	MyojiSengoku2UserData myojiSengoku2UserData;

	/**
	 * Selected tab: 1 all, 2 harvest, 3 weapon, 4 building, 5 other. It starts at 1 to match the
	 * getAllItem list loaded in onCreate.
	 */
	int tab = 1;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_seller);


		// Both data singletons are fetched before the list and adapter are built, because getView
		// and the click handler read from them.
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources().getAssets());
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, getResources().getAssets());

		// MediaPlayer.create returns null when the sound cannot be prepared, which is why playback
		// is guarded by a null check.
		shortSound = MediaPlayer.create(this, R.raw.coins);

		
		
		// The first list matches tab 1, the same list that getData loads for tab 1.
		itemList = myojiSengoku2Data.getAllItem();
		
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		// The title shows the current balance; when the "seller" preference is true it is
		// rewritten with a suffix. The same two-step update is repeated after each purchase, so
		// the title stays in step with the stored points.
		titleTextView.setText("アイテム購入 " + IneCrypt.getInePoints(this) + "稲");
		if(settings.getBoolean("seller", false)){
			titleTextView.setText("アイテム購入 " + IneCrypt.getInePoints(this) + "稲(商人がいます)");
		}
    	
		ListView listView = (ListView) findViewById(R.id.listView);
    	
    	// カスタムアダプタのインスタンスを生成する
		final LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Anonymous adapter over the itemList field; getCount and getItem read the field live
        // rather than a copy, which is what lets getData change the contents.
        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) 
            {
                // A row tagged TRUE carries the animated tutorial arrow as its background, so it
                // is never reused; a fresh row is inflated instead, which keeps the arrow from
                // showing up on another item when rows scroll.
                if (convertView == null || Boolean.TRUE.equals(convertView.getTag())) {
                    convertView = layoutInflater.inflate(R.layout.item_list, null);
                }

                ImageView itemImageView = (ImageView) convertView.findViewById(R.id.itemImageView);
                FontFitTextView nameTextView = (FontFitTextView) convertView.findViewById(R.id.nameTextView);
                FontFitTextView descriptionTextView = (FontFitTextView) convertView.findViewById(R.id.descriptionTextView);
                ImageView ownImageView = (ImageView) convertView.findViewById(R.id.ownImageView);
                // Recycled rows may still show the owned marker of the item they last held, so the
                // marker is hidden first and only made visible again by the ownership checks
                // below.
                ownImageView.setVisibility(View.INVISIBLE);
                
                Map map = (Map) itemList.get(position);
                // The price is formatted with the default locale's grouping, so a price of "1500"
                // shows as "1,500稲" in locales that group digits with commas. A non-numeric price
                // would throw here.
                nameTextView.setText(map.get("item_name").toString() + "　" 
                + NumberFormat.getNumberInstance().format(Integer.parseInt(map.get("item_price").toString()))
                + "稲");
                descriptionTextView.setText(map.get("item_text").toString());
                // item_kind selects a folder under the app files directory: 1 goes to /item/1/, 2
                // and 3 share /item/2/, 4 goes to /item/4/ and 5 goes to /item/5/. Any exception
                // while loading the image is swallowed, so the row still shows its text.
                try{
                	String kind = "";
                	if (map.get("item_kind").toString().equals("1")) {
                		kind = "/item/1/";
                	}
                	else if (map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")) {
                		kind = "/item/2/";
                	}
                	else if (map.get("item_kind").toString().equals("4")) {
                		kind = "/item/4/";
                	}
                	else if (map.get("item_kind").toString().equals("5")) {
                		kind = "/item/5/";
                	}
                	
                	File file = new File(getFilesDir()+ kind + map.get("item_image").toString());
                	// Buildings (kind 4) show a variant image with "_1" before the extension, so
                	// "kura.png" becomes "kura_1.png". Other kinds load the plain file.
                	if(map.get("item_kind").toString().equals("4")){
	                	//建物は"_1"付きの画像を表示
	                	File buildingFile = new File(getFilesDir() + kind + map.get("item_image").toString().replace(".png", "_1.png"));
		               	Picasso.with(ItemSellerActivity.this).load(buildingFile).fit().centerInside().into(itemImageView);
                	}
                	else{
	                	Picasso.with(ItemSellerActivity.this).load(file).fit().centerInside().into(itemImageView);
                	}
                }
                catch(Exception e){
                	
                }

                //所持しているアイテムか判定
                int id = Integer.parseInt(map.get("item_id").toString());
                
                // Ownership comes from two stores: kinds 1, 2, 3 and 5 are checked with
                // isOwnedItem, and kind 4 with isOwnedBuilding. Any other kind leaves the marker
                // hidden.
                if(map.get("item_kind").toString().equals("1") || map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3") || map.get("item_kind").toString().equals("5")){
                    if(myojiSengoku2UserData.isOwnedItem(id)){
                    	ownImageView.setVisibility(View.VISIBLE);
                    }
                }
                else if(map.get("item_kind").toString().equals("4")){
                	if(myojiSengoku2UserData.isOwnedBuilding(id)){
                    	ownImageView.setVisibility(View.VISIBLE);
                    }
                }
                
                //チュートリアルの場合は隣の矢印
        		if(settings.getBoolean("isTutorial", false) && settings.getInt("tutorialScene", 0) == 5 && id == 605){
        			ownImageView.setVisibility(View.VISIBLE);
        			ownImageView.setImageBitmap(null);
        			ownImageView.setBackgroundResource(R.drawable.tutorial_arrow_left);
            		((AnimationDrawable) ownImageView.getBackground()).start();
            		convertView.setTag(Boolean.TRUE);
        		}

                return convertView;

            }

            @Override
            public long getItemId(int position) {
                // The row position doubles as the row id; nothing else here uses it.
                return position;
            }

            @Override
            public Object getItem(int position) {
                return itemList.get(position);
            }

            @Override
            public int getCount() {
                return itemList.size();
            }
        };
        
        listView.setAdapter(adapter);
        //リスナーリンク
        listView.setOnItemClickListener(new OnItemClickListener(){
        	// Each check below runs only while isAlert is false, so a tap shows at most one notice
        	// or confirmation dialog. isAlert starts true and is cleared only once the seller and
        	// prerequisite checks pass.
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		
        		long inePoints;
        		// The balance is read once per tap; the dialog listeners capture this snapshot and
        		// derive every new balance and history value from it rather than re-reading.
        		inePoints = (long) IneCrypt.getInePoints(ItemSellerActivity.this);
        		
        		boolean isAlert = true;
        		
        		// The cast needs each list element to be a HashMap, not just a Map.
        		final HashMap itemMap = (HashMap)itemList.get(position);
        		
        		//商人
        		if(!settings.getBoolean("seller", false) && itemMap.get("item_seller").toString().equals("1")) //商人がいない場合で購入するもの
        		{
        			// Items with item_seller "1" can only be bought while the "seller" preference
        			// is true; otherwise this notice ends the tap.
        			new MyDialogFragment.Builder(ItemSellerActivity.this).title(itemMap.get("item_name").toString()).message("今は商人が村に居ないため購入できません。時々商人が来ているかどうか確認しましょう。").requestCode(100).positive("OK").show();
        		}
        		//前提アイテムを持っているかどうかの判定
        		else if(Integer.parseInt(itemMap.get("item_need").toString()) != 0){
        			// A nonzero item_need is the id of a required item. It is looked up for its
        			// name and id, then compared with each of the player's buildings. For example,
        			// item_need "601" passes only if some building row has item_id 601. Only
        			// buildings can satisfy the requirement.
        			Map map = myojiSengoku2Data.getItem(Integer.parseInt(itemMap.get("item_need").toString()));
        			List buildingList = myojiSengoku2UserData.getBuilding();
        			boolean isBuilding = false;
        			for(int i=0;i<buildingList.size();i++){
        				Map buildingMap = (Map) buildingList.get(i);
            			if(Integer.parseInt(buildingMap.get("item_id").toString()) == Integer.parseInt(map.get("item_id").toString())){
            				isBuilding = true;
            			}
        			}
        			//前提アイテムを持っていない場合は、警告を出す
        			if(!isBuilding){
        				new MyDialogFragment.Builder(ItemSellerActivity.this).title(itemMap.get("item_name").toString()).message("このアイテムを手に入れるには" + map.get("item_name").toString() + "が必要です").requestCode(100).positive("OK").show();
        			}
        			else{
                        // The required building is owned, so the purchase checks may continue.
                        isAlert = false;
                    }
        		}
        		else{
                    // No requirement (item_need "0"), so the purchase checks may continue.
                    isAlert = false;
                }
        		
        		//既に持っているか判定
        		if(!isAlert){
            		// Items with effect 24 can be held only once: any entry in the second-harvest
            		// list counts as already owning one. A null list counts as not owned.
            		List secondList = myojiSengoku2UserData.getSecondHarvest();
            		if(itemMap.get("item_effect").toString().equals("24") && secondList != null && secondList.size() > 0){
            			isAlert = true;
            			new MyDialogFragment.Builder(ItemSellerActivity.this).title(itemMap.get("item_name").toString()).message("このアイテムはすでに持っています").requestCode(100).positive("OK").show();
            		}
        		}
        		
        		//アイテム803を既に持っているか判定
        		if(!isAlert){
            		// Item 803 is likewise limited to one copy, checked through isOwnedItem.
            		if(Integer.parseInt(itemMap.get("item_id").toString()) == 803 && myojiSengoku2UserData.isOwnedItem(803)){
            			isAlert = true;
            			new MyDialogFragment.Builder(ItemSellerActivity.this).title(itemMap.get("item_name").toString()).message("このアイテムはすでに持っています").requestCode(100).positive("OK").show();
            		}
        		}
        		
        		//所持金が足りない場合はアラート
        		if(!isAlert){
                    // The single-unit price is compared with the snapshot. For a price of 500
                    // against a balance of 300, the code-101 dialog appears, and its positive
                    // button leads to the charge screen through onMyDialogSucceeded.
                    if(Integer.parseInt(itemMap.get("item_price").toString()) > (inePoints)){
                    	isAlert = true;
                    	new MyDialogFragment.Builder(ItemSellerActivity.this).title(itemMap.get("item_name").toString()).message("稲が足りません").requestCode(101).positive("稲チャージする").negative("OK").show();
                    }
                    
                    
                    //購入確認のダイアログ
                    if(!isAlert){
                    	// Three purchase paths follow. Kind 1 with effect 24 gets a simple confirm
                    	// that records it with insertUsedItem. Kind 4 or effects 35 and 36 get a
                    	// simple confirm that either buys kind 5 directly or hands off to the
                    	// village screen. Everything else gets a quantity dialog.
                    	if(itemMap.get("item_kind").toString().equals("1") && itemMap.get("item_effect").toString().equals("24")){
                        	isAlert = true;
                            // Custom dialog on the my_dialog layout. Its OK, cancel and close
                            // buttons each dismiss it, and only OK changes data.
                            final Dialog dialog = new Dialog(ItemSellerActivity.this);
                            dialog.setContentView(R.layout.my_dialog);
                            
                            FontSetTextView title = (FontSetTextView) dialog.findViewById(R.id.title);
                            title.setText(itemMap.get("item_name").toString());
                            
                            FontSetTextView message = (FontSetTextView) dialog.findViewById(R.id.message);
                            message.setText(NumberFormat.getNumberInstance().format(Integer.parseInt(itemMap.get("item_price").toString()))
                            	+ "稲で購入しますか？");
                            
                            FontSetButton positiveButton = (FontSetButton) dialog.findViewById(R.id.positive_button);
                            FontSetButton neutralButton = (FontSetButton) dialog.findViewById(R.id.neutral_button);
                            Button closeButton = (Button) dialog.findViewById(R.id.close_button);
                            
                            positiveButton.setText("OK");
                            positiveButton.setOnClickListener(new OnClickListener() {
        						@Override
        						public void onClick(View v) {
        							dialog.dismiss();
        							// This path stores the item with insertUsedItem rather than
        							// insertItem and charges a single unit.
        							myojiSengoku2UserData.insertUsedItem(itemMap);
        							
        							// The new balance is snapshot minus price, for example 1000 -
        							// 300 = 700. The same value is passed to pointRecordsInsert
        							// and insertIneUseHistory below, so all three records agree.
        							IneCrypt.setInePoints(ItemSellerActivity.this, inePoints - Integer.parseInt(itemMap.get("item_price").toString()));
                        			
                        			//稲の値段を更新
                        			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
                        			titleTextView.setText("アイテム購入 " + IneCrypt.getInePoints(ItemSellerActivity.this) + "稲");
                        			if(settings.getBoolean("seller", false)){
                        	    		titleTextView.setText("アイテム購入 " + IneCrypt.getInePoints(ItemSellerActivity.this) + "稲(商人がいます)");
                        	    	}

                        			
                        			//効果音
                        	    	AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                            		int ringerMode = audioManager.getRingerMode();
                            		// The coin sound plays only when the "music" preference is
                            		// "1", which is also its default.
                            		if(shortSound != null && settings.getString("music", "1").equals("1")){
                            			shortSound.start();
                            	        shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            		    @Override
                            		    public void onCompletion(MediaPlayer mp) {
                            		    }
                            	        });
                            		}
                            		
                        			//ListViewの更新
                                    ListView listView = (ListView) findViewById(R.id.listView);
                                    // Redrawing the rows re-runs getView, so the owned marker for
                                    // the item just bought appears.
                                    listView.invalidateViews();
                                    
                                    //稲履歴の追加
                                	pointRecordsInsert(inePoints - Integer.parseInt(itemMap.get("item_price").toString()), -Integer.parseInt(itemMap.get("item_price").toString()), "01", Integer.parseInt(itemMap.get("item_id").toString()));
        							
        							
        							//稲使用履歴の追加
									myojiSengoku2UserData.insertIneUseHistory("1", itemMap.get("item_name").toString(), itemMap.get("item_kind").toString(), itemMap.get("item_image").toString(), 
											-Integer.parseInt(itemMap.get("item_price").toString()), inePoints - Integer.parseInt(itemMap.get("item_price").toString()));
        							
        							
        						}
                            });
                            
                            neutralButton.setText("キャンセル");
                            neutralButton.setOnClickListener(new OnClickListener() {
        						@Override
        						public void onClick(View v) {
        							dialog.dismiss();
        						}
                            });
                            closeButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
                            });
                            // The transparent window background lets the layout's own frame be the
                            // only visible border.
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            dialog.show();
                        }
                    	else if(itemMap.get("item_kind").toString().equals("4") || itemMap.get("item_effect").toString().equals("35") || itemMap.get("item_effect").toString().equals("36")){
        					isAlert = true;
                            final Dialog dialog = new Dialog(ItemSellerActivity.this);
                            dialog.setContentView(R.layout.my_dialog);
                            
                            FontSetTextView title = (FontSetTextView) dialog.findViewById(R.id.title);
                            title.setText(itemMap.get("item_name").toString());
                            
                            FontSetTextView message = (FontSetTextView) dialog.findViewById(R.id.message);
                            message.setText(NumberFormat.getNumberInstance().format(Integer.parseInt(itemMap.get("item_price").toString()))
                            	+ "稲で購入しますか？");
                            
                            FontSetButton positiveButton = (FontSetButton) dialog.findViewById(R.id.positive_button);
                            FontSetButton neutralButton = (FontSetButton) dialog.findViewById(R.id.neutral_button);
                            Button closeButton = (Button) dialog.findViewById(R.id.close_button);
                            
                            positiveButton.setText("OK");
                            positiveButton.setOnClickListener(new OnClickListener() {
        						@Override
        						public void onClick(View v) {
        							dialog.dismiss();
        							
        							// Only kind 5 is charged in this dialog, with the same
        							// balance, title, sound, list and history updates as the other
        							// paths. Buildings, and effect 35 or 36 items of other kinds,
        							// take the branch below, which deducts nothing here.
        							if(itemMap.get("item_kind").toString().equals("5")){
	        							myojiSengoku2UserData.insertItem(itemMap);
	        							
	        							IneCrypt.setInePoints(ItemSellerActivity.this, inePoints - Integer.parseInt(itemMap.get("item_price").toString()));
	                        			
	                        			//稲の値段を更新
	                        			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
	                        			titleTextView.setText("アイテム購入 " + IneCrypt.getInePoints(ItemSellerActivity.this) + "稲");
	                        			if(settings.getBoolean("seller", false)){
	                        	    		titleTextView.setText("アイテム購入 " + IneCrypt.getInePoints(ItemSellerActivity.this) + "稲(商人がいます)");
	                        	    	}
	                        			
	                        			//効果音
	                        	    	AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	                            		int ringerMode = audioManager.getRingerMode();
	                            		if(shortSound != null && settings.getString("music", "1").equals("1")){
	                            			shortSound.start();
	                            	        shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                            		    @Override
	                            		    public void onCompletion(MediaPlayer mp) {
	                            		    }
	                            	        });
	                            		}
	                            		
	                        			//ListViewの更新
	                                    ListView listView = (ListView) findViewById(R.id.listView);
	                                    listView.invalidateViews();
	                                    
	                                    //稲履歴の追加
	                                	pointRecordsInsert(inePoints - Integer.parseInt(itemMap.get("item_price").toString()), -Integer.parseInt(itemMap.get("item_price").toString()), "01", Integer.parseInt(itemMap.get("item_id").toString()));
	        							
	        							//稲使用履歴の追加
										myojiSengoku2UserData.insertIneUseHistory("1", itemMap.get("item_name").toString(), itemMap.get("item_kind").toString(), itemMap.get("item_image").toString(), 
												-Integer.parseInt(itemMap.get("item_price").toString()), inePoints - Integer.parseInt(itemMap.get("item_price").toString()));
                            			}
                            			else{
                            				//建物アイテムなどの場合は村画面に移動
                            				int itemId = Integer.parseInt(itemMap.get("item_id").toString());
                                        	// The item is copied into a new HashMap so it can be
                                        	// put into the intent as a Serializable extra under
                                        	// "purchaseBuilding" for VillageActivity.
                                        	Map map = new HashMap(myojiSengoku2Data.getItem(itemId));
                                        	
                                        	//村画面へ遷移させる
                                        	Intent intent = new Intent( ItemSellerActivity.this, VillageActivity.class);
                                        	// intentに建物アイテムデータをもたせる
                                        	intent.putExtra("purchaseBuilding", (HashMap)map);
                                        	// activityを起動する
                                        	ItemSellerActivity.this.startActivity(intent);
                                        	// Finishing removes the shop, so the village screen
                                        	// takes its place.
                                        	finish();
                            			}
        						}
                            });
                            
                            neutralButton.setText("キャンセル");
                            neutralButton.setOnClickListener(new OnClickListener() {
        						@Override
        						public void onClick(View v) {
        							dialog.dismiss();
        						}
                            });
                            closeButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
                            });
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            dialog.show();
                        }
        				else
                        {
                            //個数指定のダイアログ
                            final Dialog dialog = new Dialog(ItemSellerActivity.this);
                            // Quantity dialog on the item_dialog layout. The neutral button is
                            // hidden, leaving close and the positive button, which reads the
                            // number typed into numText.
                            dialog.setContentView(R.layout.item_dialog);
                            
                            FontSetTextView title = (FontSetTextView) dialog.findViewById(R.id.title);
                            title.setText(itemMap.get("item_name").toString());
                            
                            FontSetTextView message = (FontSetTextView) dialog.findViewById(R.id.message);
                            message.setText("1つ" + NumberFormat.getNumberInstance().format(Integer.parseInt(itemMap.get("item_price").toString()))
                            		+ "稲で購入しますか？\n数量を入力してください");
                            
                            dialog.findViewById(R.id.close_button).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
                            });
                            dialog.findViewById(R.id.neutral_button).setVisibility(View.GONE);
                            dialog.findViewById(R.id.positive_button).setOnClickListener(new OnClickListener() {
        						@Override
        						public void onClick(View v) {
        							EditText editText = (EditText) dialog.findViewById(R.id.numText);
        							final String str = editText.getText().toString();
        							// Input longer than five characters is refused before any
        							// parsing, which keeps the quantity at 99999 or less.
        							if(str.length() > 5){
		    		        			new MyDialogFragment.Builder(ItemSellerActivity.this).title("お知らせ").message("数値は5桁以内で入力してください").requestCode(100).positive("OK").show();
        							}
        							else if(StringUtil.isNumber(str) && str.length() !=0 && Integer.parseInt(str) >= 1){
        								// The total cost is computed in long and compared with the
        								// snapshot. For example, price 300 times quantity 4 gives
        								// 1200; against a balance of 1000 this shows the code-101
        								// dialog.
        								if((Long.parseLong(itemMap.get("item_price").toString()) * Long.parseLong(str) ) > inePoints){
        									new MyDialogFragment.Builder(ItemSellerActivity.this).title(itemMap.get("item_name").toString()).message("稲が足りません").requestCode(101).positive("稲チャージする").negative("OK").show();
        								}
		    		        			else{
		        							// Missions advance once per unit: kind 1 counts toward
		        							// mission 6, kinds 2 and 3 toward mission 5, and rare
		        							// items (item_rare "1") also toward mission 13. Buying
		        							// three rare kind-1 items calls updateMission(6) three
		        							// times and updateMission(13) three times.
		        							for(int i=0;i<Integer.parseInt(str);i++){

		    		        					if (itemMap.get("item_kind").toString().equals("1")) {
		    		        						myojiSengoku2UserData.updateMission(6);
		    		        					} 
		    		        					else if ( itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3")){
		    		        						myojiSengoku2UserData.updateMission(5);
		    		        					}
		    		        					
		    		        					//レアアイテムの場合ミッションを更新する
    		        							if(itemMap.get("item_rare").toString().equals("1")){
    		        								myojiSengoku2UserData.updateMission(13);
		    		        					}
		        							}
		        							// The stock is added in one call with the full
		        							// quantity, after the per-unit mission loop.
		        							myojiSengoku2UserData.insertItem(itemMap, Integer.parseInt(str));
		        							// The new balance is snapshot minus price times
		        							// quantity, for example 1000 - 150 * 4 = 400.
		        							IneCrypt.setInePoints(ItemSellerActivity.this, inePoints - Integer.parseInt(itemMap.get("item_price").toString())  * Integer.parseInt(str));
		                        			
		                        			//稲の値段を更新
		                        			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		                        			titleTextView.setText("アイテム購入 " + IneCrypt.getInePoints(ItemSellerActivity.this) + "稲");
		                        			if(settings.getBoolean("seller", false)){
		                        	    		titleTextView.setText("アイテム購入 " + IneCrypt.getInePoints(ItemSellerActivity.this) + "稲(商人がいます)");
		                        	    	}
		                                        			
		                        			//効果音
		                        	    	AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		                        			int ringerMode = audioManager.getRingerMode();
		                            		if(shortSound != null && settings.getString("music", "1").equals("1")){
		                            			shortSound.start();
		                            	        shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		                            		    @Override
		                            		    public void onCompletion(MediaPlayer mp) {
		                            		    }
		                            	        });
		                            		}
		                            		
		                        			//ListViewの更新
		                                    ListView listView = (ListView) findViewById(R.id.listView);
		                                    // After the redraw, the point record and the usage
		                                    // history get the change scaled by quantity (for
		                                    // example -600 for four at 150). The history label
		                                    // also carries the count, such as the item name
		                                    // followed by "4個".
		                                    listView.invalidateViews();
		                                    
		                                    //稲履歴の追加
		                                	pointRecordsInsert((inePoints - Integer.parseInt(itemMap.get("item_price").toString()) * Integer.parseInt(str)), Integer.parseInt(str) * -Integer.parseInt(itemMap.get("item_price").toString()), "01", Integer.parseInt(itemMap.get("item_id").toString()));

		                                	//稲使用履歴の追加
											myojiSengoku2UserData.insertIneUseHistory("1", itemMap.get("item_name").toString() + str + "個", itemMap.get("item_kind").toString(), itemMap.get("item_image").toString(), 
													-Integer.parseInt(itemMap.get("item_price").toString()) * Integer.parseInt(str), inePoints - Integer.parseInt(itemMap.get("item_price").toString()) * Integer.parseInt(str));
        							
		    		        			}
        							}
		        					else{
		    		        			// Reached for non-numeric input, empty input, or a number
		    		        			// below 1.
		    		        			new MyDialogFragment.Builder(ItemSellerActivity.this).title("お知らせ").message("1以上の数値を入力してください").requestCode(100).positive("OK").show();
        							}
        							// The dialog closes whatever the outcome, including after a
        							// refused input, so the player must tap the row again to
        							// retry.
        							dialog.dismiss();
        						}
                            });
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            dialog.show();
                        }
        			}
        		}
        	}
        });
        
    	// In tutorial scene 4 an explanation dialog is shown and the scene moves to 5. Scene 5 is
    	// what turns on the arrow next to item 605 in getView.
    	if(settings.getBoolean("isTutorial", false) && settings.getInt("tutorialScene", 0) == 4){
			new MyDialogFragment.Builder(this).title("チュートリアル4")
					.message("溜まった稲を使って米蔵を買いましょう。\n\nアイテムの一覧から「米蔵」を探してタップしてください。\n"
							+ "村の画面に移動し、建てたい空き地をタップすると、稲と引き換えに建てることができます。\n\nではやってみましょう。\n")
					.requestCode(100).positive("OK").show();
	        
	        // Committing the new scene right away means the scene-4 dialog is not shown again on a
	        // later visit.
	        editor.putInt("tutorialScene", 5);
	        editor.commit();
    	}

		
		// Each category button only sets tab and calls getData, which loads the list and
		// highlights the button.
		findViewById(R.id.itemAllButton).setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				tab = 1;
				getData();
			}
		});
		findViewById(R.id.itemHarvestButton).setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				tab = 2;
				getData();
			}
		});
		findViewById(R.id.itemWeaponButton).setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				tab = 3;
				getData();
			}
		});
		findViewById(R.id.itemBuildingButton).setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				tab = 4;
				getData();
			}
		});
		findViewById(R.id.itemOtherButton).setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				tab = 5;
				getData();
			}
		});
		
		// The bottom menu buttons use click listeners inherited from TemplateGameMainActivity,
		// which handle moving between the game's screens.
		findViewById(R.id.menuMoveButton).setOnClickListener(menuMoveListener);
		findViewById(R.id.menuVillageDetailButton).setOnClickListener(menuVillageDetailListener);
		findViewById(R.id.menuRankingButton).setOnClickListener(menuRankingListener);
		findViewById(R.id.menuChargeButton).setOnClickListener(menuChargeListener);
		findViewById(R.id.menuVillageButton).setOnClickListener(menuVillageListener);
		findViewById(R.id.menuBbsButton).setOnClickListener(menuBbsListener);
    }
    
    @Override
	protected void onResume() {
		super.onResume(); // 最初にスーパークラスのメソッドを呼び出す
	}

	@Override
	protected void onPause() {
		super.onPause(); // 最初にスーパークラスのメソッドを呼び出す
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
		// The coin player is released here and cleared, so the null checks in the purchase paths
		// skip it afterwards.
		if (shortSound != null) {
			shortSound.release();
			shortSound = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Loads the list for the current tab and highlights its button. A tab outside 1 to 5 keeps the
	 * old list but still refreshes the view. The adapter is notified because the row count may
	 * change, then the view scrolls back to the top.
	 */
	void getData(){
		
		if(tab == 1){
			itemList = myojiSengoku2Data.getAllItem();
			FontSetButton button = (FontSetButton) findViewById(R.id.itemAllButton);
			changeButtonBackground(button);
		}
		else if(tab == 2){
			itemList = myojiSengoku2Data.getHarvestItem();
			FontSetButton button = (FontSetButton) findViewById(R.id.itemHarvestButton);
			changeButtonBackground(button);
		}
		else if(tab == 3){
			itemList = myojiSengoku2Data.getWeaponItem();
			FontSetButton button = (FontSetButton) findViewById(R.id.itemWeaponButton);
			changeButtonBackground(button);
		}
		else if(tab == 4){
			itemList = myojiSengoku2Data.getBuildingItem();
			FontSetButton button = (FontSetButton) findViewById(R.id.itemBuildingButton);
			changeButtonBackground(button);
		}
		else if(tab == 5){
			itemList = myojiSengoku2Data.getOtherItem();
			FontSetButton button = (FontSetButton) findViewById(R.id.itemOtherButton);
			changeButtonBackground(button);
		}
		
		//ListView更新
		ListView listView = (ListView) findViewById(R.id.listView);
    	// This is the anonymous adapter set in onCreate; it reads the itemList just assigned
    	// above.
    	BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
		adapter.notifyDataSetChanged();
	    listView.invalidateViews();
	    listView.setSelection(0); //スクロールを一番上に移動
	}

	@Override
	public void onMyDialogSucceeded(int requestCode, int which, Bundle requestData) {
		super.onMyDialogSucceeded(requestCode, which, requestData);
		// Only the positive button of a code-101 dialog acts: it opens ChargeActivity, closes the
		// shop and clears the inherited isEvent flag. Every other result only reaches the
		// superclass.
		if (requestCode == 101 && which == DialogInterface.BUTTON_POSITIVE){
			startActivity(new Intent(ItemSellerActivity.this, ChargeActivity.class));
			finish();
			isEvent = false;
		}
	}

	@Override
	public void onMyDialogCancelled(int requestCode, Bundle requestData) {
	}

	@Override
	public void onMyListDialogSucceeded(int requestCode, int position, Bundle requestData) {
		super.onMyListDialogSucceeded(requestCode, position, requestData);
	}

	@Override
	public void onMyListDialogCancelled(int requestCode, Bundle requestData) {
	}
	
	/**
	 * All five category buttons are reset to the unselected background before the given one is
	 * marked, so exactly one tab appears selected.
	 */
	void changeButtonBackground(FontSetButton addButton){
		findViewById(R.id.itemAllButton).setBackgroundResource(R.drawable.item_button_unselect);
		findViewById(R.id.itemHarvestButton).setBackgroundResource(R.drawable.item_button_unselect);
		findViewById(R.id.itemWeaponButton).setBackgroundResource(R.drawable.item_button_unselect);
		findViewById(R.id.itemBuildingButton).setBackgroundResource(R.drawable.item_button_unselect);
		findViewById(R.id.itemOtherButton).setBackgroundResource(R.drawable.item_button_unselect);
		
		addButton.setBackgroundResource(R.drawable.item_button_select);
	}

}
