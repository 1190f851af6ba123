package lt.evvonor.instructor.api.method;

import h.b_2;
import h.q.d_2;
import h.q.h_2;
import h.q.l;

import java.util.Date;

import lt.evvonor.instructor.api.data.RideResponse;
import lt.evvonor.instructor.data.Token;

public interface RideApi {
    /**
     * The quoted strings are the names sent with each value. Renaming one changes what the server
     * receives.
     */
    @d_2
    @l("start_lesson")
    b_2<RideResponse> start(@h_2("Authorization") Token token,
                            @h.q.b_2("student_name") String studentName,
                            @h.q.b_2("student_agreement") String contract,
                            @h.q.b_2("student_hours") int contractHours,
                            @h.q.b_2("student_category") String category,
                            @h.q.b_2("student_type") String type,
                            @h.q.b_2("academic_hours") int academicHours,
                            @h.q.b_2("car_tracker_imei") String carTrackerImei,
                            @h.q.b_2("start_time") Date startTime,
                            @h.q.b_2("version") String appVersion);

    /**
     * Closes a lesson by the server-side lessonId, sending only the end time and comment.
     */
    @d_2
    @l("stop_lesson")
    b_2<RideResponse> stop(@h_2("Authorization") Token token,
                           @h.q.b_2("lesson_id") int lessonId,
                           @h.q.b_2("end_time") Date endTime,
                           @h.q.b_2("comment") String comment,
                           @h.q.b_2("version") String appVersion);

    /**
     * Same start_lesson endpoint as start, plus end_time and comment, so a ride that is already
     * over is sent in a single request.
     */
    @d_2
    @l("start_lesson")
    b_2<RideResponse> sendFinished(@h_2("Authorization") Token token,
                                   @h.q.b_2("student_name") String studentName,
                                   @h.q.b_2("student_agreement") String contract,
                                   @h.q.b_2("student_hours") int contractHours,
                                   @h.q.b_2("student_category") String category,
                                   @h.q.b_2("student_type") String type,
                                   @h.q.b_2("academic_hours") int academicHours,
                                   @h.q.b_2("car_tracker_imei") String carTrackerImei,
                                   @h.q.b_2("start_time") Date startTime,
                                   @h.q.b_2("end_time") Date endTime,
                                   @h.q.b_2("comment") String comment,
                                   @h.q.b_2("version") String version);
}
