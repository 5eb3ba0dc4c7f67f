package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.gap.filter.query.context.execute.ValueMatcher

// Both matchers must refer to the same value; the result matches if either of them does
internal infix fun <T> ValueMatcher<out T>.or(other: ValueMatcher<out T>): ValueMatcher<T> =
    if (this.value == other.value) {
        // The value is taken from the left matcher; since both values are equal, either would do.
        ValueMatcher(this.matches || other.matches, this.value)
    } else {
        // Merging matchers built for different inputs would report a match for the wrong value, so
        // it is rejected.
        throw IllegalArgumentException("Combined matchers have different values: [${this.value}] and [${other.value}]")
    }
