// Stand-in for the web runtime's FileUploadRequestProcessor: the files of the multipart request being
// served, parsed once per request and kept on disk items.
package jetbrains.mps.webr.runtime.requestProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import jetbrains.mps.webr.rpc.rest.runtime.RestRequests;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public final class FileUploadRequestProcessor {
  private static final String ATTRIBUTE = FileUploadRequestProcessor.class.getName() + ".items";

  private FileUploadRequestProcessor() {
  }

  /** The uploaded files (not the plain form fields) of the current request; empty if it is not multipart. */
  @SuppressWarnings("unchecked")
  public static List<DiskFileItem> getFileItems() {
    HttpServletRequest request = RestRequests.current();
    if (request == null || !ServletFileUpload.isMultipartContent(request)) {
      return Collections.emptyList();
    }
    Object parsed = request.getAttribute(ATTRIBUTE);
    if (parsed == null) {
      List<DiskFileItem> files = new ArrayList<>();
      try {
        for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
          if (!item.isFormField()) {
            files.add((DiskFileItem) item);
          }
        }
      } catch (FileUploadException e) {
        throw new IllegalArgumentException("Cannot read the uploaded files: " + e.getMessage(), e);
      }
      request.setAttribute(ATTRIBUTE, files);
      parsed = files;
    }
    return (List<DiskFileItem>) parsed;
  }
}
