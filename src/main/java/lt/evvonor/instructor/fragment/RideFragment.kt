/*
 * Runs a single ride at a time: the form's inputs become a `Ride` saved through SugarRecord, its
 * id is kept in `SharedPrefs` as the ongoing ride, and the form is locked while a per-second timer
 * shows the elapsed time. Starting also posts an ongoing notification and, for most ride types, a
 * repeating alarm that fires once the expected duration has passed. Stopping reloads the record,
 * writes the end time and comment, clears the stored id, syncs, and cancels the notifications,
 * service and alarm. A nonzero stored id makes `onViewCreated` restore that ride into the form and
 * resume the timer, so the ride survives the view being rebuilt.
 */
package lt.evvonor.instructor.fragment

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.orm.SugarRecord
import java.util.Date
import java.util.concurrent.TimeUnit
import lt.evvonor.instructor.R
import lt.evvonor.instructor.SharedPrefs
import lt.evvonor.instructor.activity.MainActivity
import lt.evvonor.instructor.activity.ScannerActivity
import lt.evvonor.instructor.api.sync.ApiSync
import lt.evvonor.instructor.data.Car
import lt.evvonor.instructor.data.Ride
import lt.evvonor.instructor.extension.selectCarByImei
import lt.evvonor.instructor.extension.selectDefaultCar
import lt.evvonor.instructor.extension.setCarEntriesFromDb
import lt.evvonor.instructor.extension.ToastKt.toast
import lt.evvonor.instructor.service.NotificationAlarmService

class RideFragment : Fragment() {

    /**
     * Set either by `saveRideInDb` or by the restore in `onViewCreated`; the timer, the stop
     * button and `showNotification` read it, so they must not run before one of those has assigned
     * it.
     */
    private lateinit var ride: Ride
    private lateinit var sharedPrefs: SharedPrefs
    /**
     * The no-argument constructor binds to the looper of the thread that builds the fragment,
     * which is where the timer ticks are run.
     */
    private val handler: Handler = Handler()
    /**
     * Elapsed time is counted from the ride's stored start, not from when the timer began, so a
     * restored ride shows its true duration. Example: 3725 s gives 62 total minutes, 5 seconds, 2
     * minutes and 1 hour, shown as 1:02:05 in the `R.string.time` format. Each run reposts itself
     * after 1000 ms until `removeCallbacks` is called.
     */
    private val timer = object : Runnable {
        override fun run() {
            val timeSeconds = (System.currentTimeMillis() - ride.startTime.time) / 1000
            val timeMinutes = timeSeconds / 60
            val seconds = timeSeconds % 60
            val minutes = timeMinutes % 60
            val hours = timeMinutes / 60
            requireView().findViewById<TextView>(R.id.time).text = String.format(resources.getString(R.string.time), hours, minutes, seconds)
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ride, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Pending ticks must be removed here because each tick calls `requireView()`, which throws
        // once the view is gone.
        handler.removeCallbacks(timer)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as AppCompatActivity).supportActionBar?.setTitle(R.string.ride)

        sharedPrefs = SharedPrefs(context!!)

        // Resets the form to defaults first; the restore below then overwrites the fields for an
        // ongoing ride.
        cleanAllInputs()

        // The car spinner is filled before a default is chosen and before `fillRideInputs` selects
        // the ride's car by IMEI.
        requireView().findViewById<Spinner>(R.id.car).setCarEntriesFromDb()
        requireView().findViewById<Spinner>(R.id.car).selectDefaultCar()

        val ongoingRideId = sharedPrefs.getOngoingRideId()
        // A stored id of 0 means no ride is in progress; `startRide` stores the new id and the
        // stop button resets it to 0.
        if (ongoingRideId != 0L) {
            ride = SugarRecord.findById(Ride::class.java, ongoingRideId)
            fillRideContractInputs(ride)
            fillRideInputs(ride)

            // Called directly so the label updates at once; the call also schedules the next tick.
            timer.run()
            setInputsEnabled(false)
            requireView().findViewById<Button>(R.id.stop).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.start).visibility = View.INVISIBLE
        }

