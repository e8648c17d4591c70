/*
 * Runs the Branch SDK against a local BranchServer over HTTPS and checks that
 * BranchUnityHelper.getLastAttributedTouchData passes Branch's answer on to the Unity object and
 * method it names. Before each test the server's socket factory becomes the HttpsURLConnection
 * default. openAppWith then creates Branch, points its API and CDN URLs at the server, and opens
 * DiamondActivity with a deep link. Afterwards the server stops, the default factory is restored,
 * and Branch's singleton is shut down through reflection so the next test gets a new one.
 */
package io.branch.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.quanetra.DiamondActivity;
import com.quanetra.DiamondActivityTest;

import io.branch.referral.Branch;
import io.branch.standin.BranchServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class BranchUnityHelperTest {
    static final String LINK = "com.quanetra.diamond.book.art.painting://open?picture=12";
    BranchServer server;
    /**
     * Captured when JUnit builds the test instance, before startServer replaces the default, so
     * stopServerAndBranch can restore it.
     */
    SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void startServer() throws Exception {
        server = new BranchServer();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
    }

    @After
    public void stopServerAndBranch() {
        server.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
        ReflectionHelpers.callStaticMethod(Branch.class, "shutDown");
    }

    /** The host's part (Branch's Unity plug-in) then Android's: Branch made, the app opened by a link. */
    void openAppWith(String link) {
        Branch.getAutoInstance(RuntimeEnvironment.getApplication(), "key_live_placeholder");
        Branch.setAPIUrl(server.url());
        Branch.setCDNBaseUrl(server.url());
        // The activity is opened with an ACTION_VIEW link; this link is what the touch data later
        // carries as ~referring_link.
        Robolectric.buildActivity(DiamondActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
    }

    /** Waits until the Unity stand-in was sent this many messages in all, and returns them. */
    static List<String> unityMessages(int count) throws InterruptedException {
        // Waits at most 1000 rounds of 20 ms, about 20 seconds, idling the main looper each round.
        // It returns whatever arrived even if there are fewer messages, so the caller's size check
        // reports any shortfall.
        for (int i = 0; i < 1000 && DiamondActivityTest.unityMessages().size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return DiamondActivityTest.unityMessages();
    }

    @Test
    public void gameGetsTheLinkItWasOpenedWith() throws Exception {
        openAppWith(LINK);
        BranchUnityHelper.getLastAttributedTouchData("BranchManager", "OnTouchData");

        // The link's own message to MainManager comes first.
        List<String> messages = unityMessages(2);
        String prefix = "BranchManager.OnTouchData: ";
        assertEquals(2, messages.size());
        // The prefix is cut off and the rest parsed as JSON; attribution_window is expected to be
        // -1.
        JSONObject data = new JSONObject(messages.get(1).substring(prefix.length()));
        assertEquals(LINK, data.getJSONObject("last_attributed_touch_data").getString("~referring_link"));
        assertEquals(-1, data.getInt("attribution_window"));
    }

    @Test
    public void failedRequestSendsEmptyTextAndNoTargetNothing() throws Exception {
        openAppWith(LINK);
        BranchUnityHelper.getLastAttributedTouchData("BranchManager", "OnTouchData");
        assertEquals(2, unityMessages(2).size());
        // The server restarts and no longer knows the app on this device, so it refuses the request.
        server.stop();
        server = new BranchServer();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
        Branch.setAPIUrl(server.url());

        // The call with a null target sends nothing: across both calls the total rises only from 2
        // to 3. The refused request delivers empty text after the prefix.
        BranchUnityHelper.getLastAttributedTouchData(null, null);
        BranchUnityHelper.getLastAttributedTouchData("BranchManager", "OnTouchData");

        List<String> messages = unityMessages(3);
        assertEquals(3, messages.size());
        assertEquals("BranchManager.OnTouchData: ", messages.get(2));
    }
}
