/*
 * Receives Firebase tokens and data messages and turns each message into a system notification.
 * onNewToken saves the token in the WorknetPreferences store and hands registration to the plugin
 * manager. onMessageReceived copies the payload keys into instance fields, tags targetUrl with the
 * message id, picks a channel by whether the app is in the foreground, and calls showNotification.
 * showNotification reads those same fields, so they must be filled before it runs. Tapping the
 * notification opens WorknetActivity with the target URL, and an optional image is fetched on the
 * calling thread by downloadBitmap.
 */
package kr.go.velrilin.worknet.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import kr.go.velrilin.worknet.R;
import kr.go.velrilin.worknet.WorknetActivity;
import kr.go.velrilin.worknet.util.Logger;
import kr.go.velrilin.worknet.plugin.WorknetPluginManager;

public class FCMService extends FirebaseMessagingService {
    /**
     * Channel ids double as the channel names in createNotificationChannel; the foreground channel
     * is created with default importance and the other with maximum importance.
     */
    public static String FOREGROUND_CHANNEL_ID = "Foreground";
    public static String DEFAULT_CHANNEL_ID = "알림";
    /**
     * Filled per message by onMessageReceived and read by showNotification; each message
     * overwrites the previous values, and keys missing from the payload leave null.
     */
    String registrationId;
    String messageId;
    String encryptYn;
    String alert;
    String title;
    String message;
    String linkImage;
    String targetUrl;
    String to;

    /**
     * 새로운 Token 수신
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Logger.debug("FCMService", "FCMService onNewToken : " + token);

        // A null or empty token is neither stored nor registered.
        if (token == null || token.length() <= 0) {
            return;
        }

        try {
            // 저장
            SharedPreferences.Editor editor = getSharedPreferences("WorknetPreferences", Context.MODE_PRIVATE).edit();
            // Written before the plugin manager calls below; apply() updates the in-memory
            // preference at once and writes to disk in the background.
            editor.putString("firebase.push.token", token);
            editor.apply();

            // 플러그인 매니저로 토큰 수신 처리
            WorknetPluginManager.getInstance().initDeviceRegistration();
            // Registration is restarted with initDeviceRegistration and then requested with an
            // empty argument; any exception is printed and swallowed, and the token saved above
            // stays saved.
            WorknetPluginManager.getInstance().registerDevice("");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 푸시 데이터 수신
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Logger.debug("FCMService", "onMessageReceived");

        try {
            // Each field reads one key of the data payload; a key absent from the map yields null.
            registrationId = remoteMessage.getData().get("registration_id");
            messageId = remoteMessage.getData().get("messageid");
            encryptYn = remoteMessage.getData().get("encryptyn");
            alert = remoteMessage.getData().get("alert");
            title = remoteMessage.getData().get("title");
            message = remoteMessage.getData().get("message");
            linkImage = remoteMessage.getData().get("linkimage");
            targetUrl = remoteMessage.getData().get("targeturl");
            to = remoteMessage.getTo();

            // targetUrl에 messageId 추가
            if (targetUrl != null && targetUrl.length() > 0) {
                // The id is appended only when both URL and id are non-empty, and the separator
                // depends on whether a query already exists: a.do?x=1 with id 42 becomes
                // a.do?x=1&messageId=42, while a.do becomes a.do?messageId=42.
                if (messageId != null && messageId.length() > 0) {
                    if (targetUrl.contains("?")) {
                        targetUrl += "&messageId=" + messageId;
                    } else {
                        targetUrl += "?messageId=" + messageId;
                    }
                }
            }

            Logger.debug("FCMService", "[ GET PUSH MESSAGE ]");
            Logger.debug("FCMService", "====================================");
            Logger.debug("FCMService", "registrationId = " + registrationId);
            Logger.debug("FCMService", "messageId = " + messageId);
            Logger.debug("FCMService", "encryptYn = " + encryptYn);
            Logger.debug("FCMService", "alert = " + alert);
            Logger.debug("FCMService", "title = " + title);
            Logger.debug("FCMService", "message = " + message);
            Logger.debug("FCMService", "linkImage = " + linkImage);
            Logger.debug("FCMService", "targetUrl = " + targetUrl);
            Logger.debug("FCMService", "to = " + to);
            Logger.debug("FCMService", "getData ALL = " + remoteMessage.getData().toString());
            Logger.debug("FCMService", "====================================");

            // 앱 상태에 따라 알림 채널 선택
            if (isAppInForeground()) {
                // Foreground messages go to the channel created with default importance,
                // background ones to the channel created with maximum importance; showNotification
                // sets a matching priority for devices without channels.
                showNotification(FOREGROUND_CHANNEL_ID);
            } else {
                showNotification(DEFAULT_CHANNEL_ID);
            }

        } catch (Exception e) {
            // Any failure while reading or posting is only printed, so the message ends without a
            // notification.
            e.printStackTrace();
        }
    }

    /**
     * Builds and posts one notification from the current field values; the channel is ensured
     * first because on Android O and later a notification posted to a missing channel is not
     * shown.
     */
    public void showNotification(String channelId) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        createNotificationChannel(mNotificationManager, channelId);
        Intent intent = new Intent(this, WorknetActivity.class);
        if (targetUrl != null && targetUrl.length() > 0) {
            intent.putExtra("targeturl", targetUrl);
        }
        // The request code is the current time cast to int, so each notification gets its own
        // PendingIntent and a later message does not overwrite an earlier one's targeturl extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 한줄: 이미지 없는 Notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
        mBuilder.setContentTitle(title);

