// Stand-in for the web runtime's MyPathMatchingResourcePatternResolver: Spring's resolver of resource patterns.
package jetbrains.springframework.configuration.runtime;

import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class MyPathMatchingResourcePatternResolver extends PathMatchingResourcePatternResolver {
  public MyPathMatchingResourcePatternResolver(ResourceLoader resourceLoader) {
    super(resourceLoader);
  }
}
