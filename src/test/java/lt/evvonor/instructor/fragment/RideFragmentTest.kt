/*
 * Tests the ride screen that MainActivity opens by default, against the Tracker stub with a stored
 * account and two cars, of which KLM 123 is the default. fill sets the instructor_name, contract
 * and contract_hours fields. The tests cover input checks, and starting and stopping a ride along
 * with its notification and alarm. They also cover resuming a started ride after reopening through
 * LoginActivity, filling the form from a scanned code, and the alarm service's notification. Local
 * changes are checked at once, while server effects are polled with Tracker.waitUntil.
 */
package lt.evvonor.instructor.fragment

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.orm.SugarRecord
import lt.evvonor.instructor.R
import lt.evvonor.instructor.SharedPrefs
import lt.evvonor.instructor.Tracker
import lt.evvonor.instructor.activity.LoginActivity
import lt.evvonor.instructor.activity.MainActivity
import lt.evvonor.instructor.activity.ScannerActivity
import lt.evvonor.instructor.data.Car
import lt.evvonor.instructor.data.Ride
import lt.evvonor.instructor.service.NotificationAlarmService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
class RideFragmentTest {
    private val context = RuntimeEnvironment.getApplication()
    private val stub = Tracker.fresh()
    private val prefs = SharedPrefs(context)
    /**
     * The Robolectric shadows of the alarm and notification services let tests read the next
     * scheduled alarm and the posted notifications.
     */
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun account() {
        prefs.apply { email = "jonas@school.lt"; password = "ride2024" }
        Car("KLM 123", "356938035643809", true).save()
        Car("ABC 987", "356938035643817").save()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.fill(name: String, contract: String, hours: String) {
        findViewById<EditText>(R.id.instructor_name).setText(name)
        findViewById<EditText>(R.id.contract).setText(contract)
        findViewById<EditText>(R.id.contract_hours).setText(hours)
    }

    @Test
    fun startNeedsTheStudentUnlessTheTypeHasNone() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each case leaves one field blank; the matching prompt must appear, and no ride may be
        // saved.
        val cases = listOf(Triple("", "S-17", "30") to R.string.insert_name_surname,
                Triple("Petras", "", "30") to R.string.insert_contract, Triple("Petras", "S-17", "") to R.string.insert_academic_hours)
        for ((fields, message) in cases) {
            activity.fill(fields.first, fields.second, fields.third)
            activity.findViewById<Button>(R.id.start).performClick()
            assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast())
            assertEquals(0L, SugarRecord.count<Ride>(Ride::class.java))
        }

