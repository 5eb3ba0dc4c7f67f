package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

/**
 * What a kind of login adds to the search for duplicate users: its ways to tell that users are one
 * person.
 */
abstract class FindUserDuplicatesPlugin {
    abstract val name: String

    /**
     * Used only when the search runs with Reliability SOMETHING.
     */
    abstract val algorithms: List<FindUserDuplicatesAlgorithm>
}
