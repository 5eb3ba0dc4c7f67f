/*
 * Serves GET /product/state, the one path AuthInterceptor does not authenticate. It converts the
 * ProductState from AdminConsoleExtension into a ProductStateInfo for the client. Every field is
 * copied as is except the default service URL, which is resolved against the incoming request.
 */
package com.jetbrains.bundle.awc.rest;

import com.jetbrains.bundle.api.internal.awc.ext.AdminConsoleExtension;
import com.jetbrains.bundle.api.internal.awc.ext.model.ProductState;
import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;
import com.jetbrains.bundle.awc.model.ProductStateInfo;
import com.jetbrains.bundle.util.BundleUtil;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/product/state", produces = MediaType.APPLICATION_JSON_VALUE)
public class ProductStateController {
  @Autowired
  AdminConsoleExtension myAdminConsoleExtension;

  @RequestMapping(method = RequestMethod.GET)
  public ProductStateInfo getMigrationStatus(@RequestParam(value = "fields", required = false) String fields,
                                             HttpServletRequest request) throws AdminConsoleException {
    // The extension may report no state; the handler then returns null and the response has no
    // body.
    return convert(myAdminConsoleExtension.getProductState(), request);
  }

  @Nullable
  private ProductStateInfo convert(@Nullable final ProductState productState, HttpServletRequest request) {
    if (productState != null) {
      // The default service URL goes through BundleUtil.resolveServiceUrlForClient together with
      // the current request, so the value sent can differ between requests.
      return new ProductStateInfo(
          productState.isStarting(),
          productState.getProductName(),
          productState.getProductPresentationName(),
          BundleUtil.resolveServiceUrlForClient(request, productState.getDefaultServiceUrl()),
          productState.getRunId(),
          productState.getProxyHelpLink()
      );
    } else {
      return null;
    }
  }
}
