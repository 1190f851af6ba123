package lt.evvonor.instructor.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.e_2
import com.orm.d_2
import com.orm.f.a_2
import com.orm.f.b_2
import h.l
import kotlinx.android.synthetic.main.activity_login.*
import lt.evvonor.instructor.R
import lt.evvonor.instructor.SharedPrefs
import lt.evvonor.instructor.api.Api
import lt.evvonor.instructor.api.callback.ResponseCallback
import lt.evvonor.instructor.api.callback.SettingsResponseSavedCallback
import lt.evvonor.instructor.api.data.SettingsResponse
import lt.evvonor.instructor.api.sync.ApiSync
import lt.evvonor.instructor.data.Ride
import lt.evvonor.instructor.data.Token
import lt.evvonor.instructor.extension.toast
import lt.evvonor.instructor.util.NetworkUtil

class LoginActivity : e_2() {

    private lateinit var sharedPrefs: SharedPrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        sharedPrefs = SharedPrefs(this)

        loadInputsFromSharedPrefs()

        deleteOldRides()
        if (ApiSync.needsSyncing(applicationContext)) {
            ApiSync.syncNowOrWaitForInternet(applicationContext)
        }

        if (sharedPrefs.email.isNotEmpty() && sharedPrefs.password.isNotEmpty()) {
            val mainIntent = Intent(this, MainActivity::class.java)
            startActivity(mainIntent)
            finish()
        }

        login.setOnClickListener {
            checkInputsAndLogin()
        }

        password.setOnEditorActionListener { _, _, _ ->
            checkInputsAndLogin()
            true
        }
    }

    /**
     * Deletes rides older than 30 days
     */
    private fun deleteOldRides() {
        val ridesOlderThan30Days = b_2.a(Ride::class.java).apply {
            b(a_2.a("END_TIME").apply { c(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000) })
        }

        d_2.deleteInTx(ridesOlderThan30Days)
    }

    /**
     * Loads "email" and "password" from [SharedPrefs]
     */
    private fun loadInputsFromSharedPrefs() {
        email.setText(sharedPrefs.email)
        password.setText(sharedPrefs.password)
    }

    /**
     * Checks inputs and then logs the user (if they are valid)
     */
    private fun checkInputsAndLogin() {
        if (email.text!!.isEmpty()) {
            toast(this, R.string.enter_email)
            email.requestFocus()
        } else if (password.text!!.isEmpty()) {
            toast(this, R.string.enter_password)
            password.requestFocus()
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
        login.isEnabled = false

        Api.loginApi.login(email.text.toString(), password.text.toString())
                .a(object : ResponseCallback<Token>() {
                    override fun onFailure(response: l<Token>?) {
                        if (response != null && response.b() == 401) {
                            toast(this@LoginActivity, R.string.incorrect_login_details)
                        } else {
                            toast(this@LoginActivity, R.string.try_again)
                        }
                        login.isEnabled = true
                    }

                    override fun onSuccess(result: Token) {
                        sharedPrefs.email = email.text.toString()
                        sharedPrefs.password = password.text.toString()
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
        call.a(object : SettingsResponseSavedCallback(applicationContext) {
            override fun onSuccessSettingsResponse(result: SettingsResponse) {
                closeLogin()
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
