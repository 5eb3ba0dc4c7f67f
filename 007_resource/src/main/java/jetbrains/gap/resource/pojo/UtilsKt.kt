@file:JvmName("UtilsKt")

package jetbrains.gap.resource.pojo

import javax.ws.rs.core.Configurable
import org.glassfish.jersey.message.filtering.EntityFilteringFeature

/**
 * Registers the resolver instance first, then the Jackson feature and entity filtering feature by
 * class, returning the same configurable for chaining.
 */
fun<Self: Configurable<Self>> Configurable<Self>.registerGap(): Self =
        this.register(ObjectMapperResolver())
                .register(GapJacksonFeature::class.java)
                .register(EntityFilteringFeature::class.java)

// Checks whether the name looks like a Kotlin "isXxx" property getter
fun String.isKotlinIsGetter() = startsWith("is") && length >= 3 && get(2).isUpperCase()
