/*
 * Turns login-throttling conditions into AuthenticationException errors that carry a code, a
 * readable message and string parameters. Each companion factory picks a code constant, builds the
 * message and packs its values as name/value pairs. The rate and request factories switch to a
 * captcha code when a captcha public key is supplied. Their delays in milliseconds are shown in
 * the message as whole minutes plus one.
 */
package jetbrains.jetpass.dao.dnq.throttling

import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import org.joda.time.Duration

/**
 * The vararg pairs become the parameter map through toMap, so if a name repeats, the last pair
 * wins.
 */
class ThrottlingException(
    code: String,
    message: String,
    vararg params: Pair<String, String>
) : AuthenticationException(
        code,
        message,
        params.toMap()
) {
    companion object {
        fun rateExceeded(key: String?,
                         maxValuePerKey: Int,
                         cooldownDelay: Long?,
                         captchaPublicKey: String?): ThrottlingException {
            // A null key is reported as the literal username "empty" in both the message and the
            // params.
            val username = key ?: "empty"
            // standardMinutes truncates, and the added one keeps the shown wait above zero. For
            // example, 90000 ms gives 1 + 1 = 2 minutes, and a null delay gives 0 + 1 = 1.
            val delay = Duration(cooldownDelay ?: 0).standardMinutes + 1
            // Any non-empty key selects the captcha variant, including a whitespace-only one,
            // because this check uses isNullOrEmpty and not the blank check used by
            // tooManyRequests.
            return if (!captchaPublicKey.isNullOrEmpty()) {
                ThrottlingException(
                    RATE_EXCEEDED_WITH_CAPTCHA,
                    "You or somebody else entered the wrong password for " +
                            "[$username] too many times in a row [max=$maxValuePerKey]. " +
                            "To try another password, prove you are not a robot or try again later in " +
                            "[$delay] minutes.",
                    "username" to username,
                    "maxAttempts" to maxValuePerKey.toString(),
                    "delay" to delay.toString(),
                    "captcha" to captchaPublicKey!!
                )
            } else {
                ThrottlingException(
                    RATE_EXCEEDED,
                    "Maximum number [$maxValuePerKey] of consecutive failed logins " +
                            "for [$username] has been exceeded. " +
                            "Please try again later in [$delay] minutes.",
                    "username" to username,
                    "maxAttempts" to maxValuePerKey.toString(),
                    "delay" to delay.toString()
                )
            }
        }

        /**
         * Always uses the captcha code, even when captchaPublicKey is null, in which case the
         * captcha param is an empty string.
         */
        fun failedWithCaptcha(key: String?, captchaPublicKey: String?): ThrottlingException {
            val username: String = key ?: "empty"
            return ThrottlingException(
                RATE_EXCEEDED_WITH_CAPTCHA,
                "Maximum number of consecutive failed logins for [$username] has been exceeded",
                "username" to username,
                "captcha" to (captchaPublicKey ?: "")
            )
        }

        /**
         * A null captcha key becomes an empty string, so the captcha param is always present.
         */
        fun ipAddressIsBlackListed(address: String, captchaPublicKey: String?): ThrottlingException {
            return ThrottlingException(
                IP_IS_BLACK_LISTED,
                "Login from your IP address requires verification that you are not a robot",
                "ip" to address,
                "captcha" to (captchaPublicKey ?: "")
            )
        }

        /**
         * The message shows rounded-up minutes, but the delay param keeps the raw milliseconds.
         * For example, 30000 ms shows as 1 minute and is passed as "30000".
         */
        fun tooManyRequests(delayMillis: Long, captchaPublicKey: String?): ThrottlingException {
            val delayMin = Duration(delayMillis).standardMinutes + 1

            // A null, empty or whitespace-only key all pick the variant without a captcha.
            return if (captchaPublicKey.notNullNotBlank()) {
                ThrottlingException(
                    TOO_MANY_REQUESTS_WITH_CAPTCHA,
                    "The application is tracking failed requests from the maximum number of logins. " +
                            "Please prove you are not a robot or try again in [$delayMin] minutes.",
                    "delay" to delayMillis.toString(),
                    "captcha" to captchaPublicKey!!
                )
            } else {
                ThrottlingException(
                    TOO_MANY_REQUESTS,
                    "The application is tracking failed requests from the maximum number of logins. " +
                            "Please try again in [$delayMin] minutes.",
                    "delay" to delayMillis.toString()
                )
            }
        }

        /**
         * Both sizes are passed as decimal strings so callers can compare the proposed size with
         * the current one.
         */
        fun cannotDecreaseMapSize(proposedSize: Int, currentSize: Int): ThrottlingException {
            return ThrottlingException(
                CANNOT_DECREASE_MAP_SIZE,
                "The application is currently tracking failed requests from [$currentSize] logins. " +
                        "To set the maximum below, wait until the next cooldown.",
                "proposedSize" to proposedSize.toString(),
                "currentSize" to currentSize.toString()
            )
        }

        private fun String?.notNullNotBlank() = !isNullOrBlank()

        const val RATE_EXCEEDED = "hub-throttling-rate-exceeded"
        const val RATE_EXCEEDED_WITH_CAPTCHA = "hub-throttling-rate-exceeded-captcha"
        const val IP_IS_BLACK_LISTED = "hub-throttling-black-listed-ip"
        const val TOO_MANY_REQUESTS = "hub-throttling-too-many-requests"
        const val TOO_MANY_REQUESTS_WITH_CAPTCHA = "hub-throttling-too-many-requests-captcha"
        const val CANNOT_DECREASE_MAP_SIZE = "hub-throttling-map-size-decrease-failed"
    }
}
