package fr.dalsania.autonome;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

/**
 * Foreground service that keeps the local station server running while this device hosts it.
 * MainActivity starts it with startForegroundService and then waits for station/station.json,
 * which the server writes under the app's files once it listens. The server is started once per
 * service and stopped when the service is destroyed.
 */
public class StationService extends Service {
    private static final String CHANNEL = "station";
    private StationServer server;

    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Serveur du poste",
                        NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle("NiamApp")
                .setContentText("Serveur local actif sur le port 4783.")
                .setOngoing(true).build());
        try {
            server = new StationServer(new File(getFilesDir(), "station"));
            server.start();
        } catch (Exception error) {
            // Without station.json, MainActivity shows its start failure once it stops waiting.
            server = null;
            stopSelf();
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onDestroy() {
        if (server != null) server.stop();
        super.onDestroy();
    }
}
