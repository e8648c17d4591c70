/*
 * Runs the banner ad lifecycle on top of AdViewController, turning each ad response into an
 * adapter built by reflection and swapping adapters when content arrives. A refresh resolves the
 * ad size and calls internalLoadAd, which checks the ad unit ID and connectivity before requesting
 * an ad URL; loadBaseAd then builds AdData from the response and posts the adapter's load. Two
 * adapter slots are kept: mNextAdapter holds the adapter being loaded, and setAdContentView
 * promotes it to mAdAdapter after invalidating the old one. The _loadingAdapter flag blocks
 * overlapping loads and is cleared on content, load errors and failures.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.util.Reflection;
import com.mopub.network.MoPubNetworkError;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.TreeMap;

import static com.mopub.common.logging.MoPubLog.AdLogEvent.LOAD_FAILED;
import static com.mopub.common.logging.MoPubLog.SdkLogEvent.CUSTOM;
import static com.mopub.common.logging.MoPubLog.SdkLogEvent.CUSTOM_WITH_THROWABLE;
import static com.mopub.common.logging.MoPubLog.SdkLogEvent.ERROR_WITH_THROWABLE;
import static com.mopub.mobileads.MoPubErrorCode.ADAPTER_NOT_FOUND;
import static com.mopub.mobileads.MoPubErrorCode.INTERNAL_ERROR;

public class BannerAdViewController extends AdViewController {
    /**
     * Adapter currently loading or loaded but not yet displayed; it becomes mAdAdapter only
     * through switchAdapters.
     */
    AdAdapter mNextAdapter = null;
    /**
     * Set when an adapter load starts and cleared by setAdContentView, onAdLoadError, loadFailUrl
     * and the no-network path of internalLoadAd.
     */
    boolean _loadingAdapter;

    public BannerAdViewController(Context context, MoPubAd moPubAd) {
        super(context, moPubAd);
    }

    @Override
    protected void refreshRunnableAction() {
        MoPubAd moPubAd = getMoPubAd();
        if (moPubAd != null) {
            // The size is resolved again on every refresh, so the next request reflects the view's
            // current layout.
            MoPubAdSize adSize = moPubAd.resolveAdSize();
            setRequestedAdSize(adSize);
        }

        internalLoadAd();
    }

    @Override
    protected void loadBaseAd() {
        // Load ads from a third-party SDK.
        String classname = mAdResponse.getBaseAdClassName();
        Map<String, String> paramsMap = mAdResponse.getServerExtras();
        String adType = mAdResponse.getAdType();
        String fullAdType = mAdResponse.getFullAdType();
        String minimumVisible = mAdResponse.getImpressionMinVisibleDips();
        String minimumVisibleTimeMs = mAdResponse.getImpressionMinVisibleMs();
        boolean allowCustomClose = mAdResponse.allowCustomClose();
        Preconditions.checkNotNull(paramsMap);

        final MoPubAd moPubAd = getMoPubAd();
        if (moPubAd == null) {
            MoPubLog.log(CUSTOM, "Can't load an ad in this ad view because it was destroyed.");
            loadFailUrl(INTERNAL_ERROR);
            return;
        }

        if (TextUtils.isEmpty(classname)) {
            MoPubLog.log(CUSTOM, "Couldn't invoke base ad because the server did not specify one.");
            loadFailUrl(ADAPTER_NOT_FOUND);
            return;
        }

        // While an earlier adapter is still loading, a second response is dropped silently,
        // without a failure URL or callback.
        if (_loadingAdapter) {
            MoPubLog.log(CUSTOM, "Previous adapter loading is in progress");
            return;
        }
        _loadingAdapter = true;

        MoPubLog.log(CUSTOM, "Loading ad adapter.");

        final BannerAdViewController controller = this;
        // Merge serverExtras with localExtras.
        final Map<String, String> mergedMap = new TreeMap<String, String>(paramsMap);
        // Server extras win on a key clash: if both maps hold "a", the server's value stays and
        // the local one is skipped; null local values are never added.
        for (final String key : mLocalExtras.keySet()) {
            final Object value = mLocalExtras.get(key);
            if (value != null && !mergedMap.containsKey(key)) {
                mergedMap.put(key, value.toString());
            }
        }
        // mergedMap was copied before this removal, so the HTML body stays in the adapter's extras
        // as well as becoming the payload; a missing body gives an empty payload.
        final String adResponse = paramsMap.remove("html-response-body");

        final AdData data = (new AdData.Builder())
                .extras(mergedMap)
                .broadcastIdentifier(getBroadcastIdentifier())
                .timeoutDelayMillis(getAdTimeoutDelay(moPubAd.getAdFormat()))
                .impressionMinVisibleDips(minimumVisible)
                .impressionMinVisibleMs(minimumVisibleTimeMs)
                .dspCreativeId(getDspCreativeId())
                .adPayload(adResponse != null ? adResponse : "")
                .adWidth(getAdWidth())
                .adHeight(getAdHeight())
                .adType(adType)
                .fullAdType(fullAdType)
                .allowCustomClose(allowCustomClose)
                .build();

        // The adapter class is looked up by name, so its absence, or any reflection or constructor
        // exception inside the try, ends in loadFailUrl with ADAPTER_NOT_FOUND.
        if (Reflection.classFound("com.mopub.mobileads.InlineAdAdapter")) {
            try {
                Class<?> adapterClass = Class.forName("com.mopub.mobileads.InlineAdAdapter").asSubclass(AdAdapter.class);
                Constructor adapterConstructor = adapterClass.getDeclaredConstructor(Context.class, String.class, AdData.class);
                // Lets the constructor be invoked even if it is not public.
                adapterConstructor.setAccessible(true);
                mNextAdapter = (AdAdapter) adapterConstructor.newInstance(mContext, classname, data);

                // The load is posted to the current thread's looper, so it runs after loadBaseAd
                // returns rather than inside it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mNextAdapter.load(controller);
                    }
                });
            } catch (Exception e) {
                MoPubLog.log(ERROR_WITH_THROWABLE, "Error loading ad adapter", e);
                loadFailUrl(ADAPTER_NOT_FOUND);
            }
        } else {
            MoPubLog.log(CUSTOM_WITH_THROWABLE, "Could not load adapter", ADAPTER_NOT_FOUND,
                         ADAPTER_NOT_FOUND.getIntCode());
            loadFailUrl(ADAPTER_NOT_FOUND);
        }
    }

    @Override
    void show() {
        // Shows the adapter still in the next slot; it is registered for interaction callbacks
        // just before being shown.
        if (mNextAdapter != null) {
            mNextAdapter.setInteractionListener(this);
            mNextAdapter.show(getMoPubAd());
        }
    }


    @Override
    protected void setAdContentView(final View view) {
        // Content has arrived, so a new adapter load may start even before the posted view swap
        // runs.
        _loadingAdapter = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Remove all views. This removes any previous ad views.
                final MoPubAd moPubAd = getMoPubAd();
                if (moPubAd == null) {
                    return;
                }
                MoPubView moPubView = (MoPubView) moPubAd;
                moPubView.removeAllViews();
                // This must run after the old views are removed and before the new view is added:
                // it invalidates the displayed adapter and promotes mNextAdapter to mAdAdapter.
                invalidatePreviousAdapter();
                moPubView.addView(view, getAdLayoutParams(view));
            }
        });
    }

    /**
     * Drops the adapter still loading, for example after a failure, without touching the one on
     * screen.
     */
    protected void invalidateCurrentAdapter() {
        if (mNextAdapter != null) {
            mNextAdapter.invalidate();
            mNextAdapter = null;
        }
    }

    protected void invalidatePreviousAdapter() {
        if (getAdAdapter() != null) {
            getAdAdapter().invalidate();
            mAdAdapter = null;
        }
        switchAdapters();
    }

    /**
     * Does nothing when no adapter is pending, so mAdAdapter may stay null after
     * invalidatePreviousAdapter.
     */
    protected void switchAdapters() {
        if (mNextAdapter != null) {
            mAdAdapter = mNextAdapter;
            mNextAdapter = null;
        }
    }

    @Override
    void onAdLoadError(MoPubNetworkError networkError) {
        // The server's refresh interval replaces the current one only when the error carries both
        // a reason and a refresh time.
        if (networkError.getReason() != null && networkError.getRefreshTimeMillis() != null) {
            mRefreshTimeMillis = networkError.getRefreshTimeMillis();
        }
        _loadingAdapter = false;
        final MoPubErrorCode errorCode = getErrorCodeFromNetworkError(networkError, mContext);
        // Only server errors lengthen the backoff; other network errors fail without raising
        // mBackoffPower.
        if (errorCode == MoPubErrorCode.SERVER_ERROR) {
            mBackoffPower++;
        }
        this.adDidFail(errorCode);
    }


    @Override
    protected void internalLoadAd() {
        // Set before the checks below, so a failed attempt still counts as a load having been
        // requested.
        mAdWasLoaded = true;

        if (TextUtils.isEmpty(mAdUnitId)) {
            MoPubLog.log(
                    CUSTOM,
                    "Can't load an ad in this ad view because the ad unit ID is not set. " +
                    "Did you forget to call setAdUnitId()?");
            mBackoffPower++;
            adDidFail(MoPubErrorCode.MISSING_AD_UNIT_ID);
            return;
        }

        if (!isNetworkAvailable()) {
            // With no connection, both the pending and the displayed adapters are invalidated and
            // the flag is cleared before the failure is reported.
            _loadingAdapter = false;
            invalidateCurrentAdapter();
            invalidatePreviousAdapter();
            MoPubLog.log(
                    CUSTOM,
                    "Can't load an ad because there is no network connectivity.");
            mBackoffPower++;
            adDidFail(MoPubErrorCode.NO_CONNECTION);
            return;
        }
        String adUrl = generateAdUrl();
        loadNonJavascript(adUrl, null);
    }

    @Override
    boolean loadFailUrl(MoPubErrorCode errorCode) {

        // A null code is logged as UNSPECIFIED, but the null itself is what is passed on to the
        // next load.
        if (errorCode == null) {
            MoPubLog.log(LOAD_FAILED, MoPubErrorCode.UNSPECIFIED.getIntCode(),
                         MoPubErrorCode.UNSPECIFIED);
        } else {
            MoPubLog.log(LOAD_FAILED, errorCode.getIntCode(), errorCode);
        }
        _loadingAdapter = false;
        invalidateCurrentAdapter();
        // When the loader has further ads in its waterfall, the next one is tried with an empty
        // URL and the failing code, and true signals that loading continues.
        if (mAdLoader != null && mAdLoader.hasMoreAds()) {
            loadNonJavascript("", errorCode);
            return true;
        }

        // With nothing left to try, the backoff grows and the failure is reported as NO_FILL
        // whatever the original code was.
        mBackoffPower++;
        adDidFail(MoPubErrorCode.NO_FILL);
        return false;
    }

    @Override
    public String getNetworkAdId() {
        // The pending adapter's ID overwrites the cached value; without one, the last cached ID is
        // returned.
        if (mNextAdapter != null) {
            mNetworkAdId = mNextAdapter.getAdNetworkId();
        }
        return mNetworkAdId;
    }

}
