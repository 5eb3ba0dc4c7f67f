/*
 * Enables Spring MVC for the starting page and adds an interceptor that marks every handled
 * response as not cacheable. It also publishes the services information provider, taken from
 * ServicesInformationHelper, as the bean the controllers autowire.
 */
package com.jetbrains.bundle.starting_page.config;

import com.jetbrains.bundle.api.internal.services.ServicesInformationHelper;
import com.jetbrains.bundle.api.internal.services.ServicesInformationProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.CacheControl;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.WebContentInterceptor;

@Configuration
@EnableWebMvc
public class AppConfig implements WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        WebContentInterceptor interceptor = new WebContentInterceptor();
        interceptor.setCacheSeconds(0);
        // Zero cache seconds plus no-store keep browsers and proxies from holding a copy, so state
        // and status polls get fresh data.
        interceptor.setCacheControl(CacheControl.noStore());
        registry.addInterceptor(interceptor);
    }

    @Bean
    public ServicesInformationProvider getServicesInformationProvider() {
        return ServicesInformationHelper.getServicesInformationProvider();
    }
}
