package lt.evvonor.instructor.extension;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

public final class ToastKt {
   /**
    * Shows a string resource id as a long toast; an extension function on Context.
    */
   public static final void toast(Context $this$toast, int message) {
      Intrinsics.checkParameterIsNotNull($this$toast, "$this$toast");
      // Duration 1 is Toast.LENGTH_LONG; all three overloads use it.
      Toast.makeText($this$toast, message, 1).show();
   }

   public static final void toast(Fragment $this$toast, int message) {
      Intrinsics.checkParameterIsNotNull($this$toast, "$this$toast");
      Toast.makeText($this$toast.getContext(), message, 1).show();
   }

   /**
    * Same long toast, but for literal text; text must be non-null.
    */
   public static final void toast(Context $this$toast, String text) {
      Intrinsics.checkParameterIsNotNull($this$toast, "$this$toast");
      Intrinsics.checkParameterIsNotNull(text, "text");
      Toast.makeText($this$toast, text, 1).show();
   }
}
