/*
 * Serves GET /hub/info by returning the HubInfo that HubManagerService.getHubInfo produces.
 */
package com.jetbrains.bundle.awc.rest;

import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;
import com.jetbrains.bundle.awc.model.HubInfo;
import com.jetbrains.bundle.awc.service.HubManagerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/hub", produces = MediaType.APPLICATION_JSON_VALUE)
public class HubInfoController {

  @Autowired
  HubManagerService myHubManagerService;

  /**
   * AuthInterceptor checks the token, and it runs before Spring resolves handler arguments. A
   * missing awcToken therefore reaches the authenticator before Spring's required-parameter check
   * does.
   */
  @RequestMapping(method = RequestMethod.GET, value = "/info")
  public HubInfo getMigrationStatus(@RequestParam(value = AuthInterceptor.AUTH_PARAMETER, required = true) String awcToken,
                                          @RequestParam(value ="fields", required = false) String fields) throws AdminConsoleException {
    return myHubManagerService.getHubInfo();
  }
}
