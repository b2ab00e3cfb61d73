// Stand-in for Expo's module definition DSL (see Module.kt): the builder records the module's name, events,
// functions and OnDestroy, and the host calls them through ModuleDefinitionData.
package expo.modules.kotlin.modules

class ModuleDefinitionData(
    val name: String,
    private val functions: Map<String, (List<Any?>) -> Any?>,
    private val onDestroy: List<() -> Unit>
) {
    /** Calls a function as JavaScript would; a missing argument is passed as null. */
    fun call(function: String, args: List<Any?>): Any? {
        val body = functions[function] ?: throw IllegalArgumentException("$name has no function $function")
        return body(args)
    }

    fun destroy() = onDestroy.forEach { it() }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
    private var name = ""
    private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
    private val onDestroy = mutableListOf<() -> Unit>()

    fun Name(name: String) {
        this.name = name
    }

    /** Every event that a module sends reaches the host's listener, so the declared names are not kept. */
    fun Events(vararg names: String) {}

    fun Function(name: String, body: () -> Any?) {
        functions[name] = { body() }
    }

    fun <P0> ModuleDefinitionBuilder.Function(name: String, body: (P0) -> Any?) {
        functions[name] = { args -> body(args.getOrNull(0) as P0) }
    }

    fun <P0, P1> ModuleDefinitionBuilder.Function(name: String, body: (P0, P1) -> Any?) {
        functions[name] = { args -> body(args.getOrNull(0) as P0, args.getOrNull(1) as P1) }
    }

    fun <P0, P1, P2> ModuleDefinitionBuilder.Function(name: String, body: (P0, P1, P2) -> Any?) {
        functions[name] = { args -> body(args.getOrNull(0) as P0, args.getOrNull(1) as P1, args.getOrNull(2) as P2) }
    }

    fun <P0, P1, P2, P3> ModuleDefinitionBuilder.Function(name: String, body: (P0, P1, P2, P3) -> Any?) {
        functions[name] = { args ->
            body(args.getOrNull(0) as P0, args.getOrNull(1) as P1, args.getOrNull(2) as P2, args.getOrNull(3) as P3)
        }
    }

    fun <P0> ModuleDefinitionBuilder.AsyncFunction(name: String, body: (P0) -> Any?) = Function(name, body)

    fun OnDestroy(body: () -> Unit) {
        onDestroy += body
    }

    fun build() = ModuleDefinitionData(name, functions, onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
