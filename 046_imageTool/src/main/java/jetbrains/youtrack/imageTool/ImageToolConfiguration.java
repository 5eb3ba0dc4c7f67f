/*
 * Registers the image tool's Spring beans: a helper, an attach-templates object, and two HTML
 * template factories. The two strings set on the attach templates are the same as the bean names
 * given to the two factories, so each template name matches one factory bean.
 */
package jetbrains.youtrack.imageTool;

import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateFactory;
import jetbrains.youtrack.imageTool.stateful.ImageToolDialog_HtmlTemplateFactory;
import jetbrains.youtrack.imageTool.tool.AttachTemplatesImpl;
import jetbrains.youtrack.imageTool.tool.ImageToolUtils;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The image tool's beans: its helpers, the attach templates with the names of their templates, and the
 * factories of those templates, named by them.
 */
@Configuration
public class ImageToolConfiguration {
  @Bean
  public ImageToolUtils imageToolUtils() {
    return new ImageToolUtils();
  }

  @Bean
  public AttachTemplatesImpl attachTemplates() {
    AttachTemplatesImpl attachTemplates = new AttachTemplatesImpl();
    // These strings equal the names on imageToolDialogFactory and attachActionsFactory, so
    // renaming either side alone leaves a name that no factory bean carries.
    attachTemplates.setImageToolDialogTemplate("ImageToolDialog");
    attachTemplates.setActionsTemplate("AttachActions");
    return attachTemplates;
  }

  @Bean(name = "ImageToolDialog")
  public ImageToolDialog_HtmlTemplateFactory imageToolDialogFactory() {
    return new ImageToolDialog_HtmlTemplateFactory();
  }

  @Bean(name = "AttachActions")
  public AttachActions_HtmlTemplateFactory attachActionsFactory() {
    return new AttachActions_HtmlTemplateFactory();
  }
}
