/*
 * Composes an image from a background picture, a crest or portrait picture and the family name,
 * shows it, then saves it as JPEG files with a history record. onCreate reads the arguments, shows
 * a progress dialog and runs run on a new thread, which decodes the crest into kamonBmp and
 * messages handler. The handler adds a hidden DrawingView, waits three seconds in an AsyncTask,
 * then shows it and calls saveImage, whose result becomes omamoriCreated. DrawingView lays
 * everything out on a grid 320 units wide scaled to the screen width. saveImage always writes a
 * private copy and, when external storage is mounted, also a public copy for the media scanner.
 */
package net.obdefen.myojiSengoku2;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */
public class SengokuOmamoriCreatedFragment extends Fragment implements Runnable {
	// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
	private static final String ARG_PARAM1 = "bushoId";
	/**
	 * These are the argument keys read in onCreate; the ARG_PARAM2 key also passes the name on to
	 * SengokuOmamoriSelectFragment.
	 */
	private static final String ARG_PARAM2 = "myojiKanji";
	private static final String ARG_PARAM3 = "omamoriId";
	private static final String ARG_PARAM4 = "comeFamousId";
	private static final String ARG_PARAM5 = "productId";

	//データベース
	MyojiSengoku2Data myojiSengoku2Data;

	SqliteUserData sqliteUserData;
	private OnFragmentInteractionListener mListener;

	/**
	 * These defaults stay in effect when the fragment is created without an arguments bundle.
	 */
	private int bushoId = 1;
	private String myojiKanji = "";
	private int omamoriId;
	/**
	 * A value of 0 makes run load the busho picture chosen by bushoId; any other value loads a
	 * comeFamous picture instead.
	 */
	int comeFamousId = 0;
	private String productId = "";
	
	/**
	 * This flag is set from saveImage's result in onPostExecute, and onCreate only starts a build
	 * while it is false.
	 */
	private boolean omamoriCreated = false;
	//表示
	View drawingView;
	Typeface tKaisho;
	/**
	 * run writes this on the worker thread and onDraw reads it on the UI thread; it stays null if
	 * decoding fails.
	 */
	Bitmap kamonBmp;
	/**
	 * After a save this holds the external absolute path when storage is mounted, or only the
	 * private file name otherwise.
	 */
	String imgFileName;
	private ProgressDialog progressDialog;

	/**
	 * These are the two return codes of sdcardWriteReady, which pick the branch in saveImage.
	 */
	private static final int SAVE_TO_SD = 0;
	private static final int SAVE_TO_LOCAL = 1;

