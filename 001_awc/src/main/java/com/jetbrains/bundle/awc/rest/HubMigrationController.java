/*
 * Exposes the steps of a migration to an external Hub as REST calls: prepare, start, poll status,
 * finish and delete, plus a read of the migration info. Each handler forwards to
 * HubManagerService, and most pass the optional externalHubToken rather than the console's
 * awcToken. Status polling turns a failed status into an exception, so the client gets an error
 * response carrying the status details instead of a normal body.
 */
package com.jetbrains.bundle.awc.rest;

import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;
import com.jetbrains.bundle.awc.exceptions.ErrorMessage;
import com.jetbrains.bundle.awc.exceptions.MigrationStatusException;
import com.jetbrains.bundle.awc.model.MigrationInfo;
import com.jetbrains.bundle.awc.model.MigrationStatusInfo;
import com.jetbrains.bundle.awc.model.request.PrepareMigrationRequest;
import com.jetbrains.bundle.awc.model.request.StartMigrationRequest;
import com.jetbrains.bundle.awc.service.HubManagerService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/hub/migration", produces = MediaType.APPLICATION_JSON_VALUE)
public class HubMigrationController {

  @Autowired
  HubManagerService myHubManagerService;

  @RequestMapping(method = RequestMethod.GET)
  public MigrationInfo getMigration(@RequestParam(AuthInterceptor.AUTH_PARAMETER) String awcToken,
                                    @RequestParam(value ="fields", required = false) String fields) throws AdminConsoleException {
    // This is the only handler here that hands the console's awcToken itself to the service.
    return myHubManagerService.getMigrationInfo(awcToken);
  }

  @RequestMapping(method = RequestMethod.GET, value = "/status")
  public MigrationStatusInfo getMigrationStatus(@RequestParam(value = AuthInterceptor.AUTH_PARAMETER, required = true) String awcToken,
                                                @RequestParam(value = "externalHubToken", required = false) String externalHubToken,
                                                @RequestParam(value ="fields", required = false) String fields) throws AdminConsoleException {
    // externalHubToken is optional, so the service may receive null.
    MigrationStatusInfo result = myHubManagerService.getMigrationStatus(externalHubToken);

    String status = result.getStatus();
    // A status of exactly failed, or one ending in -failed such as import-failed, is thrown as
    // MigrationStatusException. RequestErrorHandler answers that with 500 and a FailedStatusResult
    // holding this info. A null status is returned unchanged.
    if (status != null && (status.equals("failed") || status.endsWith("-failed"))) {
      throw new MigrationStatusException(result);
    }

    return result;
  }

  @RequestMapping(method = RequestMethod.POST, value = "/finish")
  public MigrationInfo finishMigration(@RequestParam(AuthInterceptor.AUTH_PARAMETER) String awcToken,
                                       @RequestParam(value = "externalHubToken", required = false) String externalHubToken,
                                       @RequestParam(value ="fields", required = false) String fields) throws AdminConsoleException {
    myHubManagerService.finishMigration(externalHubToken);
    // Finishing yields no MigrationInfo; returning null leaves the response without a body.
    return null;
  }

  @RequestMapping(method = RequestMethod.POST, value = "/start")
  public MigrationInfo startMigration(@RequestBody StartMigrationRequest requestBody,
                                      @RequestParam(AuthInterceptor.AUTH_PARAMETER) String awcToken,
                                      @RequestParam(value = "externalHubToken", required = false) String externalHubToken,
                                      @RequestParam(value ="fields", required = false) String fields,
                                      HttpServletRequest request) throws AdminConsoleException {
    // The Referer header is passed on as the referrer URL and is null when the request has none.
    // Confirmation counts only when the body holds an explicit true.
    String referrerUrl = request.getHeader("Referer");
    myHubManagerService.startMigration(externalHubToken, referrerUrl, Boolean.TRUE.equals(requestBody.getConfirmed()));
    return null;
  }

  @RequestMapping(method = RequestMethod.POST, value = "/prepare")
  public MigrationInfo prepareMigration(@RequestBody PrepareMigrationRequest request,
                                        @RequestParam(AuthInterceptor.AUTH_PARAMETER) String awcToken,
                                        @RequestParam(value ="fields", required = false) String fields) throws AdminConsoleException {
    // externalHubUrl is the only field checked here. Its absence raises PARAMETER_MISSING, which
    // is answered with 400 BAD_REQUEST; the redirect URI and credentials are passed on even when
    // null.
    if (request.getExternalHubUrl() == null) throw new AdminConsoleException(ErrorMessage.PARAMETER_MISSING, "externalHubUrl");
    // A missing relink flag defaults to true, so relinking after import happens unless the client
    // sends false.
    return myHubManagerService.prepareMigration(request.getExternalHubUrl(), request.getRedirectUri(), request.getUserLogin(), request.getUserPassword(), request.getRelinkAfterImportFlag() == null ? Boolean.TRUE : request.getRelinkAfterImportFlag());
  }

  @RequestMapping(method = RequestMethod.DELETE)
  public void deleteMigration(@RequestParam(value = AuthInterceptor.AUTH_PARAMETER, required = true) String awcToken,
                              @RequestParam(value = "externalHubToken", required = false) String externalHubToken,
                              @RequestParam(value ="fields", required = false) String fields) throws AdminConsoleException {
    // Deletion returns nothing, so a successful call gives an empty response.
    myHubManagerService.deleteMigration(externalHubToken);
  }

}
