package lt.evvonor.instructor.activity;

import android.content.DialogInterface;

// Does nothing; the dialog closes on its own.
final class MainActivity$showStopRideDialog$1 implements DialogInterface.OnClickListener {
    /**
     * Stateless shared instance for the OK button; pressing it leaves the ride state unchanged.
     */
    public static final MainActivity$showStopRideDialog$1 INSTANCE = new MainActivity$showStopRideDialog$1();

    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
