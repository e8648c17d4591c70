/*
 * Sets up the Amazon ad network for MoPub mediation. initializeNetwork reads an optional "mode"
 * entry from the configuration map and turns the Amazon SDK's logging and test mode on only when
 * the value is "test". It then reports success to the listener in every case. The other methods
 * return fixed values: the adapter version and the network SDK version come from the same
 * constant, and no bidding token is supplied.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.device.ads.AdRegistration;
import com.mopub.common.BaseAdapterConfiguration;
import com.mopub.common.OnNetworkInitializationFinishedListener;

import java.util.Map;

public class AmazonAdapterConfiguration extends BaseAdapterConfiguration {
    private static final String NETWORK_SDK_VERSION = "5.9.0";
    private static final String AD_NETWORK_NAME = "amazon";

    @Override
    public void initializeNetwork(@NonNull final Context context,
                                  @Nullable final Map<String, String> configuration,
                                  @NonNull OnNetworkInitializationFinishedListener listener) {
        // Set testMode to true if user sets mode to "test"
        if (configuration != null && configuration.containsKey("mode")) {
            // Any mode other than "test", for example "live", keeps this false, so logging and
            // testing are explicitly switched off rather than left as they were.
            boolean testModeEnabled = false;
            if (configuration.get("mode").equals("test")) {
                testModeEnabled = true;
            }
            Log.d("MoPub", "Amazon Ads initialized in " + configuration.get("mode") + " mode");
            AdRegistration.enableLogging(testModeEnabled);
            AdRegistration.enableTesting(testModeEnabled);
        }
        // This is reached with or without a "mode" entry, so this initialization never reports
        // failure.
        listener.onNetworkInitializationFinished(this.getClass(), MoPubErrorCode.ADAPTER_INITIALIZATION_SUCCESS);
    }

    @NonNull
    @Override
    public String getAdapterVersion() {
        return NETWORK_SDK_VERSION;
    }

    @Override
    @Nullable
    public String getBiddingToken(@NonNull Context context) {
        // Null means this adapter contributes no bidding token.
        return null;
    }

    @NonNull
    @Override
    public String getMoPubNetworkName() {
        return AD_NETWORK_NAME;
    }

    @NonNull
    @Override
    public String getNetworkSdkVersion() {
        return NETWORK_SDK_VERSION;
    }
}
