/*
 * Fetches the Spring bean named typeConvertManager from the service locator and casts it.
 */
package jetbrains.youtrack.rest.issue

import jetbrains.mps.webr.runtime.converter.TypeConvertManager
import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getTypeConvertManager(): TypeConvertManager {
    return ServiceLocator.getBean("typeConvertManager") as TypeConvertManager
}
