package lt.evvonor.instructor.service

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.IBinder

/**
 * Runs while the app waits for a network; its receiver syncs and stops it once one is back.
 */
class NetworkStateService : Service() {
    private val networkStateReceiver = NetworkStateReceiver(this)

    @Suppress("DEPRECATION")
    override fun onCreate() {
        super.onCreate()
        registerReceiver(networkStateReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onDestroy() {
        unregisterReceiver(networkStateReceiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
