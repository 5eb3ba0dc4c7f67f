/*
 * Supplies a child delegate that links an Agile to its CardSettings through the given property,
 * calling child_wrapper again on each invoke.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.metadata.Delegate
import jetbrains.youtrack.gaprest.db.helpers.child_wrapper
import kotlin.reflect.KProperty1

internal class CardSettingsChildLambda(private val property: KProperty1<Agile, *>) : () -> Delegate<Agile, CardSettings> {
    override fun invoke(): Delegate<Agile, CardSettings> {
        return child_wrapper(CardSettings::class.java, property)
    }
}
