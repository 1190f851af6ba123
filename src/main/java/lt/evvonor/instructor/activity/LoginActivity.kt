/*
 * Login screen that fills the form from saved credentials, purges old rides and starts a pending
 * sync, then goes straight to MainActivity if an email and password are already stored. Otherwise,
 * submitting runs a chain: input check, network check, login request, then a settings request with
 * the token just returned. MainActivity opens only after both requests succeed. SharedPrefs is the
 * shared state, since credentials saved there after login decide whether later launches skip this
 * screen.
 */
package lt.evvonor.instructor.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.orm.SugarRecord
import com.orm.query.Condition
import com.orm.query.Select
import retrofit2.Response
import lt.evvonor.instructor.R
import lt.evvonor.instructor.SharedPrefs
import lt.evvonor.instructor.api.Api
import lt.evvonor.instructor.api.callback.ResponseCallback
import lt.evvonor.instructor.api.callback.SettingsResponseSavedCallback
import lt.evvonor.instructor.api.data.SettingsResponse
import lt.evvonor.instructor.api.sync.ApiSync
import lt.evvonor.instructor.data.Ride
import lt.evvonor.instructor.data.Token
import lt.evvonor.instructor.extension.ToastKt.toast
import lt.evvonor.instructor.util.NetworkUtil

class LoginActivity : AppCompatActivity() {

    private lateinit var sharedPrefs: SharedPrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        sharedPrefs = SharedPrefs(this)

        loadInputsFromSharedPrefs()

        // Runs on every creation and before the skip check, so old rides are purged even when the
        // screen closes at once.
        deleteOldRides()
        if (ApiSync.needsSyncing(applicationContext)) {
            ApiSync.syncNowOrWaitForInternet(applicationContext)
        }

        // Credentials are written only after a successful login call, so the stored password is
        // not checked against the server again here.
        if (sharedPrefs.email.isNotEmpty() && sharedPrefs.password.isNotEmpty()) {
            val mainIntent = Intent(this, MainActivity::class.java)
            startActivity(mainIntent)
            finish()
        }

        findViewById<Button>(R.id.login).setOnClickListener {
            checkInputsAndLogin()
        }

        // Submitting from the keyboard runs the same validation as the button, and returning true
        // consumes every editor action.
        findViewById<TextInputEditText>(R.id.password).setOnEditorActionListener { _, _, _ ->
            checkInputsAndLogin()
            true
        }
    }

    /**
     * Deletes rides older than 30 days
     */
    private fun deleteOldRides() {
        // The cutoff is now minus 2,592,000,000 ms (30 days). The 30L keeps the product in Long,
        // because as an Int it would exceed Int.MAX_VALUE. The second condition leaves out rows
        // whose END_TIME is 1 or less.
        val ridesOlderThan30Days = Select.from(Ride::class.java).apply {
            where(Condition.prop("END_TIME").apply { lt(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000) })
            and(Condition.prop("END_TIME").apply { gt(1) })
        }

        SugarRecord.deleteInTx(ridesOlderThan30Days.list())
    }

    /**
     * Loads "email" and "password" from [SharedPrefs]
     */
    private fun loadInputsFromSharedPrefs() {
        findViewById<TextInputEditText>(R.id.email).setText(sharedPrefs.email)
        findViewById<TextInputEditText>(R.id.password).setText(sharedPrefs.password)
    }

    /**
     * Checks inputs and then logs the user (if they are valid)
     */
    private fun checkInputsAndLogin() {
        // Email is checked first, so at most one toast appears and focus moves to the first empty
        // field.
        if (findViewById<TextInputEditText>(R.id.email).text!!.isEmpty()) {
            toast(this, R.string.enter_email)
            findViewById<TextInputEditText>(R.id.email).requestFocus()
        } else if (findViewById<TextInputEditText>(R.id.password).text!!.isEmpty()) {
            toast(this, R.string.enter_password)
            findViewById<TextInputEditText>(R.id.password).requestFocus()
        } else {
            login()
        }
    }

    /**
     * Checks if there is internet available and then calls [callLoginApi] method
     */
    private fun login() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            callLoginApi()
        } else {
            toast(this, R.string.no_internet)
        }
    }

    /**
     * Calls login API and saves "email", "password" and given token "token" to shared prefs
     */
    private fun callLoginApi() {
        // Disabled so repeated taps cannot send parallel requests; each failure path turns it back
        // on, and success keeps it off until the settings call ends.
        findViewById<Button>(R.id.login).isEnabled = false

        Api.loginApi.login(findViewById<TextInputEditText>(R.id.email).text.toString(), findViewById<TextInputEditText>(R.id.password).text.toString())
                .enqueue(object : ResponseCallback<Token>() {
                    override fun onFailure(response: Response<Token>?) {
                        // A null response or any code other than 401 gets the generic retry
                        // message.
                        if (response != null && response.code() == 401) {
                            toast(this@LoginActivity, R.string.incorrect_login_details)
                        } else {
                            toast(this@LoginActivity, R.string.try_again)
                        }
                        findViewById<Button>(R.id.login).isEnabled = true
                    }

                    override fun onSuccess(result: Token) {
                        // The fields are read again when the reply arrives, so they may differ
                        // from the values that were sent.
                        sharedPrefs.email = findViewById<TextInputEditText>(R.id.email).text.toString()
                        sharedPrefs.password = findViewById<TextInputEditText>(R.id.password).text.toString()
                        sharedPrefs.token = result.token
                        sharedPrefs.tokenTime = System.currentTimeMillis()
                        callSettingsApi()
                    }
                })
    }

    /**
     * Calls settings API and then closes this activity
     */
    private fun callSettingsApi() {
        val call = Api.settingsApi.getSettings(Token(sharedPrefs.token))
        call.enqueue(object : SettingsResponseSavedCallback(applicationContext) {
            override fun onSuccessSettingsResponse(result: SettingsResponse) {
                closeLogin()
            }

            // Credentials and token are already saved here, so the check in onCreate skips this
            // screen on the next launch.
            override fun onFailure(response: Response<SettingsResponse>?) {
                toast(this@LoginActivity, R.string.try_again)
                findViewById<Button>(R.id.login).isEnabled = true
            }
        })
    }

    /**
     * Starts [MainActivity] and closes this one
     */
    private fun closeLogin() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }
}
