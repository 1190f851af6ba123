/*
 * Describes a ride record that SugarRecord persists locally and Gson maps to and from JSON, with
 * SerializedName supplying the JSON field names; synced and syncStartedAt hold its sync state.
 */
package lt.evvonor.instructor.data

import com.google.gson.annotations.SerializedName
import com.orm.SugarRecord
import java.io.Serializable
import java.util.Date

/**
 * Properties without SerializedName keep their own names in JSON; endTime and syncStartedAt
 * default to the epoch, startTime to creation time.
 */
data class Ride(
    var studentName: String = "",
    @SerializedName("student_agreement")
    var contract: String = "",
    @SerializedName("student_hours")
    var contractHours: Int = 0,
    @SerializedName("student_category")
    var category: String = "",
    val type: String = "",
    @SerializedName("academic_hours")
    var hours: Int = 0,
    var carTrackerImei: String = "",
    @SerializedName("car_licence_plate")
    var carName: String = "",
    var startTime: Date = Date(),
    var endTime: Date = Date(0),
    @SerializedName(value = "id") var apiId: Int = 0,
    var synced: Boolean = false,
    var syncStartedAt: Date = Date(0),
    @SerializedName("total_fuel") var fuel: String = "",
    @SerializedName("total_distance") var distance: String = "",
    @SerializedName("comment") var comment: String = ""
) : SugarRecord(), Serializable {
    companion object {
        // Strips plus signs, commas and whitespace from a category list.
        fun toCategoryCode(category: String): String {
            // Whole runs are removed, so "B, BE" becomes "BBE" and "A + B" becomes "AB".
            return category.replace(Regex("[+,\\s]+"), "")
        }
    }
}
