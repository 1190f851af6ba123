package lt.evvonor.instructor.api.data;

import c.a.b.x.c_2;

import d.i.b.d_2;

import java.util.List;

import lt.evvonor.instructor.data.Car;

/**
 * defaultCarImei is matched against each car's IMEI to choose the single default car. cars is the
 * full list that replaces the stored car table.
 */
public final class SettingsResponse {
    @c_2("name")
    private final String instructorName;

    @c_2("main_tracker_imei")
    private final String defaultCarImei;

    @c_2(value = "gps_trackers")
    private final List<Car> cars;

    public SettingsResponse(String instructorName, String defaultCarImei, List<Car> cars) {
        d_2.b(instructorName, "instructorName");
        d_2.b(defaultCarImei, "defaultCarImei");
        d_2.b(cars, "cars");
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
