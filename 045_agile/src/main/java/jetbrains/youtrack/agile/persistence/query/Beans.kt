/*
 * Looks up the Spring bean named agileQueryAnalyzer on each access, with no caching.
 */
package jetbrains.youtrack.agile.persistence.query

import jetbrains.springframework.configuration.runtime.ServiceLocator

val agileQueryAnalyzer: AgileQueryAnalyzers get() = ServiceLocator.getBean("agileQueryAnalyzer") as AgileQueryAnalyzers
