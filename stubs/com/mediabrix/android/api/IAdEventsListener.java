/*
 * Stand-in for the MediaBrix SDK's ad event listener (the MediaBrix SDK is not served from a
 * package registry): the callbacks MediaBrixActivity implements.
 */
package com.mediabrix.android.api;

public interface IAdEventsListener {
    void onStarted(String target);

    void onAdReady(String target);

    void onAdUnavailable(String target);

    void onAdRewardConfirmation(String target);

    void onAdClosed(String target);
}
