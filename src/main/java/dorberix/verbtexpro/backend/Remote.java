/*
 * Sends backend requests as HTTP POSTs with a JSON body to URLs built from constants, and turns
 * the reply text back into typed result objects. Every typed action method goes through
 * executeAction and then fromJson, and getBinaryFile streams a URL straight into a local file. The
 * single shared instance keeps the last session cookie from any reply and sends it on later
 * requests, so calls share one server session. Every failure reaches callers as a ConnectException
 * whose message is a localized string resolved through the stored Context.
 */
package dorberix.verbtexpro.backend;

import android.content.Context;
import android.util.Log;

import com.c.a.e;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.SSLException;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.backend.model.AddShareData;
import dorberix.verbtexpro.backend.model.AddShareResult;
import dorberix.verbtexpro.backend.model.CalculateDiffData;
import dorberix.verbtexpro.backend.model.CalculateDiffResult;
import dorberix.verbtexpro.backend.model.ChangeProjectData;
import dorberix.verbtexpro.backend.model.ChangeProjectResult;
import dorberix.verbtexpro.backend.model.CreateDocumentData;
import dorberix.verbtexpro.backend.model.CreateDocumentResult;
import dorberix.verbtexpro.backend.model.CreateProjectData;
import dorberix.verbtexpro.backend.model.CreateProjectResult;
import dorberix.verbtexpro.backend.model.GeneratePdfData;
import dorberix.verbtexpro.backend.model.GeneratePdfResult;
import dorberix.verbtexpro.backend.model.GenerateZipData;
import dorberix.verbtexpro.backend.model.GenerateZipResult;
import dorberix.verbtexpro.backend.model.LoginData;
import dorberix.verbtexpro.backend.model.RegisterData;
import dorberix.verbtexpro.backend.model.RemoveCollaboratedShareData;
import dorberix.verbtexpro.backend.model.RemoveDocumentData;
import dorberix.verbtexpro.backend.model.RemoveOwnedShareData;
import dorberix.verbtexpro.backend.model.RemoveProjectData;
import dorberix.verbtexpro.backend.model.RenameProjectData;
import dorberix.verbtexpro.backend.model.ResourceListData;
import dorberix.verbtexpro.backend.model.ResourceListResult;
import dorberix.verbtexpro.backend.model.SaveDocumentData;
import dorberix.verbtexpro.backend.model.SaveDocumentResult;
import dorberix.verbtexpro.backend.model.ShareListData;
import dorberix.verbtexpro.backend.model.ShareListResult;
import dorberix.verbtexpro.backend.model.ShareableResourceListResult;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.backend.model.TexTextData;
import dorberix.verbtexpro.backend.model.TextResult;
import dorberix.verbtexpro.backend.model.UserOwnsProjectData;
import dorberix.verbtexpro.backend.model.UserResult;
import dorberix.verbtexpro.common.exception.ConnectException;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Global;

import static dorberix.verbtexpro.common.utility.Constant.*;

public class Remote implements IRemote
{
  /********************************************************************************************************************
   * Private members
   ********************************************************************************************************************/
  private final String TAG = "Remote";
  /**
   * Only exactly 200 is accepted; any other status, including other 2xx codes, is turned into a
   * ConnectException in executeAction.
   */
  private final int STATUS_CODE_OK = 200;
  /** cookie for session */
  private String cookie = null;
  /** JSON serializer */
  private e gson = null;
  /** Context used to resolve string resources */
  private Context context = null;
  /** Singleton instance */
  private static volatile IRemote remote = null;

  /**
   * Private so instances come only from getInstance; the Context given there is kept for the life
   * of the singleton and used only to look up message strings.
   */
  private Remote(Context context)
  {
    this.context = context;
    gson = new e();
  }

  /********************************************************************************************************************
   * Private methods
   ********************************************************************************************************************/
  private String executeAction(Object object, String url) throws ConnectException
  {
    // Uses the short read timeout; among the shown actions only generatePdf and
    // generatePdfStateless pass the long one through the other overload.
    return executeAction(object, url, SERVER_TIMEOUT_READ_SHORT);
  }