        // Collapsed text prefers alert and falls back to message when alert is null or empty.
        if (alert != null && alert.length() > 0) {
            mBuilder.setContentText(alert);
        } else {
            mBuilder.setContentText(message);
        }
        mBuilder.setContentIntent(pendingIntent);

        // From API 21 a tinted small icon and public lock-screen visibility are used; older
        // versions show the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //21 이상
            mBuilder.setSmallIcon(R.mipmap.notification_icon);
            mBuilder.setColor(getResources().getColor(R.color.notification_samll_icon_color));
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        mBuilder.setShowWhen(true);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setVibrate(new long[]{1000});

        // Priority mirrors the channel choice and only takes effect on versions without
        // notification channels.
        if (isAppInForeground()) {
            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        } else {
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        // Expanded text defaults to message and switches to alert only when message is empty and
        // alert is not; a successfully downloaded image replaces this style below.
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message)); //기본값 설정

        if ((message == null || message.length() <= 0) && alert != null && alert.length() > 0) {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert)); //기본값 설정
        }

        if (linkImage != null && linkImage.length() > 0) {
            //이미지 다운로드
            Bitmap linkbitImage = downloadBitmap(linkImage);

            // A failed or undecodable download gives null and leaves the text style in place; the
            // picture style uses message as its summary line.
            if (linkbitImage != null) {
                //이미지 있는 Notification
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(linkbitImage);
                bigPictureStyle.setSummaryText(message);
                mBuilder.setStyle(bigPictureStyle);
            }
        }

        Notification mNotification = mBuilder.build();

        assert mNotificationManager != null;
        // The notification id is also the time cast to int, so new notifications are added beside
        // earlier ones instead of replacing them.
        mNotificationManager.notify((int) System.currentTimeMillis(), mNotification);
    }


    /**
     * True when any running process at foreground importance lists this app's package; false when
     * none does.
     */
    private boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        assert activityManager != null;
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : appProcess.pkgList) {
                    if (activeProcess.equals(getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void createNotificationChannel(NotificationManager notificationManager, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // An existing channel ends the method, so the importance, vibration, lights and
            // lock-screen settings below apply only when the channel is first created.
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            if (notificationChannel != null) {
                return;
            }

            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // Only the foreground id gets default importance; every other id, including the
            // default channel, gets maximum importance.
            if (channelId.equals(FOREGROUND_CHANNEL_ID)) {
                importance = NotificationManager.IMPORTANCE_DEFAULT;
            } else {
                importance = NotificationManager.IMPORTANCE_MAX;
            }

            // The id is also the name shown in system settings; badges are turned off for the
            // channel.
            notificationChannel = new NotificationChannel(channelId, channelId, importance);
            notificationChannel.setDescription("알림 설정입니다.");
            notificationChannel.enableVibration(true);

            notificationChannel.enableLights(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setShowBadge(false);

            NotificationManager manager = this.getSystemService(NotificationManager.class);
            assert manager != null;
            manager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * 이미지 데이터 다운로드
     */
    public Bitmap downloadBitmap (String linkImage) {
        // Fetches the image at linkImage on the calling thread and decodes it; a malformed URL or
        // I/O error is printed and yields null, as does a body BitmapFactory cannot decode. The
        // return value is computed before the finally block disconnects.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(linkImage);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            //비트맵으로 받아오기
            return BitmapFactory.decodeStream(connection.getInputStream());

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }
}
