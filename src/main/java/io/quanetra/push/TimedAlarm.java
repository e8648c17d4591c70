/*
 * Receives the alarm broadcasts set by PushManager and turns their extras into a posted
 * notification. It reads the same extra keys PushManager writes and builds the notification on
 * PushManager's channel. It posts under the id from the intent, so a later alarm with that id
 * replaces the shown notification. Nothing is posted while the Unity activity has window focus.
 */
package io.quanetra.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

public class TimedAlarm extends BroadcastReceiver {

	private String _unityClass;
	NotificationManager _nm;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			//check unity activity has focus
			if (UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.hasWindowFocus()) {
				//user already in app
				return;
			}

			_nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			_unityClass = intent.getStringExtra("unityClass");
			String msg = intent.getStringExtra("message");
			String title = intent.getStringExtra("title");
			boolean sound = intent.getBooleanExtra("useSound", false);
			String soundName = intent.getStringExtra("soundName");
			boolean vibrate = intent.getBooleanExtra("useVibration", false);
			String uri = intent.getStringExtra("uri");
			// Falls back to 1 when the extra is missing.
			int id = intent.getIntExtra("id", 1);
			byte[] byteImage = intent.getByteArrayExtra("image");
			Bitmap image = null;
			if (byteImage != null) {
				image = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length);
			}

			// The tap intent has no target component, only the optional data URI, so what opens
			// depends on how the system resolves that URI.
			Intent resultIntent = new Intent();
			if (uri != null) {
				resultIntent.setData(Uri.parse(uri));
			}

			PendingIntent pendingIntent;
			// On API 31 and later the tap intent is immutable. Earlier, FLAG_CANCEL_CURRENT
			// replaces any earlier tap intent with this id.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pendingIntent = PendingIntent.getActivity(context, id, resultIntent, PendingIntent.FLAG_IMMUTABLE);
			} else {
				pendingIntent = PendingIntent.getActivity(context, id, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			}

			NotificationCompat.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder = new NotificationCompat.Builder(context, PushManager.CHANNEL_ID);
			} else {
				builder = new NotificationCompat.Builder(context);
			}

			builder.setAutoCancel(true);
			builder.setContentTitle(title);
			builder.setContentText(msg);
			builder.setContentIntent(pendingIntent);
			// Icons are looked up by name at runtime, and getIdentifier returns 0 when a name is
			// absent. That is why the large icon is added only for a positive id.
			builder.setSmallIcon(context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName()));
			int largeIconId = context.getResources().getIdentifier("ic_launcher_large", "mipmap", context.getPackageName());
			if (largeIconId > 0)
				builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconId));

			if (sound) {
				// an empty sound name means no custom sound, so the default one is used
				if (soundName != null && !soundName.isEmpty()) {
					// The sound name must match a raw resource, whose numeric id is placed in an
					// android.resource URI.
					int alarmId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
					Uri soundPath = Uri.parse("android.resource://" + context.getPackageName() + "/" + alarmId);
					builder.setSound(soundPath);
				} else {
					builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
				}
			}

			if (vibrate) {
				// The pattern waits 1000 ms, vibrates for 1000 ms, and plays once.
				long[] vibratePattern = {1000, 1000};
				builder.setVibrate(vibratePattern);
			}

			if (image != null) {
				builder.setStyle(new NotificationCompat.BigPictureStyle()
						.bigPicture(image));
			}

			// On API 26 and later the channel's light settings take precedence over these values.
			int ledColor = Color.GREEN;
			int ledOnMS = 3000;
			int ledOffMS = 3000;
			builder.setLights(ledColor, ledOnMS, ledOffMS);

			_nm.notify(id, builder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
