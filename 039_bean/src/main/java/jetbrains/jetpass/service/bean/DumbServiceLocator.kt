package jetbrains.jetpass.service.bean

import jetbrains.jetpass.spring.SpringUtils
import jetbrains.springframework.configuration.runtime.ServiceLocator

/** The hub's beans by name for the web runtime: the beans of the hub's Spring context, nothing more. */
object DumbServiceLocator : ServiceLocator.BeanSource {
    override fun containsBean(name: String) = SpringUtils.getSpringContext().containsBean(name)

    /**
     * Like Spring's getBean, this throws when no bean has the name, so check containsBean first.
     */
    override fun getBean(name: String): Any = SpringUtils.getSpringContext().getBean(name)
}
