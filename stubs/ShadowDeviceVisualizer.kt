// Stand-in for the device's audio framework, which Robolectric lacks: a Robolectric shadow that
// answers Visualizer.getCaptureSizeRange() as a device does. Nothing more; ShadowVisualizer does
// the rest. Used by the tests only.
package com.lanvinex.radios.stubs

import android.media.audiofx.Visualizer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVisualizer

@Implements(Visualizer::class)
class ShadowDeviceVisualizer : ShadowVisualizer() {
    companion object {
        /** The capture sizes a device supports, smallest and largest. */
        @JvmStatic
        @Implementation
        fun getCaptureSizeRange(): IntArray = intArrayOf(128, 1024)
    }
}
