// Robolectric runner for the app's tests and the start command (Robolectric is the app's host
// here): installs the device stand-in AndroidKeyStoreStandIn before the Application is created.
package com.solmevio.optionswheelhouse.stubs

import org.robolectric.RobolectricTestRunner

class DeviceRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        // Runs after RobolectricTestRunner's own constructor, once for each test class run with
        // this runner.
        AndroidKeyStoreStandIn.install()
    }
}
