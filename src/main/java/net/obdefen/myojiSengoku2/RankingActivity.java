/*
 * Shows an online ranking list of villages, with native ads placed into the list. The fields kind
 * (ranking type, 1 to 11) and page (1 to 6) are set by the tab and paging listeners, and getData
 * reads them. getData downloads one page as JSON on a background thread. On the UI thread it then
 * turns the JSON into maps in itemList and installs an adapter that slots up to three ad views
 * into fixed rows. Three ad loaders started in onCreate fill view1 to view3 at any time and ask
 * the list to redraw. onDestroy releases every ad that was received.
 */
package net.obdefen.myojiSengoku2;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.widget.MyProgressFragment;

import org.json.JSONArray;

public class RankingActivity extends TemplateGameMainActivity{

	/**
	 * Ranking type, 1 to 11; chooses which JSON field the description line shows and is sent to
	 * the server as the "kind" query parameter.
	 */
	int kind = 1;
	/**
	 * One-based page number sent as "page"; the paging listeners keep it between 1 and 6, and the
	 * tab listeners reset it to 1.
	 */
	int page = 1;

	/**
	 * Maps parsed from the current page's JSON, one per ranked village. The adapter and the item
	 * click listener both index into it, so it is replaced only after a whole page parses.
	 */
	List itemList;

	/**
	 * The data helper is used to turn an office-rank number into display text for kind 3; both
	 * databases are opened readable in onCreate.
	 */
	MyojiSengoku2Data myojiSengoku2Data;
	SQLiteDatabase myojiSengoku2DataDb;
	MyojiSengoku2UserData myojiSengoku2UserData;
	SQLiteDatabase myojiSengoku2UserDataDb;

	/**
	 * The ad objects are kept only so onDestroy can call destroy() on each. Each slot gets at most
	 * one of its pair, app-install or content, depending on which callback fired.
	 */
	NativeAppInstallAd nativeAd1;
	NativeContentAd nativeContentAd1;
	NativeAppInstallAd nativeAd2;
	NativeContentAd nativeContentAd2;
	NativeAppInstallAd nativeAd3;
	NativeContentAd nativeContentAd3;
	/**
	 * Inflated ad views for list rows 5, 31 and 52. Each stays null until its loader delivers, and
	 * the adapter shows an empty View in that row meanwhile.
	 */
	View view1;
	View view2;
	View view3;

	/**
	 * プログレス表示用のダイアログ
	 */
	private MyProgressFragment progressDialog;

