package jetbrains.youtrack.agile.settings

import jetbrains.charisma.plugin.ResourcePlugin
import jetbrains.gap.resource.Entity

/** What a plug-in adds to a board, shown under the plug-in's name in the board's extensions. */
abstract class AgileExtension : Entity()

/** A plug-in of boards: a Spring bean that adds its own extension to each board. */
interface AgilePlugin : ResourcePlugin<Agile, AgileExtension>
