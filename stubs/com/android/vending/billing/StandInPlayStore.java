/*
 * Keeps products and owned purchases only in memory and ignores apiVersion, packageName and type
 * on every call, where the real Play Store checks them and keeps purchases per app and account.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play Store's side of in-app billing v3 (the store is not part of this
 * project). It serves the products that its caller adds and answers unpaid: nothing is owned
 * until completePurchase, which a test calls in place of the store's purchase screen. Signatures
 * are a SHA-256 digest of the purchase data; the real store signs with the app's key.
 */
public class StandInPlayStore extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    /** Owned purchases on one page of getPurchases. */
    public static final int PAGE_SIZE = 2;

    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private int orders = 0;

    public StandInPlayStore(Context context) {
        this.context = context;
    }

    public void addProduct(String id, String price, long priceMicros) throws JSONException {
        products.put(id, new JSONObject().put("productId", id).put("type", "inapp")
                .put("price", price).put("price_amount_micros", priceMicros));
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(id)) details.add(products.get(id).toString());
        }
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!products.containsKey(sku)) return answer(ITEM_UNAVAILABLE);
        // Any owned purchase of the SKU blocks a new buy, whatever the package, since owned is not
        // kept per app.
        for (JSONObject purchase : owned.values()) {
            if (sku.equals(purchase.optString("productId"))) return answer(ITEM_ALREADY_OWNED);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("packageName", packageName).putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle answer = answer(RESULT_OK);
        answer.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    /** The purchase screen's part: the buyer pays for the item that buyIntent names. Gives the screen's result. */
    public synchronized Intent completePurchase(Intent buyIntent) throws JSONException {
        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject()
                .put("orderId", "GPA.STANDIN-" + (++orders))
                .put("packageName", buyIntent.getStringExtra("packageName"))
                .put("productId", buyIntent.getStringExtra("sku"))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", buyIntent.getStringExtra("developerPayload"))
                .put("purchaseToken", token);
        owned.put(token, purchase);
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        List<JSONObject> all = new ArrayList<>(owned.values());
        // The continuation token is the index of the next owned purchase as text, not an opaque
        // token; with 3 owned, the first page covers 0 to 2 and returns token "2", and the second
        // covers 2 to 3 with no token.
        int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        int end = Math.min(start + PAGE_SIZE, all.size());
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (JSONObject purchase : all.subList(start, end)) {
            skus.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add(sign(purchase.toString()));
        }
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        if (end < all.size()) answer.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(end));
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : ITEM_NOT_OWNED;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }

    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes());
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
