package lt.evvonor.instructor.activity;

import android.content.DialogInterface;

// Does nothing; the dialog closes on its own.
final class MainActivity$showNotSynchronizedDialog$2 implements DialogInterface.OnClickListener {
    /**
     * This class is stateless, so one shared instance serves every not-synchronized dialog's
     * cancel button.
     */
    public static final MainActivity$showNotSynchronizedDialog$2 INSTANCE = new MainActivity$showNotSynchronizedDialog$2();

    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
