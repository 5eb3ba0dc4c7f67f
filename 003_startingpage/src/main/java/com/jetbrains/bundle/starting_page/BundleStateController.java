/*
 * Serves three read-only endpoints that report the bundle's startup state and product details, all
 * drawn from the injected services information provider. The state endpoint wraps the provider's
 * starting flag in a BundleState. The started endpoint reuses it to answer with a status code. The
 * info endpoint converts the provider's product state and rebuilds the backend URL from the
 * incoming request's scheme, host and port.
 */
package com.jetbrains.bundle.starting_page;

import com.jetbrains.bundle.api.internal.services.ServicesInformationProvider;
import com.jetbrains.bundle.api.internal.services.model.ProductState;
import com.jetbrains.bundle.starting_page.model.BundleInfo;
import com.jetbrains.bundle.starting_page.model.BundleState;
import com.jetbrains.service.util.UrlUtil;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping
public class BundleStateController {

  @Autowired
  ServicesInformationProvider myServicesInformationProvider;

  @RequestMapping(method = RequestMethod.GET, value = "/bundle/state")
  public BundleState getBundleState() {
    BundleState result = new BundleState();
    result.setIsStarting(myServicesInformationProvider.isBundleStarting());
    return result;
  }

  @RequestMapping(method = RequestMethod.GET, value = "/bundle/started")
  public ResponseEntity<String> getBundleStarted() {
    BundleState result = getBundleState();
    // A readiness check can rely on the status code alone: 503 with body STARTING while the flag
    // is set, otherwise 200 with OK.
    if(result.isStarting())
      return new ResponseEntity<>("STARTING", HttpStatus.SERVICE_UNAVAILABLE);
    return new ResponseEntity<>("OK", HttpStatus.OK);
  }

  @RequestMapping(method = RequestMethod.GET, value = "/bundle/info")
  public BundleInfo getBundleInfo(HttpServletRequest request) {
    ProductState productState = myServicesInformationProvider.getProductState();
    return convert(productState, request);
  }

  @NotNull
  private String getBundleBackendUrl(HttpServletRequest request, ProductState productState) {
    String requestUrlString = request.getRequestURL().toString();
    try {
      URL requestUrl = new URL(requestUrlString);
      // Keeps the protocol, host and port the client used but replaces the path with the bundle
      // base context joined to bundle/backend; a port of -1 (none in the request URL) stays out of
      // the resulting string.
      return new URL(requestUrl.getProtocol(), requestUrl.getHost(), requestUrl.getPort(),
              UrlUtil.combineContexts(productState.getBundleBaseContext(), "bundle/backend")).toString();
    } catch (MalformedURLException e) {
      // The container built this URL, so a parse failure is treated as a broken invariant rather
      // than a client error.
      throw new IllegalStateException("Request URL should has been valid: " + requestUrlString, e);
    }
  }

  protected BundleInfo convert(ProductState productState, HttpServletRequest request) {
    final BundleInfo result = new BundleInfo();
    result.setProductPresentationName(productState.getProductPresentationName());
    // The logs directory must be non-null here; only its path string is exposed.
    result.setLogsDirectory(productState.getLogsDirectory().getPath());
    result.setBundleBackendUrl(getBundleBackendUrl(request, productState));

    return result;
  }
}