  /**
   * Returns the raw reply body as text, or throws ConnectException; the caller's timeout applies
   * only to reading, while connecting always uses SERVER_TIMEOUT_CONNECT.
   */
  private String executeAction(Object object, String url, int timeout) throws ConnectException
  {
    String result;

    InputStream inputStream = null;
    OutputStreamWriter outputStreamWriter = null;

    try
    {
      // The string is parsed as a URI first, so a syntax error surfaces as URISyntaxException and
      // gets its own message below.
      HttpURLConnection urlConnection = (HttpURLConnection) new URI(url).toURL().openConnection();

      urlConnection.setConnectTimeout(Constant.SERVER_TIMEOUT_CONNECT);
      urlConnection.setReadTimeout(timeout);
      // Output must be enabled before getOutputStream is called, otherwise no request body can be
      // written.
      urlConnection.setDoOutput(true);
      urlConnection.setRequestMethod("POST");
      urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

      // Before any reply has set a cookie, such as on the first login, the request goes out
      // without one.
      if (cookie != null)
        urlConnection.setRequestProperty("Cookie", cookie);

      urlConnection.setRequestProperty("mobile", "a");
      // The empty-string prefix turns Global.clientId into text whatever its type.
      urlConnection.setRequestProperty("clientId", "" + Global.clientId);

      outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());

      // With a null object nothing is written, yet the stream is still flushed and closed, so the
      // POST has an empty body.
      if (object != null)
        outputStreamWriter.write(gson.a(object));

      // The body has to be complete and closed before getResponseCode, which sends the request and
      // waits for the reply.
      outputStreamWriter.flush();
      outputStreamWriter.close();

      // The status check comes before the header read, so a non-200 reply never replaces the
      // stored cookie.
      if (urlConnection.getResponseCode() != STATUS_CODE_OK)
        throw new ConnectException(context.getString(R.string.errorNoInternetConnection));

      String sessionString = urlConnection.getHeaderField("set-cookie");

      // The whole header value replaces the previous cookie; a reply without the header keeps the
      // old one.
      if (sessionString != null)
        cookie = sessionString;

      inputStream = urlConnection.getInputStream();

      result = generateString(inputStream);
    }
    catch (URISyntaxException e)
    {
      throw new ConnectException(context.getString(R.string.invalidURISyntax), e);
    }
    catch (MalformedURLException e)
    {
      throw new ConnectException(context.getString(R.string.malformedURL), e);
    }
    catch (ProtocolException e)
    {
      throw new ConnectException(context.getString(R.string.clientProtocolNotUnderstood), e);
    }
    catch (SSLException e)
    {
      // SSL failures are logged with their message before being reported to the user as a missing
      // connection.
      Log.e(TAG, "SSL exception [executeAction]: Could not validate SSL certificate: " + e.getMessage(), e);

      throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
    }
    catch (SocketTimeoutException e)
    {
      throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
    }
    catch (IOException e)
    {
      // Reached only by I/O errors other than the four subclasses caught above; Java requires
      // those narrower catches to come first.
      throw new ConnectException(context.getString(R.string.generalErrorOccurred), e);
    }
    catch (Exception e)
    {
      // Catches the plain Exceptions from generateString as well as runtime errors; their specific
      // message is replaced by the no-connection text but kept as the cause.
      Log.e(TAG, e.toString());
      e.printStackTrace();
      throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
    }
    finally
    {
      // generateString has already closed this stream on the normal path; a failure while closing
      // here is raised as a ConnectException of its own.
      if (inputStream != null)
        try
        {
          inputStream.close();
        }
        catch (IOException e)
        {
          throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
        }

      // Normally already closed after the body was sent, and closing a Writer twice has no effect;
      // this covers failures before that point.
      if (outputStreamWriter != null)
        try
        {
          outputStreamWriter.close();
        }
        catch (IOException e)
        {
          throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
        }
    }

