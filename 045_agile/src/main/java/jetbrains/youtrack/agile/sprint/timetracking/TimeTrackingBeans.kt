package jetbrains.youtrack.agile.sprint.timetracking

import jetbrains.charisma.customfields.plugin.PeriodFieldType
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/** The field types that the estimations of boards look up by name. */
@Configuration
open class TimeTrackingBeans {
    /**
     * The bean name is the one that is looked up. PeriodFieldType is an object, so the bean is
     * that single instance.
     */
    @Bean(name = ["periodFieldType"])
    open fun periodFieldType(): PeriodFieldType = PeriodFieldType
}
