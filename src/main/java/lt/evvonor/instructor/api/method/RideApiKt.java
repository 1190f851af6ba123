/*
 * Static helpers that take a RideApi as the first argument and unpack a local Ride into the
 * matching RideApi request. Callers pass one Ride, a Token and the app version instead of every
 * field. The helpers only build the Call; the caller still has to enqueue or execute it.
 */
package lt.evvonor.instructor.api.method;

import kotlin.jvm.internal.Intrinsics;

import retrofit2.Call;

import lt.evvonor.instructor.api.data.RideResponse;
import lt.evvonor.instructor.data.Ride;
import lt.evvonor.instructor.data.Token;

public final class RideApiKt {
    public static final Call<RideResponse> sendFinished(RideApi receiver, Token token, lt.evvonor.instructor.data.Ride ride, String version) {
        Intrinsics.checkParameterIsNotNull(receiver, "$this$sendFinished");
        Intrinsics.checkParameterIsNotNull(token, "token");
        Intrinsics.checkParameterIsNotNull(ride, "ride");
        Intrinsics.checkParameterIsNotNull(version, "version");
        // Ride.getHours fills academicHours and getContractHours fills contractHours; every start
        // field plus the end time and comment goes out.
        return receiver.sendFinished(token, ride.getStudentName(), ride.getContract(), ride.getContractHours(), ride.getCategory(), ride.getType(), ride.getHours(), ride.getCarTrackerImei(), ride.getStartTime(), ride.getEndTime(), ride.getComment(), version);
    }

    public static final Call<RideResponse> start(RideApi receiver, Token token, lt.evvonor.instructor.data.Ride ride, String version) {
        Intrinsics.checkParameterIsNotNull(receiver, "$this$start");
        Intrinsics.checkParameterIsNotNull(token, "token");
        Intrinsics.checkParameterIsNotNull(ride, "ride");
        Intrinsics.checkParameterIsNotNull(version, "version");
        // Sends the start fields only; the end time and comment are left out.
        return receiver.start(token, ride.getStudentName(), ride.getContract(), ride.getContractHours(), ride.getCategory(), ride.getType(), ride.getHours(), ride.getCarTrackerImei(), ride.getStartTime(), version);
    }

    public static final Call<RideResponse> stop(RideApi receiver, Token token, lt.evvonor.instructor.data.Ride ride, String version) {
        Intrinsics.checkParameterIsNotNull(receiver, "$this$stop");
        Intrinsics.checkParameterIsNotNull(token, "token");
        Intrinsics.checkParameterIsNotNull(ride, "ride");
        Intrinsics.checkParameterIsNotNull(version, "version");
        // Only the server lesson id from getApiId identifies the lesson here, so the ride must
        // already carry the id that a start reply set.
        return receiver.stop(token, ride.getApiId(), ride.getEndTime(), ride.getComment(), version);
    }
}
