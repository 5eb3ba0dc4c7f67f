/*
 * Exposes one entity held in a parent's mutable property. doGet reads the property from parent and
 * rethrows the cause of any reflective invocation error. assertCanAccess reads the value again and
 * throws ForbiddenException when meta's filter rejects the parent and value pair.
 */
package jetbrains.gap.resource.components.impl

import java.lang.reflect.InvocationTargetException
import javax.ws.rs.ForbiddenException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.jvm.javaType

interface FilteredGetter<ParentType : Entity, Type : Entity> : EntityGetter<Type> {
    val parent: ParentType
    val property: KMutableProperty1<ParentType, Type>
    val meta: MetaData<ParentType, Type>

    /**
     * Resolves the property's declared type to a class through returnType.
     */
    val baseType: KClass<out Type> get() = property.returnType.javaType.returnType()

    override fun doGet() =
            try {
                property.get(parent)
            } catch(e: InvocationTargetException) {
                throw e.targetException
            }

    override fun assertCanAccess() {
        val entity = this.doGet()
        val filter = this.meta.filter
        // With no filter set, access is always allowed.
        if (filter != null && !filter(parent, entity)) {
            throw ForbiddenException()
        }
    }
}
