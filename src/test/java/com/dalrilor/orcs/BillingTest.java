/*
 * Robolectric tests of OrcsActivity's in-app billing calls. Each test launches the app with a
 * StandInPlayStore bound as the billing service, calls the activity as the game would, and answers
 * the purchase screen through buy. It then checks the JSON the game receives, read back from the
 * Unity log by Launch.unity. The last test checks that every call does nothing when no billing
 * service is connected.
 */
package com.dalrilor.orcs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInPlayStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private StandInPlayStore store;
    private OrcsActivity activity;

    private void launch() throws Exception {
        store = new StandInPlayStore(RuntimeEnvironment.getApplication());
        // The third argument reaches the game divided by 10000: 1990000 is expected back as
        // price_cents 199 and price 1.99.
        store.addProduct("gold", "$1.99", 1990000);
        // Forty-four gems plus gold give 45 distinct products, enough for three batches of twenty.
        for (int i = 0; i < 44; i++) store.addProduct("gem" + i, "$0.99", 990000);
        activity = Launch.launch(store).get();
    }

    /** The game buys productId; the store's purchase screen completes (paid) or is cancelled. */
    private Intent buy(String productId, boolean pay) throws Exception {
        activity.purchaseItem(productId);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BillingService.kBillingIntentCode, screen.requestCode);
        // A cancelled screen answers RESPONSE_CODE 1, which the game is expected to get as
        // errorCode.
        Intent result = pay ? store.completePurchase(screen.intent) : new Intent().putExtra("RESPONSE_CODE", 1);
        shadowOf(activity).receiveResult(screen.intent, pay ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        return result;
    }

    @Test
    public void productDetailsInBatchesOfTwenty() throws Exception {
        launch();
        String[] ids = new String[46];
        for (int i = 0; i < 44; i++) ids[i] = "gem" + i;
        ids[44] = "gold";
        // gold appears twice among the 46 ids, yet only 45 details come back, as 20, 20 and 5, so
        // the duplicate is asked for once.
        ids[45] = "gold";
        activity.queryProductDetails(ids);

        List<String> batches = Launch.unity("InAppPurchaseManager.onProductInfoReceived", 3);
        List<Integer> sizes = new ArrayList<>();
        JSONObject gold = null;
        for (String batch : batches) {
            JSONArray details = new JSONArray(batch);
            sizes.add(details.length());
            for (int i = 0; i < details.length(); i++) {
                if (details.getJSONObject(i).getString("id").equals("gold")) gold = details.getJSONObject(i);
            }
        }
        assertEquals(List.of(20, 20, 5), sizes);
        assertEquals(199, gold.getLong("price_cents"));
        assertEquals(1.99, gold.getDouble("price"), 0.001);
        assertEquals("$1.99", gold.getString("price_str"));
    }

    @Test
    public void purchaseCompletesOrFails() throws Exception {
        launch();
        JSONObject paid = new JSONObject(buy("gold", true).getStringExtra("INAPP_PURCHASE_DATA"));
        JSONObject done = new JSONObject(Launch.unity("InAppPurchaseManager.onTransactionComplete", 1).get(0));
        assertEquals("gold", done.getString("productId"));
        // The game's id is the purchase token and its orderID is the order id, both taken from the
        // store's INAPP_PURCHASE_DATA.
        assertEquals(paid.getString("purchaseToken"), done.getString("id"));
        assertEquals(paid.getString("orderId"), done.getString("orderID"));
        assertEquals(paid.toString(), done.getString("purchaseData"));
        assertTrue(done.has("receipt"));

        buy("gem1", false);
        JSONObject failed = new JSONObject(Launch.unity("InAppPurchaseManager.onFailedTransaction", 1).get(0));
        assertEquals(Activity.RESULT_CANCELED, failed.getInt("resultCode"));
        assertEquals(1, failed.getInt("errorCode"));
    }

    @Test
    public void pendingPurchasesOverEveryPageUntilConsumed() throws Exception {
        launch();
        for (String id : new String[] {"gold", "gem1", "gem2"}) buy(id, true);
        // Launch.unity scans the whole log, so the log is cleared before each step and only that
        // step's messages are counted.
        ShadowLog.clear();

        activity.processPendingPurchases();
        List<String> pending = Launch.unity("InAppPurchaseManager.onPendingTransactionComplete", 3);
        assertEquals(3, pending.size());
        // Finalizing each pending purchase by its token consumes it, so the next pass finds none
        // and gold can be bought again.
        for (String purchase : pending) activity.finalizeTransaction(new JSONObject(purchase).getString("id"));
        ShadowLog.clear();

        activity.processPendingPurchases();
        assertEquals(0, Launch.unity("InAppPurchaseManager.onPendingTransactionComplete", 0).size());
        buy("gold", true);
        assertEquals(1, Launch.unity("InAppPurchaseManager.onTransactionComplete", 1).size());
    }

    @Test
    public void withoutTheServiceEveryCallDoesNothing() throws Exception {
        // The activity is built without Launch.launch, so no service answers the billing bind and
        // the activity never gets a connection.
        OrcsActivity unbound = Robolectric.buildActivity(OrcsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        unbound.queryProductDetails(new String[] {"gold"});
        unbound.purchaseItem("gold");
        unbound.processPendingPurchases();
        unbound.finalizeTransaction("token");
        assertNull(shadowOf(unbound).getNextStartedActivityForResult());
        assertEquals(0, ShadowLog.getLogsForTag("Unity").size());
    }
}
