/*
 * Serves REST endpoints that validate an external Hub URL, switch the console to it, and manage
 * the extra certificates kept in AdditionalKeystore. Validation and switching go to
 * HubManagerService with the URL and a confirmation flag. The certificate endpoints read, add and
 * remove keystore entries keyed by SHA-1 fingerprint. Failures travel as exceptions to
 * RequestErrorHandler, which turns the ones it knows into JSON error bodies.
 */
package com.jetbrains.bundle.awc.rest;

import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;
import com.jetbrains.bundle.awc.exceptions.ObjectNotFoundException;
import com.jetbrains.bundle.awc.model.ExternalHubInfo;
import com.jetbrains.bundle.awc.model.request.SwitchExternalHubRequest;
import com.jetbrains.bundle.awc.model.request.ValidateHubUrlRequest;
import com.jetbrains.bundle.awc.service.HubManagerService;
import com.jetbrains.bundle.hub_client.util.validation.AdditionalKeystore;
import com.jetbrains.bundle.hub_client.util.validation.CertificateInfo;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/hub/external", produces = MediaType.APPLICATION_JSON_VALUE)
public class HubExternalController {

  @Autowired
  HubManagerService myHubManagerService;

  @Autowired
  AdditionalKeystore additionalKeystore;

  /**
   * GET form of validation. A missing confirmed parameter arrives as null, and Boolean.TRUE.equals
   * turns that into false, so only an explicit true counts as confirmation.
   */
  @RequestMapping(method = RequestMethod.GET, value = "/validate")
  public ExternalHubInfo validateGet(@RequestParam(AuthInterceptor.AUTH_PARAMETER) String awcToken,
                                     @RequestParam(value ="url", required = true) String url,
                                     @RequestParam(value ="confirmed", required = false) Boolean confirmedNotUsingHomeUrl,
                                     @RequestParam(value ="fields", required = false) String fields) throws AdminConsoleException {
    return myHubManagerService.validate(url, Boolean.TRUE.equals(confirmedNotUsingHomeUrl));
  }

  /**
   * POST form of validation: the same call as the GET form, but the URL and confirmation come from
   * the JSON body, and a null confirmation again means false.
   */
  @RequestMapping(method = RequestMethod.POST, value = "/validate")
  public ExternalHubInfo validatePost(@RequestParam(AuthInterceptor.AUTH_PARAMETER) String awcToken,
                                      @RequestBody ValidateHubUrlRequest request,
                                      @RequestParam(value ="fields", required = false) String fields) throws AdminConsoleException {
    return myHubManagerService.validate(request.getUrl(), Boolean.TRUE.equals(request.getConfirmedNotUsingHomeUrl()));
  }

  /**
   * Switches to the Hub at the given URL; confirmation is true only when the body holds an
   * explicit true.
   */
  @RequestMapping(method = RequestMethod.POST, value = "/switch")
  public void switchToHub(@RequestBody SwitchExternalHubRequest request,
                          @RequestParam(AuthInterceptor.AUTH_PARAMETER) String awcToken,
                          @RequestParam(value ="fields", required = false) String fields)  throws AdminConsoleException {
    myHubManagerService.switchToHub(request.getUrl(), Boolean.TRUE.equals(request.getConfirmed()));
  }

  /**
   * The certificate endpoints declare no awcToken parameter, so Spring's argument binding does not
   * demand one here.
   */
  @RequestMapping(method = RequestMethod.GET, value = "/certificates/")
  @ResponseBody
  public CertificateInfo[] getCertificates() {
    return additionalKeystore.getCertificates();
  }

  @RequestMapping(method = RequestMethod.GET, value = "/certificates/{fingerprint}")
  @ResponseBody
  public CertificateInfo getCertificate(HttpServletRequest request,
                                        @PathVariable(value = "fingerprint") String fingerprint) throws ObjectNotFoundException {
    // A null lookup becomes ObjectNotFoundException, which RequestErrorHandler answers with 404
    // NOT_FOUND.
    CertificateInfo cert = additionalKeystore.getCertificate(fingerprint);
    if (cert == null)
      throw new ObjectNotFoundException("Certificate", fingerprint);
    else
      return cert;

  }

  @RequestMapping(method = RequestMethod.POST, value = "/certificates/")
  @ResponseBody
  public CertificateInfo addCertificate(@RequestBody CertificateInfo certificate) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
    // The entry is stored under the fingerprint taken from the body's own certificate, and the
    // same object is sent back as the response.
    additionalKeystore.setCertificate(certificate.getFingerprintSHA1(), certificate);
    return certificate;
  }

  @RequestMapping(method = RequestMethod.DELETE, value = "/certificates/{fingerprint}")
  @ResponseBody
  public void deleteCertificate(@PathVariable(value = "fingerprint") String fingerprint) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
    // Keystore failures propagate as checked exceptions, and RequestErrorHandler declares no
    // handler for these types.
    additionalKeystore.removeCertificate(fingerprint);
  }

}
