/*
 * Endpoints under /browse that back a folder picker: one describes a path and its contents, and a
 * deprecated one checks whether a folder is writable. Both report problems as a
 * ValidationException tied to the path field instead of letting raw exceptions escape.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.PathInfo;
import com.jetbrains.installer.validation.ValidationError;
import com.jetbrains.installer.validation.folder.impl.FolderWriteAccessValidator;
import com.jetbrains.service.util.SystemUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/browse", produces = MediaType.APPLICATION_JSON_VALUE)
public class FilesResource {

  @Autowired
  protected FolderWriteAccessValidator writeAccessValidator;

  @RequestMapping(method = RequestMethod.GET)
  @ResponseBody
  public PathInfo getFolder(@RequestParam(value = "path", required = false) String path,
                            @RequestParam(value = "showFiles", required = false) Boolean showFiles) {

    try {
      // path may be null because it is optional. A null or false showFiles both hide files, and
      // the .zip and .tar.gz suffixes are handed to PathInfo alongside.
      return PathInfo.getPathInfo(path, showFiles != null && showFiles, ".zip", ".tar.gz");
    } catch (Exception e) {
      ValidationResult result = new ValidationResult();
      // The exception message serves both as the message parameter and as the error text; either
      // may be null if the exception carries none.
      result.addError(ValidationError.INVALID_LOCATION.toErrorInfo(Collections.singletonMap("message", e.getMessage()), e.getMessage(), "path"));
      throw new ValidationException(result);
    }
  }

  @RequestMapping(value = "/access/write", method = RequestMethod.GET)
  @ResponseBody
  @Deprecated
  public void checkFolder(@RequestParam("path") String path) throws ValidationException {
    // A null path skips the check, and the request then succeeds with no error.
    if (path != null) {
      // A non-null string is the reason the folder cannot be written; null means writable.
      String errorMessage = SystemUtil.checkFolderIsWritable(new File(path));
      if (errorMessage != null) {
        ErrorInfo error = writeAccessValidator.constructNoWriteAccessError(errorMessage, errorMessage, null);
        reportErrors(Collections.singletonList(error));
      }
    }
  }

  /**
   * Does nothing for an empty list. Otherwise each error is re-pointed at the path field,
   * overwriting any field it had, and all are thrown together in one ValidationException.
   */
  private void reportErrors(@NotNull List<ErrorInfo> errors) {
    if (!errors.isEmpty()) {
      ValidationResult result = new ValidationResult();
      for (ErrorInfo error : errors) {
        error.setField("path");
        result.addError(error);
      }

      throw new ValidationException(result);
    }
  }
}
