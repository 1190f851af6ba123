package lt.evvonor.instructor.data

import c.a.b.x.c_2

data class Token(@c_2("jwt") val token: String) {
    /**
     * Interpolating a Token yields the Bearer scheme form, e.g. "Bearer abc".
     */
    override fun toString() = "Bearer $token"
}
