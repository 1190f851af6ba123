/*
 * Singleton that reads the running package's version name through the package manager.
 */
package lt.evvonor.instructor.util;

import android.content.Context;
import android.content.pm.PackageManager;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceInfoUtil {
   public static final DeviceInfoUtil INSTANCE = new DeviceInfoUtil();

   public final String getAppVersion(Context context) {
      Intrinsics.checkParameterIsNotNull(context, "context");
      try {
         // Queries the app's own package with no flags. A NameNotFoundException is rethrown
         // unchanged as an undeclared checked exception, so it reaches callers even though the
         // method has no throws clause.
         return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
         throw sneakyThrow(e);
      }
   }

   // Rethrows a checked exception unchanged without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private DeviceInfoUtil() {
   }
}
