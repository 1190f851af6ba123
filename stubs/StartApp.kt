// The start: launches the app under Robolectric, its host, from the manifest's launcher entry, as
// Android does, against the tracker stand-in with tracker.json's accounts. It saves a picture of
// each screen in target/ and prints the texts it shows. Not part of the test run; see README.md.
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import lt.evvonor.instructor.R
import lt.evvonor.instructor.Tracker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val account = Tracker.stub.instructors[0]
        val context = RuntimeEnvironment.getApplication()
        val login = open(context.packageManager.getLaunchIntentForPackage(context.packageName)!!, "start")

        login.findViewById<EditText>(R.id.email).setText(account.email)
        login.findViewById<EditText>(R.id.password).setText(account.password)
        login.findViewById<Button>(R.id.login).performClick()
        Tracker.waitUntil { login.isFinishing }
        open(shadowOf(login).nextStartedActivity, "main")
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: android.content.Intent, name: String): Activity {
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        Tracker.waitUntil { true }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream("target/$name.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} (target/$name.png) shows:")
        printTexts(view)
        return activity
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown) println("  ${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
