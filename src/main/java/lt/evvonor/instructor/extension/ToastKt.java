/*
 * Static helpers that show a long-duration toast from a context or a fragment, given either a
 * string resource id or literal text; each one throws before showing anything if a required
 * parameter is null.
 */
package lt.evvonor.instructor.extension;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

public final class ToastKt {
   /**
    * Shows a string resource id as a long toast.
    */
   public static final void toast(Context context, int message) {
      Intrinsics.checkParameterIsNotNull(context, "context");
      Toast.makeText(context, message, Toast.LENGTH_LONG).show();
   }

   /**
    * Resolves the context through the fragment at call time, then shows the resource id the same
    * way as the context overload.
    */
   public static final void toast(Fragment fragment, int message) {
      Intrinsics.checkParameterIsNotNull(fragment, "fragment");
      Toast.makeText(fragment.getContext(), message, Toast.LENGTH_LONG).show();
   }

   /**
    * Literal-text variant, where both the context and the text must be non-null.
    */
   public static final void toast(Context context, String text) {
      Intrinsics.checkParameterIsNotNull(context, "context");
      Intrinsics.checkParameterIsNotNull(text, "text");
      Toast.makeText(context, text, Toast.LENGTH_LONG).show();
   }
}
