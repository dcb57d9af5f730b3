/*
 * Base activity for the game's main screens: it loads the game data and user data singletons in
 * onCreate and exposes ready-made click listeners that subclasses can attach to their menu
 * buttons. Each listener sets the shared isEvent flag and then either starts another activity and
 * finishes this one, or opens a dialog built here. Mission rewards are claimed inside the mission
 * dialog, while the item, region and exit choices come back through the MyDialogFragment and
 * MyListDialogFragment callbacks, keyed by request codes 201, 211 and 212. It also plays the
 * screen's music from onResume to onStop and can report point changes to the server on a
 * background thread.
 */
package net.obdefen.myojiSengoku2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.FontFitTextView;
import net.obdefen.util.widget.MyDialogFragment;
import net.obdefen.util.widget.MyListDialogFragment;

public class TemplateGameMainActivity extends TemplateActivity implements MyListDialogFragment.Callback, MyDialogFragment.Callback{

	/**
	 * Static item data used to look up reward items by id; assigned in onCreate, so the listeners
	 * must not run before that.
	 */
	MyojiSengoku2Data myojiSengoku2Data;
	/**
	 * Player data used for missions, owned items and village history; also assigned in onCreate.
	 */
	MyojiSengoku2UserData myojiSengoku2UserData;
	/**
	 * Missions still open, read from the user data each time the mission dialog opens or its
	 * challenge tab is pressed; the first mission adapter reads this field on every call, so
	 * reassigning it changes what that list shows.
	 */
	List missionList;
	/**
	 * Cleared missions, backing the second mission list in the same way as missionList.
	 */
	List missionList2;

