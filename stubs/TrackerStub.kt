// Stand-in for the school's tracker API (lt.evvonor.instructor.api.Api), which can't be had here:
// a plain JDK HTTP server on 127.0.0.1 that takes the app's form-encoded POSTs, logs instructors in
// with the accounts of tracker.json, and keeps their settings and lessons in memory.
package stubs

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.UUID

class TrackerStub(private val dataFile: File) {
    class Car(val name: String, val imei: String)
    class Instructor(val email: String, val password: String, var name: String, var mainTrackerImei: String,
                     val gpsTrackers: List<Car>)
    class Lesson(val id: Int, val email: String, val form: Map<String, String>) {
        var endTime = form["end_time"]
        var comment = form["comment"] ?: ""
        // The tracker measures the distance; nothing here drives, so it stays empty unless set.
        var distance = ""
    }

    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private val tokens = mutableMapOf<String, Instructor>()
    lateinit var instructors: List<Instructor>
    val lessons = mutableListOf<Lesson>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/gps_instructor_api/"

    init {
        reset()
        server.createContext("/gps_instructor_api/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    fun reset() = synchronized(this) {
        instructors = gson.fromJson(dataFile.readText(), Array<Instructor>::class.java).toList()
        lessons.clear()
        tokens.clear()
    }

    private fun handle(exchange: HttpExchange) {
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val endpoint = exchange.requestURI.path.substringAfterLast("/")
        val instructor = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
        val (code, body) = when {
            endpoint == "auth" -> auth(form)
            instructor == null -> 401 to mapOf("message" to "Not authorized")
            endpoint == "get_settings" -> 200 to settings(instructor)
            endpoint == "save_settings" -> saveSettings(instructor, form)
            endpoint == "start_lesson" -> startLesson(instructor, form)
            endpoint == "stop_lesson" -> stopLesson(instructor, form)
            endpoint == "get_history" -> history(instructor, form)
            else -> 404 to mapOf("message" to "No such endpoint")
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun auth(form: Map<String, String>): Pair<Int, Any> {
        val instructor = instructors.find { it.email == form["username"] && it.password == form["password"] }
            ?: return 401 to mapOf("message" to "Incorrect email or password")
        val token = UUID.randomUUID().toString()
        tokens[token] = instructor
        return 200 to mapOf("jwt" to token)
    }

    private fun settings(instructor: Instructor) =
        mapOf("name" to instructor.name, "main_tracker_imei" to instructor.mainTrackerImei, "gps_trackers" to instructor.gpsTrackers)

    private fun saveSettings(instructor: Instructor, form: Map<String, String>): Pair<Int, Any> {
        val imei = form["main_tracker_imei"]
        if (instructor.gpsTrackers.none { it.imei == imei }) return 200 to status("error", "Unknown car", 0)
        instructor.name = form["name"] ?: instructor.name
        instructor.mainTrackerImei = imei!!
        return 200 to status("success", "", 0)
    }

    private fun startLesson(instructor: Instructor, form: Map<String, String>): Pair<Int, Any> {
        if (listOf(form["start_time"], form["end_time"]).any { it != null && parse(it) == null }) {
            return 200 to status("error", "Invalid time", 0)
        }
        val lesson = Lesson((lessons.maxOfOrNull { it.id } ?: 0) + 1, instructor.email, form)
        lessons.add(lesson)
        return 200 to status("success", "", lesson.id)
    }

    private fun stopLesson(instructor: Instructor, form: Map<String, String>): Pair<Int, Any> {
        val lesson = lessons.find { it.id.toString() == form["lesson_id"] && it.email == instructor.email }
            ?: return 200 to status("error", "Lesson ${form["lesson_id"]} not found", 0)
        if (parse(form["end_time"] ?: "") == null) return 200 to status("error", "Invalid time", lesson.id)
        lesson.endTime = form["end_time"]
        lesson.comment = form["comment"] ?: ""
        return 200 to status("success", "", lesson.id)
    }

    private fun history(instructor: Instructor, form: Map<String, String>): Pair<Int, Any> {
        val from = parse(form["date_from"] ?: "") ?: return 400 to mapOf("message" to "Invalid date_from")
        val to = parse(form["date_to"] ?: "") ?: return 400 to mapOf("message" to "Invalid date_to")
        return 200 to lessons.filter { it.email == instructor.email && parse(it.form["start_time"]!!)!! in from..to }.map {
            mapOf("id" to it.id, "student_name" to it.form["student_name"], "student_agreement" to it.form["student_agreement"],
                "student_hours" to it.form["student_hours"]?.toInt(), "student_category" to it.form["student_category"],
                "type" to it.form["student_type"], "academic_hours" to it.form["academic_hours"]?.toInt(),
                "car_tracker_imei" to it.form["car_tracker_imei"],
                "car_licence_plate" to instructor.gpsTrackers.find { car -> car.imei == it.form["car_tracker_imei"] }?.name,
                "start_time" to it.form["start_time"], "end_time" to it.endTime, "comment" to it.comment,
                "total_distance" to it.distance)
        }
    }

    private fun status(status: String, message: String, lessonId: Int) =
        mapOf("status" to status, "message" to message, "lesson_id" to lessonId)

    private fun parse(date: String) = try { dateFormat.parse(date) } catch (e: ParseException) { null }
}
