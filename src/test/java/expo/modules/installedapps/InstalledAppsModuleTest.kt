/*
 * Checks the installed-apps module against Robolectric's package manager: the test app's own
 * package reports version 1.0.0 and installed, and an absent package gives null and false.
 */
package expo.modules.installedapps

import com.vellenor.chat.example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstalledAppsModuleTest {
  private val host = Host {}

  @Test
  fun answersForThisAppAndForAnAbsentPackage() {
    assertEquals("1.0.0", host.run("InstalledApps.getInstalledVersion com.vellenor.chat"))
    assertEquals(true, host.run("InstalledApps.isInstalled com.vellenor.chat"))
    assertEquals(null, host.run("InstalledApps.getInstalledVersion com.example.absent"))
    assertEquals(false, host.run("InstalledApps.isInstalled com.example.absent"))
  }
}
