// Stand-in for the web runtime's ServiceLocator: finds the application's classpath resources.
package jetbrains.springframework.configuration.runtime;

import java.io.IOException;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public final class ServiceLocator {
  private static final PathMatchingResourcePatternResolver RESOLVER = new PathMatchingResourcePatternResolver();

  private ServiceLocator() {
  }

  /**
   * All classpath resources, in every jar and folder, that match the Ant-style pattern.
   */
  public static Resource[] getResources(String pattern) throws IOException {
    return RESOLVER.getResources("classpath*:" + pattern);
  }
}
