/*
 * Inflates the widget layout through its view binding, then checks that the bound views carry the
 * R ids, that the pending drawable resolves and that the app name string matches.
 */
package com.zalrotec.freeze

import android.view.LayoutInflater
import org.robolectric.RuntimeEnvironment
import com.zalrotec.freeze.databinding.WidgetAntiblockBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetResourcesTest {
    @Test
    fun widgetLayoutInflatesWithTheIdsOfRJava() {
        val ctx = RuntimeEnvironment.getApplication()
        val binding = WidgetAntiblockBinding.inflate(LayoutInflater.from(ctx))
        // The binding derives widgetBg from widget_bg, so renaming an id in the layout breaks
        // these checks.
        assertEquals(R.id.widget_bg, binding.widgetBg.id)
        assertEquals(R.id.widget_icon, binding.widgetIcon.id)
        assertEquals(R.id.widget_root, binding.root.id)
        assertNotNull(ctx.getDrawable(R.drawable.widget_bg_pending))
        assertEquals("Antiblock VPN", ctx.getString(R.string.app_name))
    }
}
