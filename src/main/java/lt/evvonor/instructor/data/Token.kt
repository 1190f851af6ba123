/*
 * Wraps the JWT read from "jwt"; toString renders "Bearer <token>".
 */
package lt.evvonor.instructor.data

import com.google.gson.annotations.SerializedName

data class Token(@SerializedName("jwt") val token: String) {
    override fun toString() = "Bearer $token"
}
