/*
 * Tests the history screen of MainActivity against lessons placed in the Tracker stub and rides
 * stored locally. lesson adds a server lesson lasting 90 minutes, and day builds a date relative
 * to now. openHistory opens the screen from the drawer and waits until the loading view is hidden.
 * rows binds every adapter position into a fresh holder and reads its text fields plus whether the
 * sync icon shows, and summary collects the total views. The tests cover merging server and local
 * rides, keeping rides that arrive after leaving, the empty state, the other intervals, and the
 * icon colours.
 */
package lt.evvonor.instructor.fragment

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.orm.SugarRecord
import lt.evvonor.instructor.R
import lt.evvonor.instructor.SharedPrefs
import lt.evvonor.instructor.Tracker
import lt.evvonor.instructor.activity.MainActivity
import lt.evvonor.instructor.api.sync.ApiSync
import lt.evvonor.instructor.data.Car
import lt.evvonor.instructor.data.Ride
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.TrackerStub
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HistoryFragmentTest {
    private val context = RuntimeEnvironment.getApplication()
    private val stub = Tracker.fresh()
    /**
     * Formats the start_time and end_time form values that are put into the stub's lessons.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    @Before
    fun account() {
        SharedPrefs(context).apply { email = "jonas@school.lt"; password = "ride2024" }
        Car("KLM 123", "356938035643809", true).save()
    }

    /**
     * The steps run in order: go back monthsAgo months, optionally pin the day of the month, step
     * back daysAgo days, then set the hour with zero minutes and seconds. For example,
     * day(dayOfMonth = 15, monthsAgo = 1) is the 15th of last month at 10:00.
     */
    private fun day(daysAgo: Int = 0, hour: Int = 10, dayOfMonth: Int = 0, monthsAgo: Int = 0): Date = Calendar.getInstance().run {
        add(Calendar.MONTH, -monthsAgo)
        if (dayOfMonth > 0) set(Calendar.DAY_OF_MONTH, dayOfMonth)
        add(Calendar.DAY_OF_MONTH, -daysAgo)
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
        time
    }

    /**
     * Ids count up from 1 by list size; end_time is the start plus 90 * 60 * 1000 = 5,400,000 ms,
     * and distance is set after the lesson is built.
     */
    private fun lesson(student: String, start: Date, distance: String, hours: Int = 2) = TrackerStub.Lesson(stub.lessons.size + 1, "jonas@school.lt",
            mapOf("student_name" to student, "student_agreement" to "S-$student", "student_hours" to "30", "student_category" to "B",
                "student_type" to "lesson", "academic_hours" to "$hours", "car_tracker_imei" to "356938035643809",
                "start_time" to format.format(start), "end_time" to format.format(Date(start.time + 90 * 60 * 1000)))
    ).also { it.distance = distance; stub.lessons.add(it) }

    private fun openHistory(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_history, 0)
        Tracker.waitUntil { activity.findViewById<View>(R.id.loading)?.visibility == View.GONE }
        return activity
    }

    private fun MainActivity.rows(): List<List<Any>> {
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(list, 0)
            @Suppress("UNCHECKED_CAST")
            (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, position)
            // Each row holds seven texts, followed by a boolean at index 7 that is true when the
            // sync icon is visible.
            listOf(R.id.start_time, R.id.end_time, R.id.student_name, R.id.contract, R.id.car_name, R.id.hours, R.id.distance)
                .map { holder.itemView.findViewById<TextView>(it).text.toString() } + (holder.itemView.findViewById<View>(R.id.sync).visibility == View.VISIBLE)
        }
    }

    private fun MainActivity.summary() = findViewById<View>(R.id.rides_summary).let { summary ->
        listOf(R.id.start_time, R.id.end_time, R.id.distance, R.id.total_hours).map { summary.findViewById<TextView>(it) }
    }

    @Test
    fun todayMergesServerAndLocalRides() {
        lesson("Ona", day(hour = 8), "12.5")
        val known = lesson("Petras", day(hour = 12), "n/a", hours = 3)
        // This local copy of Petras' lesson is matched by apiId; its row shows the server's name
        // rather than "Old name".
        Ride("Old name", endTime = day(hour = 13), apiId = known.id, synced = true).save()
        // A synced ride whose apiId 77 has no server lesson does not appear among the rows.
        Ride("Gone", startTime = day(hour = 14), endTime = day(hour = 15), apiId = 77, synced = true).save()
        // This unsynced local ride is mid-sync; it appears with the sync icon and an empty
        // distance, and its blank car name shows as KLM 123.
        Ride("Local", "S-9", 20, "B", "lesson", 1, "356938035643809", "", day(hour = 16), day(hour = 17), syncStartedAt = Date()).save()

        val activity = openHistory()
        val dates = { date: Date -> SimpleDateFormat("yyyy-MM-dd\nHH:mm").format(date) }
        // Rows are ordered newest start first; 5,400,000 ms is the 90-minute lesson length.
        assertEquals(listOf(
            listOf(dates(day(hour = 16)), dates(day(hour = 17)), "Local", "S-9", "KLM 123", "1", "", true),
            listOf(dates(day(hour = 12)), dates(Date(day(hour = 12).time + 5400000)), "Petras", "S-Petras", "KLM 123", "3", "n/a km", false),
            listOf(dates(day(hour = 8)), dates(Date(day(hour = 8).time + 5400000)), "Ona", "S-Ona", "KLM 123", "2", "12.5 km", false)),
            activity.rows())
        // The summary spans the earliest start, 08:00, to the latest end, 17:00. The distance
        // total is 12.5 km because "n/a" and the empty value add nothing, and the hours add up as
        // 1 + 3 + 2 = 6.
        assertEquals(listOf(dates(day(hour = 8)), dates(day(hour = 17)), "12.5 km", "6 ac. h."),
            activity.summary().map { it.text.toString() })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.no_data).visibility)

        SugarRecord.first(Ride::class.java).apply { syncStartedAt = Date(0); save() }
        ApiSync.sync(context)
        // Waits until the top row, the local ride, has hidden its sync icon after the sync.
        Tracker.waitUntil { activity.rows()[0][7] == false }
    }

    @Test
    fun ridesAnsweredAfterLeavingAreStillKept() {
        lesson("Yesterday", day(daysAgo = 1), "")
        val activity = openHistory()
        // The interval switch and the move to the ride screen both happen while this test holds
        // the stub's monitor.
        synchronized(stub) {
            activity.findViewById<Spinner>(R.id.interval).setSelection(1)
            shadowOf(Looper.getMainLooper()).idle()
            activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_ride, 0)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Yesterday's lesson still ends up saved as a Ride although the history screen was left.
        Tracker.waitUntil { SugarRecord.count<Ride>(Ride::class.java) == 1L }
    }

    @Test
    fun emptyIntervalShowsNoData() {
        val activity = openHistory()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_data).visibility)
        // Every summary view is hidden, so distinct collapses the visibilities to a single GONE.
        assertEquals(listOf(View.GONE), activity.summary().map { it.visibility }.distinct())
    }

    @Test
    fun otherIntervalsShowTheirDays() {
        lesson("Today", day(), "")
        lesson("Yesterday", day(daysAgo = 1), "")
        // The 15th of last month stays in the previous month whatever today is.
        lesson("LastMonth", day(dayOfMonth = 15, monthsAgo = 1), "")
        val month = { date: Date -> Calendar.getInstance().apply { time = date }.get(Calendar.MONTH) }
        // Whether yesterday falls in this month decides which interval lists it.
        val yesterdayThisMonth = month(day(daysAgo = 1)) == month(day())
        val activity = openHistory()
        // Spinner position 1 lists yesterday, 2 this month and 3 last month; on the first day of a
        // month, yesterday moves from 2 to 3.
        val expected = mapOf(1 to listOf("Yesterday"),
            2 to (if (yesterdayThisMonth) listOf("Today", "Yesterday") else listOf("Today")),
            3 to (if (yesterdayThisMonth) listOf("LastMonth") else listOf("Yesterday", "LastMonth")))
        for ((position, students) in expected) {
            activity.findViewById<Spinner>(R.id.interval).setSelection(position)
            Tracker.waitUntil { activity.rows().map { it[2] } == students }
        }
    }

    /**
     * Native graphics mode makes Robolectric rasterise the drawables, so the pixel reads reflect
     * real colours.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun placeholderIconsShowInTheirOwnColours() {
        // Each drawable is drawn into a 24x24 bitmap, and its centre pixel is read.
        val colours = listOf(R.drawable.ic_sync, R.drawable.ic_route, R.drawable.ic_notification).map { id ->
            Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888).also { bitmap ->
                context.getDrawable(id)!!.apply { setBounds(0, 0, 24, 24) }.draw(Canvas(bitmap))
            }.getPixel(12, 12)
        }
        // The centre pixels are fully opaque, and all three differ from one another.
        assertEquals(listOf(255), colours.map { Color.alpha(it) }.distinct())
        assertEquals(3, colours.distinct().size)
    }
}
