/*
 * Builds one shared Retrofit client when the object is first used, exposes typed endpoint
 * interfaces, and offers a helper that hands callers an auth token. Gson maps camelCase properties
 * to snake_case JSON keys. It formats dates with the same pattern that is passed to
 * DateConverterFactory. runAuthorized reads the cached token and its timestamp from SharedPrefs.
 * When the token is stale it logs in with the stored credentials, writes the new token and time
 * back, and then calls onSuccess; otherwise it calls onSuccess at once with the cached token.
 */
package lt.evvonor.instructor.api

import android.content.Context
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.orm.SugarRecord
import lt.evvonor.instructor.R
import lt.evvonor.instructor.SharedPrefs
import lt.evvonor.instructor.api.callback.ResponseCallback
import lt.evvonor.instructor.api.converter.DateConverterFactory
import lt.evvonor.instructor.api.method.HistoryApi
import lt.evvonor.instructor.api.method.LoginApi
import lt.evvonor.instructor.api.method.RideApi
import lt.evvonor.instructor.api.method.SettingsApi
import lt.evvonor.instructor.data.Token
import lt.evvonor.instructor.extension.ToastKt.toast
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object Api {

    /**
     * The base URL can be overridden through the instructor.api.url system property; Retrofit
     * requires it to end with a slash so relative paths such as get_settings resolve under it.
     */
    private val URL = System.getProperty("instructor.api.url", "https://beta.tracker.example/gps_instructor_api/")
    private const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"

    val loginApi: LoginApi
    val settingsApi: SettingsApi
    val rideApi: RideApi
    val historyApi: HistoryApi

    init {
        val gsonBuilder = GsonBuilder().apply {
            setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            setDateFormat(DATE_FORMAT)
            setExclusionStrategies(SugarExclusionStrategy())
        }

        val okHttpBuilder = OkHttpClient.Builder().apply {
            connectTimeout(2, TimeUnit.MINUTES)
            readTimeout(2, TimeUnit.MINUTES)
            writeTimeout(2, TimeUnit.MINUTES)
        }

        val okHttpClient = okHttpBuilder.build()

        val retrofitBuilder = Retrofit.Builder().apply {
            client(okHttpClient)
            baseUrl(URL)
            // Retrofit asks factories in registration order; Gson only supplies body converters,
            // so string conversion of parameters falls through to the date factory.
            addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
            addConverterFactory(DateConverterFactory(DATE_FORMAT))
        }

        val retrofit = retrofitBuilder.build()

        loginApi = retrofit.create(LoginApi::class.java)
        settingsApi = retrofit.create(SettingsApi::class.java)
        rideApi = retrofit.create(RideApi::class.java)
        historyApi = retrofit.create(HistoryApi::class.java)
    }

    fun runAuthorized(context: Context, onSuccess: (Token) -> Unit, onFailure: () -> Unit = {}) {
        val prefs = SharedPrefs(context)
        // Log in again once the stored token is older than a day
        if (prefs.tokenTime <= System.currentTimeMillis() - (24 * 60 * 60 * 1000)) {
            // Here the result arrives later through the callback, while the else branch calls
            // onSuccess synchronously, so callers must handle both timings.
            loginApi.login(prefs.email, prefs.password).enqueue(object : ResponseCallback<Token>() {
                override fun onSuccess(result: Token) {
                    prefs.token = result.token
                    prefs.tokenTime = System.currentTimeMillis()
                    onSuccess(result)
                }

                override fun onFailure(response: Response<Token>?) {
                    // A null response skips the toast, and only a 401 shows the wrong-credentials
                    // message; onFailure runs in every failure case.
                    if (response?.code() == 401) {
                        toast(context, R.string.incorrect_login_details)
                    }
                    onFailure()
                }
            })
        } else {
            onSuccess(Token(prefs.token))
        }
    }

    private class SugarExclusionStrategy : ExclusionStrategy {

        /**
         * The declaring class is compared exactly, so fields declared in subclasses such as Car
         * are kept; null attributes are never skipped.
         */
        override fun shouldSkipField(fieldAttributes: FieldAttributes?) =
                fieldAttributes?.declaringClass?.let { it == SugarRecord::class.java } ?: false

        override fun shouldSkipClass(clazz: Class<*>?) = false
    }
}
