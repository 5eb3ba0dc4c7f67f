/*
 * Collects the settings blocks that apply to an install or an upgrade, writes them into one
 * Properties set, and saves that set to a file. getBlocks scans the Spring bean definitions for
 * beans made by factory methods marked DumpOnInstall or DumpOnUpgrade. The caller then passes
 * those blocks to dump or persist. persist adds a completion flag and saves keys in sorted order,
 * with that flag last, through the nested Properties subclass and comparator.
 */
package com.jetbrains.installer.model.blocks;

import com.jetbrains.service.util.ConfiguratorUtils;

import java.io.File;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

@Component
public class BlockService {

  @Autowired
  ConfigurableApplicationContext applicationContext;

  @Autowired
  ServletContext servletContext;
  @Autowired
  DumpContext dumpContext;

  /**
   * Returns the same Properties object it saves, so the returned set also holds
   * wizard.configuration.finished=true, which is added while storing.
   */
  public Properties persist(Collection<DumpableBlock> dumpableBlocks) {
    Properties properties = dump(dumpableBlocks);
    String outputFilePath = servletContext.getInitParameter("jetbrains.installer.output");
    // Without the servlet init parameter, the file is bundle.installer.properties, resolved
    // against the process working directory.
    File file = new File(outputFilePath != null ? outputFilePath : "bundle.installer.properties");
    storePropertiesInFile(properties, file);
    return properties;
  }

  @NotNull
  public Properties dump(Collection<DumpableBlock> dumpableBlocks) {
    Properties properties = new Properties();
    for (DumpableBlock dumpableBlock : dumpableBlocks) {
      // All blocks write into one Properties object, so when two blocks put the same key, the
      // block iterated later wins.
      dumpableBlock.dump(properties, dumpContext);
    }
    return properties;
  }

  private void storePropertiesInFile(Properties newProperties, File file) {
    newProperties.put("wizard.configuration.finished", Boolean.TRUE.toString());
    Properties propertiesToStore = newProperties;
    // When the file already exists, the loaded file contents become what is written, not
    // newProperties, after copyProperties is given both.
    if (file.exists()) {
      propertiesToStore = ConfiguratorUtils.loadPropertiesFile(file);
      ConfiguratorUtils.copyProperties(newProperties, propertiesToStore);
    }
    SortedStringProperties sortedProperties = new SortedStringProperties();
    sortedProperties.putAll(propertiesToStore);
    ConfiguratorUtils.savePropertiesFile(file, sortedProperties, "");
  }

  @NotNull
  private Map<String, Object> getBeansCreatedByMethodsWithAnnotation(Class<? extends Annotation> annotation) {
    Map<String, Object> result = new HashMap<String, Object>();
    ConfigurableListableBeanFactory beanFactory = applicationContext.getBeanFactory();
    String[] beanDefinitionNames = applicationContext.getBeanDefinitionNames();
    for (String beanName : beanDefinitionNames) {
      BeanDefinition beanDefinition = beanFactory.getBeanDefinition(beanName);
      String factoryMethodName = beanDefinition.getFactoryMethodName();
      String factoryBeanName = beanDefinition.getFactoryBeanName();
      // Only definitions that name both a factory bean and a factory method qualify; all other
      // beans are skipped.
      if (factoryBeanName != null && factoryMethodName != null) {
        try {
          // getDeclaredMethod is called with no parameter types, so a factory method that takes
          // arguments, or one declared only on a superclass, throws NoSuchMethodException and its
          // bean is skipped. findAnnotation also finds the marker when it is used as a
          // meta-annotation.
          if (AnnotationUtils.findAnnotation(applicationContext.getBean(factoryBeanName).getClass().getDeclaredMethod(factoryMethodName), annotation) != null) {
            // getBean returns the produced instance and creates it if it does not exist yet.
            result.put(beanName, applicationContext.getBean(beanName));
          }
        } catch (NoSuchMethodException ignotred) {}
      }
    }
    return result;
  }

  @NotNull
  public List<DumpableBlock> getBlocks(boolean isUpgrade) {
    ArrayList<DumpableBlock> dumpableBlocks = new ArrayList<DumpableBlock>();
    // The flag picks which marker to match; the HashMap gives the blocks no defined order.
    Map<String, Object> annotatedBeans = getBeansCreatedByMethodsWithAnnotation(isUpgrade ? DumpOnUpgrade.class : DumpOnInstall.class);
    for (Object o : annotatedBeans.values()) {
      if (o instanceof DumpableBlock) {
        dumpableBlocks.add((DumpableBlock) o);
      }
    }
    return dumpableBlocks;
  }

  /**
   * Iterates keys and entries sorted by PropertyComparator; each call builds a fresh sorted copy
   * of the current keys.
   */
  class SortedStringProperties extends Properties {

    @NotNull
    @Override
    public synchronized Set<Object> keySet() {
      Set<Object> set = new TreeSet<Object>(new PropertyComparator());
      set.addAll(super.keySet());
      return Collections.unmodifiableSet(set);
    }

    @Override
    @NotNull
    public synchronized Enumeration<Object> keys() {
      Set<Object> set = new TreeSet<Object>(new PropertyComparator());
      set.addAll(super.keySet());
      return Collections.enumeration(set);
    }

    @Override
    @NotNull
    public synchronized Set<Map.Entry<Object, Object>> entrySet() {
      Set<Map.Entry<Object, Object>> set = new TreeSet<>((a, b) -> new PropertyComparator().compare(a.getKey(), b.getKey()));
      set.addAll(super.entrySet());
      return Collections.unmodifiableSet(set);
    }
  }

  /**
   * Orders keys as Strings in natural order but puts wizard.configuration.finished last: comparing
   * "bundle.listen-port" with that key returns -1. A non-String key fails the cast with
   * ClassCastException.
   */
  class PropertyComparator implements Comparator<Object> {

    @Override
    public int compare(@NotNull Object o1, @NotNull Object o2) {
      String lastPropertyName = "wizard.configuration.finished";
      if (lastPropertyName.equals(o1)) {
        return lastPropertyName.equals(o2) ? 0 : 1;
      }
      if (lastPropertyName.equals(o2)) {
        return -1;
      }
      return ((String) o1).compareTo((String) o2);
    }
  }
}
