// Stand-in for Expo's module runtime (expo-modules-core), which is served only as source for a React Native
// app. It holds just the members that this project's modules call, and what lets a host call their functions
// by name, hear their events and tear them down.
package expo.modules.kotlin.modules

import android.content.Context

class AppContext(
    var reactContext: Context? = null,
    /** Receives each event that a module sends to JavaScript. */
    var eventListener: (name: String, body: Map<String, Any?>?) -> Unit = { _, _ -> }
)

abstract class Module {
    var appContext = AppContext()

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>? = null) {
        appContext.eventListener(name, body)
    }
}
