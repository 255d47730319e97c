/*
 * Posts a notification when a broadcast arrives: onReceive hands straight to showNotification. The
 * notification has the app name as its title and a randomly picked message, and a tap opens
 * TakeImage and dismisses it. Because the notification id is fixed, a new one replaces an earlier
 * one that is still showing.
 */
package com.calrorio.getter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.calrorio.AutoSharinganUchihaEyeChanger.R;
import com.calrorio.AutoSharinganUchihaEyeChanger.TakeImage;

public class Receiver extends BroadcastReceiver 
{
	String messages[] = new String[]{"We've missed you! Come back and try a quick Eye Color", 
			"Try new look with Sharingan Camera",
			"Choose diffrent eye color and lenses by Sharingan Camera",
			"Is This your free time? Lets try some eye color/lenses on picture",
			"Hello, we are happy you are using our app. Thankyou!", ""
	};

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		showNotification(context);
	}
	
	@SuppressWarnings("deprecation")
	public void showNotification(Context context)
	{
		// Intent that opens TakeImage
		Intent intent = new Intent(context, TakeImage.class);
		// With the same request code, the same intent and flags 0, the platform hands back the
		// existing pending intent, so every notification shares one.
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity( context, 11111, 
				intent, 0);

		// Math.random() is below 1, so the index below runs from 0 to 4 and only the first five
		// messages can appear.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(getNotificationIcon())
		.setContentTitle(context.getResources().
				getString(R.string.app_name))
				.setContentText(messages[(int)(Math.random()*5)])
				;
		builder.setContentIntent(pendingNotificationIntent);
		builder.setDefaults(Notification.DEFAULT_SOUND);
		builder.setAutoCancel(true);
		NotificationManager notifyMgr = 
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// getNotification is the deprecated builder call, hence the suppression on this method.
		notifyMgr.notify(11111, builder.getNotification());
	}
	
	private int getNotificationIcon() {
		boolean whiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
		// API level 21 (LOLLIPOP) and later get the eye notification icon; older levels get the
		// launcher icon.
		return whiteIcon ? R.mipmap.eye_noti_icon : R.mipmap.ic_launcher;
	}

}
