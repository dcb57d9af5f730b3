/*
 * Sets a default font for inflated views, starts an in-app billing helper, and decides whether the
 * user is premium from a server check and from billing data. The public isPremium string is shared
 * state: the server response, the inventory listener and the post-execute step all touch it, and
 * they run asynchronously, so which writer finishes last depends on timing. When a uuid is saved,
 * getUserData queries the server off the main thread. If that leaves isPremium at "0" and a
 * continueToken is stored, it reads active subscriptions, reports each verified purchase to the
 * server in its own background task, and then disposes the billing helper.
 */
package net.obdefen.myojiSengoku2;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.obdefen.util.billing.IabHelper;
import net.obdefen.util.billing.IabResult;
import net.obdefen.util.billing.Inventory;
import net.obdefen.util.billing.Purchase;
import net.obdefen.util.billing.Security;

import org.json.JSONObject;

/**
 * Lives for the whole process, so the helper and the premium flag it holds are reachable from any
 * component through the application context.
 */
public class MyojiSengoku2Application extends Application {
    /**
     * The same key goes to IabHelper and to Security.verifyPurchase, so setup and per-purchase
     * signature checks both depend on this one value.
     */
    private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";
    /* Monthly premium subscription SKU */
    static final String SKU_PREMIUM_MONTH = "09230";
    /**
     * Created in setupBilling and disposed and nulled by tearDownBilling, which getUserData's
     * post-execute step calls after using it.
     */
    private IabHelper mBillingHelper;
    /**
     * The listener writes "1", and the server may write any string found under "isPremium". Only
     * the exact value "0" lets the subscription recheck run.
     */
    public String isPremium = "0";

    @Override
    public void onCreate() {
        // Base Application setup runs before any of this class's own work.
        super.onCreate();
        // Views inflated after this use the bundled font asset by default, and a view can choose
        // another through the fontPath attribute. It runs in onCreate so it is in place before any
        // activity inflates views.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("rounded-mplus-1p-heavy.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Runs before getUserData so mBillingHelper already exists when getUserData's post-execute
        // step calls getActiveSubs.
        setupBilling();

        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        // An empty default means no uuid is stored. In that case the server check is skipped and
        // only the inventory query can change isPremium.
        String savedUuid = prefs.getString(getText(R.string.uuid).toString(), "");
        if (savedUuid.length() != 0) {
            getUserData();
        }

    }

