/*
 * Builds an HTTP response holding an HTML page that posts an encoded SAML response and relay state
 * to the given URL. The page's onload handler submits the form at once, and a Continue button
 * appears only when scripts are off. Every value written into an attribute passes through
 * escapeAttribute first.
 */
package jetbrains.jetpass.rest.saml.html

import java.util.Date

import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

class SAMLHTMLResponse {
    /**
     * A null relayState becomes an empty RelayState field, so the form always sends both hidden
     * fields.
     */
    fun build(postURL: String, encodedResponse: String, relayState: String? = null): Response {
        //language=html
        val html = """
        <html xmlns="http://www.w3.org/1999/xhtml" xml:lang="en">
            <head>
                <title>Sign In</title>
            </head>
            <body onload="document.forms[0].submit()">
                <noscript>
                    <p>
                        <strong>Note:</strong> Since your browser does not support JavaScript,
                        you must press the Continue button once to proceed.
                    </p>
                </noscript>

                <form action="${escapeAttribute(postURL)}" method="post">
                    <div>
                        <input type="hidden" name="RelayState" value="${escapeAttribute(relayState.orEmpty())}"/>

                        <input type="hidden" name="SAMLResponse" value="${escapeAttribute(encodedResponse)}"/>
                    </div>
                    <noscript>
                        <div>
                            <input type="submit" value="Continue"/>
                        </div>
                    </noscript>
                </form>
            </body>
        </html>
        """

        // noCache together with an expiry of the current time marks the page, which carries the
        // encoded response, as uncacheable and already expired.
        return Response
                .ok(html, MediaType.TEXT_HTML_TYPE)
                .noCache()
                .expires(Date())
                .build()
    }

    // Escapes a value for use inside a double-quoted HTML attribute
    private fun escapeAttribute(value: String): String {
        // The buffer starts at the input length and grows as characters expand; for example, a"b
        // becomes a&quot;b, eight characters from three.
        val result = StringBuilder(value.length)
        for (c in value) {
            // Escaping the double quote keeps a value from closing the attribute early. Escaping
            // '&' keeps text like "&quot;" inside a value from being read back as an entity.
            when (c) {
                '&' -> result.append("&amp;")
                '<' -> result.append("&lt;")
                '>' -> result.append("&gt;")
                '"' -> result.append("&quot;")
                '\'' -> result.append("&#39;")
                else -> result.append(c)
            }
        }
        return result.toString()
    }
}
