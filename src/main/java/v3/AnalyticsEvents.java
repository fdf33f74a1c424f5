/*
 * Holds the record kinds that AnalyticsCenter passes to its collectors by name.
 */
package v3;

public class AnalyticsEvents {
    /**
     * The kind of record a channel gets: an event, or a property of the user.
     */
    public enum EventType { Track, SetUserProperty }
}