    return result;
  }

  /**
   * Any exception while converting the reply text to classOfT becomes a ConnectException with the
   * no-connection message, so callers only ever handle one exception type.
   */
  private <T> T fromJson(String jsonString, Class<T> classOfT) throws ConnectException
  {
    T result;

    try
    {
      result = gson.a(jsonString, classOfT);
    }
    catch (Exception e)
    {
      throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
    }

    return result;
  }

  /**
   * readLine drops line terminators and each line gets CHARACTER_NEWLINE appended, so "ab\r\ncd"
   * becomes "ab", separator, "cd", separator; an empty body yields an empty string. Bytes are
   * decoded with the platform default charset.
   */
  private String generateString(InputStream is) throws Exception
  {
    String line;
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();

    try
    {
      while ((line = reader.readLine()) != null)
        sb.append(line + CHARACTER_NEWLINE);
    }
    catch (IOException e)
    {
      throw new Exception(context.getString(R.string.couldNotReadData), e);
    }
    catch (OutOfMemoryError e)
    {
      throw new Exception(context.getString(R.string.outOfMemory), e);
    }
    finally
    {
      // Both the reader and the underlying stream are closed; failures while closing are only
      // printed, so the text already read is still returned.
      try
      {
        reader.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }

      try
      {
        is.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    return sb.toString();
  }

  /********************************************************************************************************************
   * Public methods
   ********************************************************************************************************************/
  public static IRemote getInstance(Context context)
  {
    // Double-checked locking on the volatile field creates exactly one instance; the Context from
    // the first call is kept and later callers' Contexts are ignored.
    if (remote == null)
    {
      synchronized (Remote.class)
      {
        if (remote == null)
        {
          remote = new Remote(context);
        }
      }
    }

    return remote;
  }

  /**
   * This method is used to add documents in a project
   */
  @Override
  public CreateDocumentResult addDocument(CreateDocumentData data) throws ConnectException
  {
    // Every action URL is the concatenation of the server address, the action path and a command
    // constant; the reply text is then mapped by fromJson to the action's result class.
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_CREATEDOCUMENT), CreateDocumentResult.class);
  }

  /**
   * This method is used to create projects
   */
  @Override
  public CreateProjectResult addProject(CreateProjectData data) throws ConnectException
  {
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_CREATEPROJECT), CreateProjectResult.class);
  }

  /**
   * This method is used to add shares for owned projects
   */
  @Override
  public AddShareResult addShare(AddShareData data) throws ConnectException
  {
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_ADDSHARE), AddShareResult.class);
  }

  /**
   * This method is used to calculate diff with documents
   */
  @Override
  public CalculateDiffResult calculateDiff(CalculateDiffData data) throws ConnectException
  {
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_CALCULATEDIFF), CalculateDiffResult.class);
  }

  /**
   * This method is used to change / load projects
   */
  @Override
  public ChangeProjectResult changeProject(ChangeProjectData data) throws ConnectException
  {
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_CHANGEPROJECT), ChangeProjectResult.class);
  }

  /**
   * This method is used to generate the pdf
   */
  @Override
  public GeneratePdfResult generatePdf(GeneratePdfData data) throws ConnectException
  {
    // PDF generation uses the long read timeout, presumably because the server may take longer to
    // answer.
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_GENERATEPDF, SERVER_TIMEOUT_READ_LONG), GeneratePdfResult.class);
  }

  /**
   * This method is used to generate the pdf statelessly
   */
  @Override
  public GeneratePdfResult generatePdfStateless(GeneratePdfData data) throws ConnectException
  {
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_GENERATEPDFSTATELESS, SERVER_TIMEOUT_READ_LONG), GeneratePdfResult.class);
  }

  /**
   * This method is used to generate the zip
   */
  @Override
  public GenerateZipResult generateZip(GenerateZipData data) throws ConnectException
  {
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_GENERATEZIP), GenerateZipResult.class);
  }

  /**
   * This method is used to load bibliography text
   */
  @Override
  public TextResult getBibliographyText() throws ConnectException
  {
    // No payload is needed, so a null object makes executeAction send an empty body.
    return fromJson(executeAction(null, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_LOADBIBTEXT), TextResult.class);
  }

  /**
   * This method is used to download a binary file into a local file
   */
  @Override
  public void getBinaryFile(String urlAddress, File localFile) throws ConnectException
  {
    InputStream inputStream = null;
    FileOutputStream fileOutput = null;

    try
    {
      // fix for files with spaces in names
      urlAddress = urlAddress.replace(" ", "%20");

      // Unlike executeAction, this request sends no cookie or custom headers and does not check
      // the status; for HTTP, an error status makes getInputStream throw, which lands in the
      // generic catch below.
      URLConnection urlConnection = (new URL(urlAddress)).openConnection();
      urlConnection.setConnectTimeout(Constant.SERVER_TIMEOUT_CONNECT);
      urlConnection.setReadTimeout(Constant.SERVER_TIMEOUT_READ_LONG);

      urlConnection.connect();

      inputStream = new BufferedInputStream(urlConnection.getInputStream());
      fileOutput = new FileOutputStream(localFile);

      // Copies in 1024-byte chunks and writes only the bytes each read returned; a 2500-byte file
      // is written as 1024, 1024 and 452 bytes, and read returns -1 at the end.
      byte[] buffer = new byte[1024];
      int bufferLength;

      while ((bufferLength = inputStream.read(buffer)) != -1)
        fileOutput.write(buffer, 0, bufferLength);
    }
    catch (SSLException e)
    {
      Log.e(TAG, "SSL exception [getBinaryFile]: Could not validate SSL certificate: " + e.getMessage(), e);

      throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
    }
    catch (Exception e)
    {
      throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
    }
    finally
    {
      // Each stream is closed separately, so a failure closing the file still lets the input
      // stream close; close errors are only printed.
      if (fileOutput != null)
      {
        try
        {
          fileOutput.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }

      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  public String getCookie()
  {
    // Returns the last set-cookie value stored by executeAction, or null if no reply has set one
    // yet.
    return cookie;
  }

  /**
   * This method is used to load all owned projects
   */
  @Override
  public ShareableResourceListResult getProjectList() throws ConnectException
  {
    // Sends no payload; which projects are returned depends only on the session cookie the request
    // carries.
    return fromJson(executeAction(null, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_LOADPROJECTLIST), ShareableResourceListResult.class);
  }

  /**
   * This method is used to load the resource list
   */
  @Override
  public ResourceListResult getResourceList(ResourceListData data) throws ConnectException
  {
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_LOADRESOURCELIST), ResourceListResult.class);
  }

  /**
   * This method is used to load tex text
   */
  @Override
  public TextResult getTexText(TexTextData data) throws ConnectException
  {
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_LOADTEXTEXT), TextResult.class);
  }

  /**
   * This method is used to load / list all created shares for owned or shared project
   */
  @Override
  public ShareListResult loadShareList(ShareListData data) throws ConnectException
  {
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_LOADSHARELIST), ShareListResult.class);
  }

  /**
   * This method is used to load shared projects
   */
  @Override
  public ShareableResourceListResult loadSharedProjectList() throws ConnectException
  {
    return fromJson(executeAction(null, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_LOADSHAREDPROJECTLIST), ShareableResourceListResult.class);
  }

  /**
   * This method is used to login user
   */
  @Override
  public StatusResult login(LoginData data) throws ConnectException
  {
    // If the reply carries a set-cookie header, executeAction stores it, and the following calls
    // reuse that session.
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_LOGIN), StatusResult.class);
  }

  /**
   * This method is used to load user data
   */
  @Override
  public UserResult queryUser() throws ConnectException
  {
    // Sends an empty body; the user whose data comes back is identified only through the stored
    // cookie and clientId header.
    return fromJson(executeAction(null, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_QUERYUSER), UserResult.class);
  }

  /**
   * This method is used to register the user
   */
  @Override
  public StatusResult register(RegisterData data) throws ConnectException
  {
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_REGISTER), StatusResult.class);
  }

  /**
   * This method is used to remove / detach the current project from the collaborated user
   */
  @Override
  public StatusResult removeCollaboratedShare(RemoveCollaboratedShareData data) throws ConnectException
  {
    // Like every action here, a non-200 status or an unparsable reply becomes a ConnectException
    // instead of a StatusResult.
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_REMOVECOLLABORATEDSHARE), StatusResult.class);
  }

  /**
   * This method is used to remove document from the owned or shared project
   */
  @Override
  public StatusResult removeDocument(RemoveDocumentData data) throws ConnectException
  {
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_REMOVEDOCUMENT), StatusResult.class);
  }

  /**
   * This method is used to remove / detach the collaborated user from the selected project
   */
  @Override
  public StatusResult removeOwnedShare(RemoveOwnedShareData data) throws ConnectException
  {
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_REMOVEOWNEDSHARE), StatusResult.class);
  }

  /**
   * This method is used to remove the project from owned or share
   */
  @Override
  public StatusResult removeProject(RemoveProjectData data) throws ConnectException
  {
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_REMOVEPROJECT), StatusResult.class);
  }

  /**
   * This method is used to rename the project from owned or share
   */
  @Override
  public StatusResult renameProject(RenameProjectData data) throws ConnectException
  {
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_RENAMEPROJECT), StatusResult.class);
  }

  /**
   * This method is used to save documents
   */
  @Override
  public SaveDocumentResult save(SaveDocumentData data) throws ConnectException
  {
    // Uses the short default read timeout, unlike PDF generation.
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_SAVEDOCUMENT), SaveDocumentResult.class);
  }

  /**
   * This method is used to check whether the user owns a project
   */
  @Override
  public StatusResult userOwnsProject(UserOwnsProjectData data) throws ConnectException
  {
    // The answer is returned as a StatusResult, the same result type used by login, register and
    // the remove and rename actions.
    return fromJson(executeAction(data, SERVER_ADDRESS + SERVER_ACTION + SERVER_CMD_USEROWNSPROJECT), StatusResult.class);
  }
}
