package lt.evvonor.instructor

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubs.TrackerStub
import java.io.File

/** The tracker stand-in of stubs/, started once; Api reads its address from the setting. */
object Tracker {
    val stub = TrackerStub(File("stubs/tracker.json")).also { System.setProperty("instructor.api.url", it.url) }

    fun fresh() = stub.apply { reset() }

    /** Runs the main looper, where Retrofit delivers its callbacks, until the condition holds. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
