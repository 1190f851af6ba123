/*
 * Gson maps the lesson_id key to apiId; compare status with STATUS_SUCCESS.
 */
package lt.evvonor.instructor.api.data

import com.google.gson.annotations.SerializedName

data class RideResponse(val status: String, val message: String, @SerializedName("lesson_id") val apiId: Int) {
    companion object {
        const val STATUS_SUCCESS = "success"
    }
}
