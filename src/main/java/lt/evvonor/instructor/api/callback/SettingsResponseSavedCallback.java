/*
 * Stores settings received from the server before passing them on. The instructor name goes to
 * SharedPrefs, the stored cars are replaced by the received list, and the car matching the default
 * IMEI is flagged before saving. The subclass hook runs only after all of this is written.
 */
package lt.evvonor.instructor.api.callback;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

import lt.evvonor.instructor.SharedPrefs;
import lt.evvonor.instructor.api.data.SettingsResponse;
import lt.evvonor.instructor.data.Car;

public abstract class SettingsResponseSavedCallback extends ResponseCallback<SettingsResponse> {
    private final Context context;

    public SettingsResponseSavedCallback(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.context = context;
    }

    /**
     * Flags only the first car whose IMEI equals the default IMEI; when none matches, no car is
     * flagged here.
     */
    private void findAndSetDefaultCar(SettingsResponse settings) {
        Iterator<Car> it = settings.getCars().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Car car = it.next();
            if (Intrinsics.areEqual(car.getImei(), settings.getDefaultCarImei())) {
                car.setDefault(true);
                break;
            }
        }
    }

    @Override
    public void onSuccess(SettingsResponse result) {
        Intrinsics.checkParameterIsNotNull(result, "result");
        SharedPrefs prefs = new SharedPrefs(context);
        prefs.setInstructorName(result.getInstructorName());
        com.orm.SugarRecord.deleteAll(Car.class);
        // Must run before saveInTx so that the default flag is written together with the cars.
        findAndSetDefaultCar(result);
        com.orm.SugarRecord.saveInTx(result.getCars());
        onSuccessSettingsResponse(result);
    }

    public abstract void onSuccessSettingsResponse(SettingsResponse result);
}
