/*
 * Retrofit declarations for fetching and saving settings as form-encoded POSTs that carry the
 * Token in the Authorization header.
 */
package lt.evvonor.instructor.api.method

import lt.evvonor.instructor.api.data.SettingsResponse
import lt.evvonor.instructor.data.Token
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface SettingsApi {

    /**
     * Retrofit rejects form-encoded methods without a field, so a field defaulting to 0 is always
     * sent.
     */
    @FormUrlEncoded
    @POST("get_settings")
    fun getSettings(@Header("Authorization") token: Token, @Field("a") a: Int = 0): Call<SettingsResponse>

    @FormUrlEncoded
    @POST("save_settings")
    fun saveSettings(@Header("Authorization") token: Token, @Field("name") name: String,
                     @Field("main_tracker_imei") imei: String): Call<Unit>
}
