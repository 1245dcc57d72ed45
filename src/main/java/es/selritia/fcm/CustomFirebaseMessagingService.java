/*
 * Turns incoming Firebase Cloud Messaging pushes into either an in-app refresh broadcast or a
 * system notification, and stores new registration tokens through FCMManager. onMessageReceived
 * reads the "Tipus" and "Missatge" data fields and checks which screen SessionManager reports as
 * open. If the matching screen is already showing, it broadcasts a refresh action. Otherwise it
 * calls sendNotification, which takes a rising ID from default shared preferences and posts the
 * notification with a group summary for services or for messages. createNotificationChannel
 * registers the channel that sendNotification names on Android O and later.
 */
package es.selritia.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import es.selritia.speedmdt.FCMManager;
import es.selritia.speedmdt.MessagesActivity;
import es.selritia.speedmdt.R;
import es.selritia.speedmdt.ServicesActivity;
import es.selritia.speedmdt.SessionManager;

import java.util.Map;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * First per-notification ID and the floor for stored IDs, so they stay above the fixed summary
     * IDs 2 and 3.
     */
    private static final Integer DEFAULT_NOTIFICATION_ID_VALUE = 100;

    /**
     * Shared by sendNotification and createNotificationChannel. On Android O and later the channel
     * must exist under this exact ID before notifications posted to it can appear.
     */
    public static final String CHANNEL_ID_FIREBASE_CUSTOM_MESSAGING_SERVICE = "canal num. 1";

    private static final String GROUP_KEY_FOR_MESSAGES    = "grupo de mensajes key";
    private static final String GROUP_KEY_FOR_SERVICES    = "grupo de servicios key";

    private static final String KEY_NOTIFICACIONES_ID_EN_SHARED_PREF = "notificationID";

    private FCMManager FCMManager;
    private SessionManager session;

    /**
     * Fixed IDs, so each new summary replaces the previous one for its group instead of piling up.
     */
    private static final int SUMMARY_ID_FOR_MESSAGES = 2;
    private static final int SUMMARY_ID_FOR_SERVICES = 3;

    @Override
    public void onCreate() {

        super.onCreate();

        // Both helpers are created here, so onNewToken and onMessageReceived depend on onCreate
        // having run first.
        FCMManager = new FCMManager(this);

        session = new SessionManager(this);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // A message with an empty data map, or arriving while session is null, falls through to
        // the plain notification payload below.
        if (!remoteMessage.getData().isEmpty() && session != null) {

            Map<String, String> remoteMessageData = remoteMessage.getData();

            String tipusNotificacio  = remoteMessageData.get("Tipus");
            String missatgeNotifcaio = remoteMessageData.get("Missatge");

            // Data messages missing either field are dropped without any notification.
            if (tipusNotificacio != null && missatgeNotifcaio != null) {

                if (tipusNotificacio.equals("new_service_event")) {

                    // When the services screen reports itself open, no notification is shown. The
                    // local broadcast asks that screen to reload instead.
                    if (session.getActividadActualAbierta().equals(SessionManager.ActividadesApps.SERVICE_ACTIVITY)) {

                        Intent intent = new Intent("es.selritia.speedmdt.intent.action.REFRESH_SERVICES");

                        LocalBroadcastManager.getInstance(CustomFirebaseMessagingService.this).sendBroadcast(intent);

                    } else {

                        String notificationTitle = "Nuevo servicio";

                        // A service event whose text has neither phrase produces nothing. If both
                        // phrases appear, "Nuevo servicio" wins.
                        if (missatgeNotifcaio.contains("Nuevo servicio") || missatgeNotifcaio.contains("Servicio cancelado")) {

                            // Example: "Servicio cancelado: Calle Mayor 3" gives the title
                            // "Servicio cancelado" and, after the replace below, the body "Calle
                            // Mayor 3".
                            notificationTitle = missatgeNotifcaio.contains("Nuevo servicio") ? "Nuevo servicio" : "Servicio cancelado";

                            // Strip the "<title>: " prefix from the message body
                            missatgeNotifcaio = missatgeNotifcaio.replace(notificationTitle + ": " ,"");

                            sendNotification(notificationTitle, missatgeNotifcaio, true);

                        }
                    }

                } else {

                    // Every type other than "new_service_event" is treated as a chat message.
                    String notificationTitle = getString(R.string.Notif_title_Message_received);

                    if (session.getActividadActualAbierta().equals(SessionManager.ActividadesApps.MESSAGES_ACTIVITY)) {

                        Intent intent = new Intent("es.selritia.speedmdt.intent.action.REFRESH_MESSAGES");

                        LocalBroadcastManager.getInstance(CustomFirebaseMessagingService.this).sendBroadcast(intent);

                    } else {

                        sendNotification(notificationTitle, missatgeNotifcaio, false);

                    }

                }

            }
        } else {

            if (remoteMessage.getNotification() != null) {

                sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), false);

            }


        }

    }

    @Override
    public void onNewToken(String token) {

        // Hands each refreshed token to FCMManager for storage.
        FCMManager.storeRegistrationId(token);

    }

    /**
     * aRadiosOServicios chooses the services target and group when true, and the messages ones
     * when false.
     */
    private void sendNotification(String notificationTitle, String notificationText, boolean aRadiosOServicios) {

        SessionManager sessionManager = new SessionManager(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        int notificationID = sharedPref.getInt(KEY_NOTIFICACIONES_ID_EN_SHARED_PREF, DEFAULT_NOTIFICATION_ID_VALUE);

        // Clamps stale or low stored values, so posted IDs never fall below 100 or collide with
        // the summary IDs.
        if (notificationID < DEFAULT_NOTIFICATION_ID_VALUE) {

            notificationID = DEFAULT_NOTIFICATION_ID_VALUE;

        }

        SharedPreferences.Editor editor = sharedPref.edit();

        if (editor != null) {

            // Store the next ID, wrapping back to the default at the int limit
            if (notificationID < Integer.MAX_VALUE) {

                // Example: a stored 100 is used now and 101 is saved for the next call. At
                // Integer.MAX_VALUE the saved value wraps back to 100, which avoids overflow.
                editor.putInt(KEY_NOTIFICACIONES_ID_EN_SHARED_PREF, notificationID + 1);

            } else {

                editor.putInt(KEY_NOTIFICACIONES_ID_EN_SHARED_PREF, DEFAULT_NOTIFICATION_ID_VALUE);

            }

            // apply writes asynchronously, so two notifications posted very close together could
            // read the same ID and replace each other.
            editor.apply();

        }

        Intent intent;

        if (aRadiosOServicios) {

            intent = new Intent(this, ServicesActivity.class);

            // The action matches the broadcast actions above, so the opened activity can tell it
            // was launched to refresh.
            intent.setAction("es.selritia.speedmdt.intent.action.REFRESH_SERVICES");

        } else {

            intent = new Intent(this, MessagesActivity.class);

            intent.setAction("es.selritia.speedmdt.intent.action.REFRESH_MESSAGES");

        }

        // Passing notificationID as the request code keeps a separate PendingIntent for each
        // notification rather than one shared entry.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);

        Notification.Builder notificationBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // On O and later the builder must name a channel. GROUP_ALERT_SUMMARY makes only the
            // summary sound or vibrate, so grouped children stay silent.
            notificationBuilder = new Notification.Builder(this, CHANNEL_ID_FIREBASE_CUSTOM_MESSAGING_SERVICE);

            notificationBuilder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);

        } else {

            notificationBuilder = new Notification.Builder(this);

        }

        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);

        notificationBuilder.setLargeIcon(icon);

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();

        notificationBuilder.setStyle(bigTextStyle);

        notificationBuilder.setContentText(notificationText);

        notificationBuilder.setContentTitle(notificationTitle);

        notificationBuilder.setAutoCancel(true);

        notificationBuilder.setContentIntent(pendingIntent);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // getDefaultUri can return null when no default notification sound is set.
        if (soundUri != null)
            notificationBuilder.setSound(soundUri);

        Notification notificationDeSumario = null;

        // Build a group summary notification so notifications are bundled per group
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {

            Notification.Builder summaryBuilder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                summaryBuilder = new Notification.Builder(this, CHANNEL_ID_FIREBASE_CUSTOM_MESSAGING_SERVICE);

            } else {

                summaryBuilder = new Notification.Builder(this);

            }

            if (aRadiosOServicios) {

                notificationBuilder.setGroup(GROUP_KEY_FOR_SERVICES);

                // The summary's content title is only set below Android N. From N on, the system
                // builds the bundle header from the child notifications.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){

                    summaryBuilder.setContentTitle(notificationTitle);

                } summaryBuilder.setSmallIcon(R.drawable.ic_launcher);

                summaryBuilder.setStyle(new Notification.InboxStyle().setSummaryText(getString(R.string.Notif_title_Services_received)));

                // The summary reuses this notification's PendingIntent, so tapping the bundle
                // opens the same activity as the newest child.
                summaryBuilder.setContentIntent(pendingIntent);

                summaryBuilder.setGroup(GROUP_KEY_FOR_SERVICES);

                summaryBuilder.setAutoCancel(true);

                summaryBuilder.setGroupSummary(true);

            } else {

                notificationBuilder.setGroup(GROUP_KEY_FOR_MESSAGES);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

                    summaryBuilder.setContentTitle(notificationTitle);

                } summaryBuilder.setSmallIcon(R.drawable.ic_launcher);

                summaryBuilder.setStyle(new Notification.InboxStyle().setSummaryText(getString(R.string.Notif_title_Messages_received)));

                summaryBuilder.setContentIntent(pendingIntent);

                summaryBuilder.setGroup(GROUP_KEY_FOR_MESSAGES);

                summaryBuilder.setAutoCancel(true);

                summaryBuilder.setGroupSummary(true);

            }

            notificationDeSumario = summaryBuilder.build();

        }

        Notification notificacionGenerada = notificationBuilder.build();

        NotificationManager notificationManagerCompat = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The child is posted before its summary, so the group already has a member when the
        // summary arrives.
        notificationManagerCompat.notify(notificationID, notificacionGenerada);

        if (notificationDeSumario != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {

            // Switching on the group string set above picks the fixed summary ID. The default
            // branch is never reached, because only the two known keys are assigned.
            switch (notificationDeSumario.getGroup()) {

                case GROUP_KEY_FOR_MESSAGES:

                    notificationManagerCompat.notify(SUMMARY_ID_FOR_MESSAGES, notificationDeSumario);

                    break;

                case GROUP_KEY_FOR_SERVICES:

                    notificationManagerCompat.notify(SUMMARY_ID_FOR_SERVICES, notificationDeSumario);

                    break;

                default:

                    break;
            }
        }
    }

    /**
     * Does nothing below Android O. Creating a channel whose ID already exists does not add a
     * second channel, so repeated calls are harmless.
     */
    public static void createNotificationChannel(Context ctx) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID_FIREBASE_CUSTOM_MESSAGING_SERVICE,
                    "Alerts",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            notificationChannel.setDescription("");

            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(notificationChannel);

        }

    }

}
