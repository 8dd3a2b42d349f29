/*
 * Bridges the Play in-app billing service (AIDL interface, API version 3) to Unity, posting each
 * result as a JSON string to the Unity object "InAppPurchaseManager". init binds the service, and
 * the connection callback fills mService later. Until then, and after a disconnect, each public
 * method returns without effect because it checks mService first. A purchase starts in
 * purchaseProduct and comes back through the host Activity's result, forwarded to
 * onActivityResult. It is then consumed with finalizePurchase, using the purchase token that the
 * success messages carry as "id". Product queries run on their own thread; the other calls block
 * the caller.
 */
package com.dalrilor.orcs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingService {
    /**
     * Request code passed to startIntentSenderForResult in purchaseProduct and matched in
     * onActivityResult; results carrying any other code are ignored.
     */
    public static final int kBillingIntentCode = 1001;

    /**
     * Set only by the connection callbacks, so it is null before binding completes and after the
     * service disconnects.
     */
    IInAppBillingService mService;
    Activity _mainActivity;
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Binds to the Play Store billing service by action and package; binding is asynchronous, so
     * calls made right after init still see a null mService and return without effect.
     */
    public void init(Activity mainActivity) {
        _mainActivity = mainActivity;
        _mainActivity.bindService(new
                Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds the connection made in init; init must have run first, since _mainActivity is used
     * here.
     */
    public void destroy() {
        if (mServiceConn != null) {
            _mainActivity.unbindService(mServiceConn);
        }
    }

    /**
     * Looks up price details for the given ids on a background thread and sends one
     * onProductInfoReceived message for each batch the service answers with code 0.
     */
    public void queryProductDetails(final String[] ids) {
        if (mService != null) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    Bundle querySKUs = new Bundle();

                    int lastIdx = 0;

                    // Duplicate ids are dropped through the set, so the order sent to the service
                    // follows the set, not the input array.
                    HashSet<String> entries = new HashSet<String>();
                    for (int i = 0; i < ids.length; i++)
                        entries.add(ids[i]);
                    String[] uniqueIds = entries.toArray(new String[0]);

                    // Splits the ids into batches of at most 20 per getSkuDetails call; for
                    // example 45 unique ids give the ranges 0-19, 20-39 and 40-44, so three calls
                    // and up to three messages to Unity.
                    while (lastIdx < uniqueIds.length) {
                        int endIdx = lastIdx + 20;
                        if (endIdx > uniqueIds.length) {
                            endIdx = uniqueIds.length;
                        }

                        ArrayList<String> skus = new ArrayList<String>();
                        for (int i = lastIdx; i < endIdx; i++) {
                            skus.add(uniqueIds[i]);
                        }

                        lastIdx = endIdx;
                        // The same Bundle is reused, and putting the list under the same key
                        // replaces the previous batch's ids.
                        querySKUs.putStringArrayList("ITEM_ID_LIST", skus);
                        try {
                            String packageName = _mainActivity.getPackageName();
                            Bundle skuDetails = mService.getSkuDetails(3,
                                    packageName, "inapp", querySKUs);

                            int response = skuDetails.getInt("RESPONSE_CODE");
                            // A non-zero response skips this batch silently; later batches still
                            // run.
                            if (response == 0) {
                                JSONArray jsonArray = new JSONArray();
                                ArrayList<String> responseList
                                        = skuDetails.getStringArrayList("DETAILS_LIST");
                                for (String thisResponse : responseList) {
                                    JSONObject object = new JSONObject(thisResponse);
                                    String sku = object.getString("productId");
                                    String price = object.getString("price");
                                    long micros = object.optLong("price_amount_micros");
                                    // Integer division truncates micros to whole cents: 1990000
                                    // micros gives 199 cents and a price of 1.99, and 1995000 also
                                    // gives 199; a missing price_amount_micros reads as 0.
                                    long cents = micros / 10000;

                                    JSONObject jsonObj = new JSONObject();
                                    jsonObj.put("id", sku);
                                    jsonObj.put("price", (float) cents / 100.0f);
                                    // price_str keeps the store's formatted price string exactly
                                    // as received.
                                    jsonObj.put("price_str", price);
                                    jsonObj.put("price_cents", cents);
                                    jsonArray.put(jsonObj);
                                }
                                UnityPlayer.UnitySendMessage("InAppPurchaseManager", "onProductInfoReceived", jsonArray.toString());
                            }

                        } catch (RemoteException e) {
                            // A failure in one batch is logged and the loop goes on with the next
                            // batch.
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            t.start();
        }
    }

    /**
     * Walks all owned in-app purchases page by page on the calling thread and reports each one to
     * Unity as onPendingTransactionComplete; owned items stay listed until consumed through
     * finalizePurchase, so repeated calls report them again.
     */
    public void processPendingPurchases() {
        if (mService != null) {
            String continuationToken = null;

            do {
                Bundle ownedItems;

                try {
                    ownedItems = mService.getPurchases(3,
                            _mainActivity.getPackageName(), "inapp", continuationToken);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    // A remote failure or a non-zero response ends the whole scan; messages for
                    // earlier pages have already been sent.
                    return;
                }

                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response != 0) {
                    return;
                }

                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // A null token marks the last page and ends the do-while loop.
                continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                // The three lists are read at the same index, so entry i of each belongs to the
                // same purchase.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);

                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        String token = jo.getString("purchaseToken");
                        String orderID = jo.getString("orderId");

                        JSONObject messageObj = new JSONObject();
                        messageObj.put("receipt", signature);
                        messageObj.put("purchaseData", purchaseData);
                        // Unlike onTransactionComplete, this message carries no productId or
                        // orderID; the product must be read from purchaseData.
                        messageObj.put("id", token);

                        UnityPlayer.UnitySendMessage("InAppPurchaseManager", "onPendingTransactionComplete", messageObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } while (continuationToken != null);
        }
    }

    /**
     * Asks the service for a buy intent for one product and launches it; the outcome arrives later
     * through onActivityResult with kBillingIntentCode.
     */
    public void purchaseProduct(String id) {
        if (mService != null) {
            try {
                // A fresh random UUID is sent as the developer payload of each buy request.
                String purchaseGUID = UUID.randomUUID().toString();
                Bundle buyIntentBundle = mService.getBuyIntent(3, _mainActivity.getPackageName(),
                        id, "inapp", purchaseGUID);

                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                Log.d("Orcs", "send buy intent with response " + response);
                // Non-zero codes are only logged; Unity gets no failure message in that case.
                if (response == 0) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    _mainActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            kBillingIntentCode,
                            new Intent(), 0, 0, 0);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must be called from the host Activity's own onActivityResult, since the purchase flow is
     * started on that Activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mService != null) {
            if (requestCode == kBillingIntentCode) {
                // A missing RESPONSE_CODE extra defaults to 0, so success then depends only on
                // resultCode being RESULT_OK.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                if (resultCode == android.app.Activity.RESULT_OK && responseCode == 0) {
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");
                        String token = jo.getString("purchaseToken");
                        String orderID = jo.getString("orderId");

                        // The success message repeats the full purchase JSON and its signature,
                        // plus the product id, order id and purchase token (as "id") read from it.
                        JSONObject messageObj = new JSONObject();
                        messageObj.put("receipt", dataSignature);
                        messageObj.put("purchaseData", purchaseData);
                        messageObj.put("productId", sku);
                        messageObj.put("id", token);
                        messageObj.put("orderID", orderID);

                        UnityPlayer.UnitySendMessage("InAppPurchaseManager", "onTransactionComplete", messageObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("Orc", "transaction failed " + responseCode + " errorCode: " + responseCode + " : " + data.toString());

                    // For example a cancelled purchase screen gives resultCode 0 (RESULT_CANCELED)
                    // and is reported here with both codes.
                    JSONObject messageObj = new JSONObject();
                    try {
                        messageObj.put("resultCode", resultCode);
                        messageObj.put("errorCode", responseCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    UnityPlayer.UnitySendMessage("InAppPurchaseManager", "onFailedTransaction", messageObj.toString());
                }
            }
        }
    }

    /**
     * Consumes the purchase named by its token, the "id" value from the transaction messages, on
     * the calling thread; the response code is only logged, so Unity gets no confirmation either
     * way.
     */
    public void finalizePurchase(String token) {
        if (mService != null) {
            try {
                int response = mService.consumePurchase(3, _mainActivity.getPackageName(), token);
                Log.d("Orc", "response from consume: " + response);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
