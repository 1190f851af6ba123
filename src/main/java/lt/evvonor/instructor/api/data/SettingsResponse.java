/*
 * Holds the settings reply from the server as Gson maps it: the instructor name, the IMEI of the
 * main tracker, and the list of trackers read as Car records.
 */
package lt.evvonor.instructor.api.data;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import lt.evvonor.instructor.data.Car;

public final class SettingsResponse {
    @SerializedName("name")
    private final String instructorName;

    @SerializedName("main_tracker_imei")
    private final String defaultCarImei;

    /**
     * SettingsResponseSavedCallback compares each car's IMEI with defaultCarImei to flag the
     * default car before the list is saved.
     */
    @SerializedName(value = "gps_trackers")
    private final List<Car> cars;

    public SettingsResponse(String instructorName, String defaultCarImei, List<Car> cars) {
        Intrinsics.checkParameterIsNotNull(instructorName, "instructorName");
        Intrinsics.checkParameterIsNotNull(defaultCarImei, "defaultCarImei");
        Intrinsics.checkParameterIsNotNull(cars, "cars");
        this.instructorName = instructorName;
        this.defaultCarImei = defaultCarImei;
        this.cars = cars;
    }

    public final List<Car> getCars() {
        return cars;
    }

    public final String getDefaultCarImei() {
        return defaultCarImei;
    }

    public final String getInstructorName() {
        return instructorName;
    }

}
