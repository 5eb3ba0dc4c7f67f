/*
 * REST endpoints on /wizard/certificates that list, add, fetch and delete certificates in the
 * keystore reached through the injected AdditionalKeystoreWrapper. The keystore is fetched from
 * the wrapper on every call rather than cached in a field. Single certificates are addressed by a
 * fingerprint string, and added ones are stored under their SHA-1 fingerprint.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.bundle.hub_client.util.validation.CertificateInfo;
import com.jetbrains.installer.model.blocks.AdditionalKeystoreWrapper;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(produces = MediaType.APPLICATION_JSON_VALUE)
public class CertificatesResource {

  public static final String ID = "certificates";

  @Autowired
  AdditionalKeystoreWrapper additionalKeystoreWrapper;

  @RequestMapping(method = RequestMethod.GET, value = "/wizard/" + ID)
  @ResponseBody
  public CertificateInfo[] getCertificates() {
    // The keystore's array is returned as is and serialized to JSON.
    return additionalKeystoreWrapper.getKeystore().getCertificates();
  }

  @RequestMapping(method = RequestMethod.POST, value = "/wizard/" + ID)
  @ResponseBody
  public CertificateInfo addCertificate(@RequestBody CertificateInfo info) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
    // The key is the fingerprint supplied in the request body, not one computed here, and the body
    // itself is echoed back as the response.
    additionalKeystoreWrapper.getKeystore().setCertificate(info.getFingerprintSHA1(), info);
    return info;
  }

  @RequestMapping(method = RequestMethod.GET, value = "/wizard/" + ID + "/{fingerprint}")
  @ResponseBody
  public CertificateInfo getCertificate(HttpServletRequest request, @PathVariable("fingerprint") String fingerprint) throws UnknownResourceException {
    CertificateInfo info = additionalKeystoreWrapper.getKeystore().getCertificate(fingerprint);
    if (info == null) {
     // A fingerprint with no entry is reported as an unknown resource named by the request URI.
     throw new UnknownResourceException(request.getRequestURI());
    }
    return info;
  }

  @RequestMapping(method = RequestMethod.DELETE, value = "/wizard/" + ID + "/{fingerprint}")
  @ResponseBody
  public void deleteCertificate(@PathVariable("fingerprint") String fingerprint) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
    // Nothing is returned; keystore, certificate and I/O exceptions propagate to Spring.
    additionalKeystoreWrapper.getKeystore().removeCertificate(fingerprint);
  }
}