	/**
	 * Every menu listener sets this flag when it opens a dialog or screen. The dialogs' close
	 * buttons, their Back-key cancel and the exit dialog callback (201) clear it again.
	 */
	boolean isEvent = false;
	/**
	 * Opens the three-choice item menu; the choice comes back to onMyListDialogSucceeded with code
	 * 211, which clears isEvent and opens the chosen item screen.
	 */
	View.OnClickListener itemListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v)
		{
			isEvent = true;
			new MyListDialogFragment.Builder(TemplateGameMainActivity.this)
					.title("アイテム")
					.requestCode(211)
					.items("所有アイテム", "商人から購入", "アイテム市場")
					.negative("キャンセル")
					.show();
			
		}
	};
	
	/**
	 * Builds the mission dialog with two lists sharing one row layout: listView for open missions
	 * and listView2 for cleared ones, switched by the two tab buttons. Tapping a finished open
	 * mission grants its reward here and removes it from the list.
	 */
	View.OnClickListener missionListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v)
		{
			isEvent = true;
			// Display density, used to turn the dp sizes below into pixels; for example, 6 dp at
			// density 2.0 gives a 12 px divider.
			float metrics = TemplateGameMainActivity.this.getResources().getDisplayMetrics().density;

			// Both lists are reloaded on every open, so rewards claimed during an earlier visit
			// are reflected.
			missionList = myojiSengoku2UserData.getChallengeMission();
			missionList2 = myojiSengoku2UserData.getClearMission();
			
			final Dialog dialog = new Dialog(TemplateGameMainActivity.this);
			dialog.setContentView(R.layout.mission_dialog);
			
			FontSetTextView title = (FontSetTextView)dialog.findViewById(R.id.title);
			title.setText("任務");
			
			ListView listView = (ListView)dialog.findViewById(R.id.listView);
			listView.setDivider(ResourcesCompat.getDrawable(TemplateGameMainActivity.this.getResources(), R.drawable.separator_tile, null));
			int divider = (int)(6.0f * metrics);
			listView.setDividerHeight(divider);
			final LayoutInflater layoutInflater = (LayoutInflater)TemplateGameMainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The adapter reads the missionList field, not a local copy, so the tab button can
			// swap in a new list and redraw it.
			listView.setAdapter(new BaseAdapter(){

				@Override
				public int getCount() {
					return missionList.size();
				}

				@Override
				public Object getItem(int position) {
					return missionList.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					
					// A new row is inflated on every call and convertView is never reused, so row
					// state such as the gauge width and visibility changes always starts from the
					// layout's defaults.
					View view = layoutInflater.inflate(R.layout.mission_list, null);
					
					ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
					FontFitTextView nameTextView = (FontFitTextView)view.findViewById(R.id.nameTextView);
					FontFitTextView dateTextView = (FontFitTextView)view.findViewById(R.id.dateTextView);
					FontFitTextView progressTextView = (FontFitTextView)view.findViewById(R.id.progressTextView);
					FrameLayout layout = (FrameLayout)view.findViewById(R.id.gaugeFrameLayout);

					Map map = (Map)missionList.get(position);
					// Double.parseDouble accepts stored forms such as "0.0" or "1.5E12" that
					// Long.parseLong would reject; zero means the mission is not cleared yet.
					long clearDate = (long)Double.parseDouble(map.get("clear_date").toString());
					String text = map.get("mission_name").toString() + "　報酬:";
					int ine = Integer.parseInt(map.get("ine").toString());
					int item_id = Integer.parseInt(map.get("item_id").toString());
					// The reward is either rice points (ine), shown with a fixed icon, or an item
					// when ine is 0 and item_id is not; if both are 0, only the label prefix is
					// shown and the image keeps the layout's default.
					if(ine != 0){
						text += ine + "稲";
						imageView.setImageResource(R.drawable.ine1);
					}else if(item_id != 0){
						Map item = myojiSengoku2Data.getItem(item_id);
						text += item.get("item_name");
						File file;
						String folder = "";
						// Item kinds map to image folders: 1 to /item/1/, 2 and 3 both to
						// /item/2/, 4 to /item/4/, 5 to /item/5/; any other kind leaves the folder
						// empty, so the path is built as getFilesDir() + "" + item_image with no
						// separator between them.
						if(item.get("item_kind").toString().equals("1")){
							folder = "/item/1/";
						}else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")){
							folder = "/item/2/";
						}else if(item.get("item_kind").toString().equals("4")){
							folder = "/item/4/";
						}else if(item.get("item_kind").toString().equals("5")){
							folder = "/item/5/";
						}
						file = new File(TemplateGameMainActivity.this.getFilesDir() + folder + item.get("item_image").toString());
						// Kind 4 images use a variant file with "_1" before the extension, e.g.
						// "a.png" becomes "a_1.png".
						if(item.get("item_kind").toString().equals("4")){
							file = new File(TemplateGameMainActivity.this.getFilesDir() + folder + item.get("item_image").toString().replace(".png", "_1.png"));
						}
						// Picasso loads the file asynchronously and scales it to fit the image
						// view, keeping its aspect ratio.
						Picasso.with(TemplateGameMainActivity.this).load(file).fit().centerInside().into(imageView);
					}
					nameTextView.setText(text);
					SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
					// An open mission shows its deadline, or nothing when limit_date is 0, plus a
					// progress count and a gauge; a cleared one shows its clear time and a full
					// gauge.
					if(clearDate == 0){
						if(Double.parseDouble(map.get("limit_date").toString()) != 0){
							dateTextView.setText(format.format(new Date((long)Double.parseDouble(map.get("limit_date").toString()))) + "まで");
						}else{
							dateTextView.setText("");
						}
						progressTextView.setText(map.get("progress").toString() + "/" + map.get("target").toString());
						// Gauge width in dp is progress scaled to a 200 dp bar, truncated to int:
						// progress 3 of target 4 gives 150 dp, which is 300 px at density 2.0.
						int width = (int)(Double.parseDouble(map.get("progress").toString()) * 200.0 / Double.parseDouble(map.get("target").toString()));
						
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(width * metrics), (int)(20.0f * metrics));
						params.gravity = Gravity.LEFT | Gravity.TOP;
						params.setMargins(0, 0, 0, 0);
						layout.setLayoutParams(params);
						// The "get" label appears only when progress equals target numerically, so
						// "3" and "3.0" count as equal here.
						if(Double.parseDouble(map.get("progress").toString()) == Double.parseDouble(map.get("target").toString())){
							View getTextView = view.findViewById(R.id.getTextView);
							getTextView.setVisibility(View.VISIBLE);
						}
						View finishedImageView = view.findViewById(R.id.finishedImageView);
						// Open missions always hide the finished mark.
						finishedImageView.setVisibility(View.GONE);
					}else{
						dateTextView.setText(format.format(new Date(clearDate)) + "達成");
						progressTextView.setText(map.get("target").toString() + "/" + map.get("target").toString());
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(200.0f * metrics), (int)(20.0f * metrics));
						params.gravity = Gravity.LEFT | Gravity.TOP;
						params.setMargins(0, 0, 0, 0);
						layout.setLayoutParams(params);
					}
					return view;
					
				}
				
			});
			// Claims a reward when the mission is open and its progress string equals its target
			// string; this is a text comparison, so it can disagree with the numeric test that
			// shows the get label.
			listView.setOnItemClickListener(new OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Map map = (Map)missionList.get(position);
					long clearDate = (long)Double.parseDouble(map.get("clear_date").toString());
					if(clearDate == 0 && map.get("progress").toString().equals(map.get("target").toString())){
						new MyDialogFragment.Builder(TemplateGameMainActivity.this)
						.title("任務")
						.message(map.get("mission_name").toString() + "をクリアしました！")
						.requestCode(100)
						.positive("OK")
						.show();
						// The clear time is written before the reward is granted, and the row is
						// removed afterwards, so the same tap cannot claim it twice from this
						// list.
						myojiSengoku2UserData.clearMission(Integer.parseInt(map.get("mission_id").toString()), System.currentTimeMillis());
						
						int ine = Integer.parseInt(map.get("ine").toString());
						int item_id = Integer.parseInt(map.get("item_id").toString());
						if(ine != 0){
							// Points are read and written back through IneCrypt, so the new total
							// is old points plus the reward, e.g. 120 + 30 = 150.
							long points = IneCrypt.getInePoints(TemplateGameMainActivity.this);
							IneCrypt.setInePoints(TemplateGameMainActivity.this, points + ine);
						}else if(item_id != 0){
							Map item = myojiSengoku2Data.getItem(item_id);
							myojiSengoku2UserData.insertItem(item);
						}
						// Removes by object equality from the list the adapter reads;
						// invalidateViews then redraws the visible rows from the shortened list.
						missionList.remove(map);
						ListView listView = (ListView)dialog.findViewById(R.id.listView);
						listView.invalidateViews();
					}
				}
				
			});
			// Second list for cleared missions, using the same divider and row layout.
			ListView listView2 = (ListView)dialog.findViewById(R.id.listView2);
			listView2.setDivider(ResourcesCompat.getDrawable(TemplateGameMainActivity.this.getResources(), R.drawable.separator_tile, null));
			listView2.setDividerHeight(divider);
			final LayoutInflater layoutInflater2 = (LayoutInflater)TemplateGameMainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listView2.setAdapter(new BaseAdapter(){

				@Override
				public int getCount() {
					return missionList2.size();
				}

				@Override
				public Object getItem(int position) {
					return missionList2.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					
					// Same row building as the open-mission adapter, but it never hides the
					// finished mark, so that view keeps its visibility from the layout.
					View view = layoutInflater2.inflate(R.layout.mission_list, null);
					
					ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
					FontFitTextView nameTextView = (FontFitTextView)view.findViewById(R.id.nameTextView);
					FontFitTextView dateTextView = (FontFitTextView)view.findViewById(R.id.dateTextView);
					FontFitTextView progressTextView = (FontFitTextView)view.findViewById(R.id.progressTextView);
					FrameLayout layout = (FrameLayout)view.findViewById(R.id.gaugeFrameLayout);
					
					Map map = (Map)missionList2.get(position);
					long clearDate = (long)Double.parseDouble(map.get("clear_date").toString());
					String text = map.get("mission_name").toString() + "　報酬:";
					int ine = Integer.parseInt(map.get("ine").toString());
					int item_id = Integer.parseInt(map.get("item_id").toString());
					if(ine != 0){
						text += ine + "稲";
						imageView.setImageResource(R.drawable.ine1);
					}else if(item_id != 0){
						Map item = myojiSengoku2Data.getItem(item_id);
						text += item.get("item_name");
						File file;
						String folder = "";
						if(item.get("item_kind").toString().equals("1")){
							folder = "/item/1/";
						}else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")){
							folder = "/item/2/";
						}else if(item.get("item_kind").toString().equals("4")){
							folder = "/item/4/";
						}else if(item.get("item_kind").toString().equals("5")){
							folder = "/item/5/";
						}
						file = new File(TemplateGameMainActivity.this.getFilesDir() + folder + item.get("item_image").toString());
						if(item.get("item_kind").toString().equals("4")){
							file = new File(TemplateGameMainActivity.this.getFilesDir() + folder + item.get("item_image").toString().replace(".png", "_1.png"));
						}
						Picasso.with(TemplateGameMainActivity.this).load(file).fit().centerInside().into(imageView);
					}
					nameTextView.setText(text);
					SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
					if(clearDate == 0){
						if(Double.parseDouble(map.get("limit_date").toString()) != 0){
							dateTextView.setText(format.format(new Date((long)Double.parseDouble(map.get("limit_date").toString()))) + "まで");
						}else{
							dateTextView.setText("");
						}
						progressTextView.setText(map.get("progress").toString() + "/" + map.get("target").toString());
						int width = (int)(Double.parseDouble(map.get("progress").toString()) * 200.0 / Double.parseDouble(map.get("target").toString()));
						
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(width * metrics), (int)(20.0f * metrics));
						params.gravity = Gravity.LEFT | Gravity.TOP;
						params.setMargins(0, 0, 0, 0);
						layout.setLayoutParams(params);
						if(Double.parseDouble(map.get("progress").toString()) == Double.parseDouble(map.get("target").toString())){
							View getTextView = view.findViewById(R.id.getTextView);
							getTextView.setVisibility(View.VISIBLE);
						}
					}else{
						dateTextView.setText(format.format(new Date(clearDate)) + "達成");
						progressTextView.setText(map.get("target").toString() + "/" + map.get("target").toString());
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(200.0f * metrics), (int)(20.0f * metrics));
						params.gravity = Gravity.LEFT | Gravity.TOP;
						params.setMargins(0, 0, 0, 0);
						layout.setLayoutParams(params);
					}					
					return view;
					
				}
				
			});
			
			// Challenge tab: reloads open missions, shows the first list, hides the second and
			// swaps the tab backgrounds.
			View missionChallengeButton = dialog.findViewById(R.id.missionChallengeButton);
			missionChallengeButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					missionList = myojiSengoku2UserData.getChallengeMission();
					dialog.findViewById(R.id.listView).setVisibility(View.VISIBLE);
					dialog.findViewById(R.id.listView2).setVisibility(View.GONE);
					ListView listView = (ListView)dialog.findViewById(R.id.listView);
					listView.invalidateViews();
					dialog.findViewById(R.id.missionChallengeButton).setBackgroundResource(R.drawable.item_button_select);
					dialog.findViewById(R.id.missionClearButton).setBackgroundResource(R.drawable.item_button_unselect);
				}
				
			});
			// Clear tab: reloads cleared missions and shows the second list instead.
			View missionClearButton = dialog.findViewById(R.id.missionClearButton);
			missionClearButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					missionList2 = myojiSengoku2UserData.getClearMission();
					dialog.findViewById(R.id.listView).setVisibility(View.GONE);
					dialog.findViewById(R.id.listView2).setVisibility(View.VISIBLE);
					ListView listView2 = (ListView)dialog.findViewById(R.id.listView2);
					listView2.invalidateViews();
					dialog.findViewById(R.id.missionChallengeButton).setBackgroundResource(R.drawable.item_button_unselect);
					dialog.findViewById(R.id.missionClearButton).setBackgroundResource(R.drawable.item_button_select);
				}
				
			});

			// Dismissing via the button or cancelling with Back both clear isEvent.
			View close = dialog.findViewById(R.id.close_button);
			close.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					isEvent = false;
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){ public void onCancel(DialogInterface d){ isEvent = false; } });
			// A transparent window background lets the layout's own artwork show without the
			// default dialog frame.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.show();
			
		}
	};
	
	/**
	 * Opens the move menu dialog. Its screen buttons start an activity and finish this one; its
	 * item and region buttons open list dialogs answered in onMyListDialogSucceeded.
	 */
	View.OnClickListener menuMoveListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v)
		{
			isEvent = true;
			final Dialog dialog = new Dialog(TemplateGameMainActivity.this);
			dialog.setContentView(R.layout.move_dialog);
			View itemButton = dialog.findViewById(R.id.itemButton);
			// Opens the same item menu as itemListener, on top of the move dialog, which stays
			// open behind it.
			itemButton.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					new MyListDialogFragment.Builder(TemplateGameMainActivity.this)
							.title("アイテム")
							.requestCode(211)
							.items("所有アイテム", "商人から購入", "アイテム市場")
							.negative("キャンセル")
							.show();
					
				}
			});
			
			View villageButton = dialog.findViewById(R.id.villageButton);
			villageButton.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					// finish() after startActivity keeps this screen off the back stack, so Back
					// on the new screen does not return here.
					Intent intent = new Intent(TemplateGameMainActivity.this, VillageActivity.class);
					startActivity(intent);
					finish();
				}
			});

			View harvestButton = dialog.findViewById(R.id.harvestButton);
			harvestButton.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(TemplateGameMainActivity.this, HarvestActivity.class);
					startActivity(intent);
					finish();
				}
			});

			View appsButton = dialog.findViewById(R.id.appsButton);
			appsButton.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					// The move dialog is dismissed before the app list opens, and isEvent stays
					// set until the app list is closed or cancelled.
					dialog.dismiss();
					final Dialog resultDialog = new Dialog(TemplateGameMainActivity.this);
					resultDialog.setContentView(R.layout.other_app_dialog);
					View yayoiButton = resultDialog.findViewById(R.id.yayoiButton);
					yayoiButton.setOnClickListener(new View.OnClickListener(){
						
						@Override
						public void onClick(View v)
						{
							PackageManager pm = getPackageManager();
							String appName = "net.myojiyurai.myojiYayoi";
							try{
								pm.getApplicationInfo(appName, 0);
								Intent intent = pm.getLaunchIntentForPackage(appName);
								// The launch intent is started in a new task, separate from this
								// game's task.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								startActivity(intent);
							}catch(PackageManager.NameNotFoundException e){
								Uri uri = Uri.parse("market://details?id=" + appName);
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(i);
							}
							
						}
					});

					View bakumatsuButton = resultDialog.findViewById(R.id.bakumatsuButton);
					bakumatsuButton.setOnClickListener(new View.OnClickListener(){
						
						@Override
						public void onClick(View v)
						{
							PackageManager pm = getPackageManager();
							String appName = "net.obdefen.myojiBakumatsu";
							try{
								pm.getApplicationInfo(appName, 0);
								Intent intent = pm.getLaunchIntentForPackage(appName);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								startActivity(intent);
							}catch(PackageManager.NameNotFoundException e){
								Uri uri = Uri.parse("market://details?id=" + appName);
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(i);
							}
							
						}
					});

					View worldButton = resultDialog.findViewById(R.id.worldButton);
					worldButton.setOnClickListener(new View.OnClickListener(){
						
						@Override
						public void onClick(View v)
						{
							PackageManager pm = getPackageManager();
							String appName = "net.obdefen.myojiWorld";
							try{
								pm.getApplicationInfo(appName, 0);
								Intent intent = pm.getLaunchIntentForPackage(appName);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								startActivity(intent);
							}catch(PackageManager.NameNotFoundException e){
								Uri uri = Uri.parse("market://details?id=" + appName);
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(i);
							}
							
						}
					});

					View samuraiDiagnosticButton = resultDialog.findViewById(R.id.samuraiDiagnosticButton);
					samuraiDiagnosticButton.setOnClickListener(new View.OnClickListener(){
						
						@Override
						public void onClick(View v)
						{
							PackageManager pm = getPackageManager();
							String appName = "net.obdefen.myojiSamuraiDiagnostic";
							try{
								pm.getApplicationInfo(appName, 0);
								Intent intent = pm.getLaunchIntentForPackage(appName);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								startActivity(intent);
							}catch(PackageManager.NameNotFoundException e){
								Uri uri = Uri.parse("market://details?id=" + appName);
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(i);
							}
							
						}
					});

					View close = resultDialog.findViewById(R.id.close_button);
					close.setOnClickListener(new View.OnClickListener(){
						
						@Override
						public void onClick(View v)
						{
							resultDialog.dismiss();
							isEvent = false;
						}
					});
					resultDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){ public void onCancel(DialogInterface d){ isEvent = false; } });
					
					resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					resultDialog.show();
				}
			});

			View japanButton = dialog.findViewById(R.id.japanButton);
			japanButton.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(TemplateGameMainActivity.this, JapanActivity.class);
					startActivity(intent);
					finish();
				}
			});

			View worldButton = dialog.findViewById(R.id.worldButton);
			worldButton.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					// A saved officeRank below 297 only shows a notice; otherwise the region list
					// opens with request code 212, where the second region checks a higher rank
					// again.
					if(settings.getInt("officeRank", 0) < 297){
						new MyDialogFragment.Builder(TemplateGameMainActivity.this)
		       			.title("制圧")
		       			.message("このステージにはまだ進むことができません")
		       			.requestCode(100)
		       			.positive("OK")
		       			.show();
					}else{
						new MyListDialogFragment.Builder(TemplateGameMainActivity.this)
								.title("制圧")
				   				.requestCode(212)
				   				.items("亜細亜", "南蛮")
				   				.negative("キャンセル")
				   				.show();
					}
				}
			});

			View close = dialog.findViewById(R.id.close_button);
			close.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					isEvent = false;
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){ public void onCancel(DialogInterface d){ isEvent = false; } });
			// During the tutorial, scene 2 shows an animated arrow on this dialog; the arrow
			// view's background must be an AnimationDrawable for the cast to succeed.
			if(settings.getBoolean("isTutorial", false)){
				int scene = settings.getInt("tutorialScene", 0);
				if(scene == 2){
					dialog.findViewById(R.id.tutorialArrowImageView).setVisibility(View.VISIBLE);
					AnimationDrawable animationDrawable = (AnimationDrawable)dialog.findViewById(R.id.tutorialArrowImageView).getBackground();
					animationDrawable.start();
				}
			}
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.show();
		}
	};
	
	/**
	 * Opens the village detail screen and finishes this one; the other single-screen listeners
	 * below follow the same pattern with their own target activity.
	 */
	View.OnClickListener menuVillageDetailListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v)
		{
			isEvent = true;
			Intent intent = new Intent(TemplateGameMainActivity.this, VillageDetailActivity.class);
			startActivity(intent);
			finish();
		}
	};
	
	View.OnClickListener menuRankingListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v)
		{
			isEvent = true;
			Intent intent = new Intent(TemplateGameMainActivity.this, RankingActivity.class);
			startActivity(intent);
			finish();
		}
	};
	
	View.OnClickListener menuChargeListener = new View.OnClickListener(){
		@Override
		public void onClick(View v)
		{
			isEvent = true;
			Intent intent = new Intent(TemplateGameMainActivity.this, ChargeActivity.class);
			startActivity(intent);
			finish();
		}
	};
	
	View.OnClickListener menuVillageListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v)
		{
			isEvent = true;
			Intent intent = new Intent(TemplateGameMainActivity.this, VillageActivity.class);
			startActivity(intent);
			finish();
		}
	};
	
	View.OnClickListener villageHistoryListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v)
		{
			isEvent = true;
			// Uses a local instance fetched through getInstance rather than the activity field, so
			// it does not depend on onCreate having run.
			MyojiSengoku2UserData myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(TemplateGameMainActivity.this, TemplateGameMainActivity.this.getResources().getAssets());
			float metrics = TemplateGameMainActivity.this.getResources().getDisplayMetrics().density;

			// The history list is read once and held final for the adapter, so it does not change
			// while the dialog is open.
			final List list = myojiSengoku2UserData.getVillageHistory();
			
			final Dialog dialog = new Dialog(TemplateGameMainActivity.this);
			// Reuses the spouse dialog layout and only replaces its title.
			dialog.setContentView(R.layout.spouse_dialog);
			
			FontSetTextView title = (FontSetTextView) dialog.findViewById(R.id.title);
			title.setText("村の記録");
			
			ListView listView = (ListView)dialog.findViewById(R.id.listView);
			listView.setDivider(ResourcesCompat.getDrawable(TemplateGameMainActivity.this.getResources(), R.drawable.separator_tile, null));
			int divider = (int)(6.0f * metrics);
			listView.setDividerHeight(divider);
			final LayoutInflater layoutInflater = (LayoutInflater)TemplateGameMainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listView.setAdapter(new BaseAdapter(){

				@Override
				public int getCount() {
					return list.size();
				}

				@Override
				public Object getItem(int position) {
					return list.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					
					View view = layoutInflater.inflate(R.layout.village_history_list, null);
					
					TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
					TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);

					Map map = (Map)list.get(position);
					nameTextView.setText(map.get("message").toString());
					SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
					// history_time is in milliseconds; 0 means no time was recorded and shows a
					// dash instead of a date.
					long time = (long)Double.parseDouble(map.get("history_time").toString());
					Date date = new Date(time);
					if(time == 0){
						descriptionTextView.setText("日時:―");
					}else{
						descriptionTextView.setText("日時:" + format.format(date));
					}
					return view;
					
				}
				
			});
			
			View close = dialog.findViewById(R.id.close_button);
			close.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					isEvent = false;
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){ public void onCancel(DialogInterface d){ isEvent = false; } });
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.show();
			
		}
	};
	
	View.OnClickListener menuBbsListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v)
		{
			isEvent = true;
			Intent intent = new Intent(TemplateGameMainActivity.this, BbsActivity.class);
			startActivity(intent);
			finish();
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Both data objects come from getInstance with the app's assets, and every listener above
		// relies on them being set here first.
		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, this.getResources().getAssets());
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this, this.getResources().getAssets());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Starts this screen's background music each time the activity comes to the foreground.
		BgmManager.newIntance(this).playSound(R.raw.game_maoudamashii_7_event09b);
		try{
			// A premium value other than "0" hides the banner view if the layout has one; any
			// exception, such as a failed application cast or a null value, is only logged so
			// resuming continues.
			if(!((MyojiSengoku2Application)TemplateGameMainActivity.this.getApplication()).isPremium.equals("0")){
				if(findViewById(R.id.adView) != null){
					findViewById(R.id.adView).setVisibility(View.GONE);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Only marks the music as stop-requested; the actual stop happens in onStop.
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// The music is stopped only if the mode is still STOP_REQUESTED, so if something changes
		// the mode between onPause and onStop, playback continues.
		if(BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED){
			BgmManager.newIntance(this).playSound(-1);
		}
	}
	
	@Override
	public void onBackPressed(){
		try{
			// Back does not leave at once; it asks for confirmation with request code 201, handled
			// in onMyDialogSucceeded.
			new MyDialogFragment.Builder(this)
       			.title("アプリ終了")
       			.message("終了してもよろしいですか？")
       			.requestCode(201)
       			.positive("はい")
				.negative("いいえ")
       			.show();
		}catch(Exception e){
			e.printStackTrace();
		}
    }
    
    /**
     * Sends a point change record to the server as a GET request on a background thread: the new
     * points total, the change, a kind string, an item id and the uuid from preferences.
     */
    public void pointRecordsInsert(final long points, final int change, final String kind, final int item_id){

        // 非同期処理でポイント記録をサーバーへ送信する
        new AsyncTask<Void, Void, Void>() {
            String result = "";
          @Override
          protected void onPreExecute() {
			  }
      
          @Override
          protected Void doInBackground(Void... params) {
        	  // Preferences are read inside doInBackground with the same name resource, and a
        	  // missing uuid is sent as an empty string.
        	  SharedPreferences settings = TemplateGameMainActivity.this.getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
        	  String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengoku2Web/pointRecordsInsert.htm?";

        	  // HTTPリクエスト用のパラメータを作成
        	  List<NameValuePair> params2 = new ArrayList<NameValuePair>();
    		  try{
				 params2.add(new BasicNameValuePair("points", Long.toString(points)));
				 params2.add(new BasicNameValuePair("change", Integer.toString(change)));
				 params2.add(new BasicNameValuePair("kind", kind));
				 params2.add(new BasicNameValuePair("item_id", Integer.toString(item_id)));
				 params2.add(new BasicNameValuePair("uuid", settings.getString(getText(R.string.uuid).toString(), "")));
    	         
        		 NetworkUtil networkUtil = new NetworkUtil();
    		     // Any network or parameter error is only printed; nothing is retried and the
    		     // caller is never told of the outcome.
    		     networkUtil.doGetHttp(url, params2);
    		     result = networkUtil.getData();
  		  	}catch(Exception e){
  		  		e.printStackTrace();
  		  	}

	  		return null;
          }
      
          @Override
          protected void onPostExecute(Void params) {
		 }
        }.execute();
      }
	
	@Override
	public void onMyDialogSucceeded(int callBackCode, int which, Bundle extras) {
		// Only the exit confirmation (201) is handled; the plain notices using code 100 need no
		// action.
		if(callBackCode == 201){
			if(which == DialogInterface.BUTTON_POSITIVE  ){
    			// On "yes" the default back handling runs and the task is moved to the background;
    			// isEvent is cleared whichever button was pressed.
    			super.onBackPressed();
    			moveTaskToBack(true);
    		}
			isEvent = false;
		}
	}

	@Override
	public void onMyListDialogSucceeded(int callBackCode, int which, Bundle extras) {
		
    	// Item menu choices by index: 0 owned items, 1 merchant, 2 market; each starts that screen
    	// and finishes this one.
    	if(callBackCode == 211){
    		isEvent = false;
    		if(which==0){
    			Intent itemOwnIntent = new Intent(TemplateGameMainActivity.this, ItemOwnActivity.class);
    			startActivity(itemOwnIntent);
    			finish();
    		}else if(which==1){
    			Intent itemSellerIntent = new Intent(TemplateGameMainActivity.this, ItemSellerActivity.class);
    			startActivity(itemSellerIntent);
    			finish();
    		}else if(which==2){
    			Intent itemMarketIntent = new Intent(TemplateGameMainActivity.this, ItemMarketActivity.class);
    			startActivity(itemMarketIntent);
    			finish();
    		}
    	}else if(callBackCode == 212){
    		if(which==0){
    			Intent asiaIntent = new Intent(TemplateGameMainActivity.this, AsiaActivity.class);
    			startActivity(asiaIntent);
    			finish();
    		}else if(which==1){
    			if(settings.getInt("officeRank", 0) < 300){
        			new MyDialogFragment.Builder(this)
        			.title("制圧")
        			.message("このステージにはまだ進むことができません")
        			.requestCode(100)
        			.positive("OK")
        			.show();
        		}else{
        			Intent europeIntent = new Intent(TemplateGameMainActivity.this, EuropeActivity.class);
        			startActivity(europeIntent);
        			finish();
        		}
    		}
		}
	}

	@Override
	public void onMyDialogCancelled(int callBackCode, Bundle extras) {
		
	}

	@Override
	public void onMyListDialogCancelled(int callBackCode, Bundle extras) {
		// Cancelling the item menu clears isEvent; cancelling the region list leaves it set.
		if(callBackCode == 211) isEvent = false;
	}

}
