/*
 * Coordinates ride and settings syncing: it reports whether either side has pending work and syncs
 * both once a token is obtained.
 */
package lt.evvonor.instructor.api.sync

import android.content.Context
import android.content.Intent
import lt.evvonor.instructor.api.Api
import lt.evvonor.instructor.service.NetworkStateService
import lt.evvonor.instructor.util.NetworkUtil

object ApiSync {

    const val ACTION_RIDE_SYNCED = "lt.evvonor.instructor.RIDE_SYNCED"

    fun needsSyncing(context: Context) = RideApiSync.INSTANCE.needsSyncing() || SettingsApiSync.INSTANCE.needsSyncing(context)

    fun sync(context: Context) {
        // Both syncs share one token and start only after runAuthorized succeeds; on failure the
        // default empty callback means nothing is synced.
        Api.runAuthorized(context, { token ->
            RideApiSync.INSTANCE.sync(context, token)
            SettingsApiSync.INSTANCE.sync(context, token)
        })
    }

    fun syncNowOrWaitForInternet(context: Context) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            sync(context)
        } else {
            // The service is started instead of syncing, leaving the retry to it.
            context.startService(Intent(context, NetworkStateService::class.java))
        }
    }
}
