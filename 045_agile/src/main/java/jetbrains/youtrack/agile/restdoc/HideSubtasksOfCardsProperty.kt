/*
 * Reference that reads hideSubtasksOfCards from the settings it is invoked on and takes no other
 * arguments.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.SprintsSettings

val HideSubtasksOfCardsProperty: SprintsSettings.() -> Boolean = SprintsSettings::hideSubtasksOfCards
