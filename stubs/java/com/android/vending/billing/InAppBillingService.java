/*
 * Stand-in for outside code: the store's in-app billing service, which the app reaches through
 * net.obdefen.util.billing.IabHelper. There is no store here, so it answers "unpaid": nothing is
 * owned and every purchase comes back cancelled by the user. Only test code may switch it to paid.
 */
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.VisibleForTesting;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Test switch: true makes purchases and consumes succeed. Nothing in the app sets it. */
    @VisibleForTesting
    public static boolean paid = false;

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    /** Owned items of the given type: always none. */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle owned = new Bundle();
        owned.putInt("RESPONSE_CODE", RESULT_OK);
        owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return owned;
    }

    /**
     * Unpaid: RESPONSE_CODE = user cancelled. Paid: RESPONSE_CODE = OK and, under "BUY_INTENT", the
     * result the store's buy screen would return (this stand-in has no screen), unsigned.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle buy = new Bundle();
        if (!paid) {
            buy.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return buy;
        }
        long now = System.currentTimeMillis();
        String json = "{\"orderId\":" + JSONObject.quote("STANDIN." + now)
                + ",\"packageName\":" + JSONObject.quote(packageName)
                + ",\"productId\":" + JSONObject.quote(sku)
                + ",\"purchaseTime\":" + now
                + ",\"purchaseState\":0"
                + ",\"developerPayload\":" + JSONObject.quote(developerPayload)
                + ",\"purchaseToken\":" + JSONObject.quote(UUID.randomUUID().toString()) + "}";
        Intent result = new Intent();
        result.putExtra("RESPONSE_CODE", RESULT_OK);
        result.putExtra("INAPP_PURCHASE_DATA", json);
        result.putExtra("INAPP_DATA_SIGNATURE", "");
        buy.putInt("RESPONSE_CODE", RESULT_OK);
        buy.putParcelable("BUY_INTENT", result);
        return buy;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return paid ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
