/*
 * Drives the LocalyticsAdapter created at launch through its sessions and checks every upload it
 * logs under tag Localytics.
 */
package com.dalrilor.orcs;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocalyticsAdapterTest {
    /** What the analytics session has uploaded since the last call. */
    private static List<String> uploads() {
        List<String> uploaded = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Localytics")) {
            // substring(7) drops the "upload " prefix.
            if (item.msg.startsWith("upload ")) uploaded.add(item.msg.substring(7));
        }
        // Clearing the log makes the next call return only later uploads.
        ShadowLog.clear();
        return uploaded;
    }

    @Test
    public void whatTheGameTagsIsUploaded() throws Exception {
        LocalyticsAdapter analytics = Launch.launch().get().localyticsAdapter;
        // Every upload starts with the app key given to startAnalyticServices.
        String app = "{\"app\":\"key-1\",";

        analytics.startAnalyticServices("key-1");
        assertEquals(List.of(app + "\"session\":\"open\"}"), uploads());

        analytics.onUserIdLoad("user-7");
        analytics.sendEvent("battle_won");
        analytics.sendEvent("level", "{\"zone\":\"swamp\",\"level\":3,\"boss\":true}");
        // Attribute values are sent as strings, so 3 becomes "3", and an event whose attributes
        // are not valid JSON uploads nothing.
        analytics.sendEvent("broken", "{oops");
        analytics.sendScreen("map");
        // Revenue is uploaded as a purchase event, with the amount as value.
        analytics.sendRevenue("{\"item\":\"gold\"}", 199);
        analytics.onPause();
        assertEquals(List.of(
                app + "\"customerId\":\"user-7\"}",
                app + "\"event\":\"battle_won\"}",
                app + "\"event\":\"level\",\"attributes\":{\"zone\":\"swamp\",\"level\":\"3\",\"boss\":\"true\"}}",
                app + "\"screen\":\"map\"}",
                app + "\"event\":\"purchase\",\"attributes\":{\"item\":\"gold\"},\"value\":199}",
                app + "\"session\":\"close\"}"), uploads());

        // Resuming opens a new session and exiting closes it.
        analytics.onResume();
        analytics.onExit();
        assertEquals(List.of(app + "\"session\":\"open\"}", app + "\"session\":\"close\"}"), uploads());
    }
}