	/**
	 * Wires the tab, paging, menu and scroll buttons, starts the first download with the default
	 * kind 1 and page 1, then starts three independent ad loads. The list can therefore appear
	 * before any ad, and ads replace placeholders later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking);

		// Forces the AsyncTask class to be loaded and initialized here on the main thread before
		// getData first uses it; a missing class is silently ignored.
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			// 例外処理
		}

		myojiSengoku2Data = MyojiSengoku2Data.getInstance(this, getResources()
				.getAssets());
		myojiSengoku2DataDb = myojiSengoku2Data.getReadableDatabase();
		myojiSengoku2UserData = MyojiSengoku2UserData.getInstance(this,
				getResources().getAssets());
		myojiSengoku2UserDataDb = myojiSengoku2UserData.getReadableDatabase();

		// Each tab listener switches kind, resets paging and reloads.
		findViewById(R.id.tabPopulationButton).setOnClickListener(
				tabPopulationListener);
		findViewById(R.id.tabMyojiKindsButton).setOnClickListener(
				tabMyojiKindsListener);
		findViewById(R.id.tabOfficeRankButton).setOnClickListener(
				tabOfficeRankListener);
		findViewById(R.id.tabItemCountsButton).setOnClickListener(
				tabItemCountsListener);
		findViewById(R.id.tabPointsButton).setOnClickListener(
				tabPointsListener);
		findViewById(R.id.tabSatisfactionButton)
				.setOnClickListener(tabSatisfactionListener);
		findViewById(R.id.tabUnderControlButton).setOnClickListener(
				tabUnderControlListener);
		findViewById(R.id.tabAllianceButton).setOnClickListener(tabAllianceListener);
		findViewById(R.id.tabPopulationRiseButton).setOnClickListener(
				tabPopulationRiseListener);
		findViewById(R.id.tabPointsRiseButton).setOnClickListener(
				tabPointsRiseListener);

		findViewById(R.id.tabSatisfactionRiseButton).setOnClickListener(
				tabSatisfactionRiseListener);

		// Next and previous move between pages 1 and 6 and enable or disable each other.
		findViewById(R.id.nextButton).setOnClickListener(
				nextListener);

		findViewById(R.id.previousButton).setOnClickListener(
				previousListener);

		findViewById(R.id.menuMoveButton).setOnClickListener(menuMoveListener);
		findViewById(R.id.menuVillageDetailButton).setOnClickListener(
				menuVillageDetailListener);
		findViewById(R.id.menuRankingButton).setOnClickListener(
				menuRankingListener);
		findViewById(R.id.menuChargeButton).setOnClickListener(menuChargeListener);
		findViewById(R.id.menuVillageButton).setOnClickListener(menuVillageListener);
		findViewById(R.id.menuBbsButton).setOnClickListener(menuBbsListener);

		// The download is asynchronous; the list adapter is only set once the response arrives.
		getData();

		findViewById(R.id.scrollLeftButton).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {

							// Converts a 200 dp step into pixels; on a density 2.0 screen the
							// button scrolls 400 px left, and the right button below does the same
							// with a positive offset.
							float scale = getResources().getDisplayMetrics().density;

							HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
							scrollView.scrollBy((int) (scale * -200.0f), 0);
						} catch (Exception ex) {
						}
					}
				});

		findViewById(R.id.scrollRightButton).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {

							float scale = getResources().getDisplayMetrics().density;

							HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
							scrollView.scrollBy((int) (scale * 200.0f), 0);
						} catch (Exception ex) {
						}
					}
				});



		// First ad loader, for the row at position 5. Either ad format is accepted, and whichever
		// callback runs stores its ad and view in slot 1.
		new AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
			.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
				@Override
			    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
					// Kept so the ad can be destroyed in onDestroy.
					nativeAd1 = appInstallAd;

					LayoutInflater inflater =
							(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					NativeAppInstallAdView adView = (NativeAppInstallAdView) inflater
							.inflate(R.layout.native_ad_list, null);
					displayAppInstallAd(appInstallAd, adView);
					view1 = adView;
					// The list may not exist or may have no adapter yet; invalidateViews makes
					// visible rows call getView again, so row 5 swaps its empty placeholder for
					// this ad view.
					if(findViewById(R.id.listView) != null){
						((ListView) findViewById(R.id.listView)).invalidateViews();
					}
			    }
			}).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
				@Override
			    public void onContentAdLoaded(NativeContentAd contentAd) {
					nativeContentAd1 = contentAd;

					LayoutInflater inflater =
							(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					NativeContentAdView adView = (NativeContentAdView) inflater
							.inflate(R.layout.native_contentad_list, null);
					displayContentAd(contentAd, adView);
					view1 = adView;
					if(findViewById(R.id.listView) != null){
						((ListView) findViewById(R.id.listView)).invalidateViews();
					}
			    }
			}).withAdListener(new AdListener() {
			    // A failed load is ignored, so row 5 keeps showing an empty View.
			    @Override
			    public void onAdFailedToLoad(int errorCode) {
			    }
			}).withNativeAdOptions(new NativeAdOptions.Builder()
	    	 .build()).build().loadAd(new AdRequest.Builder().build());


				// Second ad loader, same pattern, filling slot 2 used for row 31.
				new AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
			.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
				@Override
			    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
					nativeAd2 = appInstallAd;

					LayoutInflater inflater =
							(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					NativeAppInstallAdView adView = (NativeAppInstallAdView) inflater
							.inflate(R.layout.native_ad_list, null);
					displayAppInstallAd(appInstallAd, adView);
					view2 = adView;

					if(findViewById(R.id.listView) != null){
						((ListView) findViewById(R.id.listView)).invalidateViews();
					}
			    }
			}).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
				@Override
			    public void onContentAdLoaded(NativeContentAd contentAd) {
					nativeContentAd2 = contentAd;

					LayoutInflater inflater =
							(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					NativeContentAdView adView = (NativeContentAdView) inflater
							.inflate(R.layout.native_contentad_list, null);
					displayContentAd(contentAd, adView);
					view2 = adView;
					if(findViewById(R.id.listView) != null){
						((ListView) findViewById(R.id.listView)).invalidateViews();
					}
			    }
			}).withAdListener(new AdListener() {
			    @Override
			    public void onAdFailedToLoad(int errorCode) {
			    }
			}).withNativeAdOptions(new NativeAdOptions.Builder()
	    	 .build()).build().loadAd(new AdRequest.Builder().build());


		// Third ad loader, same pattern, filling slot 3 used for row 52.
		new AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
			.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
				@Override
			    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
					nativeAd3 = appInstallAd;

					LayoutInflater inflater =
							(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					NativeAppInstallAdView adView = (NativeAppInstallAdView) inflater
							.inflate(R.layout.native_ad_list, null);
					displayAppInstallAd(appInstallAd, adView);
					view3 = adView;

					if(findViewById(R.id.listView) != null){
						((ListView) findViewById(R.id.listView)).invalidateViews();
					}
			    }
			}).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
				@Override
			    public void onContentAdLoaded(NativeContentAd contentAd) {
					nativeContentAd3 = contentAd;

					LayoutInflater inflater =
							(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					NativeContentAdView adView = (NativeContentAdView) inflater
							.inflate(R.layout.native_contentad_list, null);
					displayContentAd(contentAd, adView);
					view3 = adView;
					if(findViewById(R.id.listView) != null){
						((ListView) findViewById(R.id.listView)).invalidateViews();
					}
			    }
			}).withAdListener(new AdListener() {
			    @Override
			    public void onAdFailedToLoad(int errorCode) {
			    }
			}).withNativeAdOptions(new NativeAdOptions.Builder()
	    	 .build()).build().loadAd(new AdRequest.Builder().build());
	}

	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	/**
	 * Each ad slot may hold either format or neither, so all six references are null-checked
	 * before destroy().
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		if (nativeAd1 != null) {
	    	nativeAd1.destroy();
	    }
		if (nativeAd2 != null) {
	    	nativeAd2.destroy();
	    }
		if (nativeAd3 != null) {
	    	nativeAd3.destroy();
	    }
		if (nativeContentAd1 != null) {
	    	nativeContentAd1.destroy();
	    }
		if (nativeContentAd2 != null) {
	    	nativeContentAd2.destroy();
	    }
		if (nativeContentAd3 != null) {
	    	nativeContentAd3.destroy();
	    }
	}

	/**
	 * Fetches and shows one ranking page for the current kind and page. Calling it again starts a
	 * new task; each task replaces the adapter when it finishes.
	 */
	private void getData(){

		new AsyncTask<Void, Void, Void>() {

			// Stays empty if the request fails or returns a non-200 status; onPostExecute treats
			// empty the same as the literal "fail".
			String result = "";

			@Override
			protected void onPreExecute() {
				// The progress fragment is shown on the UI thread before the request and cancelled
				// first thing in onPostExecute.
				progressDialog = MyProgressFragment.newInstance("データ取得中・・・");
				progressDialog.show(getSupportFragmentManager(), "Tag");
			}

			@Override
			protected Void doInBackground(Void... params) {

				// The base URL comes from two string resources followed by a fixed path that ends
				// in "?", so the encoded query can be appended directly.
				String urlStr = getText(R.string.https).toString()
						+ getText(R.string.serverUrl).toString()
						+ "/myojiSengoku2Web/rankingListJSON.htm?";

				HttpClient client = null;
				try{

					ArrayList data = new ArrayList();

					data.add(new BasicNameValuePair("kind", Integer.toString(kind)));
					data.add(new BasicNameValuePair("page", Integer.toString(page)));

					// Encodes the pairs as kind=..&page=..; for example, kind 5 on page 2 gives
					// "kind=5&page=2".
					String str = URLEncodedUtils.format(data, "UTF-8");
					HttpGet request = new HttpGet(urlStr+str);
					request.setHeader("ClientName", "myojiAndroid");
        			BasicHttpParams params2 = new BasicHttpParams();
					// Both the connect and read timeouts are 50000 ms, so a stalled server holds
					// the dialog for up to about 50 seconds per phase.
					HttpConnectionParams.setConnectionTimeout(params2, 50000);
					HttpConnectionParams.setSoTimeout(params2, 50000);
					client = new DefaultHttpClient(params2);
        			HttpResponse response = client.execute(request);
        			// Only status 200 stores the body. Any other status throws so the same catch
        			// handles it, and result stays empty.
        			if(response.getStatusLine().getStatusCode() == 200){
        				result = EntityUtils.toString(response.getEntity(), "UTF-8");
        			}else{
        				throw new Exception("");
        			}
				} catch (Exception e) {
					// 例外処理
					e.printStackTrace();
				} finally {
					// The client's connection manager is shut down whether the request succeeded
					// or not, because each call builds a new client.
					if (client != null) {
						client.getConnectionManager().shutdown();
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result2) {
				// Runs on the UI thread, so the list, adapters and itemList are touched only here
				// and in listeners.
				progressDialog.cancel();

				List list = new ArrayList();

				try{

					JSONArray jsonArray;

					ListView listView = (ListView) findViewById(R.id.listView);
					LayoutInflater inflater =
							(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

					// With no usable data, an empty itemList and a plain adapter clear the list,
					// and no ad rows or click handling are installed.
					if(result == null || result.length() == 0
							|| result.equals("fail")){


						itemList = new ArrayList();
						listView.setAdapter(new BaseAdapter() {
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								return inflater.inflate(R.layout.ranking_list, null);
							}
							@Override
							public Object getItem(int position) {
								return itemList.get(position);
							}
							@Override
							public int getCount() {
								return itemList.size();
							}
							@Override
							public long getItemId(int position) {
								return position;
							}
						});
						return;
					}

					// Each element must have every key read below; a missing key throws
					// JSONException. The outer catch then skips the rest, so itemList and the old
					// adapter stay as they were.
					jsonArray = new JSONArray(result);

					for(int i=0; i<jsonArray.length(); i++){

						// Stored as a HashMap so the click listener can cast it and pass it as a
						// Serializable intent extra.
						Map m = new HashMap();

						m.put("userId",jsonArray.getJSONObject(i).getString("userId"));
						m.put("myojiKanji",jsonArray.getJSONObject(i).getString("myojiKanji"));
						m.put("nickname",jsonArray.getJSONObject(i).getString("nickname"));
						m.put("ownSex",jsonArray.getJSONObject(i).getString("ownSex"));
						m.put("ownKind",jsonArray.getJSONObject(i).getString("ownKind"));
						m.put("population",jsonArray.getJSONObject(i).getString("population"));
						m.put("myojiKinds",jsonArray.getJSONObject(i).getString("myojiKinds"));
						m.put("officeRank",jsonArray.getJSONObject(i).getString("officeRank"));
						m.put("itemCounts",jsonArray.getJSONObject(i).getString("itemCounts"));
						m.put("points",jsonArray.getJSONObject(i).getString("points"));
						m.put("satisfaction",jsonArray.getJSONObject(i).getString("satisfaction"));
						m.put("underControl",jsonArray.getJSONObject(i).getString("underControl"));
						m.put("alliance", jsonArray.getJSONObject(i).getString("alliance"));
						m.put("populationRise", jsonArray.getJSONObject(i).getString("populationRise"));
						m.put("pointsRise", jsonArray.getJSONObject(i).getString("pointsRise"));
						m.put("satisfactionRise", jsonArray.getJSONObject(i).getString("satisfactionRise"));

						list.add(m);
					}

					// itemList is swapped only after the whole array has parsed.
					itemList = list;

					// The adapter shows list entries with ad rows inserted at positions 5, 31 and
					// 52. getView, getItem and the click listener all use the same position shift.
					listView.setAdapter(new BaseAdapter() {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {

							// 5, 31, 52番目は広告枠
							if(position == 5){
								// An empty View fills an ad row until its ad arrives; the ad
								// loader's invalidateViews then redraws it.
								if(view1 != null){
									return view1;
								}else{
									return new View(RankingActivity.this);
								}
							}else if(position == 31){
								if(view2 != null){
									return view2;
								}else{
									return new View(RankingActivity.this);
								}
							}else if(position == 52){
								if(view3 != null){
									return view3;
								}else{
									return new View(RankingActivity.this);
								}
							}
							// Maps an adapter position to an itemList index by removing the ad
							// rows above it. Position 53 becomes 52, then 51, then 50. Position 30
							// becomes 29, and position 6 becomes 5.
							if(position > 5){
								position = position - 1;
							}
							if(position >= 31){
								position = position - 1;
							}
							if(position >= 51){
								position = position - 1;
							}

							View view = inflater.inflate(R.layout.ranking_list, null);

							TextView rankTextView = (TextView) view
									.findViewById(R.id.rankTextView);
							TextView nameTextView = (TextView) view
									.findViewById(R.id.nameTextView);
							TextView descriptionTextView = (TextView) view
									.findViewById(R.id.descriptionTextView);
							ImageView imageView = (ImageView) view
									.findViewById(R.id.imageView);
							ImageView faceImageView = (ImageView) view
									.findViewById(R.id.faceImageView);

							// index now addresses the data list; getCount keeps it in range for
							// that list.
							Map data = (Map)itemList.get(position);

							String ownSex = (String)data.get("ownSex").toString();
							String ownKind = (String)data.get("ownKind").toString();

							// ownSex "0" picks one drawable name prefix and any other value the
							// other, with ownKind appended. The resource is looked up by name, so
							// it must exist in drawable for the face to show.
							if(ownSex.equals("0")){
								faceImageView.setImageResource(getResources().getIdentifier
										("own_man"+ ownKind, "drawable", getPackageName()));
							}else{
								faceImageView.setImageResource(getResources().getIdentifier
										("own_woman"+ ownKind, "drawable", getPackageName()));
							}

							// The rank is offset by 100 per page; on page 2 the first entry shows
							// 101.
							rankTextView.setText(Integer.toString((page-1)*100+position+1) + "位");
							nameTextView.setText((String)data.get("myojiKanji").toString() + "村 ("
									+ (String)data.get("nickname").toString() + "さん)");

							// kind decides which field and unit text form the description. Kinds 6
							// and 11 split an encoded number, and kind 3 looks up a name.
							if(kind == 1){
								descriptionTextView.setText("村人数" + (String)data.get("population").toString() + "人");
							}else if(kind == 2){
								descriptionTextView.setText("村人" + (String)data.get("myojiKinds").toString() + "家");
							}else if(kind == 3){
								// A null or zero officeRank shows the fixed "none" text; any other
								// value is parsed and turned into a name by
								// myojiSengoku2Data.getByRank.
								descriptionTextView
										.setText("官位 " + (
												(data.get("officeRank") == null
												|| Integer.parseInt((String)data.get("officeRank").toString()) == 0) ?
												"なし" :
												myojiSengoku2Data.getByRank(Integer.parseInt(
														(String)data.get("officeRank")
														.toString()))
											));
							}else if(kind == 4){
								descriptionTextView.setText("レアアイテム" + (String)data.get("itemCounts").toString());
							}else if(kind == 5){
								descriptionTextView.setText((String)data.get("points").toString() + "稲");
							}else if(kind == 6){
								// The value encodes level times 100 plus percent; 1234 is shown as
								// level 12 at 34%.
								int satisfaction = Integer.parseInt((String)data.get("satisfaction").toString());
								descriptionTextView.setText("村人の満足度 レベル"
										+ Integer.toString(satisfaction/100) + " : "
										+ Integer.toString(satisfaction%100) + "%");
							}else if(kind == 7){
								descriptionTextView.setText("制圧数" + (String)data.get("underControl").toString());
							}else if(kind == 8){
								descriptionTextView.setText("同盟数" + (String)data.get("alliance").toString());
							}else if(kind == 9){
								descriptionTextView.setText("村人数 先週から" + (String)data.get("populationRise").toString() + "人UP");
							}else if(kind == 10){
								descriptionTextView.setText("先週から" + (String)data.get("pointsRise").toString() + "稲UP");
							}else if(kind == 11){
								// Same encoding as satisfaction; 305 shows 3 and 5% of rise.
								int satisfactionRise = Integer.parseInt((String)data.get("satisfactionRise").toString());
								descriptionTextView.setText("満足度 先週から"
										+ Integer.toString(satisfactionRise/100) + " : "
										+ Integer.toString(satisfactionRise%100) + "%UP");
							}

							// The query value is the current time in 10-minute units. The image
							// URL changes once per interval, so a cached map image is reused
							// within an interval and fetched again after it.
							String url2 = "https://www2.game-server.example/myojiSengoku2Web/images/userMaps/"
									+ ((String)data.get("userId").toString()) + ".jpg"
									+ "?q=" + Long.toString(System.currentTimeMillis()/(10*60*1000)) ;


							// Picasso loads the image asynchronously and scales it to fit inside
							// 80 by 80 pixels. Each call creates a new row view, because
							// convertView is not reused.
							Picasso.with(RankingActivity.this)
							.load(url2)
							.resize(80, 80).centerInside().into(imageView);

							return view;
						}

						@Override
						public Object getItem(int position) {
							// For all three ad positions this returns view1 instead of a data map;
							// other positions use the same shift as getView.
							if(position == 5 || position == 31 || position == 52){
								return view1;
							}
							if(position > 5){
								position = position - 1;
							}
							if(position >= 31){
								position = position - 1;
							}
							if(position >= 51){
								position = position - 1;
							}
							return itemList.get(position);
						}

						@Override
						public int getCount() {
							// Adds one row for each ad slot the data reaches. Size 5 gives 5 rows;
							// 6 to 30 give size + 1; 31 to 50 give size + 2; above 50 gives size +
							// 3. For example, 100 entries make 103 rows.
							if(itemList.size() <= 5){
								return itemList.size();
							}else if(itemList.size() <= 30){
								return itemList.size() + 1;
							}else if(itemList.size() <= 50){
								return itemList.size() + 2;
							}
							return itemList.size() + 3;
						}

						@Override
						public long getItemId(int position) {
							return position;
						}
					});

					// Tapping an ad row does nothing. Tapping a data row opens
					// RankingDetailActivity with that entry's map and the current kind.
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view
								 , int position, long id) {
							// Ad rows have no itemList entry, so they must return before the
							// shift.
							if(position == 5 || position == 31 || position == 52){
								return;
							}
							if(position > 5){
								position = position - 1;
							}
							if(position >= 31){
								position = position - 1;
							}
							if(position >= 51){
								position = position - 1;
							}
							// The cast holds because every entry was built as a HashMap in this
							// method.
							HashMap rankingMap = (HashMap) itemList.get(position);
							Intent intent = new Intent(
									RankingActivity.this, RankingDetailActivity.class);
							intent.putExtra("rankingMap", rankingMap);
							intent.putExtra("kind", RankingActivity.this.kind);
							startActivity(intent);
						}
					});

				} catch (Exception e) {
					// 例外処理
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * Kind 1 shows the population field. Every tab listener follows the same order: title, kind,
	 * page reset to 1, previous disabled, next enabled, highlight, then reload.
	 */
	OnClickListener tabPopulationListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
			titleTextView.setText("ランキング(村人数)");
			kind = 1;
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			changeButtonBackground((FontSetButton)view);
			getData();
		}
	};

	/**
	 * Kind 2 shows the myojiKinds field.
	 */
	OnClickListener tabMyojiKindsListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
			titleTextView.setText("ランキング(村人の家)");
			kind = 2;
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			changeButtonBackground((FontSetButton)view);
			getData();
		}
	};

	/**
	 * Kind 3 shows officeRank through the rank-name lookup.
	 */
	OnClickListener tabOfficeRankListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
			titleTextView.setText("ランキング(官位)");
			kind = 3;
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			changeButtonBackground((FontSetButton)view);
			getData();
		}
	};

	/**
	 * Kind 4 shows itemCounts.
	 */
	OnClickListener tabItemCountsListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
			titleTextView.setText("ランキング(レアアイテム)");
			kind = 4;
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			changeButtonBackground((FontSetButton)view);
			getData();
		}
	};

	/**
	 * Kind 5 shows points.
	 */
	OnClickListener tabPointsListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
			titleTextView.setText("ランキング(稲)");
			kind = 5;
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			changeButtonBackground((FontSetButton)view);
			getData();
		}
	};

	/**
	 * Kind 6 shows satisfaction split into level and percent.
	 */
	OnClickListener tabSatisfactionListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
			titleTextView.setText("ランキング(満足度)");
			kind = 6;
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			changeButtonBackground((FontSetButton)view);
			getData();
		}
	};

	/**
	 * Kind 7 shows underControl.
	 */
	OnClickListener tabUnderControlListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
			titleTextView.setText("ランキング(制圧数)");
			kind = 7;
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			changeButtonBackground((FontSetButton)view);
			getData();
		}
	};

	/**
	 * Kind 8 shows alliance.
	 */
	OnClickListener tabAllianceListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
			titleTextView.setText("ランキング(同盟数)");
			kind = 8;
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			changeButtonBackground((FontSetButton)view);
			getData();
		}
	};

	/**
	 * Kind 9 shows populationRise.
	 */
	OnClickListener tabPopulationRiseListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
			titleTextView.setText("ランキング(急上昇村人)");
			kind = 9;
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			changeButtonBackground((FontSetButton)view);
			getData();
		}
	};

	/**
	 * Kind 10 shows pointsRise.
	 */
	OnClickListener tabPointsRiseListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
			titleTextView.setText("ランキング(急上昇稲)");
			kind = 10;
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			changeButtonBackground((FontSetButton)view);
			getData();
		}
	};

	/**
	 * Kind 11 shows satisfactionRise split like satisfaction.
	 */
	OnClickListener tabSatisfactionRiseListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
			titleTextView.setText("ランキング(急上昇満足度)");
			kind = 11;
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			changeButtonBackground((FontSetButton)view);
			getData();
		}
	};

	/**
	 * Moves to the next page and reloads; next is disabled once page reaches 6, so page never goes
	 * past 6 through this button.
	 */
	OnClickListener nextListener = new OnClickListener() {
		@Override
		public void onClick(View view) {

			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);

			++page;
			if(page == 6){
				nextButton.setEnabled(false);
			}
			previousButton.setEnabled(true);
			getData();

			ListView listView = (ListView) findViewById(R.id.listView);
			// This runs right after the request starts, before the new page's adapter is set.
			listView.scrollTo(0, 0);
		}
	};

	/**
	 * Moves back one page and reloads. Previous is disabled on page 1, and the early return also
	 * guards against going below 1.
	 */
	OnClickListener previousListener = new OnClickListener() {
		@Override
		public void onClick(View view) {

			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);

			if(page == 1){
				return;
			}

			--page;
			if(page == 1){
				previousButton.setEnabled(false);
			}
			nextButton.setEnabled(true);
			getData();

			ListView listView = (ListView) findViewById(R.id.listView);
			listView.scrollTo(0, 0);
		}
	};

	/**
	 *  ネイティブアプリの広告を表示用
	 *
	 * @param  ad  ネイティブ広告 (NativeAppInstallAd)
	 * @param  adView  広告表示用 View
	 */
	private void displayAppInstallAd(NativeAppInstallAd ad, NativeAppInstallAdView adView) {
		// Locate the view that will hold the headline, set its text, and call the
		// NativeAppInstallAdView's setHeadlineView method to register it.
		TextView headlineView = (TextView)adView.findViewById(R.id.headlineTextView);
		// The headline, body, call-to-action and icon views are each filled and then registered
		// with the ad view. setNativeAd is called last, after every asset view has been set.
		headlineView.setText(ad.getHeadline());
		adView.setHeadlineView(headlineView);

		// Repeat the above process for the other assets in the NativeAppInstallAd
		// using additional view objects (Buttons, ImageViews, etc).
		// 広告の説明文
		TextView bodyView = (TextView)adView.findViewById(R.id.bodyTextView);
		bodyView.setText(ad.getBody());
		adView.setBodyView(bodyView);

		// 広告のインストールボタン
		Button instalButton = (Button) adView.findViewById(R.id.button);
		instalButton.setText(ad.getCallToAction());
		adView.setCallToActionView(instalButton);

		// アプリのアイコン
		ImageView iconImageView = (ImageView)adView.findViewById(R.id.imageView);
		iconImageView.setImageDrawable(ad.getIcon().getDrawable());
		adView.setIconView(iconImageView);

		// This method tells the Google Mobile Ads SDK that you have finished populating your
		// native ad view with this native ad.
		adView.setNativeAd(ad);
	}

	/**
	 *  ネイティブコンテンツの広告を表示用
	 *
	 * @param  ad  ネイティブ広告 (NativeContentAd)
	 * @param  adView  広告表示用 View
	 */
	private void displayContentAd(NativeContentAd ad, NativeContentAdView adView) {
		// Locate the view that will hold the headline, set its text, and call the
		// NativeContentAdView's setHeadlineView method to register it.
		TextView headlineView = (TextView)adView.findViewById(R.id.headlineTextView);
		// Same registration order as the app-install version, except that the content ad's main
		// image replaces the icon.
		headlineView.setText(ad.getHeadline());
		adView.setHeadlineView(headlineView);

		// Repeat the above process for the other assets in the NativeContentAd
		// using additional view objects (Buttons, ImageViews, etc).
		TextView bodyView = (TextView)adView.findViewById(R.id.bodyTextView);
		bodyView.setText(ad.getBody());
		adView.setBodyView(bodyView);

		Button callToActionView = (Button) adView.findViewById(R.id.button);
		callToActionView.setText(ad.getCallToAction());
		adView.setCallToActionView(callToActionView);

		ImageView imageView = (ImageView)adView.findViewById(R.id.imageView);

		List<NativeAd.Image> images = ad.getImages();
		// The image view is filled and registered only when the ad supplies at least one image;
		// only the first image is used.
		if (images.size() > 0) {
			imageView.setImageDrawable(images.get(0).getDrawable());
			adView.setImageView(imageView);
		}

		adView.setNativeAd(ad);
	}

	/**
	 * Resets the background of all eleven tab buttons to the normal colour, then colours only the
	 * tapped one. Exactly one tab stays highlighted after each tab change.
	 */
	void changeButtonBackground(FontSetButton targetButton){
		findViewById(R.id.tabPopulationButton).setBackgroundColor(
				Color.parseColor("#009fe8"));
		findViewById(R.id.tabMyojiKindsButton).setBackgroundColor(
				Color.parseColor("#009fe8"));
		findViewById(R.id.tabOfficeRankButton).setBackgroundColor(
				Color.parseColor("#009fe8"));
		findViewById(R.id.tabItemCountsButton).setBackgroundColor(
				Color.parseColor("#009fe8"));
		findViewById(R.id.tabPointsButton).setBackgroundColor(
				Color.parseColor("#009fe8"));
		findViewById(R.id.tabSatisfactionButton).setBackgroundColor(
				Color.parseColor("#009fe8"));
		findViewById(R.id.tabUnderControlButton).setBackgroundColor(
				Color.parseColor("#009fe8"));
		findViewById(R.id.tabAllianceButton).setBackgroundColor(Color.parseColor("#009fe8"));
		findViewById(R.id.tabPopulationRiseButton).setBackgroundColor(
				Color.parseColor("#009fe8"));
		findViewById(R.id.tabPointsRiseButton).setBackgroundColor(
				Color.parseColor("#009fe8"));
		findViewById(R.id.tabSatisfactionRiseButton).setBackgroundColor(
				Color.parseColor("#009fe8"));

		// Runs after the reset, so the highlight is not overwritten.
		targetButton.setBackgroundColor(Color.parseColor("#4866a7"));
	}
}
