/*
 * Wraps a rate-limited action so that limiter failures surface as ThrottlingException errors with
 * captcha hints.
 */
package jetbrains.jetpass.dao.dnq.throttling

import jetbrains.jetpass.core.throttling.MaxSizeExceededException
import jetbrains.jetpass.core.throttling.RateExceededException
import jetbrains.jetpass.core.throttling.RateLimiter
import jetbrains.jetpass.core.webr.async.RequestContext

fun <T> RateLimiter<String>.throttled(
    username: String,
    captchaPublicKey: String?,
    isCaptchaVerified: Boolean,
    action: RateLimiter.LimiterSession.() -> T
): T {
    // A blacklisted remote address is rejected before the limiter is consulted, unless the captcha
    // is already verified.
    RequestContext.remoteAddr?.let {
        if (blackListedIPs.contains(it) && !isCaptchaVerified) {
            throw ThrottlingException.ipAddressIsBlackListed(it, captchaPublicKey)
        }
    }
    return try {
        execute(username, isCaptchaVerified, action)
    } catch (ex: RateExceededException) {
        // The limit and delay reported here are read from failedKeys at the moment of the failure.
        throw ThrottlingException.rateExceeded(username, failedKeys.bucketSize, failedKeys.cooldownDelay, captchaPublicKey)
    } catch (ex: MaxSizeExceededException) {
        throw ThrottlingException.tooManyRequests(failedKeys.cooldownDelay, captchaPublicKey)
    }
}
