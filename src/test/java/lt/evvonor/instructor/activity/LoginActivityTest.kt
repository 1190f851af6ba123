/*
 * Drives LoginActivity under Robolectric against the Tracker stub, which is reset before every
 * test. Tests fill the email and password fields and click login. They then poll the main looper
 * through Tracker.waitUntil until the asynchronous reply has re-enabled the button or finished the
 * activity. They check the toasts, what SharedPrefs holds, the Car rows written from the login
 * reply, and the start of MainActivity. They also check that launching again skips straight to
 * MainActivity once logged in. A last test checks how old Ride rows are cleaned up at launch.
 */
package lt.evvonor.instructor.activity

import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import com.orm.SugarRecord
import lt.evvonor.instructor.R
import lt.evvonor.instructor.SharedPrefs
import lt.evvonor.instructor.Tracker
import lt.evvonor.instructor.data.Car
import lt.evvonor.instructor.data.Ride
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun startTracker() {
        Tracker.fresh()
    }

    private fun launch(): LoginActivity {
        // Launching through the package's launcher intent also confirms that LoginActivity is the
        // launcher entry.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
    }

    private fun logIn(activity: LoginActivity, email: String, password: String) {
        activity.findViewById<TextInputEditText>(R.id.email).setText(email)
        activity.findViewById<TextInputEditText>(R.id.password).setText(password)
        activity.findViewById<Button>(R.id.login).performClick()
    }

    @Test
    fun emptyInputsAreAskedFor() {
        val activity = launch()
        // With both fields empty the email prompt wins; filling only the email then moves the
        // prompt to the password.
        activity.findViewById<Button>(R.id.login).performClick()
        assertEquals(activity.getString(R.string.enter_email), ShadowToast.getTextOfLatestToast())

        activity.findViewById<TextInputEditText>(R.id.email).setText("jonas@school.lt")
        activity.findViewById<Button>(R.id.login).performClick()
        assertEquals(activity.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongPasswordIsRefusedAndNothingStored() {
        val activity = launch()
        logIn(activity, "jonas@school.lt", "wrong")
        // The login button is disabled while the request runs, so its re-enabling marks that the
        // refusal has arrived.
        Tracker.waitUntil { activity.findViewById<Button>(R.id.login).isEnabled }
        assertEquals(activity.getString(R.string.incorrect_login_details), ShadowToast.getTextOfLatestToast())
        val prefs = SharedPrefs(context)
        // Nothing is written on refusal, so all three prefs still read as empty strings.
        assertEquals(listOf("", "", ""), listOf(prefs.email, prefs.password, prefs.token))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun loginStoresTheAccountAndSettingsAndOpensMain() {
        val activity = launch()
        logIn(activity, "jonas@school.lt", "ride2024")
        Tracker.waitUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val prefs = SharedPrefs(context)
        assertEquals(listOf("jonas@school.lt", "ride2024", "Jonas Jonaitis"), listOf(prefs.email, prefs.password, prefs.instructorName))
        // The token must be non-empty and stamped within the last 60,000 ms, meaning this login
        // set it.
        assertTrue(prefs.token.isNotEmpty() && prefs.tokenTime > System.currentTimeMillis() - 60_000)
        val cars = SugarRecord.listAll(Car::class.java).sortedBy { it.name }
        // The reply yields two cars; sorting by name fixes the order, and only KLM 123 is the
        // default.
        assertEquals(listOf("ABC 987" to false, "KLM 123" to true), cars.map { it.name to it.isDefault })

        // A second launch with the account stored finishes at once and forwards to MainActivity.
        val again = launch()
        assertTrue(again.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun ridesEndedOverThirtyDaysAgoAreDeletedAtStart() {
        // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        for ((name, end) in listOf("old" to 31 * day, "running" to 0L, "yesterday" to day)) {
            // An offset of 0 marks a running ride and is stored as Date(0); the others end that
            // many days ago, so "old" ends 31 days back.
            Ride(name, endTime = Date(if (end == 0L) 0 else System.currentTimeMillis() - end), synced = true).save()
        }
        launch()
        // Only the ride that ended 31 days ago is gone; the running ride with its Date(0) end must
        // survive, so the cleanup cannot treat that epoch end as old.
        assertEquals(listOf("running", "yesterday"), SugarRecord.listAll(Ride::class.java).map { it.studentName }.sorted())
    }
}
