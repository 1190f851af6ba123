/*
 * Declares the form-encoded request for rides within a date range, with the token sent as the
 * Authorization header. The two Date fields become text through Retrofit's string converters, such
 * as DateConverterFactory.
 */
package lt.evvonor.instructor.api.method;

import retrofit2.Call;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

import java.util.Date;
import java.util.List;

import lt.evvonor.instructor.data.Ride;
import lt.evvonor.instructor.data.Token;

public interface HistoryApi {
    @FormUrlEncoded
    @POST("get_history")
    Call<List<Ride>> getHistory(@Header("Authorization") Token token,
                               @retrofit2.http.Field("date_from") Date dateFrom,
                               @retrofit2.http.Field("date_to") Date dateTo);
}
