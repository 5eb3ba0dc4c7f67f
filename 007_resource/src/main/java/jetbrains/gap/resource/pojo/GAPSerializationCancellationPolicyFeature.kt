/*
 * Registers the timeout filter, a cancellation response filter and a cancellation interceptor with
 * the JAX-RS context, then returns true so the feature counts as enabled.
 */
package jetbrains.gap.resource.pojo

import javax.ws.rs.core.Feature
import javax.ws.rs.core.FeatureContext

open class GAPSerializationCancellationPolicyFeature : Feature {
    override fun configure(context: FeatureContext): Boolean {
        context.register(GAPCustomSerializationTimeoutFilter::class.java)
        context.register(GAPCancellationPolicyResponseFilter::class.java)
        context.register(GAPCancellationPolicyInterceptor::class.java)
        return true
    }
}
