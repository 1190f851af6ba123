package lt.evvonor.instructor.activity

import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import lt.evvonor.instructor.R
import lt.evvonor.instructor.SharedPrefs
import lt.evvonor.instructor.fragment.HistoryFragment
import lt.evvonor.instructor.fragment.RideFragment
import lt.evvonor.instructor.fragment.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun headerAndDrawerItemsOpenTheirScreens() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        SharedPrefs(context).email = "jonas@school.lt"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navView = activity.findViewById<NavigationView>(R.id.nav_view)
        val header = navView.getHeaderView(0)
        assertEquals("jonas@school.lt", header.findViewById<TextView>(R.id.email).text.toString())
        assertEquals(activity.getString(R.string.version, "1.0"), header.findViewById<TextView>(R.id.version).text.toString())
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is RideFragment)

        val screens = listOf(R.id.nav_history to HistoryFragment::class.java, R.id.nav_settings to SettingsFragment::class.java,
                R.id.nav_ride to RideFragment::class.java)
        for ((item, screen) in screens) {
            navView.menu.performIdentifierAction(item, 0)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(screen, activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.javaClass)
            assertEquals(1, activity.supportFragmentManager.fragments.size)
            assertTrue(navView.menu.findItem(item).isChecked)
        }
    }
}
