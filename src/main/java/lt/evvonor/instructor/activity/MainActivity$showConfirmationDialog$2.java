package lt.evvonor.instructor.activity;

import android.content.DialogInterface;

// Does nothing; the dialog closes on its own.
final class MainActivity$showConfirmationDialog$2 implements DialogInterface.OnClickListener {
    /**
     * This class is stateless, so one shared instance serves every confirmation dialog's "no"
     * button.
     */
    public static final MainActivity$showConfirmationDialog$2 INSTANCE = new MainActivity$showConfirmationDialog$2();

    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