        activity.fill("", "", "")
        // Type position 4 is stored as "service"; with it, blank fields are accepted and no alarm
        // is scheduled, yet the ride is still sent to the stub.
        activity.findViewById<Spinner>(R.id.type).setSelection(4)
        activity.findViewById<Button>(R.id.start).performClick()
        assertEquals("service", SugarRecord.findById(Ride::class.java, prefs.ongoingRideId).type)
        assertNull(alarms.nextScheduledAlarm)
        Tracker.waitUntil { stub.lessons.isNotEmpty() && SugarRecord.first(Ride::class.java).apiId != 0 }
    }

    @Test
    fun startAndStopARide() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.fill("Petras Petraitis", "S-17", "30")
        // Category position 5 stores BE, ride_hours position 3 stores 3 hours, and car position 1
        // picks ABC 987 with its IMEI.
        activity.findViewById<Spinner>(R.id.category).setSelection(5)
        activity.findViewById<Spinner>(R.id.ride_hours).setSelection(3)
        activity.findViewById<Spinner>(R.id.car).setSelection(1)
        activity.findViewById<Button>(R.id.start).performClick()

        val ride = SugarRecord.findById(Ride::class.java, prefs.ongoingRideId)
        assertEquals(listOf("Petras Petraitis", "S-17", "30", "BE", "lesson", "3", "356938035643817", "ABC 987"), ride.run {
            listOf(studentName, contract, contractHours.toString(), category, type, hours.toString(), carTrackerImei, carName) })
        // While a ride runs, the form fields are locked, but the comment stays editable and the
        // stop button shows.
        assertFalse(activity.findViewById<View>(R.id.instructor_name).isEnabled)
        assertTrue(activity.findViewById<View>(R.id.comment).isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.stop).visibility)
        // Notification id 1 is posted and an alarm is scheduled at start; stopping removes both.
        assertNotNull(notifications.getNotification(1))
        assertNotNull(alarms.nextScheduledAlarm)
        Tracker.waitUntil { SugarRecord.findById(Ride::class.java, ride.id).apiId != 0 }
        assertEquals("Petras Petraitis", stub.lessons.single().form["student_name"])

        activity.findViewById<EditText>(R.id.comment).setText("Parallel parking")
        // Stopping writes the end time and comment, clears ongoingRideId to 0, and then syncs the
        // stop to the same lesson.
        activity.findViewById<Button>(R.id.stop).performClick()
        val stopped = SugarRecord.findById(Ride::class.java, ride.id)
        assertTrue(stopped.endTime.time > 0)
        assertEquals("Parallel parking", stopped.comment)
        assertEquals(0L, prefs.ongoingRideId)
        assertEquals(activity.getString(R.string.ride_saved), ShadowToast.getTextOfLatestToast())
        assertTrue(notifications.allNotifications.isEmpty())
        assertNull(alarms.nextScheduledAlarm)
        Tracker.waitUntil { SugarRecord.findById(Ride::class.java, ride.id).synced }
        assertEquals("Parallel parking", stub.lessons.single().comment)
        assertNotNull(stub.lessons.single().endTime)
    }

    @Test
    fun startedRideResumesAfterReopening() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        first.get().fill("Petras Petraitis", "S-17", "30")
        first.get().findViewById<Button>(R.id.start).performClick()
        Tracker.waitUntil { SugarRecord.first(Ride::class.java).apiId != 0 }
        // The first activity is torn down so that the ride can be reached only through stored
        // state.
        first.pause().stop().destroy()
        // The start is moved back 65 minutes, so the elapsed timer reads 01:05 plus seconds.
        SugarRecord.first(Ride::class.java).apply { startTime = Date(System.currentTimeMillis() - 65 * 60 * 1000); save() }

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The activity is opened with the intent that LoginActivity starts, as on a relaunch while
        // logged in.
        val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        assertEquals("Petras Petraitis", activity.text(R.id.instructor_name))
        assertFalse(activity.findViewById<View>(R.id.contract).isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.stop).visibility)
        assertTrue(activity.text(R.id.time).startsWith("01:05:"))
    }

    @Test
    fun scannedContractFillsTheForm() {
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        // The code lacking the T and H lines leaves the scanner open; the complete code finishes
        // it with a result.
        scanner.handleResult(Result("FN: Petras Petraitis\nS: S-17\nK: M", null, null, BarcodeFormat.QR_CODE))
        assertFalse(scanner.isFinishing)
        scanner.handleResult(Result("FN: Petras Petraitis\nS: S-17\nT: VE\nH: 30\nK: M", null, null, BarcodeFormat.QR_CODE))
        assertTrue(scanner.isFinishing)

        // Camera permission is granted so that the scan button goes straight to the scanner.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.scan).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScannerActivity::class.java.name, request.intent.component!!.className)
        // The scanner's result code and intent are delivered to the ride screen as the answer to
        // its request.
        shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals(listOf("Petras Petraitis", "S-17", "30"), listOf(R.id.instructor_name, R.id.contract, R.id.contract_hours).map { activity.text(it) })
        // The category stays at position 0, and the type moves to position 2.
        assertEquals(0, activity.findViewById<Spinner>(R.id.category).selectedItemPosition)
        assertEquals(2, activity.findViewById<Spinner>(R.id.type).selectedItemPosition)
    }

    @Test
    fun alarmPostsRideTimeOver() {
        // Starting the service puts it in the foreground with a notification titled with
        // ride_time_over.
        val service = Robolectric.buildService(NotificationAlarmService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(context.getString(R.string.ride_time_over), shadowOf(notification).contentTitle)
    }
}
