/*
 * Sets up the Smaato SDK for MoPub mediation. It builds an INFO-level SDK config with HTTPS-only
 * turned off, then initializes the SDK with the publisherId from the configuration map. When the
 * map or that key is missing, it reports a configuration error instead. The version getters share
 * one constant, and no bidding token is supplied.
 */
package com.mopub.mobileads;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mopub.common.BaseAdapterConfiguration;
import com.mopub.common.OnNetworkInitializationFinishedListener;
import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;
import com.smaato.sdk.core.Config;
import com.smaato.sdk.core.SmaatoSdk;
import com.smaato.sdk.core.log.LogLevel;

import java.util.Map;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CUSTOM_WITH_THROWABLE;

public class CustomSmaatoBannerAdapterConfiguration extends BaseAdapterConfiguration {
    private static final String NETWORK_SDK_VERSION = "21.1.3";
    private static final String AD_NETWORK_NAME = "smaato";

    @Override
    public void initializeNetwork(@NonNull Context context, @Nullable Map<String, String> configuration, @NonNull OnNetworkInitializationFinishedListener listener) {

        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(listener);

        // The config is built before the publisherId check, so it is created even on the failure
        // path.
        Config config = Config.builder()
                .setLogLevel(LogLevel.INFO)
                .setHttpsOnly(false)
                .build();

        // A present key with a null value passes this check and reaches SmaatoSdk.init as a null
        // publisherId.
        if (configuration == null || !configuration.containsKey("publisherId")) {
            MoPubLog.log(CUSTOM_WITH_THROWABLE, "Initializing Smaato failed. publisherId cannot be null");
            listener.onNetworkInitializationFinished(this.getClass(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        } else {
            String publisherId = configuration.get("publisherId");

            // Init is given the application context cast to Application, not the passed context.
            SmaatoSdk.init((Application) context.getApplicationContext(), config, publisherId);

            // Success is reported as soon as init returns, without waiting on any SDK callback.
            listener.onNetworkInitializationFinished(this.getClass(), MoPubErrorCode.ADAPTER_INITIALIZATION_SUCCESS);
        }
    }

    @NonNull
    @Override
    public String getAdapterVersion() {
        return NETWORK_SDK_VERSION;
    }

    @Override
    @Nullable
    public String getBiddingToken(@NonNull Context context) {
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
