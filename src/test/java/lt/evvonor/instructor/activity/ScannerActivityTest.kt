/*
 * Checks that ScannerActivity can be created, started and resumed under Robolectric without
 * finishing itself at once.
 */
package lt.evvonor.instructor.activity

import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScannerActivityTest {

    @Test
    fun scannerStarts() {
        val activity = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        assertFalse(activity.isFinishing)
    }
}
