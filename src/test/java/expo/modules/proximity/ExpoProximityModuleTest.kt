/*
 * Checks, through Host calls, that enable takes the proximity wake lock and disable releases it. A
 * second enable adds no line, because Host prints a lock only when its held state changes.
 */
package expo.modules.proximity

import com.vellenor.chat.example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpoProximityModuleTest {
  private val lines = mutableListOf<String>()
  private val host = Host { lines += it }

  @Test
  fun enableHoldsTheProximityWakeLockUntilDisabled() {
    assertEquals(false, host.run("ExpoProximity.isActive"))
    assertEquals(true, host.run("ExpoProximity.enable"))
    assertEquals(true, host.run("ExpoProximity.enable"))
    assertEquals(true, host.run("ExpoProximity.isActive"))
    assertEquals(true, host.run("ExpoProximity.disable"))
    assertEquals(false, host.run("ExpoProximity.isActive"))
    assertEquals(
      listOf("  wake lock PhantomSuite:ProximityWakeLock: held", "  wake lock PhantomSuite:ProximityWakeLock: released"),
      lines.filter { it.startsWith("  wake lock") }
    )
  }
}
