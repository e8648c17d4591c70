/*
 * Forwards the Branch SDK's last attributed touch data to a Unity game object, sending the JSON
 * text to the named method once the asynchronous fetch completes.
 */
package io.branch.unity;

import com.unity3d.player.UnityPlayer;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.ServerRequestGetLATD;

import org.json.JSONObject;

public class BranchUnityHelper {
	public BranchUnityHelper() {

	}

	public static void getLastAttributedTouchData(final String gameObject, final String functionName) {
		Branch.getInstance().getLastAttributedTouchData(new ServerRequestGetLATD.BranchLastAttributedTouchDataListener() {
			@Override
			public void onDataFetched(JSONObject latdParams, BranchError error) {
				// Results are dropped unless both target names are set; a null result is sent as
				// an empty string and the error is never forwarded.
				if (gameObject != null && functionName != null) {
					if (latdParams != null) {
						UnityPlayer.UnitySendMessage(gameObject, functionName, latdParams.toString());
					} else {
						UnityPlayer.UnitySendMessage(gameObject, functionName, "");
					}
				}
			}
		});
	}
}
