package kr.co.sysavan

import android.app.Activity
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildSmokeTest {
    @Test
    fun activityStarts() {
        assertNotNull(Robolectric.buildActivity(Activity::class.java).setup().get())
    }
}