    /**
     * Two-stage check: doInBackground does the network request on a worker thread, and
     * onPostExecute runs on the main thread afterward to consult billing.
     */
    public void getUserData() {
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        SharedPreferences prefs= getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                        // The base ends in "?", so the encoded parameter string is appended
                        // directly.
                        String isPremiumUrl =  getText(R.string.https).toString()
                                + getText(R.string.serverUrl).toString()
                                + "/myojiSengoku2Web/isPremiumJSON.htm?";

                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        NameValuePair param = new BasicNameValuePair("uuid", prefs.getString(getText(R.string.uuid).toString(), ""));
                        params.add(param);
                        // Form-encodes the single pair, giving for example "uuid=a+b" for the uuid
                        // "a b".
                        String paramsStr = URLEncodedUtils.format(params, "UTF-8");

                        URL url = new URL(isPremiumUrl + paramsStr);
                        HttpURLConnection con = (HttpURLConnection)url.openConnection();
                        // Custom header sent with the premium query so the server can tell which
                        // client is calling.
                        con.setRequestProperty("ClientName", "myojiAndroid");
                        InputStream is = con.getInputStream();
                        InputStreamReader isr = new InputStreamReader(is);
                        StringBuilder sb = new StringBuilder();
                        // read returns -1 at end of stream. Appending only len characters keeps
                        // stale buffer content out: a 1500-character body arrives as 1024
                        // characters, then 476, then -1.
                        char[] buffer = new char[1024];
                        while (true) {
                            int len = isr.read(buffer);
                            if (len < 0)
                                break;
                            sb.append(buffer, 0, len);
                        }
                        String resStr = sb.toString();
                        // An empty body or the literal "fail" leaves isPremium unchanged. A JSON
                        // body without "isPremium" makes getString throw, which the catch below
                        // absorbs, so isPremium also keeps its prior value.
                        if (resStr != null && resStr.length() != 0 && !resStr.equals("fail")) {
                            JSONObject resJson = new JSONObject(resStr);
                            isPremium = resJson.getString("isPremium");
                        }
                    } catch(Exception e) {
                        // Any network or parse error is only logged, so the old isPremium value
                        // stands.
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    try {
                        SharedPreferences prefs= getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                        // Read with a literal key, unlike the resource-based keys elsewhere.
                        String continueToken = prefs.getString("continueToken", "");
                        // The billing recheck happens only when nothing has marked the user
                        // premium and a continuation token was saved earlier.
                        if (isPremium.equals("0") && continueToken.length() != 0) {
                            Bundle ownedItems = mBillingHelper.getActiveSubs(continueToken);
                            // Only the data-list key is checked. The item and signature lists are
                            // then read by the same index i, so all three must have matching
                            // lengths.
                            if (ownedItems != null && ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)) {
                                ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
                                ArrayList<String> ownedData = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                                ArrayList<String> ownedSignatures = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

                                for (int i = 0; i < ownedData.size(); ++i) {
                                    String purchaseData = ownedData.get(i);
                                    String signature = ownedSignatures.get(i);
                                    String sku = ownedSkus.get(i);
                                    // Entries whose signature fails verification against the
                                    // public key are skipped and never reported.
                                    if(Security.verifyPurchase(BILLING_PUBLIC_KEY, purchaseData, signature)) {
                                        Purchase purchased = new Purchase(ITEM_TYPE_SUBS, purchaseData, signature);
                                        TextUtils.isEmpty(purchased.getToken());

                                        // Copied into final locals so the anonymous task below can
                                        // read them after this loop iteration ends.
                                        final String uuid = prefs.getString(getText(R.string.uuid).toString(), "");
                                        final String orderId = purchased.getOrderId();
                                        final String productId = purchased.getSku();
                                        final long purchaseTime = purchased.getPurchaseTime();
                                        final String signedData = purchased.getOriginalJson();
                                        final String signature2 = purchased.getSignature();
                                        final String applied = "1";
                                        Log.d("billing", "orderId:" + purchased.getOrderId());
                                        Log.d("billing", "productId:" + purchased.getSku());
                                        // One upload per verified purchase. execute only queues
                                        // the task, so these uploads can still be running after
                                        // tearDownBilling below has disposed the helper.
                                        new AsyncTask<Void, Void, Void>() {
                                            String result = "";

                                            @Override
                                            protected void onPreExecute() {

                                            }

                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                try {
                                                    String purchaseGooglePlayUrl = getText(R.string.https).toString()
                                                            + getText(R.string.serverUrl).toString()
                                                            + "/myojiSengoku2Web/purchaseGooglePlay.htm";

                                                    // Seven pairs, including the raw signed JSON and its
                                                    // signature, are encoded into the query string.
                                                    List<NameValuePair> array = new ArrayList<NameValuePair>();
                                                    array.add(new BasicNameValuePair("uuid", uuid));
                                                    array.add(new BasicNameValuePair("orderId", orderId));
                                                    array.add(new BasicNameValuePair("productId", productId));
                                                    array.add(new BasicNameValuePair("purchaseTime", Long.toString(purchaseTime)));
                                                    array.add(new BasicNameValuePair("signedData", signedData));
                                                    array.add(new BasicNameValuePair("signature", signature2));
                                                    array.add(new BasicNameValuePair("applied", applied));
                                                    String queryStr = URLEncodedUtils.format(array, "UTF-8");

                                                    URL url = new URL(purchaseGooglePlayUrl + queryStr);
                                                    HttpURLConnection con = (HttpURLConnection) url.openConnection();

                                                    InputStream is = con.getInputStream();
                                                    InputStreamReader isr = new InputStreamReader(is);

                                                    StringBuilder sb = new StringBuilder();
                                                    char[] buffer = new char[1024];
                                                    while (true) {
                                                        int len = isr.read(buffer);
                                                        if (len < 0)
                                                            break;
                                                        sb.append(buffer, 0, len);
                                                    }
                                                    // Kept in a field because doInBackground's return
                                                    // value is unused and onPostExecute reads the body
                                                    // from here.
                                                    result = sb.toString();

                                                } catch (Exception e) {
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void v) {
                                                if (result != null && result.length() != 0) {
                                                    result.equals("{\"result\":\"fail\"}");
                                                }
                                            }
                                        }.execute();
                                    }
                                }
                            }
                        }
                        // Reached whether or not any purchase was found. If an earlier call
                        // throws, the catch skips this line and the helper stays alive.
                        tearDownBilling();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the helper with the public key and starts setup. The callback queries inventory only
     * after setup succeeds, and the result goes to mGotInventoryListener.
     */
    private void setupBilling() {
        mBillingHelper = new IabHelper(getApplicationContext(), BILLING_PUBLIC_KEY);

        mBillingHelper.enableDebugLogging(true);

        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d("billing", "Setup finished.");

                    // On setup failure, inventory is never queried and isPremium is left to the
                    // server check.
                    if (result.isFailure()) {
                        // Oh noes, there was a problem.
                        return;
                    }

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d("billing", "Setup successful. Querying inventory.");

                    mBillingHelper.queryInventoryAsync(mGotInventoryListener);

                }
        });

    }

    /**
     * Initialized as a field, so it already exists before onCreate starts setup and its callback
     * can fire.
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("billing", "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Log.d("billing", "Query inventory was successful.");

            SharedPreferences prefs= getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Only ever raises isPremium to "1" and never resets it to "0", so an earlier premium
            // result from the server survives.
            if (inventory.hasPurchase(SKU_PREMIUM_MONTH)) {
                isPremium = "1";
            }

            editor.commit();
        }
    };

    private void tearDownBilling() {
        try {
            // The null check lets teardown be called again after the helper has already been
            // released.
            if (mBillingHelper != null) {
                mBillingHelper.dispose();
            }
            mBillingHelper = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item type given to Purchase when wrapping each verified subscription record.
     */
    public static final String ITEM_TYPE_SUBS = "subs";
    /** Bundle key for the purchase data list. */
    public final static String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

    /** Bundle key for the item list. */
    public final static String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";

    /**
     * Bundle key for the signature list, whose entry i signs the purchase data at the same index.
     */
    public final static String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";


}
