/*
 * Shows a settings form with the instructor name and a default car, and saves changes for syncing.
 * When the network is up, the form stays hidden behind a progress bar until an authorized settings
 * request finishes; success and failure both end in onSettingsResponse, which fills the form from
 * local data. Offline, the form is filled from local data at once. Save writes the name to
 * SharedPrefs and moves the IS_DEFAULT flag between Car rows. It then marks settings as needing
 * sync and starts ApiSync.
 */
package lt.evvonor.instructor.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.orm.query.Condition
import com.orm.query.Select

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import lt.evvonor.instructor.R
import lt.evvonor.instructor.SharedPrefs
import lt.evvonor.instructor.api.Api
import lt.evvonor.instructor.api.callback.SettingsResponseSavedCallback
import lt.evvonor.instructor.api.data.SettingsResponse
import lt.evvonor.instructor.api.sync.ApiSync
import lt.evvonor.instructor.data.Car
import lt.evvonor.instructor.extension.selectDefaultCar
import lt.evvonor.instructor.extension.setCarEntriesFromDb
import lt.evvonor.instructor.extension.ToastKt.toast
import lt.evvonor.instructor.util.NetworkUtil

import retrofit2.Call

class SettingsFragment : Fragment() {
  /**
   * Assigned in onViewCreated before any other member uses it, because it needs a context.
   */
  private lateinit var sharedPrefs: SharedPrefs

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?
  ): View = inflater.inflate(R.layout.fragment_settings, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    (activity as AppCompatActivity).supportActionBar?.setTitle(R.string.settings)
    sharedPrefs = SharedPrefs(context!!)
    // When online, the form is filled after the server call returns. When offline, it is filled
    // right away from stored data.
    if (NetworkUtil.isNetworkAvailable(context!!)) {
      showLoading()
      callSettingsApi()
    } else {
      loadSettingsInputsFromDb()
    }
    requireView().findViewById<Button>(R.id.save).setOnClickListener {
      // Can be null when no Car row is flagged as default, hence the nullable cast and the ?.
      // calls below.
      val currentDefaultCar = Select.from(Car::class.java)
          .where(Condition.prop("IS_DEFAULT").eq(1)).first() as Car?
      val newDefaultCarImei = (requireView().findViewById<Spinner>(R.id.car).selectedItem as Car).imei
      val instructorName = sharedPrefs.getInstructorName()
      // Only store and sync when the name or the default car actually changed
      if (instructorName != requireView().findViewById<TextInputEditText>(R.id.instructor_name).text.toString() ||
          currentDefaultCar?.imei != newDefaultCarImei) {
        // The flag is set before the sync call, so the change counts as pending whether the sync
        // runs now or waits for internet.
        sharedPrefs.setSettingsSyncFlag(SharedPrefs.SettingsSyncFlag.NEEDS_SYNCING)
        sharedPrefs.setInstructorName(requireView().findViewById<TextInputEditText>(R.id.instructor_name).text.toString())
        // Clear the old default before setting the new one, so that only one row holds IS_DEFAULT
        // = 1. If only the name changed, the same row is cleared and then set again, and it stays
        // the default.
        currentDefaultCar?.isDefault = false
        currentDefaultCar?.save()
        val newDefaultCar = Select.from(Car::class.java)
            .where(Condition.prop("IMEI").eq(newDefaultCarImei)).first() as Car
        newDefaultCar.isDefault = true
        newDefaultCar.save()
        ApiSync.syncNowOrWaitForInternet(context!!)
        toast(this, R.string.saved)
      }
    }
  }

  /**
   * Hides the form and save button and centers the progress bar. hideLoading reverses each of
   * these changes.
   */
  private fun showLoading() {
    requireView().findViewById<TextInputLayout>(R.id.instructor_name_layout).visibility = View.GONE
    requireView().findViewById<LinearLayout>(R.id.car_layout).visibility = View.GONE
    requireView().findViewById<Button>(R.id.save).visibility = View.GONE
    requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
    requireView().findViewById<LinearLayout>(R.id.layout).gravity = Gravity.CENTER
  }

  private fun hideLoading() {
    requireView().findViewById<TextInputLayout>(R.id.instructor_name_layout).visibility = View.VISIBLE
    requireView().findViewById<Button>(R.id.save).visibility = View.VISIBLE
    requireView().findViewById<LinearLayout>(R.id.car_layout).visibility = View.VISIBLE
    requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
    requireView().findViewById<LinearLayout>(R.id.layout).gravity = Gravity.TOP
  }

  private fun callSettingsApi() {
    Api.runAuthorized(context!!, { token ->
      // The login may answer after the screen was left.
      if (view == null) return@runAuthorized
      // A failed request still fills the form, using the settings already stored on the device.
      Api.settingsApi.getSettings(token).enqueue(object : SettingsResponseSavedCallback(context!!) {
        override fun onFailure(call: Call<SettingsResponse>?,
                               error: Throwable?
        ) {
          onSettingsResponse()
        }

        override fun onSuccessSettingsResponse(result: SettingsResponse) {
          onSettingsResponse()
        }
      })
    })
  }

  internal fun onSettingsResponse() {
    // The settings are already saved; a screen that was left has no form to fill.
    if (view == null) return
    hideLoading()
    loadSettingsInputsFromDb()
  }

  /**
   * The spinner entries are loaded from the database before selectDefaultCar picks the default
   * among them.
   */
  private fun loadSettingsInputsFromDb() {
    requireView().findViewById<TextInputEditText>(R.id.instructor_name).setText(sharedPrefs.getInstructorName())
    requireView().findViewById<Spinner>(R.id.car).setCarEntriesFromDb()
    requireView().findViewById<Spinner>(R.id.car).selectDefaultCar()
  }
}
