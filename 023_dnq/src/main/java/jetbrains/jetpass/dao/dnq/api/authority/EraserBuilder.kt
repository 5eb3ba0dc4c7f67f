/*
 * Fills the two collections an Eraser is built from through a small DSL. Unary minus on a property
 * or string marks a name for direct erasure. Invoking a property or string with a block stores a
 * nested eraser under that name.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName
import kotlin.reflect.KProperty1

internal class EraserBuilder<XD : XdEntity> {
    val erasedValues = LinkedHashSet<String>()
    val nestedErasers = LinkedHashMap<String, Eraser>()

    inline operator fun <reified X : XD> KProperty1<X, *>.unaryMinus() {
        erasedValues.add(getDBName(X::class.entityType))
    }

    operator fun String.unaryMinus() {
        erasedValues.add(this)
    }

    /**
     * The JvmName annotations keep the two property invoke overloads apart on the JVM, where both
     * would otherwise erase to one signature.
     */
    @JvmName("propertySingle")
    inline operator fun <reified X : XD, C : XdEntity> KProperty1<X, C?>.invoke(noinline nested: (EraserBuilder<in C>.() -> Unit)?) {
        nestedErasers[getDBName(X::class.entityType)] = eraser(nested)
    }

    @JvmName("propertyMultiple")
    inline operator fun <reified X : XD, C : XdEntity> KProperty1<X, XdQuery<C>>.invoke(noinline nested: (EraserBuilder<in C>.() -> Unit)?) {
        nestedErasers[getDBName(X::class.entityType)] = eraser(nested)
    }

    operator fun <C : XdEntity> String.invoke(nested: EraserBuilder<in C>.() -> Unit) {
        nestedErasers[this] = eraser(nested)
    }
}
