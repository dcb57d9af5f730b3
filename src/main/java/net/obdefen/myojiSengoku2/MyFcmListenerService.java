/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed registration token is sent to the game's
 * server through NetworkUtil.doGetHttp and then remembered in shared preferences. Each incoming
 * data message becomes a system notification that opens the splash screen when tapped. The two
 * paths share no state apart from the app name and the notification channel id.
 */
package net.obdefen.myojiSengoku2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = MyFcmListenerService.class.getSimpleName();

    /**
     * Sent as the appName query parameter alongside each token.
     */
    String appName = "namaeStopCrying";
    
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Instance ID トークンの更新
        sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "from:" + from);
        Log.d(TAG, "data:" + data.toString());

        // The data payload must carry a message key; its value becomes both the notification text
        // and part of the ticker.
        sendNotification(data.get("message").toString());
    }

    /**
     * Create and show a simple notification containing the received message.
     *
     * @param message message received.
     */
    private void sendNotification(String message) {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String notificationTitle = getResources().getString(R.string.app_name);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent, with its extras refreshed each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "channelId")
                .setContentTitle(notificationTitle)
                .setSound(defaultSoundUri)
                .setSmallIcon(R.drawable.notification_transparent)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentText(message)
                .setTicker(notificationTitle+":"+message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Creating a channel whose id already
        // exists changes nothing, so doing it for every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("channelId", notificationTitle, NotificationManager.IMPORTANCE_DEFAULT));
        // The fixed id 0 means each new message replaces the notification already shown instead of
        // adding another one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
    
    private void sendRegistrationToServer(String token) {
    	
        // The scheme prefix comes from a string resource; the query parameters are appended after
        // the trailing question mark.
        String url = getText(R.string.https).toString() + "www2.sample-app.example/mapp/userPushRegist.htm?";
        
	    try {
	        ArrayList<NameValuePair> queryParams = new ArrayList<>();
	        queryParams.add(new BasicNameValuePair("regId", token));
	        queryParams.add(new BasicNameValuePair("appName", appName));
	        
	        Log.v("regId", "regId POST!");
	
	        NetworkUtil httpCtx = new NetworkUtil();
	        httpCtx.doGetHttp(url, queryParams);
	        
	    	// Reached only if the request call does not throw, so oldregId holds the last token
	    	// whose send completed; unRegCheck is cleared and commit writes synchronously.
	    	SharedPreferences.Editor prefsEditor;
	    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
	        prefsEditor = prefs.edit();
	        prefsEditor.putString("oldregId", token);
	        prefsEditor.putString("unRegCheck", "");
	        prefsEditor.commit();
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
}
