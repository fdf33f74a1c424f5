/*
 * Callback that RateUtils.showRate calls with an A/B test result once the player agrees to rate.
 */
package h4;

public interface RateListener {
    void onRate(String abtestResult);
}
