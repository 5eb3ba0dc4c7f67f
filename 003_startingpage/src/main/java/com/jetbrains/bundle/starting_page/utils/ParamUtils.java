/*
 * Splits a comma-separated "fields" request parameter into a list of names.
 */
package com.jetbrains.bundle.starting_page.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ParamUtils {
  public static final String FIELDS_PARAMETER = "fields";

  public static List<String> parseFields(String fieldsParam) {
    // A null parameter gives an empty list. "a,,b" gives ["a", "", "b"], and trailing empty parts
    // are dropped.
    return (fieldsParam != null) ? Arrays.asList(fieldsParam.split(",")) : Collections.emptyList();
  }
}
