/*
 * Exercises MainActivity with Robolectric: the navigation header and drawer items, the HISTORY
 * intent action, and the logout dialog in three cases. The drawer tests clear the active network
 * so the activity starts offline. The logout tests share logoutDialog, which stores an account and
 * a car and lets each test add its own ride state. It then opens the dialog from the drawer and
 * returns the activity with the dialog. assertLoggedOut then checks for either every effect of
 * logging out or none of them.
 */
package lt.evvonor.instructor.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.orm.SugarRecord
import com.google.android.material.navigation.NavigationView
import lt.evvonor.instructor.R
import lt.evvonor.instructor.SharedPrefs
import lt.evvonor.instructor.data.Car
import lt.evvonor.instructor.data.Ride
import lt.evvonor.instructor.fragment.HistoryFragment
import lt.evvonor.instructor.fragment.RideFragment
import lt.evvonor.instructor.fragment.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun headerAndDrawerItemsOpenTheirScreens() {
        val context = RuntimeEnvironment.getApplication()
        // Clearing the active network info makes the device appear offline for this start.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        SharedPrefs(context).email = "jonas@school.lt"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navView = activity.findViewById<NavigationView>(R.id.nav_view)
        val header = navView.getHeaderView(0)
        assertEquals("jonas@school.lt", header.findViewById<TextView>(R.id.email).text.toString())
        // The header's version text is the version string resource formatted with 1.0.
        assertEquals(activity.getString(R.string.version, "1.0"), header.findViewById<TextView>(R.id.version).text.toString())
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is RideFragment)

        // The ride item comes last, so the loop ends back on the starting screen after visiting
        // the others.
        val screens = listOf(R.id.nav_history to HistoryFragment::class.java, R.id.nav_settings to SettingsFragment::class.java,
                R.id.nav_ride to RideFragment::class.java)
        for ((item, screen) in screens) {
            navView.menu.performIdentifierAction(item, 0)
            // The looper is idled so that pending fragment transactions finish before the
            // container is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(screen, activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.javaClass)
            // Exactly one fragment remains after each switch, so screens replace each other rather
            // than stack.
            assertEquals(1, activity.supportFragmentManager.fragments.size)
            assertTrue(navView.menu.findItem(item).isChecked)
        }
    }

    @Test
    fun historyActionOpensHistoryFirst() {
        // Resolving the action within the app's own package confirms that it is routed to
        // MainActivity.
        val intent = Intent("lt.evvonor.instructor.HISTORY").setPackage(RuntimeEnvironment.getApplication().packageName)
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(MainActivity::class.java.name, target)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is HistoryFragment)
    }

    private val prefs = SharedPrefs(RuntimeEnvironment.getApplication())

    private fun logoutDialog(setUp: () -> Unit): Pair<MainActivity, AlertDialog> {
        // A tokenTime of 1 is distinguishable from the 0 that logout writes, so assertLoggedOut
        // can tell an untouched token from a reset one.
        prefs.apply { email = "jonas@school.lt"; password = "ride2024"; token = "jwt"; tokenTime = 1 }
        Car("KLM 123", "356938035643809", true).save()
        // This runs after the common account and car are stored but before the activity starts, so
        // the dialog sees the test's ride state.
        setUp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        return activity to dialog
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun assertLoggedOut(activity: MainActivity, loggedOut: Boolean) {
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(loggedOut, activity.isFinishing)
        // nextStartedActivity is null when nothing was started, so the expected class name is null
        // in the stay-logged-in case.
        assertEquals(if (loggedOut) LoginActivity::class.java.name else null, shadowOf(activity).nextStartedActivity?.component?.className)
        // Logout keeps the email but clears the password and token and resets tokenTime to 0.
        assertEquals(if (loggedOut) listOf("jonas@school.lt", "", "", "0") else listOf("jonas@school.lt", "ride2024", "jwt", "1"),
            listOf(prefs.email, prefs.password, prefs.token, prefs.tokenTime.toString()))
        // Logged out means both the Car and Ride tables are empty; staying logged in leaves at
        // least the car, so the check is false.
        assertEquals(loggedOut, SugarRecord.count<Car>(Car::class.java) == 0L && SugarRecord.count<Ride>(Ride::class.java) == 0L)
    }

    @Test
    fun runningRideBlocksLogout() {
        // A stored ongoingRideId pointing at a saved ride makes the dialog ask to stop the ride
        // first.
        val (activity, dialog) = logoutDialog { prefs.ongoingRideId = Ride("Petras").apply { save() }.id }
        assertEquals(activity.getString(R.string.logout_stop_ride), dialog.message())
        // Only the positive button is offered, and clicking it leaves everything in place.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertLoggedOut(activity, false)
    }

    @Test
    fun unsyncedRidesWarnButLogOut() {
        // A ride that has an end time but is not synced produces the unsynced warning, yet
        // confirming still logs out.
        val (activity, dialog) = logoutDialog { Ride("Petras", endTime = Date()).save() }
        assertEquals(activity.getString(R.string.logout_not_synced), dialog.message())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertLoggedOut(activity, true)
        // After logout, saving a new ride gives a count of one, so the emptied table is still
        // usable.
        Ride("New").save()
        assertEquals(1L, SugarRecord.count<Ride>(Ride::class.java))
    }

    @Test
    fun confirmationDecidesTheLogout() {
        val (activity, dialog) = logoutDialog { Ride("Petras", endTime = Date(), synced = true).save() }
        assertEquals(activity.getString(R.string.logout_confirmation), dialog.message())
        // Cancelling keeps the session; reopening the dialog and confirming then logs out.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertLoggedOut(activity, false)
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertLoggedOut(activity, true)
    }
}
