/*
 * Two-case result: Success holds the left value and Failure the right, and fold and unfoldOrThrow
 * branch on which case is held.
 */
package jetbrains.jetpass.core.lang

sealed class Either<L, R> {

    class Success<T>(val value: T) : Either<T, Nothing>()
    class Failure<T>(val value: T) : Either<Nothing, T>()

    inline fun <T> fold(left: (L) -> T, right: (R) -> T): T = when (this) {
        is Success -> left(value)
        is Failure -> right(value)
    }

    /**
     * Returns the success value; otherwise it passes the failure value to errorBuilder, which must
     * throw.
     */
    inline fun unfoldOrThrow(errorBuilder: (R) -> Nothing): L = when (this) {
        is Success -> value
        is Failure -> errorBuilder(value)
    }

    companion object {
        inline fun <L> success(value: L) = Success(value)
        inline fun <R> fail(value: R) = Failure(value)
    }
}
