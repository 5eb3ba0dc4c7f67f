/*
 * Jackson bean for a key store. For the outer object and both nested parts, unknown JSON
 * properties are ignored on reading and null fields are left out on writing. Aliases travel as a
 * list of ids. getAliases turns them into Alias objects for the KeyStore interface, but it is
 * hidden from JSON so the aliases are not written twice.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jetbrains.jetpass.api.Alias;
import jetbrains.jetpass.api.ssl.CertificateInfo;
import jetbrains.jetpass.api.ssl.KeyStore;
import jetbrains.jetpass.api.ssl.KeyStoreData;

/**
 * A key store (a Base64 PKCS12 file with its password) as the REST API sends and takes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class KeyStoreJSON implements KeyStore {
  private String id;
  private String name;
  private DataJSON data;
  private CertificateInfoJSON certificate;
  /**
   * Starts empty, and setAliasIds replaces null with an empty list, so getAliases can stream the
   * list without a check.
   */
  private List<String> aliasIds = new ArrayList<>();

  @Override
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public DataJSON getData() {
    return data;
  }

  public void setData(DataJSON data) {
    this.data = data;
  }

  @Override
  public CertificateInfoJSON getCertificate() {
    return certificate;
  }

  public void setCertificate(CertificateInfoJSON certificate) {
    this.certificate = certificate;
  }

  @Override
  public List<String> getAliasIds() {
    return aliasIds;
  }

  public void setAliasIds(List<String> aliasIds) {
    this.aliasIds = aliasIds != null ? aliasIds : new ArrayList<>();
  }

  @Override
  @JsonIgnore
  public List<Alias> getAliases() {
    // Each id becomes a lambda Alias whose single method returns that id. A new list is built on
    // every call, so changes to that list do not reach aliasIds.
    return aliasIds.stream().map(aliasId -> (Alias) () -> aliasId).collect(Collectors.toList());
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class DataJSON implements KeyStoreData {
    private String bytes;
    /**
     * Password for the key store; NON_NULL leaves it out of the JSON when it is unset.
     */
    private String password;

    @Override
    public String getBytes() {
      return bytes;
    }

    public void setBytes(String bytes) {
      this.bytes = bytes;
    }

    @Override
    public String getPassword() {
      return password;
    }

    public void setPassword(String password) {
      this.password = password;
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class CertificateInfoJSON implements CertificateInfo {
    private String subject;

    @Override
    public String getSubject() {
      return subject;
    }

    public void setSubject(String subject) {
      this.subject = subject;
    }
  }
}
