package lt.evvonor.instructor.activity

import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import lt.evvonor.instructor.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun launcherOpensLoginAndChecksTheInputs() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)

        activity.findViewById<Button>(R.id.login).performClick()
        assertEquals(activity.getString(R.string.enter_email), ShadowToast.getTextOfLatestToast())

        activity.findViewById<TextInputEditText>(R.id.email).setText("a@b.lt")
        activity.findViewById<Button>(R.id.login).performClick()
        assertEquals(activity.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast())
    }
}
