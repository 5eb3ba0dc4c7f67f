package com.jetbrains.bundle.starting_page.config;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.servlet.support.AbstractDispatcherServletInitializer;

public class StartingPageBackendInitializer extends AbstractDispatcherServletInitializer{

  private AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();

  @Override
  protected WebApplicationContext createRootApplicationContext() {
    return null;
  }

  @Override
  public WebApplicationContext createServletApplicationContext() {
    // Scanning happens only when the dispatcher asks for its context, and picks up the controllers
    // and config classes in the package.
    context.scan("com.jetbrains.bundle.starting_page");
    return context;
  }

  @Override
  protected String getServletName() {
    return "StartingPageServletDispatcher";
  }

  @Override
  protected String[] getServletMappings() {
    return new String[]{"/api/*"};
  }

  @Override
  protected Filter[] getServletFilters(){
    final CharacterEncodingFilter cef = new CharacterEncodingFilter();
    cef.setEncoding("UTF-8");
    // Forcing overrides any encoding the request or response already declares.
    cef.setForceEncoding(true);
    return new Filter[]{cef};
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
    final ServletRegistration.Dynamic registration = servletContext.addServlet("RingStaticServlet", new ForwardAwareStaticServlet());
    registration.setInitParameter("welcomePage", "/index.html");
    registration.setInitParameter("contextTag", "context");
    registration.setInitParameter("cacheWelcome", Boolean.TRUE.toString());
    registration.setInitParameter("cacheControl", "no-cache, no-store, must-revalidate, max-age=0, proxy-revalidate, s-maxage=0");
    // Loaded at startup so the first page request does not pay for initialization.
    registration.setLoadOnStartup(1);
    registration.addMapping("/*");
  }
}
