/*
 * Declares the form-encoded lesson requests, each authorized by a Token header and tagged with the
 * app version. Starting and stopping a lesson are separate calls, linked by the lesson id that the
 * start reply returns. sendFinished posts a whole lesson to the start endpoint in one call.
 */
package lt.evvonor.instructor.api.method;

import retrofit2.Call;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

import java.util.Date;

import lt.evvonor.instructor.api.data.RideResponse;
import lt.evvonor.instructor.data.Token;

public interface RideApi {
    /**
     * Local names differ from the form keys: contract goes out as student_agreement, contractHours
     * as student_hours and academicHours as academic_hours; ints are sent as decimal text and the
     * Date goes through the string converters.
     */
    @FormUrlEncoded
    @POST("start_lesson")
    Call<RideResponse> start(@Header("Authorization") Token token,
                            @retrofit2.http.Field("student_name") String studentName,
                            @retrofit2.http.Field("student_agreement") String contract,
                            @retrofit2.http.Field("student_hours") int contractHours,
                            @retrofit2.http.Field("student_category") String category,
                            @retrofit2.http.Field("student_type") String type,
                            @retrofit2.http.Field("academic_hours") int academicHours,
                            @retrofit2.http.Field("car_tracker_imei") String carTrackerImei,
                            @retrofit2.http.Field("start_time") Date startTime,
                            @retrofit2.http.Field("version") String appVersion);

    /**
     * lesson_id must be the id the server gave when the lesson was started.
     */
    @FormUrlEncoded
    @POST("stop_lesson")
    Call<RideResponse> stop(@Header("Authorization") Token token,
                           @retrofit2.http.Field("lesson_id") int lessonId,
                           @retrofit2.http.Field("end_time") Date endTime,
                           @retrofit2.http.Field("comment") String comment,
                           @retrofit2.http.Field("version") String appVersion);

    /**
     * Same endpoint as start, but with end_time and comment added, for a lesson that ended before
     * its start ever reached the server.
     */
    @FormUrlEncoded
    @POST("start_lesson")
    Call<RideResponse> sendFinished(@Header("Authorization") Token token,
                                   @retrofit2.http.Field("student_name") String studentName,
                                   @retrofit2.http.Field("student_agreement") String contract,
                                   @retrofit2.http.Field("student_hours") int contractHours,
                                   @retrofit2.http.Field("student_category") String category,
                                   @retrofit2.http.Field("student_type") String type,
                                   @retrofit2.http.Field("academic_hours") int academicHours,
                                   @retrofit2.http.Field("car_tracker_imei") String carTrackerImei,
                                   @retrofit2.http.Field("start_time") Date startTime,
                                   @retrofit2.http.Field("end_time") Date endTime,
                                   @retrofit2.http.Field("comment") String comment,
                                   @retrofit2.http.Field("version") String version);
}
