package com.intellij.hub.core.data.uri;

import java.util.Base64;

/**
 * Data in a "data:" URI, such as an image put inline in a page.
 */
public class DataURI {
  private final String mimeType;
  private final byte[] data;

  public DataURI(String mimeType, byte[] data) {
    this.mimeType = mimeType;
    this.data = data;
  }

  public String getDataURI() {
    // Standard Base64 with padding. Type image/png with bytes 1, 2, 3 gives
    // "data:image/png;base64,AQID".
    return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(data);
  }
}
