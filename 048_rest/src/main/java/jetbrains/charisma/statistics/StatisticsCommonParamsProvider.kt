package jetbrains.charisma.statistics

/** Gives counts to the usage statistics, by name. */
interface StatisticsCommonParamsProvider {
    /**
     * Keys are the parameter names; values are the counts reported under them.
     */
    val intParams: Map<String, Int>
}
