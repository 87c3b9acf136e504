/*
 * Reacts to the system broadcast sent after this app is replaced. Only when a pending-install
 * marker file exists under files/app-update does it delete the marker and reopen the app. It
 * starts the launch activity directly and also posts a notification with the same launch intent.
 * Each attempt is in its own try block, so a failed start still lets the notification be posted.
 */
package com.rt.rancore.update.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Runs on MY_PACKAGE_REPLACED and relaunches the app when an update install was pending.
 */
public final class UpdateRestartReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
      return;
    }
    // Without the marker the method returns, so a replacement that was not flagged does not
    // relaunch the app.
    File flag = new File(new File(context.getFilesDir(), "app-update"), "pending-install");
    if (!flag.isFile()) {
      return;
    }
    // Deleted before launching, so a later replacement without a new marker does not relaunch; the
    // delete result is ignored.
    flag.delete();
    Intent launchIntent = context.getPackageManager()
        .getLaunchIntentForPackage(context.getPackageName());
    if (launchIntent == null) {
      return;
    }
    // NEW_TASK is needed because a receiver's context has no activity task to start into.
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    try {
      context.startActivity(launchIntent);
    } catch (RuntimeException ignored) {
      // The start may be refused.
    }
    // A notification also offers the same intent.
    try {
      NotificationManager notifier =
          context.getSystemService(NotificationManager.class);
      // Nothing is posted when the user has turned notifications off.
      if (notifier != null && notifier.areNotificationsEnabled()) {
        // Creating a channel whose id already exists does not duplicate it, so this can run on
        // every broadcast.
        NotificationChannel channel = new NotificationChannel(
            "app_update", "App updates", NotificationManager.IMPORTANCE_DEFAULT);
        notifier.createNotificationChannel(channel);
        Notification.Builder builder = new Notification.Builder(
            context, "app_update");
        // Request code and notification id share 7302, so a newer post replaces an earlier one;
        // FLAG_IMMUTABLE keeps the wrapped intent from being altered.
        PendingIntent open = PendingIntent.getActivity(context,
            7302, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT
            | PendingIntent.FLAG_IMMUTABLE);
        String label = String.valueOf(context.getApplicationInfo()
            .loadLabel(context.getPackageManager()));
        // setAutoCancel removes the notification once it is tapped.
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(label + " is updated").setContentText("Tap to play.")
            .setContentIntent(open)
            .setAutoCancel(true);
        notifier.notify(7302, builder.build());
      }
    } catch (RuntimeException ignored) {
    }
  }
}
