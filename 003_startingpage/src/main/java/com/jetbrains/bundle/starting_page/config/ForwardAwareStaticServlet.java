/*
 * Makes the static servlet look up its index page by the path a request had before it was
 * forwarded. It does this by returning a custom index file holder from the factory method the base
 * servlet uses.
 */
package com.jetbrains.bundle.starting_page.config;

import com.jetbrains.service.util.UrlUtil;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import jetbrains.ring.servlet.LookupResult;
import jetbrains.ring.servlet.StaticServlet;
import jetbrains.ring.servlet.util.IndexFileHolder;

/**
 * Static servlet whose index page is resolved against the original path of a forwarded request.
 */
public class ForwardAwareStaticServlet extends StaticServlet {
    @Override
    protected IndexFileHolder createIndexFileHolder(URL welcomePage, String replacePattern, String contextTag, String cacheControl) {
        return new ForwardAwareIndexFileHolder(welcomePage, replacePattern, contextTag, cacheControl);
    }

    static class ForwardAwareIndexFileHolder extends IndexFileHolder {
        ForwardAwareIndexFileHolder(URL url, String replacePattern, String contextTag, String cacheControl) {
            super(url, replacePattern, contextTag, cacheControl);
        }

        @Override
        public LookupResult.IndexResource getIndexResource(HttpServletRequest request) throws IOException {
            // The servlet container sets these standard forward attributes on forwarded requests,
            // holding the original context and servlet path.
            String forwardedContextPath = (String) request.getAttribute("javax.servlet.forward.context_path");
            String forwardedServletPath = (String)request.getAttribute("javax.servlet.forward.servlet_path");

            // Both must be present; otherwise the request is handled as not forwarded and the base
            // lookup applies.
            if (forwardedContextPath != null && forwardedServletPath != null) {
                return getIndexResource(UrlUtil.combineContexts(forwardedContextPath, forwardedServletPath));
            }
            return super.getIndexResource(request);
        }
    }
}
