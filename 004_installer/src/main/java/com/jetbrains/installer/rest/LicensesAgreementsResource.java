/*
 * Serves the license agreements as read-only JSON: GET returns the injected LicenseAgreementsInfo
 * bean as it is, and no handler here changes or validates it.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.installer.model.LicenseAgreementsInfo;

import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(produces = MediaType.APPLICATION_JSON, value = "/license-agreements")
public class LicensesAgreementsResource {

  public static final String ID = "license-agreements";

  @Autowired
  private LicenseAgreementsInfo info;

  @RequestMapping(method = RequestMethod.GET)
  @ResponseBody
  public LicenseAgreementsInfo get() {
    return info;
  }
}