        requireView().findViewById<MaterialButton>(R.id.scan).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // Without the camera permission the scanner is launched later from
                // `onRequestPermissionsResult`, after the user grants it; otherwise it opens at
                // once.
                val checkCameraPermission = ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA)
                if (checkCameraPermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
                }
                else {
                    startActivityForResult(Intent(activity, ScannerActivity::class.java), 1)
                }
            }
        })

        requireView().findViewById<MaterialButton>(R.id.start).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // The name, contract and contract-hours checks are skipped when the type spinner
                // is at position 4, 5 or 9. Otherwise the first empty field gets a toast and
                // focus, and the ride is not started.
                if (requireView().findViewById<Spinner>(R.id.type).selectedItemPosition != 4 && requireView().findViewById<Spinner>(R.id.type).selectedItemPosition != 5 && requireView().findViewById<Spinner>(R.id.type).selectedItemPosition != 9) {
                    if (requireView().findViewById<EditText>(R.id.instructor_name).text.isEmpty()) {
                        toast(this@RideFragment, R.string.insert_name_surname)
                        requireView().findViewById<EditText>(R.id.instructor_name).requestFocus()
                        return
                    }
                    if (requireView().findViewById<EditText>(R.id.contract).text.isEmpty()) {
                        toast(this@RideFragment, R.string.insert_contract)
                        requireView().findViewById<EditText>(R.id.contract).requestFocus()
                        return
                    }
                    if (requireView().findViewById<EditText>(R.id.contract_hours).text.isEmpty()) {
                        toast(this@RideFragment, R.string.insert_academic_hours)
                        requireView().findViewById<EditText>(R.id.contract_hours).requestFocus()
                        return
                    }
                }

                startRide()
            }
        })

        requireView().findViewById<MaterialButton>(R.id.stop).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // The record is re-read by id, the end timestamp is set on its existing `endTime`
                // Date, and the comment is taken from the field, which is the only input left
                // editable during a ride.
                ride = SugarRecord.findById(Ride::class.java, ride.id)
                ride.endTime.time = System.currentTimeMillis()
                ride.comment = requireView().findViewById<EditText>(R.id.comment).text.toString()
                ride.save()

                // Clearing the id before the UI reset means a rebuilt view will not restore this
                // finished ride.
                sharedPrefs.setOngoingRideId(0)
                handler.removeCallbacks(timer)
                setInputsEnabled(true)
                requireView().findViewById<Button>(R.id.stop).visibility = View.INVISIBLE
                requireView().findViewById<Button>(R.id.start).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.time).text = String.format(resources.getString(R.string.time), 0, 0, 0)
                // The ride is synced after `save()`, so the upload sees the end time and comment.
                ApiSync.syncNowOrWaitForInternet(context!!)
                toast(this@RideFragment, R.string.ride_saved)
                cleanAllInputs()

                // `cancelAll` removes the ongoing notification from `showNotification` along with
                // any other notification of the app. The alarm is cancelled through an equal
                // `PendingIntent` built by `getPendingIntent`, so it matches the one that was
                // scheduled.
                NotificationManagerCompat.from(context!!).cancelAll()
                val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                context?.stopService(Intent(context, NotificationAlarmService::class.java))
                alarmManager.cancel(getPendingIntent())
            }
        })
    }

    /**
     * The request code is not checked; a grant in the first result always opens the scanner.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(Intent(activity, ScannerActivity::class.java), 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A missing intent or extra (for example a cancelled scan) leaves the form unchanged. Only
        // the contract fields are filled, not hours, car or comment. This local `ride` shadows the
        // field.
        val ride = data?.getSerializableExtra("rides") as Ride?
        if (ride != null) {
            fillRideContractInputs(ride)
        }
    }

    /**
     * Spinners go back to fixed default positions and the text fields are emptied; the car spinner
     * is left as it is.
     */
    private fun cleanAllInputs() {
        requireView().findViewById<Spinner>(R.id.category).setSelection(4)
        requireView().findViewById<Spinner>(R.id.type).setSelection(0)
        requireView().findViewById<Spinner>(R.id.ride_hours).setSelection(2)
        requireView().findViewById<TextInputEditText>(R.id.instructor_name).setText("")
        requireView().findViewById<TextInputEditText>(R.id.contract).setText("")
        requireView().findViewById<TextInputEditText>(R.id.contract_hours).setText("")
        requireView().findViewById<TextInputEditText>(R.id.comment).setText("")
    }

    /**
     * Channels exist only from API 26. Calling this again with the same id does not create a
     * second channel.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, context?.getString(R.string.notification_channel_name), importance)
            channel.description = context?.getString(R.string.notification_channel_description)
            channel.enableVibration(false)
            val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun fillRideContractInputs(ride: Ride) {
        requireView().findViewById<TextInputEditText>(R.id.instructor_name).setText(ride.studentName)
        requireView().findViewById<TextInputEditText>(R.id.contract).setText(ride.contract)
        requireView().findViewById<TextInputEditText>(R.id.contract_hours).setText(ride.contractHours.toString())
        // When a code is found in neither category list, -1 is passed to the spinner.
        requireView().findViewById<Spinner>(R.id.category).setSelection(findCategorySelectionIndexByCategoryCode(ride.category))
        requireView().findViewById<Spinner>(R.id.type).setSelection(findTypeSelectionIndexByTypeCode(ride.type))
    }

    private fun fillRideInputs(ride: Ride) {
        // The hours value is used directly as the spinner position, while `saveRideInDb` parses it
        // from the item text. A ride therefore restores correctly only when the item at position n
        // reads n.
        requireView().findViewById<Spinner>(R.id.ride_hours).setSelection(ride.hours)
        requireView().findViewById<Spinner>(R.id.car).selectCarByImei(ride.carTrackerImei)
        requireView().findViewById<TextInputEditText>(R.id.comment).setText(ride.comment)
    }

    /**
     * Returns the index of the first current category whose code equals the given one, otherwise
     * the index within `old_categories`, otherwise -1. An index from the old list is applied to
     * the same category spinner.
     */
    private fun findCategorySelectionIndexByCategoryCode(categoryCode: String): Int {
        val categories = context!!.resources.getStringArray(R.array.categories)

        //Fall back to old categories to find the index for older fetched rides
        for (category in categories) {
            if (Ride.toCategoryCode(category) == categoryCode) {
                return categories.indexOf(category)
            }
        }
        val oldCategories = context!!.resources.getStringArray(R.array.old_categories)
        for (category in oldCategories) {
            if (Ride.toCategoryCode(category) == categoryCode) {
                return oldCategories.indexOf(category)
            }
        }
        return -1
    }

    /**
     * Same lookup as for categories, but by exact string in `type_codes` and then in
     * `old_type_codes`; -1 if the code is in neither.
     */
    private fun findTypeSelectionIndexByTypeCode(typeCode: String): Int {
        val typeCodes = context?.resources?.getStringArray(R.array.type_codes)!!
        var indexOf = typeCodes.indexOf(typeCode)
        if (indexOf == -1) {
            val oldTypeCodes = context?.resources?.getStringArray(R.array.old_type_codes)!!
            indexOf = oldTypeCodes.indexOf(typeCode)
        }
        return indexOf
    }

    private fun getExpectedRideEndTime(): Long {
        // Each ride hour counts as 45 minutes, measured from now rather than from
        // `ride.startTime`. Example: hours = 2 gives 90 minutes after the call.
        return System.currentTimeMillis() + TimeUnit.MINUTES.toMillis((ride.hours * 45).toLong())
    }

    /**
     * Scheduling and cancelling both build the intent here with request code 0 and no flags, so
     * the two `PendingIntent`s match. From API 26 it targets a foreground service.
     */
    private fun getPendingIntent(): PendingIntent {
        val intent = Intent(context, NotificationAlarmService::class.java)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(context, 0, intent, 0)
        } else {
            PendingIntent.getService(context, 0, intent, 0)
        }
    }

    private fun saveRideInDb() {
        val studentName = requireView().findViewById<EditText>(R.id.instructor_name).text.toString()
        val contract = requireView().findViewById<EditText>(R.id.contract).text.toString()
        // Empty contract hours become 0; text that is not an integer makes `parseInt` throw.
        val contractHours = if (requireView().findViewById<EditText>(R.id.contract_hours).text.isNotEmpty()) Integer.parseInt(requireView().findViewById<EditText>(R.id.contract_hours).text.toString()) else 0
        val categoryCode = Ride.toCategoryCode(requireView().findViewById<Spinner>(R.id.category).selectedItem.toString())
        // The type code is looked up by spinner position in `type_codes`, so the spinner's entries
        // must line up with that array.
        val typeCode = context?.resources?.getStringArray(R.array.type_codes)?.get(requireView().findViewById<Spinner>(R.id.type).selectedItemPosition) ?: ""
        val hours = Integer.parseInt(requireView().findViewById<Spinner>(R.id.ride_hours).selectedItem.toString())
        // The car spinner's selected item must be a `Car`; with no selection the cast fails.
        val imei = (requireView().findViewById<Spinner>(R.id.car).selectedItem as Car).imei
        val carName = (requireView().findViewById<Spinner>(R.id.car).selectedItem as Car).name
        val comment = requireView().findViewById<EditText>(R.id.comment).text.toString()
        val startTime = Date()
        ride = Ride(
            studentName,
            contract,
            contractHours,
            categoryCode,
            typeCode,
            hours,
            imei,
            carName,
            startTime,
            comment = comment
        )
        // `save()` gives the record its id, which `startRide` stores as the ongoing ride right
        // after.
        ride.save()
    }

    private fun scheduleFinishedRideAlarm() {
        val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP can wake the device. The first alarm fires at the expected end time, then
        // once a minute until the stop button cancels it.
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            getExpectedRideEndTime(),
            TimeUnit.MINUTES.toMillis(1),
            getPendingIntent()
        )
    }

    private fun setInputsEnabled(enabled: Boolean) {
        requireView().findViewById<Button>(R.id.scan).isEnabled = enabled
        requireView().findViewById<EditText>(R.id.instructor_name).isEnabled = enabled
        requireView().findViewById<EditText>(R.id.contract).isEnabled = enabled
        requireView().findViewById<EditText>(R.id.contract_hours).isEnabled = enabled
        requireView().findViewById<Spinner>(R.id.category).isEnabled = enabled
        requireView().findViewById<Spinner>(R.id.type).isEnabled = enabled
        requireView().findViewById<Spinner>(R.id.ride_hours).isEnabled = enabled
        requireView().findViewById<Spinner>(R.id.car).isEnabled = enabled
        // The comment field works the other way round: it is editable only while a ride runs, so
        // it can be filled before stopping.
        requireView().findViewById<EditText>(R.id.comment).isEnabled = !enabled
    }

    private fun showNotification() {
        createNotificationChannel()
        val builder = NotificationCompat.Builder(context!!, NOTIFICATION_CHANNEL_ID)
        builder.setSmallIcon(R.drawable.ic_notification)
        builder.setContentTitle(context?.getString(R.string.ride_in_progress))
        builder.setOngoing(true) // Make notification non-dismissible
        builder.color = ContextCompat.getColor(context!!, R.color.colorAccent)
        builder.setShowWhen(true)
        // The shown time is the ride's start, so `ride` must already be set.
        builder.setWhen(ride.startTime.time)
        builder.setContentIntent(PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
        builder.priority = NotificationCompat.PRIORITY_DEFAULT
        builder.setAutoCancel(true)
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setCategory(NotificationCompat.CATEGORY_STATUS)
        val notification = builder.build()
        val notificationManager = NotificationManagerCompat.from(context!!)
        // The fixed id 1 means a new ride replaces the previous notification rather than adding
        // another.
        notificationManager.notify(1, notification)
    }

    private fun startRide() {
        // The save must come first, because `ride.id` is only assigned by `save()` and is stored
        // next.
        saveRideInDb()
        sharedPrefs.setOngoingRideId(ride.id)

        //Sync the new ride record
        ApiSync.syncNowOrWaitForInternet(context!!)

        //Start timer
        setInputsEnabled(false)
        timer.run()
        requireView().findViewById<Button>(R.id.stop).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.start).visibility = View.INVISIBLE
        showNotification()

        // Only positions 4 and 5 skip the alarm; position 9, which also skips validation, still
        // gets one.
        if (
            requireView().findViewById<Spinner>(R.id.type).selectedItemPosition != 4 &&
            requireView().findViewById<Spinner>(R.id.type).selectedItemPosition != 5) {
            scheduleFinishedRideAlarm()
        }
    }

    companion object {
        /**
         * Used both when creating the channel and when building the notification, so the two must
         * stay equal.
         */
        private const val NOTIFICATION_CHANNEL_ID = "1"
    }
}
