/*
 * Checks the settings screen of MainActivity against the object returned by Tracker.fresh(). It
 * opens the screen from the drawer, waits for the loaded name and car, then edits and saves them
 * and waits for SharedPrefs to report SYNCED. A second save with no local edit must leave a
 * server-side change alone. Reopening the screen must then copy that server-side name into
 * SharedPrefs.
 */
package lt.evvonor.instructor.fragment

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import lt.evvonor.instructor.R
import lt.evvonor.instructor.SharedPrefs
import lt.evvonor.instructor.Tracker
import lt.evvonor.instructor.activity.MainActivity
import lt.evvonor.instructor.data.Car
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    @Test
    fun showsAndSavesTheServersSettings() {
        val stub = Tracker.fresh()
        // Credentials are written before the activity is built, so they are already stored when it
        // starts.
        SharedPrefs(RuntimeEnvironment.getApplication()).apply { email = "jonas@school.lt"; password = "ride2024" }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        // The safe call allows for the progress bar not being inflated yet.
        Tracker.waitUntil { activity.findViewById<ProgressBar>(R.id.loading)?.visibility == View.GONE }
        val name = activity.findViewById<TextInputEditText>(R.id.instructor_name)
        val car = activity.findViewById<Spinner>(R.id.car)
        assertEquals("Jonas Jonaitis", name.text.toString())
        assertEquals("KLM 123", (car.selectedItem as Car).name)

        name.setText("Jonas Petraitis")
        car.setSelection(1)
        activity.findViewById<Button>(R.id.save).performClick()
        // The toast is checked before the sync flag is awaited, so the "saved" message does not
        // depend on the server answering first.
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast())
        // This keeps a live reference, so later assertions see whatever the server handler writes
        // into it.
        val jonas = stub.instructors[0]
        Tracker.waitUntil { SharedPrefs(activity).settingsSyncFlag == SharedPrefs.SettingsSyncFlag.SYNCED }
        assertEquals("Jonas Petraitis" to "356938035643817", jonas.name to jonas.mainTrackerImei)

        jonas.name = "Changed elsewhere"
        // Nothing was edited locally since the last sync. The flag stays SYNCED, the remote name
        // survives and no second toast appears, so the count stays 1.
        activity.findViewById<Button>(R.id.save).performClick()
        assertEquals(SharedPrefs.SettingsSyncFlag.SYNCED, SharedPrefs(activity).settingsSyncFlag)
        assertEquals("Changed elsewhere", jonas.name)
        assertEquals(1, ShadowToast.shownToastCount())

        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // Holding the stub's monitor keeps any handler that synchronizes on it waiting while both
        // screens switch.
        synchronized(stub) {
            for (screen in listOf(R.id.nav_settings, R.id.nav_ride)) {
                menu.performIdentifierAction(screen, 0)
                // Idling the main looper runs each navigation's pending transactions before the
                // next one starts.
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        Tracker.waitUntil { SharedPrefs(activity).instructorName == "Changed elsewhere" }
    }
}
