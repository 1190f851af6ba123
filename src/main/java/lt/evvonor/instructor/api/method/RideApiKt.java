package lt.evvonor.instructor.api.method;

import d.i.b.d_2;

import h.b_2;

import lt.evvonor.instructor.api.data.RideResponse;
import lt.evvonor.instructor.data.Ride;
import lt.evvonor.instructor.data.Token;

public final class RideApiKt {
    /**
     * Flattens a Ride into form values. ride.getHours() goes as academic_hours and
     * getContractHours() as student_hours.
     */
    public static final b_2<RideResponse> sendFinished(RideApi receiver, Token token, lt.evvonor.instructor.data.Ride ride, String version) {
        d_2.b(receiver, "$this$sendFinished");
        d_2.b(token, "token");
        d_2.b(ride, "ride");
        d_2.b(version, "version");
        return receiver.sendFinished(token, ride.getStudentName(), ride.getContract(), ride.getContractHours(), ride.getCategory(), ride.getType(), ride.getHours(), ride.getCarTrackerImei(), ride.getStartTime(), ride.getEndTime(), ride.getComment(), version);
    }

    /**
     * Same fields as sendFinished, without end time and comment.
     */
    public static final b_2<RideResponse> start(RideApi receiver, Token token, lt.evvonor.instructor.data.Ride ride, String version) {
        d_2.b(receiver, "$this$start");
        d_2.b(token, "token");
        d_2.b(ride, "ride");
        d_2.b(version, "version");
        return receiver.start(token, ride.getStudentName(), ride.getContract(), ride.getContractHours(), ride.getCategory(), ride.getType(), ride.getHours(), ride.getCarTrackerImei(), ride.getStartTime(), version);
    }

    public static final b_2<RideResponse> stop(RideApi receiver, Token token, lt.evvonor.instructor.data.Ride ride, String version) {
        d_2.b(receiver, "$this$stop");
        d_2.b(token, "token");
        d_2.b(ride, "ride");
        d_2.b(version, "version");
        // Identifies the ride only by getApiId(), the id that syncStarted stores from the start
        // response.
        return receiver.stop(token, ride.getApiId(), ride.getEndTime(), ride.getComment(), version);
    }
}
