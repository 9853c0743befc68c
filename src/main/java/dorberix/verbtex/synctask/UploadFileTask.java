/*
 * Uploads a batch of local files one at a time through HttpMultipartClient to the server's
 * stateless upload command, and passes each client's progress notifications on to its own
 * observers. A non-pro user sending more than four files is refused before any upload starts. The
 * loop stops at the first missing status or exception, setting the no-internet status, and an
 * oversized file aborts with FileTooLargeException. Whatever StatusResult is current when the loop
 * ends is returned, so a full success returns the last file's result.
 */
package dorberix.verbtex.synctask;

import android.content.Context;

import java.io.FileInputStream;
import java.util.Observable;
import java.util.Observer;

import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.common.exception.FileTooLargeException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.domain.UploadFileInformation;

public class UploadFileTask extends Observable implements Observer
  {
    private static final ILogger logger = LogManager.getLogger();
    private UploadFileInformation[] files;
    private Context context;

    public UploadFileTask(UploadFileInformation[] files, Context context)
    {
      this.files = files;
      this.context = context;
    }

    public StatusResult execute() throws FileTooLargeException
    {
      StatusResult result = new StatusResult();
      // With an empty array the loop never runs, so this NOK result is returned as is.
      result.status = Constant.STATUS_NOK;
      // Without the pro version at most 4 files may be uploaded at once
      if (!Validator.isVerbTeXPro() && files.length > 4)
      {
        // Returns before any network work, so five files from a non-pro user upload none of them.
        logger.warn(String.format("User tries to upload %s files (allowed: %s)", files.length, 4));
        result.status = Constant.STATUS_LOCAL_UPLOAD_LIMIT;
        return result;
      }

      for (UploadFileInformation uploadFileInformation : files)
      {
        HttpMultipartClient client = null;
        try
        {
          // A fresh client is created for each file, so observers are attached to one upload at a
          // time.
          client = new HttpMultipartClient(Constant.SERVER_HOST, Constant.SERVER_ACTION+Constant.SERVER_CMD_UPLOADSTATELESS, Constant.SERVER_PORT, null);
          FileInputStream inStream = new FileInputStream(uploadFileInformation.file);
          // The server-side name is the target path joined directly to the file name, and the
          // stream's available() count is passed as the size.
          client.addFile(uploadFileInformation.path + uploadFileInformation.file.getName(), inStream, inStream.available());

          // Registering before send lets progress raised during send reach update below.
          client.addObserver(this);
          // Overwrites the previous file's result, so after a clean loop only the last upload's
          // status remains.
          result = client.send();

          if (result != null && result.status != null)
          {
              // An oversized file ends the loop; the caller names the file to the user.
              if( result.status.equals( Constant.STATUS_RESOURCE_FILE_TOO_BIG) )
                  throw new FileTooLargeException(uploadFileInformation.file.getName());
          }
          else
          {
            logger.error(String.format("result.status is not available"));
            // send may return null; a new result is made so the status can still be set.
            if (result == null)
              result = new StatusResult();
            result.status = Constant.STATUS_NO_INTERNET_CONNECTION;
            break;
          }
        }
        catch (FileTooLargeException e)
        {
          // Rethrown so the general catch below does not turn it into a no-internet status; the
          // finally block still detaches the observer.
          throw e;
        }
        catch (Exception e)
        {
          logger.error(String.format("Could not upload file: %s", e.getMessage()));
          // result is never null here: it is the initial object, a prior send's result, or the
          // replacement made above.
          result.status = Constant.STATUS_NO_INTERNET_CONNECTION;
          break;
        }
        finally
        {
          // client stays null when its constructor threw, leaving nothing to detach.
          if (client != null)
            client.deleteObserver(this);
        }
      }
    return result;
  }

    @Override
    public void update(Observable observable, Object data) {
        // The client's data object is forwarded unchanged, and setChanged is required or
        // notifyObservers does nothing.
        setChanged();
        notifyObservers(data);
    }
}
