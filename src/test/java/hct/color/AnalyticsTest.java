/*
 * Checks how SendEvent, SendUserAttribute and SendCloseSession route records to the three
 * AnalyticsCollector channels by reading each channel's pending and sent lists. It also checks
 * that the user id survives a relaunch and that destroying the activity flushes pending records.
 */
package hct.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import analytics.AnalyticsCollector;

import android.content.Intent;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AnalyticsTest extends BridgeTest {

    // The channels that got a record of that kind and name, pending or sent.
    private static String channelsWith(String kind, String name) {
        // The channels are tested in this order, so the joined result always lists TGA, FaceBook,
        // Firebase in that order.
        return Stream.of("TGA", "FaceBook", "Firebase").filter(channel -> {
            AnalyticsCollector collector = AnalyticsCollector.getInstance(channel);
            return Stream.concat(collector.pending.stream(), collector.sent.stream())
                    .anyMatch(record -> record.kind.equals(kind) && record.name.equals(name));
        }).collect(Collectors.joining(","));
    }

    @Test
    public void eventsReachTheFlaggedChannels() {
        // The flags act as bits, with TGA 1, FaceBook 2 and Firebase 4: 6 is 2+4, 7 reaches all
        // three and 0 reaches none.
        sdk.SendEvent("flag1", "{\"level\":3}", 1);
        sdk.SendEvent("flag6", "{}", 6);
        // An empty JSON string is still sent as an event.
        sdk.SendEvent("flag7", "", 7);
        sdk.SendEvent("flag0", "{}", 0);
        assertEquals("TGA", channelsWith("Track", "flag1"));
        assertEquals("FaceBook,Firebase", channelsWith("Track", "flag6"));
        assertEquals("TGA,FaceBook,Firebase", channelsWith("Track", "flag7"));
        assertEquals("", channelsWith("Track", "flag0"));
        List<AnalyticsCollector.Record> tga = AnalyticsCollector.getInstance("TGA").pending;
        // The JSON payload is parsed into values, so level comes back as the number 3, not a
        // string.
        assertEquals(3, tga.stream().filter(r -> r.name.equals("flag1")).findFirst().get().values.get("level"));
    }

    @Test
    public void userAttributesReachTheFlaggedChannels() {
        sdk.SendUserAttribute("vip_level", "gold", 5);
        // Flag 5 is 1+4, which reaches TGA and Firebase.
        assertEquals("TGA,Firebase", channelsWith("SetUserProperty", "vip_level"));
        assertEquals("gold", lastRecord("Firebase").values.get("vip_level"));
    }

    @Test
    public void userIdStaysAcrossLaunches() {
        String userId = sdk.GetUserId();
        assertFalse(userId.isEmpty());
        launch(new Intent());
        assertEquals(userId, sdk.GetUserId());
        assertEquals(userId, AnalyticsCollector.getInstance("FaceBook").userId);
    }

    @Test
    public void closeSessionGoesEverywhereAndDestroyFlushes() {
        sdk.SendCloseSession();
        assertEquals("TGA,FaceBook,Firebase", channelsWith("Track", "close_session"));
        // Destroying a separately built activity is enough to move every channel's pending records
        // to sent.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        for (String channel : new String[]{"TGA", "FaceBook", "Firebase"}) {
            assertTrue(AnalyticsCollector.getInstance(channel).pending.isEmpty());
        }
        assertTrue(AnalyticsCollector.getInstance("TGA").sent.stream().anyMatch(r -> r.name.equals("close_session")));
    }
}
