package com.jetbrains.installer.config;

import com.jetbrains.installer.filters.CorsFilter;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import jetbrains.ring.servlet.StaticServlet;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.servlet.support.AbstractDispatcherServletInitializer;

public class InstallerWebApplicationInitializer extends AbstractDispatcherServletInitializer {

    public static final String API_CONTEXT_PATH = "/api";
    private AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();

    @Override
    protected WebApplicationContext createRootApplicationContext() {
        // Returning null makes the Spring base class skip the root context, so the context from
        // createServletApplicationContext is the only one.
        return null;
    }

    @Override
    protected WebApplicationContext createServletApplicationContext() {
        context.scan("com.jetbrains.installer");
        return context;
    }

    @Override
    protected String getServletName() {
        return "InstallerServletDispatcher";
    }

    @Override
    protected String[] getServletMappings() {
        return new String[]{API_CONTEXT_PATH + "/*"};
    }

    @Override
    protected Filter[] getServletFilters() {
        CharacterEncodingFilter cef = new CharacterEncodingFilter();
        cef.setEncoding("UTF-8");
        // Forcing overrides an encoding the client already declared, so request bodies are always
        // decoded as UTF-8.
        cef.setForceEncoding(true);
        return new Filter[]{cef, new CorsFilter()};
    }

    @Override
    protected FilterRegistration.Dynamic registerServletFilter(ServletContext servletContext, Filter filter) {
        return super.registerServletFilter(servletContext, filter);
    }

    @Override
    protected void registerDispatcherServlet(ServletContext servletContext) {
        super.registerDispatcherServlet(servletContext);
        registerStaticServlet(servletContext);
    }

    private void registerStaticServlet(ServletContext servletContext) {
        // The static servlet gets load-on-startup 1, so the container creates it at deployment
        // instead of on first request. Its cacheControl value is a header string that forbids
        // caching by clients and proxies.
        ServletRegistration.Dynamic staticResourcesServletRegistration = servletContext.addServlet("RingStaticServlet", new StaticServlet());
        staticResourcesServletRegistration.setInitParameter("welcomePage", "/index.html");
        staticResourcesServletRegistration.setInitParameter("contextTag", "context");
        staticResourcesServletRegistration.setInitParameter("cacheWelcome", Boolean.TRUE.toString());
        staticResourcesServletRegistration.setInitParameter("cacheControl", "no-cache, no-store, must-revalidate, max-age=0, proxy-revalidate, s-maxage=0");
        staticResourcesServletRegistration.setLoadOnStartup(1);
        staticResourcesServletRegistration.addMapping("/*");
    }
}
