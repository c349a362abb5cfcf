/*
 * Builds MainActivity through setup and checks how the window starts out.
 */
package app.quaneno.quaneno

import androidx.core.view.WindowCompat
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithLightNavigationBarAndNoContrastEnforcement() {
        // The libraries load and the three registrations run, or setup throws UnsatisfiedLinkError.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val window = activity.window
        // The navigation bar starts with light appearance.
        assertTrue(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars)
        // Navigation bar contrast enforcement starts switched off.
        assertFalse(window.isNavigationBarContrastEnforced)
    }
}
