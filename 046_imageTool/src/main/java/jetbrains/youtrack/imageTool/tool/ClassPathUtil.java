/*
 * Finds a JavaScript file anywhere under a scripts/ folder on the classpath by matching part of
 * its file name. The file name is then wrapped as a ClasspathUrlGetter or a StaticResource. Both
 * wrappers share findResource and rethrow its IOException as a RuntimeException.
 */
package jetbrains.youtrack.imageTool.tool;

import java.io.IOException;

import jetbrains.charisma.commonUI.StaticResource;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.ClasspathUrlGetter;
import jetbrains.springframework.configuration.runtime.MyPathMatchingResourcePatternResolver;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;

public class ClassPathUtil {

  public static final String FOLDER = "scripts/";

  public static ClasspathUrlGetter resourceGetter(String resName) throws RuntimeException {
    try {
      // Only the file name of the match is kept and prefixed with FOLDER, so a match at
      // scripts/x/a.js yields the path "scripts/a.js".
      String resourcePath = FOLDER + findResource(resName).getFilename();
      ClasspathUrlGetter result = new ClasspathUrlGetter();
      result.setResourcePath(resourcePath);
      return result;
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  public static StaticResource staticResource(String resName) throws RuntimeException {
    try {
      String resourcePath = FOLDER + findResource(resName).getFilename();
      return new StaticResource(resourcePath);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  /**
   * Scans every *.js file below scripts/ in all classpath roots and returns the first one whose
   * file name contains resName, so "tool" would match "imageTool.js". When nothing matches it
   * throws IllegalStateException, which the IOException handlers in the callers do not catch.
   */
  public static Resource findResource(String resName) throws IOException {
    ResourcePatternResolver resourcePatternResolver = new MyPathMatchingResourcePatternResolver(new DefaultResourceLoader());
    String path = "classpath*:" + FOLDER + "**/*.js";
    Resource[] resources = resourcePatternResolver.getResources(path);
    for (Resource resource : resources) {
      if (resource.getFilename().contains(resName)) {
        return resource;
      }
    }
    throw new IllegalStateException("Resource not found " + resName);
  }
}
