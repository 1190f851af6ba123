package lt.evvonor.instructor.data

import c.a.b.x.c_2
import com.orm.d_2
import java.io.Serializable
import java.util.Date

/**
 * startTime defaults to the moment of construction, while endTime and syncStartedAt default to the
 * epoch.
 */
data class Ride(
    var studentName: String = "",
    @c_2("student_agreement")
    var contract: String = "",
    @c_2("student_hours")
    var contractHours: Int = 0,
    @c_2("student_category")
    var category: String = "",
    val type: String = "",
    @c_2("academic_hours")
    var hours: Int = 0,
    var carTrackerImei: String = "",
    @c_2("car_licence_plate")
    var carName: String = "",
    var startTime: Date = Date(),
    var endTime: Date = Date(0),
    @c_2(value = "id") var apiId: Int = 0,
    var synced: Boolean = false,
    var syncStartedAt: Date = Date(0),
    @c_2("total_fuel") var fuel: String = "",
    @c_2("total_distance") var distance: String = "",
    @c_2("comment") var comment: String = ""
) : d_2(), Serializable {
    companion object {
        // Strips plus signs, commas and whitespace from a category list.
        fun toCategoryCode(category: String): String {
            // Runs of separators collapse together, so "B, C+E" becomes "BCE"; empty input returns
            // empty.
            return category.replace(Regex("[+,\\s]+"), "")
        }
    }
}
