/*
 * Produces the strings the client-side image editor reads. These are a quoted, escaped list of the
 * group names that may see an attachment, the documentation link, the screenshot hot key for the
 * client's OS, and JSON maps of localized messages and of keyboard shortcuts. Services are fetched
 * by bean name from ServiceLocator on each call. The message-key list and the keystroke list are
 * built lazily into static fields on first use and then shared by every instance. Both maps go
 * through the same Jackson-based serializer.
 */
package jetbrains.youtrack.imageTool.tool;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.misc.DocumentationLink;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.security.VisibilityOptionsProviderFactory;
import jetbrains.charisma.smartui.panel.attachment.AttachmentUtils;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyStroke;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserOS;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class ImageToolUtils {
  public ImageToolUtils() {
  }

  /**
   * Wraps the single project in a one-element sequence and delegates to the Iterable overload, so
   * both overloads give the same format.
   */
  public String permittedGroupNames(Entity project) {
    return permittedGroupNames(QueryOperations.<Entity>singleton(project));
  }

  /**
   * The projects are set on a fresh Context before the provider call, which receives that context
   * and null. The sorted groups it returns are then turned into the quoted name list by joinNames.
   */
  public String permittedGroupNames(Iterable<Entity> projects) {
    Context context = new Context();
    context.setSelectedProjects(projects);
    Iterable<Entity> groups = ((VisibilityOptionsProviderFactory) ServiceLocator.getBean("visibilityOptionsProviderFactory")).getProvider().getSortedGroupsForVisibility(context, null);
    return joinNames(groups);
  }

  /**
   * Maps each group to its name property, with the localized all-users name supplied as the
   * default argument of the property read.
   */
  private String joinNames(Iterable<Entity> groups) {
    Iterable<String> names = Sequence.fromIterable(groups).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
      }
    });

    // When no group carries the allUsersGroup flag, the localized all-users name is put in front
    // of the others. For example, groups A and B without the flag give the all-users name, then A,
    // then B.
    if (Sequence.fromIterable(groups).all(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !((Boolean) PrimitiveAssociationSemantics.get(it, "allUsersGroup", Boolean.class, null));
      }
    })) {
      names = Sequence.fromIterable(Sequence.<String>singleton(UserGroupImpl.getAllUsersGroupNameInLocale())).union(Sequence.fromIterable(names));
    }

    // Each name is escaped as a JavaScript string literal and wrapped in double quotes, and the
    // list's toString form of these items is returned.
    return Sequence.fromIterable(names).select(new ISelector<String, String>() {
      public String select(String it) {
        return "\"" + JsStringUtil.stringLiteral(it) + "\"";
      }
    }).toListSequence().toString();
  }

  public String getLinkToDocumentation() {
    return DocumentationLink.IMAGE_EDITOR.getUrl();
  }

  /**
   * Chooses the hot-key text from the client's OS. Mac gives ⌘ + Shift + 4, or ⌘ + Ctrl + Shift +
   * 4 when webkit paste is supported. Windows and Linux give PrtScr, and any other OS gives an
   * empty string.
   */
  public String systemScreenshotHotKey() {
    UserOS userOS = UserAgentUtil.getUserOS();

    if (userOS == UserOS.MACINTOSH) {
      StringBuilder builder = new StringBuilder();
      builder.append('\u2318').append(" + ");
      if (((AttachmentUtils) ServiceLocator.getBean("attachmentUtils")).webkitPasteSupport()) {
        builder.append("Ctrl").append(" + ");
      }
      builder.append("Shift").append(" + ");
      builder.append('4');
      return builder.toString();
    } else if (userOS == UserOS.WINDOWS || userOS == UserOS.LINUX) {
      return "PrtScr";
    } else {
      return "";
    }
  }

  /**
   * Looks up each image-tool message key in the localizer and serializes the key-to-translation
   * map as a JSON object.
   */
  public String getSerializedImageToolVocabulary() {
    Map<String, String> keyToTranslations = new HashMap<String, String>();

    for (String key : ListSequence.fromList(getImageTooll10nKeys())) {
      keyToTranslations.put(key, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(key));
    }

    return serializeMap(keyToTranslations);
  }

  /**
   * Maps each shortcut's name to its presentation text before serializing. Two keystrokes with the
   * same name would leave only the later entry.
   */
  public String getSerializedImageToolShortcuts() {
    Map<String, String> keysToShortcuts = new HashMap<String, String>();

    for (IKeyStroke keyStroke : ListSequence.fromList(getImageToolShortcuts())) {
      keysToShortcuts.put(keyStroke.getName(), keyStroke.getPresentation());
    }

    return serializeMap(keysToShortcuts);
  }

  /**
   * Shared by all instances and filled on the first call of getImageTooll10nKeys.
   */
  private static List<String> imageToolL10nKeys = null;

  /**
   * Builds the fixed list of twelve message keys once; later calls return the same list.
   */
  private static List<String> getImageTooll10nKeys() {
    if (imageToolL10nKeys == null) {
      imageToolL10nKeys = ListSequence.fromListAndArray(new ArrayList<String>(), "image-tool.attach", "image-tool.undo", "image-tool.redo", "image-tool.brush", "image-tool.crop", "image-tool.highlight", "image-tool.blur", "image-tool.text", "image-tool.move-image", "image-tool.save", "image-tool.visible-to", "image-tool.clear");
    }

    return imageToolL10nKeys;
  }

  private static List<IKeyStroke> imageToolShortcuts = null;

  /**
   * Looks up ten keystrokes by name from the key container on first use. castOrNull keeps null for
   * any result that is not an IKeyStroke. The list is then cached, so keystrokes changed in the
   * container afterwards are not picked up.
   */
  private static List<IKeyStroke> getImageToolShortcuts() {
    if (imageToolShortcuts == null) {
      imageToolShortcuts = ListSequence.fromListAndArray(new ArrayList<IKeyStroke>(), castOrNull(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ImageTool_Crop"), IKeyStroke.class), castOrNull(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ImageTool_Blur"), IKeyStroke.class), castOrNull(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ImageTool_Brush"), IKeyStroke.class), castOrNull(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ImageTool_Text"), IKeyStroke.class), castOrNull(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ImageTool_Clear"), IKeyStroke.class), castOrNull(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ImageTool_Highlighting"), IKeyStroke.class), castOrNull(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ImageTool_Undo"), IKeyStroke.class), castOrNull(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ImageTool_Redo"), IKeyStroke.class), castOrNull(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ImageTool_Scrolling"), IKeyStroke.class), castOrNull(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("Submit"), IKeyStroke.class));
    }

    return imageToolShortcuts;
  }

  /**
   * A new ObjectMapper is made per call. The checked IOException is rethrown as an unchecked
   * RuntimeException, so callers need not declare it.
   */
  private static String serializeMap(Map<String, String> map) {
    ObjectMapper mapper = new ObjectMapper();

    try {
      return mapper.writeValueAsString(map);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  // Returns the object cast to the given type, or null if it is not an instance of it
  private static <T> T castOrNull(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }
}
