/*
 * Draws a surname charm image and saves it. onCreate reads the surname, charm id and product id
 * from the arguments, loads a font from assets, shows a spinner dialog and starts a thread whose
 * run only posts a message to the handler. The handler, on the main thread, adds an invisible
 * DrawingView to the layout and waits three seconds in an AsyncTask. It then reveals the view,
 * calls saveImage and dismisses the dialog. saveImage stores the view's drawing cache as a JPEG,
 * records it in the charm history, and also writes an external copy when storage is mounted.
 */
package net.obdefen.myojiSengoku2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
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

import cz.msebera.android.httpclient.HttpEntity;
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

/**
 * A simple {@link Fragment} subclass.
 */
public class MyojiOmamoriCreatedFragment extends Fragment implements Runnable {

    /**
     * Argument keys read in onCreate; the selection fragment opened from the image button receives
     * only the surname.
     */
    private static final String ARG_PARAM2 = "myojiKanji";
    private static final String ARG_PARAM3 = "omamoriId";
    private static final String ARG_PARAM4 = "productId";

    /**
     * These match what sdcardWriteReady returns: 0 when external storage is mounted, and 1
     * otherwise, which selects private storage only.
     */
    private static final int SAVE_TO_SD=0;
    private static final int SAVE_TO_LOCAL=1;
	
    private String myojiKanji = "";
    private String productId = "";
    private int omamoriId;

	private ProgressDialog progressDialog;

    /**
     * Created once by the handler and kept by the fragment, so a later onCreateView moves this
     * same view into the new layout instead of building it again.
     */
    View drawingView;
    Typeface tKaisho;
    Bitmap bmp;
    /**
     * Holds the external path in the SD case but only the bare private file name in the local
     * case.
     */
    String imgFileName;

    private OnFragmentInteractionListener mListener;

    SqliteUserData sqliteUserData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the surname stays empty and omamoriId stays 0, so the asset
        // myoji_img_00.png is drawn.
        if (getArguments() != null) {
            myojiKanji = getArguments().getString(ARG_PARAM2);
            omamoriId = getArguments().getInt(ARG_PARAM3);
            productId = getArguments().getString(ARG_PARAM4);
        }

        AssetManager assetManager = getActivity().getAssets();
        tKaisho = Typeface.createFromAsset(assetManager, "TKaisho-GT01.ttc");

        sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("作成中");
        progressDialog.setMessage("名字御守を作成しています。\nしばらくお待ちください・・・");
        progressDialog.setIndeterminate(false); // false：確定、true：不確定
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // スタイル (スピナー： ProgressDialog.STYLE_SPINNER、棒グラフ： ProgressDialog.STYLE_HORIZONTAL)
        progressDialog.setCancelable(true); // 進捗ダイアログのバックキーによるキャンセル可否
        progressDialog.setCanceledOnTouchOutside(false); // 進捗ダイアログ範囲外をタッチしたときにキャンセル可否
        // Back can cancel the dialog but a touch outside cannot; it is dismissed after saving, or
        // in onDestroy.
        progressDialog.show(); // 進捗ダイアログ表示

