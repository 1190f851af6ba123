/*
 * Shows the rides that start within a period picked in a spinner, as a list plus a summary of
 * earliest start, latest end, total distance and total hours. Each selection first shows the rides
 * stored in the database. When a network is available, it then asks the API for that period's
 * history, replaces the synced local rides in the period with the answer and shows the database
 * again. A local broadcast sent when a ride is synced also reloads the list from the database. The
 * receiver is registered when the view is created and removed when it is destroyed, so each view
 * holds one registration.
 */
package lt.evvonor.instructor.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.orm.query.Condition
import com.orm.query.Select
import java.util.Calendar
import java.util.Date
import lt.evvonor.instructor.R
import lt.evvonor.instructor.api.Api
import lt.evvonor.instructor.api.callback.ResponseCallback
import lt.evvonor.instructor.api.sync.ApiSync
import lt.evvonor.instructor.data.Ride
import lt.evvonor.instructor.recycleradapter.HistoryAdapter
import lt.evvonor.instructor.util.NetworkUtil
import retrofit2.Response

/**
 * Acts as the listener of the interval spinner, so each selection reloads the history.
 */
class HistoryFragment: Fragment(), AdapterView.OnItemSelectedListener {
    /**
     * Created empty in onViewCreated; its rides list is what showNoDataIfNeeded checks.
     */
    private lateinit var recyclerAdapter: HistoryAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(lt.evvonor.instructor.R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ApiSync.syncNowOrWaitForInternet(requireContext())

        (requireActivity() as AppCompatActivity).supportActionBar?.setTitle(lt.evvonor.instructor.R.string.history)

        ViewCompat.setElevation(requireView().findViewById<ConstraintLayout>(lt.evvonor.instructor.R.id.rides_summary), resources.getDimension(lt.evvonor.instructor.R.dimen.history_header_shadow))

        // Starts with no rides; showDbRides swaps in the database rows later.
        recyclerAdapter = HistoryAdapter(listOf())

        val layoutManager = LinearLayoutManager(context)

        val recyclerView = requireView().findViewById<RecyclerView>(lt.evvonor.instructor.R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = this.recyclerAdapter
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, layoutManager.orientation))

        val intervalSpinner = requireView().findViewById<Spinner>(lt.evvonor.instructor.R.id.interval)
        intervalSpinner.onItemSelectedListener = this

