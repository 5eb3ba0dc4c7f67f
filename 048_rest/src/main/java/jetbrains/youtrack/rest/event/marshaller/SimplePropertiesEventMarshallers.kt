/*
 * Registers three anonymous simple-property marshallers as Spring beans, which differ only in the
 * category they report.
 */
package jetbrains.youtrack.rest.event.marshaller

import jetbrains.youtrack.api.events.EventCategory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

// Marshallers for plain property categories, each bound to its own injected category
@Configuration
open class SimplePropertiesEventMarshallers {
    /**
     * Spring injects the field into the returned object after it is created. With several
     * EventCategory beans, Spring falls back to matching by field name, so the field name must
     * equal the bean name of the intended category.
     */
    @Bean
    open fun descriptionCategoryMarshaller(): EventMarshaller = object : SimplePropertyEventMarshaller() {
        @Autowired
        private lateinit var descriptionCategory: EventCategory

        override fun getCategory(): EventCategory = descriptionCategory
    }

    /**
     * Same shape as above, so renaming the field changes which category gets injected.
     */
    @Bean
    open fun issueResolvedMarshaller(): EventMarshaller = object : SimplePropertyEventMarshaller() {
        @Autowired
        private lateinit var issueResolvedCategory: EventCategory

        override fun getCategory(): EventCategory = issueResolvedCategory
    }

    @Bean
    open fun summaryCategoryMarshaller(): EventMarshaller = object : SimplePropertyEventMarshaller() {
        @Autowired
        private lateinit var summaryCategory: EventCategory

        override fun getCategory(): EventCategory = summaryCategory
    }
}
