/*
 * POST /wizard/cert parses the posted certificate content and replies with a map whose
 * certificateUrl entry is a hostname or IP guessed from the certificate. Subject alternative names
 * are used when present, otherwise the first subject CN. Any failure during parsing or resolution
 * yields an empty map rather than an error response.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.installer.model.SecureContent;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(produces = MediaType.APPLICATION_JSON_VALUE, value = "/wizard/")
public class CertificateUrlResource {

  private static final String CERT = "cert";

  @RequestMapping(method = RequestMethod.POST, value = CERT)
  @ResponseBody
  public Map<String, String> getHostnameFromCertificate(@RequestBody SecureContent certificateContent) throws ValidationException {
    try {
      X509Certificate certificate = certificateContent.getParsedCertificate();
      return resolveHostname(certificate);
    } catch (Exception ignored) {
    }
    // Every exception is swallowed above, including parse errors and failures reading the names,
    // and answered with this empty map.
    return Collections.emptyMap();
  }

  @NotNull
  private HashMap<String, String> resolveHostname(X509Certificate certificate) throws CertificateException {
    final HashMap<String, String> certificateUrl = new HashMap<>();
    // A null certificate gives an empty map; a resolved null still adds the certificateUrl key
    // with a null value.
    if (certificate != null) {
      Collection<List<?>> subjectAlternativeNames = certificate.getSubjectAlternativeNames();

      // X509Certificate returns null when the extension is absent, and the empty check covers an
      // extension with no entries.
      if (subjectAlternativeNames == null || subjectAlternativeNames.isEmpty()) {
        String url = resolveFromCommonName(certificate);
        certificateUrl.put("certificateUrl", url);
      } else {
        String url = resolveFromSubjectAlternativeNames(subjectAlternativeNames);
        certificateUrl.put("certificateUrl", url);
      }
    }
    return certificateUrl;
  }

  /**
   * tries to resolve hostname from certificate CN.
   * used only if subjectAlternativeNames is absent in certificate
   *
   * @param certificate certificate
   * @return hostname
   * @throws CertificateEncodingException throws on error
   */
  @Nullable
  private String resolveFromCommonName(@NotNull X509Certificate certificate) throws CertificateEncodingException {
    X500Name x500name = new JcaX509CertificateHolder(certificate).getSubject();
    RDN[] cns = x500name.getRDNs(BCStyle.CN);
    if (cns.length != 0) {
      // Only the first CN is used when several exist.
      String cn = IETFUtils.valueToString(cns[0].getFirst().getValue());
      //we exclude wildcards
      if (!cn.contains("*") && cn.contains("." /* do not match top-level domains*/)) {
        return cn;
      }
    }
    return null;
  }


  /**
   * tries to resolve hostname from certificate subjectAlternativeNames
   *
   * @param subjectAlternativeNames alternative names embedded into certificate
   * @return hostname
   */
  private static String resolveFromSubjectAlternativeNames(@NotNull Collection<List<?>> subjectAlternativeNames) {
    // Each entry is a two-element list of an Integer type tag and a value; other tag types, such
    // as email or URI, are ignored.
    List<String> dnsNames = new ArrayList<>();//dns names
    List<String> ipAddresses = new ArrayList<>();//ip address
    boolean hasDnsName = false;
    if (!subjectAlternativeNames.isEmpty()) {
      for (List<?> subjectAlternativeName : subjectAlternativeNames) {
        //type 2 is dns name
        if (subjectAlternativeName.get(0).equals(GeneralName.dNSName)) {
          hasDnsName = true;
          final String dnsName = (String) subjectAlternativeName.get(1);
          //we exclude wildcards
          if (!dnsName.contains("*") && dnsName.contains("." /* do not match top-level domains*/))
            dnsNames.add(dnsName);
          // Any wildcard DNS name discards every DNS name collected so far and stops the scan.
          // Later IP entries are never read, and because hasDnsName is already true, no IP can be
          // returned either.
          if (dnsName.contains("*")) {
            dnsNames.clear();
            break;
          }
        }
        //type 7 is IP address
        if (subjectAlternativeName.get(0).equals(GeneralName.iPAddress)) {
          final String ipAddress = (String) subjectAlternativeName.get(1);
          ipAddresses.add(ipAddress);
        }
      }
    }
    // Exactly one usable DNS name wins. Two, such as a.example.com and b.example.com, are
    // ambiguous and fall through; because a DNS name was seen, the result is then null.
    if (dnsNames.size() == 1)
      return dnsNames.get(0);
    // An IP is returned only when it is the sole IP and no DNS entry of any kind appeared,
    // wildcard or top-level ones included.
    if (ipAddresses.size() == 1 && !hasDnsName) {
      return ipAddresses.get(0);
    }
    return null;
  }
}
