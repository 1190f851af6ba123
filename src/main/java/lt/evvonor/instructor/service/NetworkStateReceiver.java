/*
 * Receives broadcasts for a given service. When one arrives while the network is available, it
 * stops that service and starts an API sync using the receiving context. Otherwise it does nothing
 * and the service keeps running.
 */
package lt.evvonor.instructor.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

import lt.evvonor.instructor.api.sync.ApiSync;
import lt.evvonor.instructor.util.NetworkUtil;

public final class NetworkStateReceiver extends BroadcastReceiver {
   private final Service service;

   public void onReceive(Context context, Intent intent) {
      // A null context throws NullPointerException before any network check.
      if (context == null) {
         Intrinsics.throwNpe();
      }

      if (NetworkUtil.INSTANCE.isNetworkAvailable(context)) {
         // The service is asked to stop first, and the sync then runs with the broadcast context
         // rather than the service.
         this.service.stopSelf();
         ApiSync.INSTANCE.sync(context);
      }

   }

   public NetworkStateReceiver(Service service) {
      super();
      Intrinsics.checkParameterIsNotNull(service, "service");
      this.service = service;
   }
}
