/*
 * Finds the app's Firebase messaging service through the manifest, feeds it one message and checks
 * the notification it posts, down to the tap that opens SplashActivity.
 */
package net.obdefen.myojiSengoku2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void deliveredMessageShowsNotificationThatOpensSplash() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        // The service is found by its MESSAGING_EVENT filter rather than by class name, and the
        // first match is taken.
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(event, 0);
        Class<?> type = Class.forName(found.get(0).serviceInfo.name);
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric.buildService(type.asSubclass(Service.class)).create().get();

        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        bundle.putString("message", "村に新しい知らせ");
        // The bundle's message value must become the notification's text.
        service.onMessageReceived(new RemoteMessage(bundle));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read back under id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        // Its channel must already exist in the manager.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals(context.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("村に新しい知らせ", shadowOf(notification).getContentText());
        assertEquals(R.drawable.notification_transparent, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // The content intent saved by the notification must target SplashActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
    }
}
