// Stand-in for the entity store library's simple property delegates: a typed view of one stored property.
package kotlinx.dnq.simple

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class XdProperty<R : XdEntity, T>(
    private val dbPropertyName: String?,
    private val typeName: String,
    private val required: Boolean,
    private val unique: Boolean,
    private val constraints: List<(Any?) -> String?>,
    private val read: (Entity, String) -> T,
    private val write: (Entity, String, T) -> Unit
) : ReadWriteProperty<R, T> {
    private var dbName: String? = dbPropertyName

    operator fun provideDelegate(thisRef: R?, property: KProperty<*>): XdProperty<R, T> {
        val name = dbPropertyName ?: property.name
        dbName = name
        XdModel.registerProperty(property) { XdSimplePropertyMeta(name, typeName, required, unique, constraints) }
        return this
    }

    override fun getValue(thisRef: R, property: KProperty<*>): T = read(thisRef.entity, dbName ?: property.name)
    override fun setValue(thisRef: R, property: KProperty<*>, value: T) = write(thisRef.entity, dbName ?: property.name, value)
}
