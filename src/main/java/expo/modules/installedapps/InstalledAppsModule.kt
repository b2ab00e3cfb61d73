/*
 * Exposes two JS functions that look up another app by package name through the Android package
 * manager, returning its version name or whether it is installed.
 */
package expo.modules.installedapps

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class InstalledAppsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("InstalledApps")

    Function("getInstalledVersion") { packageName: String ->
      val context = appContext.reactContext ?: return@Function null
      try {
        // Flags 0 asks for basic package info only; an unknown package throws, which yields null
        // here.
        val pInfo = context.packageManager.getPackageInfo(packageName, 0)
        pInfo.versionName
      } catch (e: Throwable) {
        null
      }
    }

    Function("isInstalled") { packageName: String ->
      val context = appContext.reactContext ?: return@Function false
      try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
      } catch (e: Throwable) {
        false
      }
    }
  }
}