        // The thread does no work of its own; run only posts to the handler, so the drawing is
        // built on the main thread after onCreate returns and is reached through getView.
        new Thread(this).start();    
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.myoji_omamori_created, container, false);
        
		ImageButton omamoriImageButton = (ImageButton) v.findViewById(R.id.omamoriImageButton);
		
		// Tapping the charm replaces this fragment with the selection fragment, passing the
		// surname, and adds the change to the back stack so back returns here.
		omamoriImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				
				Bundle bundle = new Bundle();
				bundle.putString("myojiKanji", myojiKanji);
							
				MyojiOmamoriSelectFragment myojiOmamoriSelectFragment = new MyojiOmamoriSelectFragment();
				myojiOmamoriSelectFragment.setArguments(bundle);
    			
				fragmentTransaction.replace(R.id.container, myojiOmamoriSelectFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

			}
		});

        // A view can have only one parent, so the kept drawing is detached from the old layout
        // before it joins the new one; the caption is shown only if the drawing was already
        // revealed.
        if (drawingView != null) {
            ViewGroup oldParent = (ViewGroup) drawingView.getParent();
            if (oldParent != null) {
                oldParent.removeView(drawingView);
            }
            ((LinearLayout) v.findViewById(R.id.linearLayout)).addView(drawingView);
            if (drawingView.getVisibility() == View.VISIBLE) {
                ((TextView) v.findViewById(R.id.textView)).setVisibility(View.VISIBLE);
            }
        }

        return v;
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog from outliving the fragment when it is destroyed before
        // saving has finished.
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

    @Override
    public void onStart() {
    	super.onStart();

    	try {
	        if (!this.isAdded()) { 
	            return; 
	        }
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
        	// getActionBar returns null when the activity has no action bar; the resulting
        	// exception is caught and only logged.
        	getActivity().getActionBar().setTitle("名字御守");
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Override
	public void run() {
		// The message carries nothing: any message starts the build in handleMessage.
		handler.sendEmptyMessage(0);
    }
	
	/**
	 * Handler オブジェクト
	 * メッセージを受信すると非同期でコールされる
	 */
	private Handler handler = new Handler() {
		// ハンドルメッセージ
		@Override
		public void handleMessage(Message msg) {
	        // Needs the fragment's view to exist already; this is the same container that
	        // onCreateView reattaches the kept drawing into.
	        LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);
	
	        drawingView = new DrawingView(getActivity());
	        // Stays invisible while it is laid out and drawn, so the user sees it only after the
	        // pause.
	        drawingView.setVisibility(View.INVISIBLE);
	        linearLayout.addView(drawingView);
	        drawingView.refreshDrawableState();
	        drawingView.setBackgroundColor(Color.WHITE);
	        drawingView.invalidate();

			new AsyncTask <Void, Void, Void>() {
					// 非同期処理
	                @Override
	                protected Void doInBackground(Void ... params) {
	                        try {
	                                // A fixed three-second pause before the reveal and capture; it
	                                // runs off the main thread, so the dialog keeps spinning.
	                                Thread.sleep(3000);
	                        } catch (InterruptedException e) {
	                                e.printStackTrace();
	                        }
	                        return null;
	                }
	
	                // 事前処理
	                @Override
	                protected void onPreExecute() {
	                }
	
	                // 事後処理
	                @Override
	                protected void onPostExecute(Void result) {
	                    // If the fragment lost its view or activity during the pause, nothing is
	                    // revealed or saved, and onDestroy is left to dismiss the dialog.
	                    if (getView() == null || getActivity() == null) {
	                        return;
	                    }
	        			drawingView.setVisibility(View.VISIBLE);
	            		((TextView) getView().findViewById(R.id.textView)).setVisibility(View.VISIBLE);
	        			
			            // The boolean result is ignored; any failure is only logged inside
			            // saveImage.
			            saveImage();

						if (progressDialog != null) {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
	                }
			}.execute();  
		}
	};

    private Bitmap downloadImage(String url){
        Bitmap bitmap=null;
        try{
            HttpClient httpClient=new DefaultHttpClient();
            HttpGet request=new HttpGet();
            request.setURI(new URI(url));
            HttpResponse res=httpClient.execute(request);
            if(res.getStatusLine().getStatusCode()<400){
                HttpEntity entity=res.getEntity();
                InputStream is=entity.getContent();
                bitmap=BitmapFactory.decodeStream(is);
                is.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return bitmap;
    }
	
	/**
	 * Lays the charm out on a grid 320 units wide stretched across the screen: the asset image at
	 * half its pixel size, centered at the top, and the surname in white below it. viewDensity,
	 * the number of pixels per unit, is recomputed on every draw.
	 */
	public class DrawingView extends View {
	    // floatの乗算値
	    float viewDensity = 0;
	
	    public DrawingView(Context context) {
	        super(context);
	        setDrawingCacheEnabled(true);	
	    }
	
	    @Override
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);

	        DisplayMetrics dm = new DisplayMetrics();
	        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	
	        int viewWidth = dm.widthPixels;
	        
	        viewDensity = (float) dm.widthPixels / 320;
			
	        String imgPath;
			// omamoriId is zero-padded to two digits, so id 7 reads
			// myoji_omamori/myoji_img_07.png; if the asset is missing, the exception is caught
			// below and only the text is drawn.
			imgPath = "myoji_omamori/myoji_img_" + String.format("%02d", omamoriId) + ".png";
		    
    		try {
			    // asetsフォルダ内の画像を読み込む
			    AssetManager assetManager = getResources().getAssets();
			    InputStream inputStream = assetManager.open(imgPath);
			
			    Bitmap readImage = BitmapFactory.decodeStream(inputStream);
			    
			    SoftReference<Bitmap> dstBmp = new SoftReference<Bitmap>(readImage);
			    
		    	Rect srcRect = new Rect(0, 0, readImage.getWidth(), readImage.getHeight());
		    	// On a 1080 px wide screen viewDensity is 3.375. For a 400x600 image, w/2 is 200,
		    	// so left = (320-200)/2*3.375 = 202, right = (60+200)*3.375 = 877 and bottom =
		    	// 300*3.375 = 1012; the image spans 200 centered units.
		    	Rect dstRect = new Rect(
		    			(int) (((float) dm.widthPixels/viewDensity - readImage.getWidth()/2)/2 * viewDensity),
		    			0,
		    			(int) ((((float) dm.widthPixels/viewDensity - readImage.getWidth()/2)/2 + readImage.getWidth()/2) * viewDensity),
		    			(int) (readImage.getHeight()/2 * viewDensity)
		    			);
		    	
		    	canvas.drawBitmap(dstBmp.get(), srcRect, dstRect, null);	    	
		    	
		    	inputStream.close();
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}

        	Paint paint = new Paint();
        	paint.setARGB(255, 0, 0, 0);
        	paint.setAntiAlias(true);
        	paint.setTypeface(tKaisho); 
        	paint.setColor(Color.WHITE);

    		// Longer surnames get smaller text: more than 5 characters get 25 units, 4 or 5 get
    		// 50, 3 get 70 and up to 2 get 90. x centers the text by treating each character as
    		// one text size wide. For 2 characters at 1080 px, the size is 303.75 px, so x = 540 -
    		// 303.75 = 236.25, and the baseline sits at 390 units, which is 1316.25 px.
    		if (myojiKanji.length() > 5) {
	    		paint.setTextSize(25 * viewDensity);
				canvas.drawText(myojiKanji, (viewWidth/2)-(viewDensity*25*myojiKanji.length()/2), 390 * viewDensity, paint);
    		}
    		else if (myojiKanji.length() > 3) {
	    		paint.setTextSize(50 * viewDensity);
				canvas.drawText(myojiKanji, (viewWidth/2)-(viewDensity*50*myojiKanji.length()/2), 390 * viewDensity, paint);
    		}
    		else if (myojiKanji.length() > 2) {
	    		paint.setTextSize(70 * viewDensity);
				canvas.drawText(myojiKanji, (viewWidth/2)-(viewDensity*70*myojiKanji.length()/2), 390 * viewDensity, paint);
    		}
    		else {
	    		paint.setTextSize(90 * viewDensity);
				canvas.drawText(myojiKanji, (viewWidth/2)-(viewDensity*90*myojiKanji.length()/2), 390 * viewDensity, paint);
    		}
	    }
	
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        DisplayMetrics dm = new DisplayMetrics();
	        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	
	        float density = (float) dm.widthPixels / 320;
	
	        // Forces the view to the full screen width and a height of 470 units, for example 1080
	        // x 1586 px at 3.375 px per unit, whatever the parent offers.
	        super.onMeasure(
	        		MeasureSpec.makeMeasureSpec(dm.widthPixels,  MeasureSpec.EXACTLY),
	        		MeasureSpec.makeMeasureSpec((int) (470*density),  MeasureSpec.EXACTLY)
	        		);
	    }
	}

	/**
	 * Only logs the scanned path; nothing waits for the scan to finish.
	 */
	MediaScannerConnection.OnScanCompletedListener mScanCompletedListener =
            new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.v( "OnScanCompletedListener", "Scan completed: path = " + path);
        }
    };
	
	/**
	 * Returns true once the JPEG is written and the history row inserted; any exception leaves it
	 * false. Both branches first copy the drawing cache into a new Bitmap, so the file holds what
	 * the view last drew.
	 */
	private boolean saveImage(){
	    boolean ret=false;
	    int saveType=0;
	    
	    if(sdcardWriteReady() == 0){//SDカード書き込み可能
	        saveType=SAVE_TO_SD;
	    }else{//アプリ領域に保存
	        saveType=SAVE_TO_LOCAL;
	    }

	    if(saveType==SAVE_TO_SD){
	        File sdDir = new File(Environment.getExternalStorageDirectory().getPath() + "/myojiOmamori/");
	        if(!sdDir.exists()){
	            sdDir.mkdir();
	        }
	        String path = sdDir.getAbsolutePath() + "/";
	        path += System.currentTimeMillis() + ".jpg";
	        // Names based on the time in milliseconds are retried until one is free, since two
	        // saves in the same millisecond would otherwise collide.
	        File f = new File(path);
	        //同じ名前はさける
	        while(f.exists()){
	            path = sdDir.getAbsolutePath() + "/";
	            path += System.currentTimeMillis() + ".jpg";
	            f = new File(path);
	        }
	        try {
	            drawingView.setDrawingCacheEnabled(true);
	            bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));

                // In this branch the private copy is named yyyyMMddHHmmss.jpg, and that name, not
                // the external path, goes into the history together with the same moment in
                // seconds.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                final Date date = new Date();
                String fileName = sdf.format(date)+".jpg";
                FileOutputStream    outStream   =
                        getActivity().openFileOutput( fileName, android.content.Context.MODE_PRIVATE );

                bmp.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                outStream.flush();
                outStream.close();
                sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, fileName, date.getTime() / 1000);

                drawingView.setDrawingCacheEnabled(false);
                // Set after bmp has been copied, so both saved files keep the white background.
                drawingView.setBackgroundColor(Color.TRANSPARENT);

                FileOutputStream outStreamSD = new FileOutputStream(path);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, outStreamSD);
                outStreamSD.flush();
                outStreamSD.close();


	            imgFileName=path;
	            ret=true;

                String[] paths = { path };
                String[] mimeTypes = { "image/jpeg" };
                // Registers the external file with the media scanner so that gallery apps can list
                // it.
                MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths, mimeTypes, mScanCompletedListener);



	        }
	        catch (Exception e) {
	            e.printStackTrace();
	            ret=false;
	        }


	    }else if(saveType==SAVE_TO_LOCAL){
	        // This branch writes only the private file and records it in the omamori history.
	        String fileName = System.currentTimeMillis() + ".jpg";
	        try {
	            drawingView.setDrawingCacheEnabled(true);
	            bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));
	            drawingView.setDrawingCacheEnabled(false);
	            FileOutputStream        outStream   =
	                    getActivity().openFileOutput( fileName, android.content.Context.MODE_PRIVATE );
	            bmp.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
	            outStream.flush();
	            outStream.close();
	            // This is a separate clock read, so the recorded seconds can differ slightly from
	            // the millisecond file name.
	            sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, fileName, System.currentTimeMillis() / 1000);
	            imgFileName=fileName;
	            ret=true;

                String[] paths = { getActivity().getFileStreamPath(fileName).getAbsolutePath() };
                String[] mimeTypes = { "image/jpeg" };
                MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths, mimeTypes, mScanCompletedListener);

	        }
	        catch (Exception e) {
	            e.printStackTrace();
	            ret=false;
	        }


	    }
	    return ret;
	}


	/**
	 * Checks only for MEDIA_MOUNTED; a read-only mount or a missing card returns 1.
	 */
	private int sdcardWriteReady(){
	    int ret=1;//1:そもそもSDカードがない
	    String state = android.os.Environment.getExternalStorageState();
	    if(android.os.Environment.MEDIA_MOUNTED.equals(state)){
	        ret=0;//書き込み可能
	    }
	return ret;
	}
}
