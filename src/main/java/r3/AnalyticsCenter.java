/*
 * Sends game events and user properties to analytics collectors chosen by a bit mask. init loads
 * or creates a persistent random user id and gives it to every collector. sendEvent and
 * sendUserAttribute build a JSON body and pass it to send, which records it once for each selected
 * channel. The static members do not depend on the user id that init sets.
 */
package r3;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import analytics.AnalyticsCollector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import v3.AnalyticsEvents;

/**
 * Hands events and user attributes to each analytics channel whose bit (1 << ordinal) is set.
 */
public class AnalyticsCenter {
    public enum AnalyticsChannel { TGA, FaceBook, Firebase }

    private String userId = "";

    public void init(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("analytics_center", Context.MODE_PRIVATE);
        // The id is created once per install and reused after that; clearing the app's data
        // produces a new one.
        userId = prefs.getString("user_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("user_id", userId).apply();
        }
        for (AnalyticsChannel channel : AnalyticsChannel.values()) {
            collector(channel).setUserId(userId);
        }
    }

    public String getUserId() {
        return userId;
    }

    public void sendEvent(String eventName, String value, int channelsFlag) {
        // A null or empty value gives an empty body; otherwise the string is parsed as a JSON
        // object, for example "{\"level\":3}".
        JSONObject values = TextUtils.isEmpty(value) ? new JSONObject() : JSON.parseObject(value);
        send(AnalyticsEvents.EventType.Track, eventName, values, channelsFlag);
    }

    public void sendUserAttribute(String attributeName, String value, int channelsFlag) {
        JSONObject values = new JSONObject();
        values.put(attributeName, value);
        // The attribute name is both the record name and the only key; ("vip", "1") records
        // {"vip":"1"}.
        send(AnalyticsEvents.EventType.SetUserProperty, attributeName, values, channelsFlag);
    }

    public static void sendCloseSession() {
        // With three channels, (1 << 3) - 1 = 7 sets every channel bit, and the mask grows with
        // the enum.
        send(AnalyticsEvents.EventType.Track, "close_session", new JSONObject(), (1 << AnalyticsChannel.values().length) - 1);
    }

    public static void release() {
        for (AnalyticsChannel channel : AnalyticsChannel.values()) {
            collector(channel).flush();
        }
    }

    private static void send(AnalyticsEvents.EventType type, String name, JSONObject values, int channelsFlag) {
        for (AnalyticsChannel channel : AnalyticsChannel.values()) {
            // Bit i selects the channel with ordinal i: TGA is 1, FaceBook 2 and Firebase 4, so
            // flag 5 reaches TGA and Firebase. Bits beyond the enum are ignored.
            if ((channelsFlag & (1 << channel.ordinal())) != 0) {
                collector(channel).record(type.name(), name, values);
            }
        }
    }

    private static AnalyticsCollector collector(AnalyticsChannel channel) {
        // Collectors are looked up by the constant's name, so renaming a constant changes which
        // collector is used.
        return AnalyticsCollector.getInstance(channel.name());
    }
}
