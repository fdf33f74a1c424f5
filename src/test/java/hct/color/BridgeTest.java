/*
 * Each test gets a newly built singleton in sdk and the launched activity in activity. It reads
 * what reached the game from Robolectric's captured log under the tag "Unity".
 */
package hct.color;

import analytics.AnalyticsCollector;

import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Starts MainActivity as Android does and reads what the game got. The bridge is a process-wide
 * singleton, so each test starts with a new one, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    protected SDKManager sdk;
    protected MainActivity activity;

    @Before
    public void newProcess() throws Exception {
        // Clearing the private static field means the next launch builds a new manager, not the
        // one left by the previous test.
        Field instance = SDKManager.class.getDeclaredField("mSDKManager");
        instance.setAccessible(true);
        instance.set(null, null);
        SDKManager.UnityInitFlag = false;
        activity = launch(new Intent());
        // sdk is read only after the activity has been set up.
        sdk = SDKManager.getInstance();
    }

    protected MainActivity launch(Intent intent) {
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    // The last record that channel's analytics collector got and has not flushed yet.
    protected static AnalyticsCollector.Record lastRecord(String channel) {
        List<AnalyticsCollector.Record> records = AnalyticsCollector.getInstance(channel).pending;
        // Throws when the channel has no pending record.
        return records.get(records.size() - 1);
    }

    protected String lastUnityMessage() {
        List<String> messages = unityMessages();
        // Returns null, not an exception, when the game got nothing yet.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