	/**
	 * This holds the snapshot copied from the drawing cache by the latest saveImage call.
	 */
	Bitmap bmp;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public SengokuOmamoriCreatedFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			bushoId = getArguments().getInt(ARG_PARAM1);
			myojiKanji = getArguments().getString(ARG_PARAM2);
			omamoriId = getArguments().getInt(ARG_PARAM3);
			comeFamousId = getArguments().getInt(ARG_PARAM4);
			productId = getArguments().getString(ARG_PARAM5);
		}

		myojiSengoku2Data = MyojiSengoku2Data.getInstance(getActivity(), getResources().getAssets());
		// The brush-style font is loaded once here and reused by every onDraw for the name text.
		tKaisho = Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc");
		sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());

		if (!omamoriCreated){
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("作成中");
			progressDialog.setMessage("武将御守を作成しています。\n"+"しばらくお待ちください・・・"); 
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// Asset decoding runs off the UI thread; its only way back is handler.sendEmptyMessage
			// at the end of run.
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.sengoku_omamori_created, container, false);

		// Tapping the image replaces the container with the select fragment, passing only the
		// name, and puts this one on the back stack.
		ImageButton img = (ImageButton)view.findViewById(R.id.omamoriImageButton);
		img.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View view){
				FragmentManager fragmentManager = getFragmentManager();
				// Fragmentのトランザクションを開始
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				// Fragmentへデータを渡す処理
				Bundle bundle = new Bundle();
				bundle.putString(ARG_PARAM2, myojiKanji);
				// FragmentBへ渡すデータをセット
				SengokuOmamoriSelectFragment fragmentB = new SengokuOmamoriSelectFragment();
				fragmentB.setArguments(bundle);
				// データを渡して遷移
				transaction.replace(R.id.container, fragmentB);
				// Fragmentを変更したことを破棄可能にして履歴を残す
				transaction.addToBackStack(null);
				// 反映
				transaction.commit();
			}
		});

		// A View can have only one parent, so a drawingView kept from an earlier view is detached
		// before being added to the new layout.
		if (drawingView != null) {
			ViewGroup oldParent = (ViewGroup)drawingView.getParent();
			if (oldParent != null) {
				oldParent.removeView(drawingView);
			}
			((LinearLayout)view.findViewById(R.id.linearLayout)).addView(drawingView);
			// The caption's visibility follows the image, matching what onPostExecute set.
			if (drawingView.getVisibility() == View.VISIBLE) {
				((TextView)view.findViewById(R.id.textView)).setVisibility(View.VISIBLE);
			}
		}

		return view;
	}

	@Override
	public void onDestroy() {
		// Dismissing here keeps the dialog window from outliving the fragment.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	/**
	 * The drawing cache is enabled so saveImage can copy the rendered pixels into a bitmap.
	 */
	public class DrawingView extends View{	

		float viewDensity = 0;

		public DrawingView(Context context){
			super(context);
			//ビットマップキャッシュを有効にする
			this.setDrawingCacheEnabled(true);
		}

		@Override	
		protected void onDraw(Canvas canvas){
			super.onDraw(canvas);
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int sw = metrics.widthPixels;
			// Units are screen pixels divided by 320, so a 640-pixel-wide screen gives 2 pixels
			// per unit.
			viewDensity = ((float)metrics.widthPixels)/320f;

			//背景
			try{
				// omamoriId is zero-padded to two digits, so 3 opens sengoku_img_03.png.
				InputStream in = getResources().getAssets().open("sengoku_omamori/sengoku_img_"+String.format("%02d", omamoriId)+".png");
				Bitmap bmp = BitmapFactory.decodeStream(in);
				SoftReference<Bitmap> bmpImage = new SoftReference<Bitmap>(bmp);
				Rect dst = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				// The background is drawn at half its pixel size in units and centred
				// horizontally. With sw 640, density 2 and a 400-pixel-wide image, half is 200
				// units, left is ((320-200)/2)*2=120 and right is 120+400=520, leaving equal
				// 120-pixel margins.
				Rect tar = new Rect((int)(((((float)sw)/viewDensity-(float)(bmp.getWidth()/2))/2f)*viewDensity), 0, (int)((((((float)sw)/viewDensity-(float)(bmp.getWidth()/2))/2f)*viewDensity)+(float)(bmp.getWidth()/2)*viewDensity), (int)((float)(bmp.getHeight()/2)*viewDensity));
				canvas.drawBitmap(bmpImage.get(), dst, tar, null);	

				in.close();
			}catch (Exception e) {
				e.printStackTrace();
			}
			try{
				//家紋
				SoftReference<Bitmap> bmpImage = new SoftReference<Bitmap>(kamonBmp);
				Rect dst = new Rect(0, 0, kamonBmp.getWidth(), kamonBmp.getHeight());
				// The crest fills a 180 by 210 unit box whose top is 110 units down. At density 2
				// that is left 140, right 500, top 220 and bottom 640 on a 640-pixel screen. A
				// null kamonBmp throws here and is caught, so only the background and the name get
				// drawn.
				Rect tar = new Rect((int)(((((float)sw)/viewDensity-180f)/2f)*viewDensity), (int)(110f*viewDensity), (int)((((((float)sw)/viewDensity-180f)/2f)*viewDensity)+180f*viewDensity), (int)(110f*viewDensity+210f*viewDensity));
				canvas.drawBitmap(bmpImage.get(), dst, tar, null);	
			}catch (Exception e) {
				e.printStackTrace();
			}

			Paint mainPaint = new Paint();
			mainPaint.setARGB(255,0,0,0);
			mainPaint.setAntiAlias(true);
			mainPaint.setTypeface(tKaisho);
			mainPaint.setColor(Color.WHITE);

			// Longer names get smaller text: more than 5 characters use 25 units, 4 to 5 use 50,
			// exactly 3 use 70 and 2 or fewer use 90. The baseline is always 400 units down.
			if (myojiKanji.length() > 5){
				mainPaint.setTextSize(viewDensity*25f);
				// The start x treats each glyph as a square of the text size. For two characters
				// at density 2 and size 90, that gives 320 - (180*2)/2 = 140.
				canvas.drawText(myojiKanji, ((float)(sw/2))-(viewDensity*25f*(float)myojiKanji.length())/2f, viewDensity*400f+0, mainPaint);
			}else if (myojiKanji.length() > 3){
				mainPaint.setTextSize(viewDensity*50f);
				canvas.drawText(myojiKanji, ((float)(sw/2))-(viewDensity*50f*(float)myojiKanji.length())/2f, viewDensity*400f+0, mainPaint);
			}else if (myojiKanji.length() > 2){
				mainPaint.setTextSize(viewDensity*70f);
				canvas.drawText(myojiKanji, ((float)(sw/2))-(viewDensity*70f*(float)myojiKanji.length())/2f, viewDensity*400f+0, mainPaint);
			}else{
				mainPaint.setTextSize(viewDensity*90f);
				canvas.drawText(myojiKanji, ((float)(sw/2))-(viewDensity*90f*(float)myojiKanji.length())/2f, viewDensity*400f+0, mainPaint);
			}
		}

		@Override	
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Width is forced to the screen width and height to 470 units, so a 640-pixel screen
			// measures 640 by 940.
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float density = ((float)metrics.widthPixels)/320f;
			//画面幅に合わせた表示サイズに固定
			super.onMeasure(MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec((int)(470f*density), MeasureSpec.EXACTLY));
		}
	}

	@Override 
	public void onActivityCreated(Bundle savedInstanceState) 
	{ 
		super.onActivityCreated(savedInstanceState); 
		try {
			getActivity().getActionBar().setTitle("武将御守");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		try {
			if (!isAdded()){
				return;
			}

		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		try {
			// comeFamousId 0 selects busho_NN.png by bushoId. Otherwise comeFamous/comeFamous<id>.png.
			if (comeFamousId //性が有名過ぎて歴史上の人物の名が無いか
					== 0){ 

				// This loads the picture for bushoId, so 7 opens busho_07.png, while comeFamousId
				// is appended without padding.
				InputStream in = getResources().getAssets().open("sengoku_omamori/busho_"+String.format("%02d", bushoId)+".png");
				kamonBmp = BitmapFactory.decodeStream(in);
				SoftReference<Bitmap> kamon = new SoftReference<Bitmap>(kamonBmp);
				in.close();
			}else{
				InputStream in = getResources().getAssets().open("comeFamous/comeFamous"+comeFamousId+".png");
				kamonBmp = BitmapFactory.decodeStream(in);
				SoftReference<Bitmap> kamon = new SoftReference<Bitmap>(kamonBmp);
				in.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		// The message is sent even when decoding failed, so the view is still built and saved
		// without the crest.
		handler.sendEmptyMessage(0);

	}

	/**
	 * A Handler built without a Looper binds to the thread that constructs the fragment, which is
	 * where handleMessage touches the views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			//View表示
			LinearLayout layout = (LinearLayout)getView().findViewById(R.id.linearLayout);
			// The view is added while INVISIBLE, so it is measured, laid out and drawn before
			// being shown and captured.
			drawingView = new DrawingView(getActivity()); // Viewを作る
			drawingView.setVisibility(View.INVISIBLE); // 隠す
			layout.addView(drawingView); // Layoutに貼り付ける
			drawingView.refreshDrawableState();
			drawingView.setBackgroundColor(Color.WHITE);
			drawingView.invalidate(); // 再描画される

			new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {
				}

				@Override
				protected Void doInBackground(Void... paramArrayOfParams) {
					// 描画が終わるまで待つ
					try {
						// This fixed three-second pause is the only wait for the first draw before
						// the drawing cache is read.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void paramResult) {
					// The fragment may have been removed during the wait, and then getView and
					// getActivity could no longer be used.
					if (!isAdded() || getView() == null) {
						return;
					}
					drawingView.setVisibility(View.VISIBLE); // 表示する
					((TextView)getView().findViewById(R.id.textView)).setVisibility(View.VISIBLE);
					// The save runs after the view is shown, and its result decides whether
					// onCreate will build again.
					boolean saved = saveImage();

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					omamoriCreated = saved;
				}
			}.execute();

		}
	};

	/**
	 * The result is null when the request fails, throws or decodes to nothing.
	 */
	private Bitmap downloadImage(String URL) {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			request.setURI(new URI(URL));
			HttpResponse response = httpClient.execute(request);
			// Only status codes below 400 have their body decoded as a bitmap.
			if(response.getStatusLine().getStatusCode() < 400){
				in = response.getEntity().getContent();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	private boolean saveImage(){

		//保存先のフォルダー
		//スマートフォンのディレクトリにmyojiOmamoriフォルダが無いときに作成
		if (sdcardWriteReady() == SAVE_TO_SD){
			// External storage is mounted, so the public folder myojiOmamori is created if it is
			// absent.
			String dir = Environment.getExternalStorageDirectory().getPath() + "/myojiOmamori/";
			File file = new File(dir);
			if(!file.exists()){
				file.mkdir();
			}
			String tmpImgFileName = file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";

			// The name is the current millisecond count, and it is regenerated until no file with
			// that name exists.
			for (File tmpFile = new File(tmpImgFileName);tmpFile.exists();){
				//既にファイルが存在したらファイル名を変更して回避
				tmpImgFileName = file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
				tmpFile = new File(tmpImgFileName);
			}
			try {
				//主要なViewのキャッシュを有効化
				drawingView.setDrawingCacheEnabled(true);

				// ビットマップのクローンを生成して保存 
				bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));

				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");  
				Date date = new Date();  
				String fileName = sdf.format(date)+".jpg";
				// The private copy is named by a 14-digit timestamp from year down to seconds.
				FileOutputStream outStream = getActivity().openFileOutput(fileName, getActivity().MODE_PRIVATE);

				bmp.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
				outStream.flush();
				outStream.close();

				// The history record stores that file name and the time in whole seconds.
				sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, fileName, date.getTime()/1000);

				drawingView.setDrawingCacheEnabled(false);
				// The background changes only after the capture, so the saved images keep the
				// white background.
				drawingView.setBackgroundColor(Color.TRANSPARENT);

				// The same snapshot is written a second time to the public path chosen above.
				FileOutputStream outStream2 = new FileOutputStream(tmpImgFileName);
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, outStream2);
				outStream2.flush();
				outStream2.close();

				imgFileName = tmpImgFileName;
				String[] path = {tmpImgFileName};
				String[] mimeType = {"image/jpeg"};
				// Scanning the public file lets gallery apps index it, and the listener only logs
				// completion.
				MediaScannerConnection.scanFile(getActivity().getApplicationContext(), path, mimeType, mScanCompletedListener);

			} catch(Exception e){  
				e.printStackTrace();  
				return false;
			}
		}else if (sdcardWriteReady() == SAVE_TO_LOCAL){
			// Without external storage, one private file named by the current millisecond count is
			// written.
			String msDateFmt = System.currentTimeMillis()+".jpg";
			try {
				drawingView.setDrawingCacheEnabled(true);
				bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));
				drawingView.setDrawingCacheEnabled(false);
				FileOutputStream outStream = getActivity().openFileOutput(msDateFmt, getActivity().MODE_PRIVATE);
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
				outStream.flush();
				outStream.close();
				imgFileName = msDateFmt;

				sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, msDateFmt, System.currentTimeMillis()/1000);

				//ギャラリーに画像の事を通知
				String[] path = {getActivity().getFileStreamPath(msDateFmt).getAbsolutePath()};
				String[] mimeType = {"image/jpeg"};
				MediaScannerConnection.scanFile(getActivity().getApplicationContext(), path, mimeType, mScanCompletedListener);

			}catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}else {
			return true;
		}
		return true;

	}

    MediaScannerConnection.OnScanCompletedListener mScanCompletedListener =
             new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                	Log.v("OnScanCompletedListener",
                          "Scan completed: path = " + path);
                }
            };

	//SDカードがマウントされていればSDカード、なければ端末内に保存する
	private int sdcardWriteReady() {
		// SDカードがあるか無いか判断
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED selects the external folder; any other state, including read-only
		// mounts, falls back to private storage.
		if (Environment.MEDIA_MOUNTED.equals(state)){
			return SAVE_TO_SD;  		
		}
		return SAVE_TO_LOCAL;

	}

}
