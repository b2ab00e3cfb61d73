/*
 * Lets JS have the screen turn off while something is near the proximity sensor, by holding a
 * proximity wake lock. enable acquires the lock and sets isEnabled; disable and module destruction
 * both release it through releaseWakeLock. isActive is true only while the flag is set and the
 * lock is still held.
 */
package expo.modules.proximity

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.PowerManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ExpoProximityModule : Module() {

  private var isEnabled = false
  private var sensorManager: SensorManager? = null
  private var proximitySensor: Sensor? = null
  private var sensorListener: SensorEventListener? = null
  private var wakeLock: PowerManager.WakeLock? = null

  override fun definition() = ModuleDefinition {
    Name("ExpoProximity")

    // 启用接近感应：申请 PROXIMITY_SCREEN_OFF_WAKE_LOCK 让屏幕在贴近时自动息屏
    Function("enable") {
      // Repeated enable calls return true without creating a second lock.
      if (isEnabled) return@Function true

      val ctx = appContext.reactContext ?: return@Function false
      val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return@Function false

      return@Function try {
        @Suppress("DEPRECATION")
        val level = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK
        // acquire() has no timeout, so the lock is held until releaseWakeLock runs.
        wakeLock = pm.newWakeLock(level, "PhantomSuite:ProximityWakeLock").also {
          @Suppress("DEPRECATION")
          it.acquire()
        }
        isEnabled = true
        true
      } catch (_: Exception) {
        false
      }
    }

    // 禁用接近感应：释放 WakeLock
    Function("disable") {
      releaseWakeLock()
      true
    }

    // 查询状态
    Function("isActive") {
      isEnabled && (wakeLock?.isHeld == true)
    }

    // 模块销毁时释放
    OnDestroy {
      releaseWakeLock()
    }
  }

  private fun releaseWakeLock() {
    try {
      if (wakeLock?.isHeld == true) {
        wakeLock?.release()
      }
    } catch (_: Exception) {}
    // Cleared even when release threw, so a later enable starts from a fresh lock.
    wakeLock = null
    isEnabled = false
  }
}
