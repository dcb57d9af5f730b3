package net.obdefen.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * The app's link to the store's in-app billing service (API version 3). The service answers at
 * once, so every call (the "Async" ones too) finishes and calls its listener before it returns.
 * Purchase signatures are not checked here; callers that need it use {@link Security}.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    static final int API_VERSION = 3;

    /** The store's continuation token from the last inventory query (null when there was none). */
    public String continueToken;

    Context mContext;
    InAppBillingService mService;
    boolean mDebugLog = false;
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** base64PublicKey: the app's key, for callers that verify purchases with {@link Security}. */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Connects to the billing service and checks that it supports in-app items. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        mService = new InAppBillingService();
        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
        logDebug("Billing supported: " + response);
        listener.onIabSetupFinished(new IabResult(response,
                response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing not supported."));
    }

    /** Reads the owned in-app items and subscriptions. */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inv = new Inventory();
        IabResult result = queryPurchases(inv, ITEM_TYPE_INAPP);
        if (result.isSuccess()) {
            result = queryPurchases(inv, ITEM_TYPE_SUBS);
        }
        listener.onQueryInventoryFinished(result, inv);
    }

    IabResult queryPurchases(Inventory inv, String itemType) {
        String token = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, token);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < data.size(); i++) {
                try {
                    inv.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
                } catch (JSONException e) {
                    return new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
            token = owned.getString("INAPP_CONTINUATION_TOKEN");
            if (!TextUtils.isEmpty(token)) {
                continueToken = token;
            }
        } while (!TextUtils.isEmpty(token));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** The store's getPurchases answer for subscriptions, from the given continuation token. */
    public Bundle getActiveSubs(String continueToken) {
        return mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS, continueToken);
    }

    /** Nothing runs in the background here, so there is no pending operation to end. */
    public void flagEndAsync() {
    }

    /**
     * Asks the store to sell an in-app item. A refusal goes straight to the listener; otherwise the
     * store's buy screen result (which this store returns at once) goes through
     * {@link #handleActivityResult}.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
        int response = buy.getInt("RESPONSE_CODE");
        logDebug("Buy " + sku + ": " + response);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return;
        }
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        handleActivityResult(requestCode, Activity.RESULT_OK, (Intent) buy.getParcelable("BUY_INTENT"));
    }

    /** Handles the buy screen's result; false if it is not the result of a purchase started here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
            return true;
        }
        try {
            Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"),
                    data.getStringExtra("INAPP_DATA_SIGNATURE"));
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /** Uses up a bought item so that it can be bought again. */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
        logDebug("Consume " + purchase.getSku() + ": " + response);
        listener.onConsumeFinished(purchase, new IabResult(response,
                response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku()
                        : "Error consuming sku " + purchase.getSku()));
    }

    public void dispose() {
        mService = null;
        mPurchaseListener = null;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }
}
