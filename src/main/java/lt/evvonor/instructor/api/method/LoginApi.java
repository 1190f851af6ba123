/*
 * Declares the form-encoded login request that posts username and password to auth and returns a
 * Token.
 */
package lt.evvonor.instructor.api.method;

import retrofit2.Call;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import lt.evvonor.instructor.data.Token;

public interface LoginApi {
    @POST("auth") @FormUrlEncoded
    Call<Token> login(@retrofit2.http.Field("username") String username, @retrofit2.http.Field("password") String password);
}
