/*
 * Keeps a foreground service with a low-priority ongoing notification running while a host watches
 * an ad, keyed by an integer lease. request records the lease in a static field and starts the
 * service with it. onStartCommand asks AdContinuityPlayer whether that lease is still awaited,
 * promotes the service to the foreground, and reports success or failure through
 * hostServiceResult. stop acts only for the most recently requested lease.
 */
package com.syvalio.supermarketmulti.ads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public final class HostAdRoomService extends Service {
    private static final String CHANNEL = "multiplayer_room";
    private static final int NOTIFICATION = 0x524F4F4D;
    private static final String LEASE = "adLease";
    /**
     * Holds the latest lease passed to request; a matching stop resets it to 0.
     */
    private static int requestedLease;

    static void request(Context context, int lease) {
        Intent intent = new Intent(context, HostAdRoomService.class).putExtra(LEASE, lease);
        requestedLease = lease;
        // startService returns null when the service cannot be found, which surfaces here as an
        // exception instead of a silent no-op.
        if (context.startService(intent) == null)
            throw new IllegalStateException("Room service unavailable");
    }

    static void stop(Context context, int lease) {
        // Ignores a stop for an older lease, so it cannot tear down a service started for a newer
        // request.
        if (requestedLease != lease) return;
        requestedLease = 0;
        context.stopService(new Intent(context, HostAdRoomService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra gives lease 0, which is checked like any other lease.
        int lease = intent == null ? 0 : intent.getIntExtra(LEASE, 0);
        // Skips the notification when the lease is no longer awaited; stopSelfResult stops the
        // service only if this is the latest start id.
        if (!AdContinuityPlayer.awaitingHostService(lease)) {
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        try {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getSystemService(NotificationManager.class).createNotificationChannel(
                        new NotificationChannel(CHANNEL, "联机房间", NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(this, CHANNEL);
            } else {
                builder = new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
            }
            Notification notification = builder
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle("联机房间运行中")
                    .setContentText("观看广告期间，队友可以继续经营。")
                    .setOngoing(true).setOnlyAlertOnce(true).build();
            // Android 14 and later require the special-use type in the foreground call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(NOTIFICATION, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(NOTIFICATION, notification);
        } catch (RuntimeException failure) {
            Log.w("AdContinuity", "host-room-service failed: "
                    + failure.getClass().getSimpleName());
            AdContinuityPlayer.hostServiceResult(lease, false);
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        Log.i("AdContinuity", "host-room-service started");
        AdContinuityPlayer.hostServiceResult(lease, true);
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        Log.i("AdContinuity", "host-room-service stopped");
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