        // A ride synced while this view exists triggers a reload from the database only, with no
        // new API call.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(rideSyncedReceiver, IntentFilter("lt.evvonor.instructor.RIDE_SYNCED"))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onViewCreated; without it, a receiver would stay
        // registered and touch a destroyed view.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(rideSyncedReceiver)
    }

    private val rideSyncedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            showDbRides()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        showRideHistory()
    }

    /**
     * Stored rides appear at once and the API answer, if any, refreshes them later. When offline,
     * the empty-state message is shown right away.
     */
    private fun showRideHistory() {
        showDbRides()

        if (NetworkUtil.isNetworkAvailable(requireContext())) {
            callApiForHistory()
        } else {
            showNoDataIfNeeded()
        }
    }

    private fun callApiForHistory() {
        // Stays visible until the API call succeeds or fails; both callbacks hide it again.
        requireView().findViewById<ProgressBar>(lt.evvonor.instructor.R.id.loading).visibility = View.VISIBLE

        Api.runAuthorized(requireContext(), { token ->
            // The login may answer after the screen was left.
            if (view == null) return@runAuthorized
            // Read once and reused by both the delete and the save, so they act on the same period
            // even if the spinner changes before the answer arrives.
            val interval = getSelectedHistoryInterval()
            Api.historyApi.getHistory(token, interval.first, interval.second).enqueue(object : ResponseCallback<List<Ride>>() {
                override fun onSuccess(result: List<Ride>) {
                    // Deleting first drops synced rides that the server no longer returns for the
                    // period, while rides not yet synced stay. The answer then rewrites or adds
                    // rows.
                    deleteSyncedInInterval(interval)
                    saveApiHistory(result)
                    // The rides are kept even when the screen was left before the answer came.
                    if (view == null) return
                    showDbRides()
                    showNoDataIfNeeded()
                    requireView().findViewById<ProgressBar>(lt.evvonor.instructor.R.id.loading).visibility = View.GONE
                }

                override fun onFailure(response: Response<List<Ride>>?) {
                    // No view means the screen was left, so the progress bar and message no longer
                    // exist.
                    if (view == null) return
                    showNoDataIfNeeded()
                    requireView().findViewById<ProgressBar>(lt.evvonor.instructor.R.id.loading).visibility = View.GONE
                }
            })
        })
    }

    private fun showDbRides() {
        // The period is read from the spinner at call time, so a late refresh shows whichever
        // period is selected then.
        val interval = getSelectedHistoryInterval()

        // Both bounds are strict. Rides are sorted newest first, so the summary starts at the last
        // ride's start and ends at the first ride's end.
        val rides = Select.from(Ride::class.java).where(Condition("START_TIME").gt(interval.first.time)).and(Condition("START_TIME").lt(interval.second.time)).orderBy("START_TIME DESC").list()
        recyclerAdapter.rides = rides
        recyclerAdapter.notifyDataSetChanged()

        showRidesSummary(rides)
    }

    private fun makeRidesSummaryInvisible() {
        requireView().findViewById<TextView>(lt.evvonor.instructor.R.id.start_time).visibility = View.GONE
        requireView().findViewById<TextView>(lt.evvonor.instructor.R.id.distance).visibility = View.GONE
        requireView().findViewById<TextView>(lt.evvonor.instructor.R.id.end_time).visibility = View.GONE
        requireView().findViewById<ImageView>(lt.evvonor.instructor.R.id.route_icon).visibility = View.GONE
        requireView().findViewById<TextView>(lt.evvonor.instructor.R.id.total_hours).visibility = View.GONE
    }

    private fun makeRidesSummaryVisible() {
        requireView().findViewById<LinearLayout>(lt.evvonor.instructor.R.id.no_data).visibility = View.GONE
        requireView().findViewById<TextView>(lt.evvonor.instructor.R.id.start_time).visibility = View.VISIBLE
        requireView().findViewById<TextView>(lt.evvonor.instructor.R.id.distance).visibility = View.VISIBLE
        requireView().findViewById<TextView>(lt.evvonor.instructor.R.id.end_time).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(lt.evvonor.instructor.R.id.route_icon).visibility = View.VISIBLE
        requireView().findViewById<TextView>(lt.evvonor.instructor.R.id.total_hours).visibility = View.VISIBLE
    }

    private fun showRidesSummary(rides: List<Ride>) {
        if (rides.isNotEmpty()) {
            makeRidesSummaryVisible()

            requireView().findViewById<TextView>(lt.evvonor.instructor.R.id.start_time).text = HistoryAdapter.formatDate(rides.last().startTime)
            requireView().findViewById<TextView>(lt.evvonor.instructor.R.id.end_time).text = HistoryAdapter.formatDate(rides.first().endTime)

            var totalDistance: Double = 0.0
            for (ride in rides) {
                // Distance is stored as text; a value that does not parse as a number adds 0
                // instead of failing.
                totalDistance += ride.distance.toDoubleOrNull() ?: 0.0
            }

            var totalRideTimeInHours = 0

            for (ride in rides) {
                // Hours are whole numbers summed as they are; for example, rides of 2 and 1 hours
                // give 3.
                totalRideTimeInHours += ride.hours
            }

            requireView().findViewById<TextView>(lt.evvonor.instructor.R.id.distance).text = String.format(requireContext().getString(lt.evvonor.instructor.R.string.km_decimal), totalDistance)
            requireView().findViewById<TextView>(lt.evvonor.instructor.R.id.total_hours).text = String.format(requireContext().getString(lt.evvonor.instructor.R.string.academic_hours_number, totalRideTimeInHours))
        } else {
            // The no-data message is not shown here; showNoDataIfNeeded does that after the API
            // answer or when offline.
            makeRidesSummaryInvisible()
        }
    }

    /**
     * Maps the spinner position to a period: 0 is today, 1 yesterday, 2 the current month up to
     * the end of today, and 3 the previous month. Any other position, including no selection,
     * gives an empty instant that the strict query bounds cannot match.
     */
    fun getSelectedHistoryInterval(): Pair<Date, Date> {
        val now = Calendar.getInstance()

        return when (requireView().findViewById<Spinner>(lt.evvonor.instructor.R.id.interval).selectedItemPosition) {
            0 -> {
                // Both calls change now in place, but each returns a new Date, so the start taken
                // first is not moved by the end call.
                Pair(getDateInDayStart(now), getDateInDayEnd(now))
            }
            1 -> {
                val yesterday = Calendar.getInstance()

                yesterday.add(Calendar.DAY_OF_MONTH, -1)

                Pair(getDateInDayStart(yesterday), getDateInDayEnd(yesterday))
            }
            2 -> {
                val monthStart = Calendar.getInstance()

                monthStart.set(Calendar.DAY_OF_MONTH, 1)

                Pair(getDateInDayStart(monthStart), getDateInDayEnd(now))
            }
            3 -> {
                val lastMonthStart = Calendar.getInstance()

                // Example: on 15 March this becomes 1 February, while lastMonthEnd goes from 1
                // March back one day to the last day of February, so month lengths need no table.
                lastMonthStart.add(Calendar.MONTH, -1)
                lastMonthStart.set(Calendar.DAY_OF_MONTH, 1)

                val lastMonthEnd = Calendar.getInstance()

                lastMonthEnd.set(Calendar.DAY_OF_MONTH, 1)
                lastMonthEnd.add(Calendar.DAY_OF_MONTH, -1)

                Pair(getDateInDayStart(lastMonthStart), getDateInDayEnd(lastMonthEnd))
            }
            else -> {
                Pair(Date(), Date())
            }
        }
    }

    /**
     * Changes the given Calendar in place: the day ends at 23:59:59.999.
     */
    private fun getDateInDayEnd(date: Calendar): Date {
        date.set(Calendar.HOUR_OF_DAY, 23)
        date.set(Calendar.MINUTE, 59)
        date.set(Calendar.SECOND, 59)
        date.set(Calendar.MILLISECOND, 999)

        return date.time
    }

    /**
     * The day starts at 00:00:00.000.
     */
    private fun getDateInDayStart(date: Calendar): Date {
        // Like getDateInDayEnd, this changes the given Calendar in place.
        date.set(Calendar.HOUR_OF_DAY, 0)
        date.set(Calendar.MINUTE, 0)
        date.set(Calendar.SECOND, 0)
        date.set(Calendar.MILLISECOND, 0)

        return date.time
    }

    /**
     * Uses the same strict bounds as showDbRides and removes only rows flagged SYNCED, so rides
     * recorded locally and not yet sent survive the refresh.
     */
    fun deleteSyncedInInterval(interval: Pair<Date, Date>) {
        Select.from(Ride::class.java).where(Condition("START_TIME").gt(interval.first.time)).and(Condition("START_TIME").lt(interval.second.time)).and(Condition.prop("SYNCED").eq(1)).list().forEach {
            it.delete()
        }
    }

    /**
     * Matches each API ride to a stored one by API_ID. A match is overwritten field by field and
     * saved, keeping its own row and synced flag. Otherwise the API ride is saved as a new row
     * marked synced, so the next refresh of its period may delete it again.
     */
    fun saveApiHistory(rides: List<Ride>) {
        rides.forEach {
            val localRide: Ride? = Select.from(Ride::class.java).where(Condition.prop("API_ID").eq(it.apiId)).first()

            if (localRide != null) {
                localRide.studentName = it.studentName
                localRide.contract = it.contract
                localRide.contractHours = it.contractHours
                localRide.category = it.category
                localRide.hours = it.hours
                localRide.carTrackerImei = it.carTrackerImei
                localRide.carName = it.carName
                localRide.startTime = it.startTime
                localRide.endTime = it.endTime
                localRide.fuel = it.fuel
                localRide.distance = it.distance

                localRide.save()
            } else {
                it.synced = true
                it.save()
            }
        }
    }

    /**
     * Only ever makes the message visible; makeRidesSummaryVisible is what hides it once rides
     * appear.
     */
    fun showNoDataIfNeeded() {
        if (recyclerAdapter.rides.isEmpty()) {
            requireView().findViewById<LinearLayout>(lt.evvonor.instructor.R.id.no_data).visibility = View.VISIBLE
        }
    }
}
