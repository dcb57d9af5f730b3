/*
 * Shows a preview of one omamori design, with a crest image and the surname drawn in a kaisho
 * typeface, and sells it through in-app billing. onCreate reads the choices from the arguments.
 * onCreateView loads the images, wires the purchase button and starts billing setup, which
 * connects asynchronously and then queries inventory. The button asks for confirmation, requires
 * storage write permission, then launches the purchase flow. A successful purchase stores the
 * helper's continueToken, consumes the item and shows a dialog whose OK opens
 * SengokuOmamoriCreatedFragment with the same choices plus the product id; the helper lives from
 * onCreateView until onDestroy disposes it.
 */
package net.obdefen.myojiSengoku2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Map;

import net.obdefen.util.billing.IabHelper;
import net.obdefen.util.billing.IabResult;
import net.obdefen.util.billing.Inventory;
import net.obdefen.util.billing.Purchase;
import net.obdefen.util.widget.OmamoriFontFitTextView;

public class SengokuOmamoriPreviewFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "bushoId";
    /**
     * These keys must match the literals SengokuOmamoriSelectFragment puts into the Bundle;
     * because onCreate overwrites all four fields whenever any arguments exist, a missing key
     * reads as 0 or null rather than keeping the field's initial value.
     */
    private static final String ARG_PARAM2 = "myojiKanji";
    private static final String ARG_PARAM3 = "omamoriId";
    private static final String ARG_PARAM4 = "comeFamousId";
    /**
     * The value 1 survives only when the fragment has no arguments at all.
     */
    private int bushoId = 1;
    private String myojiKanji = "";
    /**
     * Two-digit design number used to build the preview asset name, e.g. 3 gives
     * sengoku_omamori/sengoku_img_03_preview.png.
     */
    private int omamoriId;

    private OnFragmentInteractionListener mListener;

    private ProgressDialog progressDialog;
    MyojiSengoku2Data myojiSengoku2Data;
    /**
     * 0 means the crest is busho_NN.png chosen by bushoId; any other value loads
     * comeFamous/comeFamous<id>.png instead and bushoId is ignored for the image.
     */
    int comeFamousId = 0;
    Typeface tKaisho;

    /**
     * Product id handed to launchPurchaseFlow and forwarded as "productId" to the created-omamori
     * fragment.
     */
    static final String SKU_OMAMORI = "23203";

    /**
     * Passed to the IabHelper constructor in setupBilling.
     */
    private static final String BILLING_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    private IabHelper mBillingHelper;
    /**
     * Request code given to launchPurchaseFlow; the purchase result comes back through
     * onActivityResult with this code and is passed on to the helper there.
     */
    static final int RC_REQUEST = 10001; // 任意のリクエストコード
    /**
     * Request code for the storage permission request made from the purchase dialog.
     */
    static final int REQUEST_CODE = 1; // 任意のリクエストコード

    public SengokuOmamoriPreviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bushoId = getArguments().getInt(ARG_PARAM1);
            myojiKanji = getArguments().getString(ARG_PARAM2);
            omamoriId = getArguments().getInt(ARG_PARAM3);
            comeFamousId = getArguments().getInt(ARG_PARAM4);
        }

        myojiSengoku2Data = MyojiSengoku2Data.getInstance(getActivity(), getResources().getAssets());

        // Loaded once per fragment creation, so a recreated view reuses the same Typeface instead
        // of reading the font asset again.
        tKaisho = Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        // ActionBarのアイコンを使う
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.sengoku_omamori_preview, container, false);

        InputStream in;
        Bitmap bitmap;
        ImageView imageView;

        imageView = (ImageView) v.findViewById(R.id.omamoriImageView);
        try{
            in = getResources().getAssets().open("sengoku_omamori/sengoku_img_" + String.format("%02d", omamoriId) + "_preview.png");
            bitmap = BitmapFactory.decodeStream(in);
            // The local bitmap still holds a strong reference at this point, so get() on the next
            // line returns the decoded image; if decodeStream could not decode the data it
            // returned null and the image is cleared.
            SoftReference srBitmap = new SoftReference(bitmap); // 下の行のBitmapImageViewに渡す値を、引数に受け取ったBitmap型のbitmapオブジェクトではなく、SoftReference型のオブジェクトにする
            imageView.setImageBitmap((Bitmap) srBitmap.get()); // (Bitmap)がないとエラーが出る
            in.close();
        }catch (Exception e){}

        imageView = (ImageView) v.findViewById(R.id.kamonImageView);
        try{
            // Example: comeFamousId 0 and bushoId 5 load sengoku_omamori/busho_05.png;
            // comeFamousId 12 loads comeFamous/comeFamous12.png, with no zero padding.
            if(comeFamousId == 0){
                in = getResources().getAssets().open("sengoku_omamori/busho_" + String.format("%02d", bushoId) + ".png");
                bitmap = BitmapFactory.decodeStream(in);
                SoftReference srBitmap = new SoftReference(bitmap); // 下の行のBitmapImageViewに渡す値を、引数に受け取ったBitmap型のbitmapオブジェクトではなく、SoftReference型のオブジェクトにする
                imageView.setImageBitmap((Bitmap) srBitmap.get()); // (Bitmap)がないとエラーが出る
                in.close();
            } else {
                in = getResources().getAssets().open("comeFamous/comeFamous" + comeFamousId + ".png");
                bitmap = BitmapFactory.decodeStream(in);
                SoftReference srBitmap = new SoftReference(bitmap); // 下の行のBitmapImageViewに渡す値を、引数に受け取ったBitmap型のbitmapオブジェクトではなく、SoftReference型のオブジェクトにする
                imageView.setImageBitmap((Bitmap) srBitmap.get()); // (Bitmap)がないとエラーが出る
                in.close();
            }
        }catch (Exception e){}

        OmamoriFontFitTextView otv;
        // The typeface is set before the text so the first layout already measures with the kaisho
        // font.
        otv = (OmamoriFontFitTextView) v.findViewById(R.id.myojiTextView);
        // フォントを楷書体にする
        otv.setTypeface(tKaisho);
        otv.setText(myojiKanji);

        ImageButton imgButton = (ImageButton)v.findViewById(R.id.omamoriImageButton);
        // Only the positive button of the confirmation dialog goes on to the permission check and
        // purchase; cancel just closes it.
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setTitle("武将御守を作成");
                adb.setMessage("武将御守を作成しますか？(300円)");
                adb.setPositiveButton("作成する", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            // A denial with "don't ask again" shows no rationale, so an earlier request counts as a denial too.
                            SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                            // The flag is written just before the first request, so the first tap
                            // without the permission asks the system, and every later tap without
                            // a grant shows the settings dialog instead.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    || prefs.getBoolean("storagePermissionRequested", false)) {

                                // 許可が必要なことを伝え、アプリの設定画面へ誘導する
                                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                                adb.setTitle("お知らせ");
                                adb.setMessage("ストレージへのアクセスを許可してください");
                                adb.setNegativeButton("キャンセル", null);
                                adb.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which){
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // The "package:<name>" data makes the settings screen open
                                        // on this app's own details page, where storage access can
                                        // be granted.
                                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                        startActivity(intent);
                                    }
                                });
                                adb.show();
                            } else {

                                // ストレージへのアクセス許可を要求する
                                prefs.edit().putBoolean("storagePermissionRequested", true).commit();
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                requestPermissions(permissions, REQUEST_CODE);
                            }
                            // Whichever branch ran, no purchase starts on this tap; once access is
                            // granted the user has to press the button and confirm again.
                            return;
                        }

                        // 購入フローを開始する
                        if (mBillingHelper != null) mBillingHelper.flagEndAsync();
                        // The purchase screen reports back through onActivityResult, which hands
                        // the result to the helper, and the helper then calls
                        // mPurchaseFinishedListener.
                        mBillingHelper.launchPurchaseFlow(getActivity(), SKU_OMAMORI, RC_REQUEST, mPurchaseFinishedListener);
                    }
                });
                adb.setNegativeButton("キャンセル",null);
                adb.show();
            }
        });

        // 課金処理の初期化
        setupBilling();

        return v;
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("billing", "Query inventory finished.");

            if (result.isFailure()) {
                return;
            }

            Log.d("billing", "Query inventory was successful.");
        }
    };

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failure result returns without any message, so the user only sees the purchase screen
        // close.
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            Log.d("billing", "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                return;
            }

            Log.d("billing", "Purchase successful.");

            SharedPreferences preferences = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            String orderId = purchase.getOrderId();
            String sku = purchase.getSku();
            long purchaseTime = purchase.getPurchaseTime();
            String originalJson = purchase.getOriginalJson();
            String signature = purchase.getSignature();

            String continueToken = mBillingHelper.continueToken;
            // The token is saved only when non-empty, so an empty value never overwrites one
            // already stored under "continueToken" in the same preferences file.
            if(continueToken != null && continueToken.length() != 0){
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("continueToken", continueToken);
                editor.commit();
            }

            // 購入されたときの処理
            new AsyncTask<Void, Void, Void>(){
                String result = "";

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(Void v){
                    // Consuming the purchase lets the same SKU be bought again, so each omamori is
                    // a separate purchase; the consume result goes to a listener with an empty
                    // body.
                    mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);

                    CompletedListener listener = new CompletedListener();
                    AlertDialog.Builder completedBuilder = new AlertDialog.Builder(getActivity());
                    completedBuilder.setTitle("完了");
                    completedBuilder.setMessage("御守を購入しました。");
                    completedBuilder.setNeutralButton("OK", listener);
                    // With both cancel paths turned off, the OK button is the only way to close
                    // the dialog, so CompletedListener always runs the navigation.
                    completedBuilder.setCancelable(false);
                    AlertDialog completedDialog = completedBuilder.show();
                    completedDialog.setCanceledOnTouchOutside(false);
                }

                @Override
                protected Void doInBackground(Void... v) {
                    return null;
                }

            }.execute();
        }
    };
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                }
            };

    /**
     * On the neutral button, replaces the container with SengokuOmamoriCreatedFragment and passes
     * the four choices plus the product id; adding to the back stack lets back return to this
     * preview.
     */
    public class CompletedListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which){
            switch (which){
                case DialogInterface.BUTTON_NEUTRAL: // 「OK」時の処理

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment sengokuOmamoriCreatedFragment = new SengokuOmamoriCreatedFragment();
                    Bundle args = new Bundle();
                    args.putInt("bushoId", bushoId);
                    args.putString("myojiKanji", myojiKanji);
                    args.putInt("omamoriId", omamoriId);
                    args.putInt("comeFamousId", comeFamousId);
                    args.putString("productId", SKU_OMAMORI);
                    sengokuOmamoriCreatedFragment.setArguments(args);
                    ft.replace(R.id.container, sengokuOmamoriCreatedFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                    break;
                default:
                    break;
            }
        }

    }

    protected void requestBilling() {
    }

    /**
     * Creates a new helper each time it is called; startSetup connects asynchronously, and only on
     * success does the inventory query run.
     */
    private void setupBilling(){
        // BillingHelperのインスタンスを生成
        mBillingHelper = new IabHelper(getActivity(), BILLING_PUBLIC_KEY);

        mBillingHelper.enableDebugLogging(true);

        // Startして、Billingに接続
        // 処理は非同期
        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d("billing", "Setup finished.");

                if (result.isFailure()) {
                    // 接続に失敗したときの処理
                    return;
                }

                // setupが終了したときに呼ばれる処理
                Log.d("billing", "Setup successful. Querying inventory.");

                // 所有しているアイテムリストの問い合わせの処理
                mBillingHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });

    }

    /**
     * Disposes the helper and clears the field so no later call reaches a disposed instance.
     */
    private void tearDownBilling(){
        // BillingHelperのインスタンスの終了
        if (mBillingHelper != null) mBillingHelper.dispose();
        mBillingHelper = null;
    }

    // Billing処理の後に必要
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        // billingに関する処理であるかどうかの判定
        if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getActionBar() returns null when the activity has no framework action bar; the catch
        // absorbs the resulting exception, so the title change is best-effort.
        try {
            // ActionBarのタイトルを変更
            getActivity().getActionBar().setTitle("武将御守プレビュー");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing connection once the fragment is destroyed.
        tearDownBilling();
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
