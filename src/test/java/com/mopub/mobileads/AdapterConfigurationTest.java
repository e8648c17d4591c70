/*
 * Checks that the Amazon and Smaato adapter configurations start correctly, both through
 * MoPub.initializeSdk with both adapters listed and when each is called directly with its own
 * configuration map. Results are read from two places: the lines each adapter's SDK logs under its
 * tag, collected in order by logs, and the error codes the adapter reports to a listener,
 * collected by initialize. The full SDK run has to keep MoPub off its ad server, so it sets the
 * stored privacy values and the request queue before calling initializeSdk.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mopub.common.AdapterConfiguration;
import com.mopub.common.MoPub;
import com.mopub.common.OnNetworkInitializationFinishedListener;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.logging.MoPubLog;
import com.mopub.network.MoPubRequestQueue;
import com.mopub.network.Networking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class AdapterConfigurationTest {
    /**
     * Fully qualified class names: SdkConfiguration takes adapters by name, the same strings key
     * each network's configuration map, and they open MoPub's result lines checked at the end of
     * the first test.
     */
    static final String AMAZON = AmazonAdapterConfiguration.class.getName();
    static final String SMAATO = CustomSmaatoBannerAdapterConfiguration.class.getName();

    /**
     * Returns the messages for one tag in the order they were logged, or an empty list if nothing
     * used that tag, which is what the Smaato error test relies on.
     */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** What an adapter reports when initialised directly, with a listener of the test's own. */
    static List<MoPubErrorCode> initialize(AdapterConfiguration adapter, Map<String, String> configuration) {
        List<MoPubErrorCode> reported = new ArrayList<>();
        // The listener also checks that the adapter reports its own class; a wrong class fails the
        // test from inside the callback.
        OnNetworkInitializationFinishedListener listener = (adapterClass, code) -> {
            assertEquals(adapter.getClass(), adapterClass);
            reported.add(code);
        };
        // The list is returned as soon as initializeNetwork returns, so only codes reported during
        // the call are seen; an adapter that reported later would show an empty list here.
        adapter.initializeNetwork(RuntimeEnvironment.getApplication(), configuration, listener);
        return reported;
    }

    @Test
    public void moPubInitialisesBothAdapters() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        // MoPub's ad server can't be had: its stored consent values say GDPR does not apply, so
        // the consent step sends nothing, and its request queue is never started.
        application.getSharedPreferences("com.mopub.privacy", 0).edit().putString("info/gdpr_applies", "false").commit();
        // Installed before initializeSdk so MoPub's networking uses this queue rather than
        // building its own.
        Networking.setRequestQueueForTesting(new MoPubRequestQueue(null,
                (SSLSocketFactory) SSLSocketFactory.getDefault(), url -> url, application.getCacheDir()));

        // Both adapters are listed as additional networks, and each gets a one-entry configuration
        // map keyed by its class name.
        SdkConfiguration configuration = new SdkConfiguration.Builder("b195f8dd8ded45fe847ad89ed1d016da")
                .withAdditionalNetwork(AMAZON)
                .withAdditionalNetwork(SMAATO)
                .withMediatedNetworkConfiguration(AMAZON, Collections.singletonMap("mode", "test"))
                .withMediatedNetworkConfiguration(SMAATO, Collections.singletonMap("publisherId", "1100042525"))
                .withLogLevel(MoPubLog.LogLevel.DEBUG)
                .build();
        // Atomic because the completion callback may run on a different thread from the test.
        AtomicBoolean finished = new AtomicBoolean();
        MoPub.initializeSdk(application, configuration, () -> finished.set(true));
        // Polls at most 500 times with 10 ms sleeps, about five seconds, and idles the paused main
        // looper each round so that work the SDK posted to the main thread actually runs.
        for (int i = 0; i < 500 && !finished.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(finished.get());

        // A mode of exactly "test" makes the Amazon adapter turn both logging and testing on, in
        // this order.
        List<String> amazon = new ArrayList<>();
        amazon.add("enableLogging true");
        amazon.add("enableTesting true");
        assertEquals(amazon, logs("AdRegistration"));
        // The Smaato adapter passes the app's package name, log level INFO, httpsOnly false and
        // the publisherId from its map.
        assertEquals(Collections.singletonList("init com.quanetra.diamond.book.art.painting logLevel=INFO"
                + " httpsOnly=false publisherId=1100042525"), logs("SmaatoSdk"));
        // Joined into one string so each adapter's result can be found among whatever else MoPub
        // logged.
        String reports = String.join("\n", logs("MoPub"));
        assertTrue(reports.contains(AMAZON + " initialized with error code " + MoPubErrorCode.ADAPTER_INITIALIZATION_SUCCESS));
        assertTrue(reports.contains(SMAATO + " initialized with error code " + MoPubErrorCode.ADAPTER_INITIALIZATION_SUCCESS));
    }

    @Test
    public void amazonTestingIsOffForOtherModesAndLeftAloneWithoutOne() {
        // "Test" with a capital T is not test mode, and an empty map still succeeds.
        assertEquals(Collections.singletonList(MoPubErrorCode.ADAPTER_INITIALIZATION_SUCCESS),
                initialize(new AmazonAdapterConfiguration(), Collections.singletonMap("mode", "Test")));
        assertEquals(Collections.singletonList(MoPubErrorCode.ADAPTER_INITIALIZATION_SUCCESS),
                initialize(new AmazonAdapterConfiguration(), new HashMap<>()));

        // Only one pair of lines is expected across both calls: the "Test" call logs false and
        // false, and the call without a mode logs nothing, leaving Amazon's settings untouched.
        List<String> amazon = new ArrayList<>();
        amazon.add("enableLogging false");
        amazon.add("enableTesting false");
        assertEquals(amazon, logs("AdRegistration"));
    }

    @Test
    public void smaatoWithoutPublisherIdOrConfigurationIsAConfigurationError() {
        // An empty map and a null configuration both give ADAPTER_CONFIGURATION_ERROR, reported
        // synchronously.
        assertEquals(Collections.singletonList(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR),
                initialize(new CustomSmaatoBannerAdapterConfiguration(), new HashMap<>()));
        assertEquals(Collections.singletonList(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR),
                initialize(new CustomSmaatoBannerAdapterConfiguration(), null));
        // Neither failing call reaches Smaato's SDK, so nothing is logged under its tag.
        assertEquals(new ArrayList<String>(), logs("SmaatoSdk"));
    }
}
