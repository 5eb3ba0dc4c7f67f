// Stand-in for the web runtime's ServiceLocator: finds the application's classpath resources, and the beans of
// the Spring contexts that the program's parts register when they start.
package jetbrains.springframework.configuration.runtime;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public final class ServiceLocator {
  private static final PathMatchingResourcePatternResolver RESOLVER = new PathMatchingResourcePatternResolver();

  private static final List<ApplicationContext> CONTEXTS = new CopyOnWriteArrayList<>();

  /** A source of beans by name that a web application sets up when it starts (see init). */
  public interface BeanSource {
    boolean containsBean(String name);

    Object getBean(String name);
  }

  private static volatile BeanSource local;

  /** Whether a web application has set up its bean source and not yet closed it. */
  public static boolean isInited() {
    return local != null;
  }

  /** Sets the web application's bean source, searched after the registered contexts. */
  public static void init(BeanSource source) {
    local = source;
  }

  /** Forgets the web application's bean source. */
  public static void closeLocal() {
    local = null;
  }

  private ServiceLocator() {
  }

  /** Makes the context's beans reachable by name; the contexts are searched in the order they came. */
  public static void addApplicationContext(ApplicationContext context) {
    CONTEXTS.add(context);
  }

  public static void removeApplicationContext(ApplicationContext context) {
    CONTEXTS.remove(context);
  }

  /** The bean of that name from the first registered context that has one. */
  public static Object getBean(String name) {
    for (ApplicationContext context : CONTEXTS) {
      if (context.containsBean(name)) {
        return context.getBean(name);
      }
    }
    BeanSource source = local;
    if (source != null && source.containsBean(name)) {
      return source.getBean(name);
    }
    throw new NoSuchBeanDefinitionException(name);
  }

  /**
   * All classpath resources, in every jar and folder, that match the Ant-style pattern.
   */
  public static Resource[] getResources(String pattern) throws IOException {
    return RESOLVER.getResources("classpath*:" + pattern);
  }
}
