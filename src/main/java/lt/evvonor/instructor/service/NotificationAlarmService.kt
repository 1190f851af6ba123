/*
 * Posts a maximum-priority alarm notification saying the ride time is over, and makes this service
 * a foreground service with it. On Android O and later, a high-importance channel with the same
 * vibration pattern is created first, because there the channel's settings govern alerting.
 * Tapping the notification opens MainActivity. The service cannot be bound and is used only
 * through start requests.
 */
package lt.evvonor.instructor.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import lt.evvonor.instructor.R
import lt.evvonor.instructor.activity.MainActivity

class NotificationAlarmService : Service() {
  @Suppress("DEPRECATION")
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // On Android O and later, the channel must exist before the notification is shown. Creating a
    // channel with an existing id again does not duplicate it.
    createNotificationChannel(baseContext)

    val notification = NotificationCompat.Builder(baseContext, NOTIFICATION_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(baseContext.getString(R.string.ride_time_over))
        .setContentText(baseContext.getString(R.string.stop_ride))
        .setColor(ContextCompat.getColor(baseContext, R.color.colorAccent))
        .setContentIntent(PendingIntent.getActivity(baseContext, 0,
            Intent(baseContext, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setLights(ContextCompat.getColor(baseContext, R.color.colorAccent), 1000, 1000)
        .setVibrate(longArrayOf(0, 1000, 200, 1000, 200, 1000, 200, 1000, 200, 1000))
        .build()
    // startForeground requires a non-zero id. Each start reuses this id, so the notification is
    // replaced, not stacked.
    startForeground(0x2, notification)
    return super.onStartCommand(intent, flags, startId)
  }

  @Suppress("DEPRECATION")
  private fun createNotificationChannel(context: Context) {
    // Notification channels exist only from API 26. Older versions rely on the builder's priority,
    // lights and vibration instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val notificationChannel = NotificationChannel(
          NOTIFICATION_CHANNEL_ID, context.getString(R.string.alarm_notification_channel_name),
          NotificationManager.IMPORTANCE_HIGH)
      notificationChannel.description =
          context.getString(R.string.alarm_notification_channel_description)
      notificationChannel.enableVibration(true)
      notificationChannel.vibrationPattern = longArrayOf(0, 1000, 200, 1000, 200, 1000,
          200, 1000, 200, 1000)
      val notificationManager =
          context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.createNotificationChannel(notificationChannel)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    /**
     * Shared by the builder and the channel; both must use the same id for the notification to
     * appear in this channel.
     */
    private const val NOTIFICATION_CHANNEL_ID = "2"
  }
}
