package lt.evvonor.instructor.api.sync;

import android.content.Context;

import com.orm.f.a_2;
import com.orm.f.b_2;

import d.f_2;
import d.i.b.d_2;

import h.l;

import lt.evvonor.instructor.SharedPrefs;
import lt.evvonor.instructor.api.Api;
import lt.evvonor.instructor.api.callback.ResponseCallback;
import lt.evvonor.instructor.data.Car;
import lt.evvonor.instructor.data.Token;

/**
 * Pushes the instructor name and the default car's IMEI only while the flag is NEEDS_SYNCING.
 */
public final class SettingsApiSync {
    public static final SettingsApiSync INSTANCE = new SettingsApiSync();

    private SettingsApiSync() {
    }

    public final boolean needsSyncing$app_release(Context context) {
        d_2.b(context, "context");
        SharedPrefs prefs = new SharedPrefs(context);
        return prefs.getSettingsSyncFlag() == SharedPrefs.SettingsSyncFlag.NEEDS_SYNCING;
    }

    public final void sync$app_release(Context context, Token token) {
        d_2.b(context, "context");
        d_2.b(token, "token");
        if (needsSyncing$app_release(context)) {
            final SharedPrefs prefs = new SharedPrefs(context);
            // Picks the car flagged IS_DEFAULT. Its IMEI is sent as the default.
            b_2 q = b_2.a(Car.class);
            a_2 isDefault = a_2.a("IS_DEFAULT");
            isDefault.a(1);
            q.b(isDefault);
            Car car = (Car) q.a();
            // Set before sending, so needsSyncing returns false during the request and a second
            // sync call does not send again.
            prefs.setSettingsSyncFlag(SharedPrefs.SettingsSyncFlag.SYNC_IN_PROGRESS);
            Api.INSTANCE.getSettingsApi().saveSettings(token, prefs.getInstructorName(), car.getImei()).a(new ResponseCallback<f_2>() {
                @Override
                public void onFailure(l<f_2> response) {
                    // Restores NEEDS_SYNCING so the next sync retries.
                    prefs.setSettingsSyncFlag(SharedPrefs.SettingsSyncFlag.NEEDS_SYNCING);
                }

                @Override
                public void onSuccess(f_2 result) {
                    d_2.b(result, "result");
                    // Settings may have changed again while the request was running
                    if (prefs.getSettingsSyncFlag() == SharedPrefs.SettingsSyncFlag.SYNC_IN_PROGRESS) {
                        prefs.setSettingsSyncFlag(SharedPrefs.SettingsSyncFlag.SYNCED);
                    }
                }
            });
        }
    }
}
