package analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics services' collectors (one per channel, e.g. TGA, FaceBook,
 * Firebase). Each receives and keeps the records it is sent; flush moves the pending ones to sent.
 */
public class AnalyticsCollector {
    private static final Map<String, AnalyticsCollector> COLLECTORS = new HashMap<>();

    public static class Record {
        public final String kind;
        public final String name;
        public final Map<String, Object> values;

        Record(String kind, String name, Map<String, Object> values) {
            this.kind = kind;
            this.name = name;
            this.values = values;
        }
    }

    public final List<Record> pending = new ArrayList<>();
    public final List<Record> sent = new ArrayList<>();
    public String userId;

    public static synchronized AnalyticsCollector getInstance(String channel) {
        return COLLECTORS.computeIfAbsent(channel, name -> new AnalyticsCollector());
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    public synchronized void record(String kind, String name, Map<String, Object> values) {
        pending.add(new Record(kind, name, values));
    }

    public synchronized void flush() {
        sent.addAll(pending);
        pending.clear();
    }
}
