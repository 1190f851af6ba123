package lt.evvonor.instructor.api.callback;

import android.content.Context;

import d.i.b.d_2;

import java.util.Iterator;

import lt.evvonor.instructor.SharedPrefs;
import lt.evvonor.instructor.api.data.SettingsResponse;
import lt.evvonor.instructor.data.Car;

public abstract class SettingsResponseSavedCallback extends ResponseCallback<SettingsResponse> {
    private final Context context;

    public SettingsResponseSavedCallback(Context context) {
        d_2.b(context, "context");
        this.context = context;
    }

    /**
     * Flags only the first car whose IMEI equals defaultCarImei. If none matches, no car is
     * flagged as default.
     */
    private void findAndSetDefaultCar(SettingsResponse settings) {
        Iterator<Car> it = settings.getCars().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Car car = it.next();
            if (d_2.a(car.getImei(), settings.getDefaultCarImei())) {
                car.setDefault(true);
                break;
            }
        }
    }

    @Override
    public void onSuccess(SettingsResponse result) {
        d_2.b(result, "result");
        SharedPrefs prefs = new SharedPrefs(context);
        prefs.setInstructorName(result.getInstructorName());
        // Cars are replaced, not merged. The table is cleared, and the default flag must be set on
        // the in-memory list before it is saved, or the flag is lost.
        com.orm.d_2.deleteAll(Car.class);
        findAndSetDefaultCar(result);
        com.orm.d_2.saveInTx(result.getCars());
        onSuccessSettingsResponse(result);
    }

    public abstract void onSuccessSettingsResponse(SettingsResponse result);
}
