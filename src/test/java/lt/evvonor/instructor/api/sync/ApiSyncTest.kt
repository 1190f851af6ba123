/*
 * Tests ApiSync against the Tracker stub, with a stored account and two cars, the second of them
 * marked default. The ride helper saves a complete ride that started two hours ago; only its end
 * time and server id vary. Tests call sync or syncNowOrWaitForInternet. They then poll with
 * Tracker.waitUntil until the local rows or prefs reflect the reply, and finally inspect what the
 * stub received.
 */
package lt.evvonor.instructor.api.sync

import android.content.Intent
import android.net.ConnectivityManager
import com.orm.SugarRecord
import lt.evvonor.instructor.SharedPrefs
import lt.evvonor.instructor.Tracker
import lt.evvonor.instructor.data.Car
import lt.evvonor.instructor.data.Ride
import lt.evvonor.instructor.service.NetworkStateService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class ApiSyncTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so every test starts with the stub's lessons and
     * instructors emptied.
     */
    private val stub = Tracker.fresh()
    /**
     * Two hours before now: 2 * 60 * 60 * 1000 = 7,200,000 ms.
     */
    private val start = Date(System.currentTimeMillis() - 2 * 60 * 60 * 1000)

    @Before
    fun account() {
        SharedPrefs(context).apply { email = "jonas@school.lt"; password = "ride2024" }
        Car("KLM 123", "356938035643809").save()
        Car("ABC 987", "356938035643817", true).save()
    }

    private fun ride(endTime: Date, apiId: Int = 0) =
        Ride("Petras Petraitis", "S-17", 30, "B", "lesson", 2, "356938035643809", "KLM 123", start, endTime, apiId, comment = "Parking")
            .apply { save() }

    @Test
    fun offlineChangesAreSentWhenTheNetworkIsBack() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val online = connectivity.activeNetworkInfo
        // Clearing the active network info makes the device look offline; the original info is
        // kept so it can be restored later.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        ride(Date())
        SharedPrefs(context).apply { instructorName = "Jonas Petraitis"; settingsSyncFlag = SharedPrefs.SettingsSyncFlag.NEEDS_SYNCING }

        ApiSync.syncNowOrWaitForInternet(context)
        assertTrue(ApiSync.needsSyncing(context))
        // While offline, the sync is deferred and NetworkStateService is started instead.
        assertEquals(NetworkStateService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
        val service = Robolectric.buildService(NetworkStateService::class.java).create().get()
        // This broadcast is sent while still offline; waitUntil { true } idles the looper once so
        // the receiver runs, and the service must keep running.
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Tracker.waitUntil { true }
        assertFalse(shadowOf(service).isStoppedBySelf)

        shadowOf(connectivity).setActiveNetworkInfo(online)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Once online, the next broadcast sends both the ride and the settings, and the wait ends
        // when both are marked synced.
        Tracker.waitUntil { SugarRecord.first(Ride::class.java).synced && SharedPrefs(context).settingsSyncFlag == SharedPrefs.SettingsSyncFlag.SYNCED }
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(listOf("Parking"), stub.lessons.map { it.comment })
        assertTrue(stub.lessons[0].endTime != null)
        // The settings upload carries the instructor name and the IMEI of the default car.
        assertEquals("Jonas Petraitis" to "356938035643817", stub.instructors[0].let { it.name to it.mainTrackerImei })
        assertFalse(ApiSync.needsSyncing(context))
    }

    @Test
    fun rideStartedOnlineIsStoppedUnderItsLessonId() {
        // A Date(0) end marks a ride still running, so the first sync creates the lesson without
        // an end time.
        val ride = ride(Date(0))
        ApiSync.sync(context)
        Tracker.waitUntil { SugarRecord.findById(Ride::class.java, ride.id).apiId != 0 }
        assertEquals(listOf(null), stub.lessons.map { it.endTime })

        val started = SugarRecord.findById(Ride::class.java, ride.id)
        started.endTime = Date()
        started.save()
        ApiSync.sync(context)
        Tracker.waitUntil { SugarRecord.findById(Ride::class.java, ride.id).synced }
        // Stopping sends an update under the same lesson id, so the stub still holds a single
        // lesson.
        assertEquals(started.apiId, stub.lessons.single().id)
        assertTrue(stub.lessons.single().endTime != null)
    }

    @Test
    fun settingsSyncFinishesWithoutADefaultCar() {
        // With no cars at all, the settings sync must still reach SYNCED.
        SugarRecord.deleteAll(Car::class.java)
        SharedPrefs(context).settingsSyncFlag = SharedPrefs.SettingsSyncFlag.NEEDS_SYNCING
        ApiSync.sync(context)
        Tracker.waitUntil { SharedPrefs(context).settingsSyncFlag == SharedPrefs.SettingsSyncFlag.SYNCED }
    }

    @Test
    fun rejectedRideStaysUnsyncedAndUnlocked() {
        // apiId 99 names a lesson the stub lacks, so the update is refused and the server's
        // message is shown as a toast.
        val ride = ride(Date(), apiId = 99)
        ApiSync.sync(context)
        Tracker.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Lesson 99 not found", ShadowToast.getTextOfLatestToast())
        val stored = SugarRecord.findById(Ride::class.java, ride.id)
        assertFalse(stored.synced)
        // syncStartedAt is back at 0, which leaves the ride free for a later attempt.
        assertEquals(0L, stored.syncStartedAt.time)
        assertTrue(ApiSync.needsSyncing(context))
    }
}
