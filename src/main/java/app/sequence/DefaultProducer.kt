/*
 * Function object whose invoke ignores its argument and returns Defaults.initialValue's result.
 */
package app.sequence

import defaults.Defaults
import kotlin.jvm.internal.Lambda

class DefaultProducer(
    arity: Int
) : Lambda<Any?>(arity), (Any) -> Any? {
    override fun invoke(it: Any): Any? {
        return Defaults.initialValue.invoke()
    }
}
