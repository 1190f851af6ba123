/*
 * Pushes the instructor name and the default car's IMEI to the server when a SharedPrefs flag asks
 * for it. The flag goes from NEEDS_SYNCING to SYNC_IN_PROGRESS before the request and back to
 * NEEDS_SYNCING on any failure. It becomes SYNCED only after a success that finds it unchanged. A
 * sync call made while a request runs sends nothing unless the flag was set back to NEEDS_SYNCING
 * meanwhile.
 */
package lt.evvonor.instructor.api.sync;

import android.content.Context;

import com.orm.query.Condition;
import com.orm.query.Select;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import retrofit2.Response;

import lt.evvonor.instructor.SharedPrefs;
import lt.evvonor.instructor.api.Api;
import lt.evvonor.instructor.api.callback.ResponseCallback;
import lt.evvonor.instructor.data.Car;
import lt.evvonor.instructor.data.Token;

public final class SettingsApiSync {
    public static final SettingsApiSync INSTANCE = new SettingsApiSync();

    private SettingsApiSync() {
    }

    /**
     * Reads only the SharedPrefs flag; both SYNC_IN_PROGRESS and SYNCED give false.
     */
    public final boolean needsSyncing(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        SharedPrefs prefs = new SharedPrefs(context);
        return prefs.getSettingsSyncFlag() == SharedPrefs.SettingsSyncFlag.NEEDS_SYNCING;
    }

    public final void sync(Context context, Token token) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(token, "token");
        if (needsSyncing(context)) {
            final SharedPrefs prefs = new SharedPrefs(context);
            // Picks the car flagged IS_DEFAULT. Its IMEI is sent as the default, or an empty one
            // when no car is flagged.
            Select q = Select.from(Car.class);
            Condition isDefault = Condition.prop("IS_DEFAULT");
            isDefault.eq(1);
            q.where(isDefault);
            Car car = (Car) q.first();
            // Set before enqueueing so that a second sync call during the request finds no work.
            prefs.setSettingsSyncFlag(SharedPrefs.SettingsSyncFlag.SYNC_IN_PROGRESS);
            Api.INSTANCE.getSettingsApi().saveSettings(token, prefs.getInstructorName(), car != null ? car.getImei() : "").enqueue(new ResponseCallback<Unit>() {
                @Override
                public void onFailure(Response<Unit> response) {
                    // Covers thrown errors and error replies alike, so the next sync retries.
                    prefs.setSettingsSyncFlag(SharedPrefs.SettingsSyncFlag.NEEDS_SYNCING);
                }

                @Override
                public void onSuccess(Unit result) {
                    Intrinsics.checkParameterIsNotNull(result, "result");
                    // Settings may have changed again while the request was running
                    if (prefs.getSettingsSyncFlag() == SharedPrefs.SettingsSyncFlag.SYNC_IN_PROGRESS) {
                        prefs.setSettingsSyncFlag(SharedPrefs.SettingsSyncFlag.SYNCED);
                    }
                }
            });
        }
    }
}
