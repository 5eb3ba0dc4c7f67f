/*
 * Serialises as a plain JSON array of license entries through @JsonValue. Each entry carries a
 * product name and a document whose text is read from documentPath as UTF-8 every time getDocument
 * runs. The path itself is never written to JSON.
 */
package com.jetbrains.installer.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class LicenseAgreementsInfo {
  private List<LicenseAgreementInfo> licenses = new ArrayList<>();

  @JsonValue
  public LicenseAgreementInfo[] getLicenseAgreements() {
    // Copies the list into a fresh array on each call, so the serialised order matches the list
    // order.
    return licenses.toArray(new LicenseAgreementInfo[licenses.size()]);
  }

  public void setLicenseAgreements(List<LicenseAgreementInfo> licenses) {
    this.licenses = licenses;
  }

  public static class LicenseAgreementInfo {
    @JsonProperty
    private String productName;
    @JsonIgnore
    private String documentPath;

    public String getProductName() {
      return productName;
    }

    public void setProductName(String productName) {
      this.productName = productName;
    }

    /**
     * The file is read again on every serialisation; an IOException becomes IllegalStateException,
     * which stops serialisation instead of writing empty text.
     */
    @JsonProperty("document")
    public String getDocument() {
      Path path = Paths.get(documentPath);
      try {
        byte[] bytes = Files.readAllBytes(path);
        return new String(bytes, StandardCharsets.UTF_8);
      } catch (IOException e) {
        throw new IllegalStateException("Cannot get license agreement content form file " + this.documentPath, e);
      }
    }

    public String getDocumentPath() {
      return documentPath;
    }

    public void setDocumentPath(String documentPath) {
      this.documentPath = documentPath;
    }
  }
}
