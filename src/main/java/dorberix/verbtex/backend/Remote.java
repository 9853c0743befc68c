/*
 * Sends backend commands to the server as JSON POST requests and turns each JSON reply into a
 * typed result object; getBinaryFile instead streams raw bytes into a file. Callers get the single
 * shared instance through getInstance. Each command method builds its URL from the server
 * constants, passes its data object to executeAction, and parses the returned text with fromJson.
 * executeAction serializes with the shared Gson, attaches the stored session cookie and the client
 * headers, and keeps any new set-cookie value, so the cookie field carries state from one call to
 * the next. Failures reach the caller as a ConnectException carrying a localized message looked up
 * through the Context.
 */
package dorberix.verbtex.backend;

import android.content.Context;

import com.google.gson.Gson;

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

import dorberix.verbtex.R;
import dorberix.verbtex.backend.model.AddShareData;
import dorberix.verbtex.backend.model.AddShareResult;
import dorberix.verbtex.backend.model.CalculateDiffData;
import dorberix.verbtex.backend.model.CalculateDiffResult;
import dorberix.verbtex.backend.model.ChangeProjectData;
import dorberix.verbtex.backend.model.CreateDocumentData;
import dorberix.verbtex.backend.model.CreateDocumentResult;
import dorberix.verbtex.backend.model.CreateProjectData;
import dorberix.verbtex.backend.model.CreateProjectResult;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.backend.model.GeneratePdfResult;
import dorberix.verbtex.backend.model.GenerateZipData;
import dorberix.verbtex.backend.model.GenerateZipResult;
import dorberix.verbtex.backend.model.LoginData;
import dorberix.verbtex.backend.model.LoginResult;
import dorberix.verbtex.backend.model.PollScaData;
import dorberix.verbtex.backend.model.PollScaResult;
import dorberix.verbtex.backend.model.RegisterData;
import dorberix.verbtex.backend.model.RemoveCollaboratedShareData;
import dorberix.verbtex.backend.model.RemoveDocumentData;
import dorberix.verbtex.backend.model.RemoveOwnedShareData;
import dorberix.verbtex.backend.model.RemoveProjectData;
import dorberix.verbtex.backend.model.RenameProjectData;
import dorberix.verbtex.backend.model.ResourceListResult;
import dorberix.verbtex.backend.model.SaveData;
import dorberix.verbtex.backend.model.SaveResult;
import dorberix.verbtex.backend.model.SendFeedbackData;
import dorberix.verbtex.backend.model.ShareListData;
import dorberix.verbtex.backend.model.ShareListResult;
import dorberix.verbtex.backend.model.ShareableResourceListResult;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.model.TexTextData;
import dorberix.verbtex.backend.model.TextResult;
import dorberix.verbtex.backend.model.UserOwnsProjectData;
import dorberix.verbtex.backend.model.UserResult;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Global;

public class Remote implements IRemote {

    /**
     * Only this exact code counts as success: any other status, including other 2xx codes such as
     * 204, makes executeAction throw.
     */
    private static final int STATUS_CODE_OK = 200;

    private static final ILogger logger = LogManager.getLogger();
    /**
     * Volatile so the double-checked lock in getInstance never hands another thread a reference to
     * an object that is not fully constructed.
     */
    private static volatile IRemote remote = null;

    /**
     * Used only to look up the localized messages put into thrown exceptions.
     */
    private Context context;
    /**
     * Last set-cookie header value seen in any response, sent back verbatim as the Cookie header
     * on every later POST; null until a response sets one.
     */
    private String cookie = null;
    /**
     * Created once in the constructor and used both to serialize requests and to parse replies.
     */
    private Gson gson = null;

    // ================
    // Initialization
    // ================

    private Remote(Context context) {
        this.context = context;

        gson = new Gson();
    }

    /**
     * Only the first call creates the instance. Later callers' ctx is ignored, and the first
     * Context stays held by the static field.
     */
    public static IRemote getInstance(Context ctx) {
        if (remote == null) {
            synchronized (Remote.class) {
                if (remote == null) {
                    remote = new Remote(ctx);
                }
            }
        }
        return remote;
    }

    /**
     * Uses the short read timeout; only the two PDF commands pass the long one.
     */
    private String executeAction(Object obj, String urlString) throws ConnectException {
        return this.executeAction(obj, urlString, Constant.SERVER_TIMEOUT_READ_SHORT);
    }

    /**
     * Posts obj as JSON to urlString and returns the whole response body as text; a null obj sends
     * an empty body. Example: a 200 reply with body {"ok":true} returns that text followed by the
     * newline that generateString appends.
     */
    private String executeAction(Object obj, String urlString, int readTimeout) throws ConnectException {
        URL url;
        HttpURLConnection con = null;
        OutputStreamWriter writer = null;
        InputStream inputStream = null;

        try {
            url = new URI(urlString).toURL();

            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(Constant.SERVER_TIMEOUT_CONNECT);
            con.setReadTimeout(readTimeout);
            // Needed before getOutputStream can be called to write the request body.
            con.setDoOutput(true);

            con.setRequestMethod("POST");

            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            if (this.cookie != null) {
                con.setRequestProperty("Cookie", this.cookie);
            }
            // These two headers go out on every command request; clientId is turned into a string
            // by concatenating it with an empty string.
            con.setRequestProperty("mobile", "a");
            con.setRequestProperty("clientId", "" + Global.clientId);

            // write the command to the server
            writer = new OutputStreamWriter(con.getOutputStream());

            // Even with no body, the writer is still flushed and closed so the request is
            // completed before the response is read.
            if (obj != null) {
                writer.write(gson.toJson(obj));
            }

            writer.flush();
            writer.close();

            // Reading the status completes the exchange; the cookie header and body are only
            // looked at after the status has been checked.
            int responseCode = con.getResponseCode();
            // For example, a 500 reply ends here with the errorNoInternetConnection message and
            // its body unread; the error stream is assigned only so the finally block closes it.
            if (responseCode != STATUS_CODE_OK) {
                inputStream = con.getErrorStream();
                con.disconnect();
                throw new ConnectException(context.getString(R.string.errorNoInternetConnection));
            }

            // obtain cookie
            String cookie = con.getHeaderField("set-cookie");
            // A response without the header leaves the previously stored cookie in place.
            if (cookie != null) {
                this.cookie = cookie;
            }

            inputStream = con.getInputStream();
            return this.generateString(inputStream);

        } catch (URISyntaxException e) {
            throw new ConnectException(context.getString(R.string.invalidURISyntax), e);
        } catch (MalformedURLException e) {
            throw new ConnectException(context.getString(R.string.malformedURL), e);
        } catch (ProtocolException e) {
            throw new ConnectException(context.getString(R.string.clientProtocolNotUnderstood), e);
        } catch (SSLException e) {
            logger.error(e, "SSL exception [executeAction]: Could not validate SSL certificate: " + e.getMessage());

            throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
        } catch (SocketTimeoutException e) {
            throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
        } catch (IOException e) {
            throw new ConnectException(context.getString(R.string.generalErrorOccurred), e);
        } catch (Exception e) {
            logger.error(e.toString());
            e.printStackTrace();

            throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
                }
            }
        }
    }

    /**
     * Malformed JSON or a reply that does not match responseType becomes a ConnectException, so
     * callers handle a single exception type.
     */
    private <T> T fromJson(String input, Class<T> responseType) throws ConnectException {
        try {
            return gson.fromJson(input, responseType);
        } catch (Exception e) {
            throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
        }
    }

    /**
     * Reads the stream line by line in the platform default charset. Because readLine drops line
     * terminators, Constant.CHARACTER_NEWLINE is appended after every line, including the last.
     * Example: "a\r\nb" becomes "a", newline, "b", newline.
     */
    private String generateString(InputStream inputStream) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + Constant.CHARACTER_NEWLINE);
            }
        } catch (IOException e) {
            throw new Exception(context.getString(R.string.couldNotReadData), e);
        } catch (OutOfMemoryError e) {
            throw new Exception(context.getString(R.string.outOfMemory), e);
        } finally {
            try {
                // Closing the reader also closes the wrapped stream. Failures here are only
                // printed, so the text already read is still returned.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    // ================
    // Operator
    // ================

    @Override
    public CreateDocumentResult addDocument(CreateDocumentData data) throws ConnectException {
        // Every command method follows this pattern. The URL is SERVER_ADDRESS, then
        // SERVER_ACTION, then the command constant; the body is data as JSON; the reply is parsed
        // into the command's result class.
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_CREATEDOCUMENT);

        return fromJson(result, CreateDocumentResult.class);
    }

    @Override
    public CreateProjectResult addProject(CreateProjectData data) throws ConnectException {
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_CREATEPROJECT);

        return fromJson(result, CreateProjectResult.class);
    }

    @Override
    public AddShareResult addShare(AddShareData data) throws ConnectException {
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_ADDSHARE);

        return fromJson(result, AddShareResult.class);
    }

    @Override
    public CalculateDiffResult calculateDiff(CalculateDiffData data) throws ConnectException {
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_CALCULATEDIFF);

        return fromJson(result, CalculateDiffResult.class);
    }

    @Override
    public GeneratePdfResult generatePdf(GeneratePdfData data) throws ConnectException {
        // Uses the long read timeout, unlike the other JSON commands, which use the short default.
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_GENERATEPDF,
                Constant.SERVER_TIMEOUT_READ_LONG);

        return fromJson(result, GeneratePdfResult.class);
    }

    @Override
    public GeneratePdfResult generatePdfStateless(GeneratePdfData data) throws ConnectException {
        // Same long timeout and same GeneratePdfResult type as generatePdf; only the command
        // constant differs.
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_GENERATEPDFSTATELESS,
                Constant.SERVER_TIMEOUT_READ_LONG);

        return fromJson(result, GeneratePdfResult.class);
    }

    @Override
    public GenerateZipResult generateZip(GenerateZipData data) throws ConnectException {
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_GENERATEZIP);

        return fromJson(result, GenerateZipResult.class);
    }

    @Override
    public void getBinaryFile(String addressToBinaryResource, File targetFile) throws ConnectException {
        // Copies the resource at addressToBinaryResource into targetFile, using the long read
        // timeout. Unlike executeAction, it sets no request method, cookie or client headers, so
        // for an http or https address it makes a plain GET.
        FileOutputStream outputStream = null;
        BufferedInputStream inputStream = null;

        try {
            // only blanks are encoded in the address
            String url = addressToBinaryResource.replace(" ", "%20");

            // A space becomes %20, so "my file.pdf" is requested as "my%20file.pdf"; every other
            // character passes through unchanged.
            URL u = new URL(url);
            URLConnection conn = u.openConnection();
            conn.setConnectTimeout(Constant.SERVER_TIMEOUT_CONNECT);
            conn.setReadTimeout(Constant.SERVER_TIMEOUT_READ_LONG);

            conn.connect();
            inputStream = new BufferedInputStream(conn.getInputStream());
            outputStream = new FileOutputStream(targetFile);

            // Only count bytes are written each time because a read can return fewer than 1024.
            // For example, a 2500-byte resource arrives as 1024, 1024 and 452 bytes.
            byte[] data = new byte[1024];
            int count = 0;
            while ((count = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }

        } catch (SSLException e) {
            logger.error(e, "SSL exception [getBinaryFile]: Could not validate SSL certificate: " + e.getMessage());

            throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
        } catch (Exception e) {
            throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
        } finally {
            // Close failures are only printed, so they never replace an exception already thrown
            // or turn a completed copy into a failure.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String getCookie() {
        // Returns null until some response has carried a set-cookie header.
        return this.cookie;
    }

    @Override
    public ShareableResourceListResult getProjectList() throws ConnectException {
        // Sends no body; getResources, loadSharedProjectList and queryUser do the same.
        String result = executeAction(
                null,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_LOADPROJECTLIST);

        return fromJson(result, ShareableResourceListResult.class);
    }

    @Override
    public ResourceListResult getResources() throws ConnectException {
        String result = executeAction(
                null,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_GETRESOURCES);

        return fromJson(result, ResourceListResult.class);
    }

    @Override
    public ShareListResult loadShareList(ShareListData data) throws ConnectException {
        // The share list request body is the given ShareListData, so the reply depends on what it
        // names.
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_LOADSHARELIST);

        return fromJson(result, ShareListResult.class);
    }

    @Override
    public ShareableResourceListResult loadSharedProjectList() throws ConnectException {
        String result = executeAction(
                null,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_LOADSHAREDPROJECTLIST);

        return fromJson(result, ShareableResourceListResult.class);
    }

    @Override
    public TextResult loadText(TexTextData data) throws ConnectException {
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_LOADTEXT);

        return fromJson(result, TextResult.class);
    }

    @Override
    public LoginResult login(LoginData data) throws ConnectException {
        // If the login reply carries a set-cookie header, executeAction stores it, and every later
        // command sends it back.
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_LOGIN);

        return fromJson(result, LoginResult.class);
    }

    @Override
    public PollScaResult pollSca(PollScaData data) throws ConnectException {
        // Posts the poll data like any other command and returns the parsed PollScaResult.
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_POLL_SCA);

        return fromJson(result, PollScaResult.class);
    }

    @Override
    public UserResult queryUser() throws ConnectException {
        // Depends only on the stored cookie and the client headers, since no body is sent.
        String result = executeAction(
                null,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_QUERYUSER);

        return fromJson(result, UserResult.class);
    }

    @Override
    public StatusResult register(RegisterData data) throws ConnectException {
        // register and the commands below it, except save, share the StatusResult reply type.
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_REGISTER);

        return fromJson(result, StatusResult.class);
    }

    @Override
    public StatusResult removeCollaboratedShare(RemoveCollaboratedShareData data) throws ConnectException{
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_REMOVECOLLABORATEDSHARE);

        return fromJson(result, StatusResult.class);
    }

    @Override
    public StatusResult removeDocument(RemoveDocumentData data) throws ConnectException {
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_REMOVEDOCUMENT);

        return fromJson(result, StatusResult.class);
    }

    @Override
    public StatusResult removeOwnedShare(RemoveOwnedShareData data) throws ConnectException {
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_REMOVEOWNEDSHARE);

        return fromJson(result, StatusResult.class);
    }

    @Override
    public StatusResult removeProject(RemoveProjectData data) throws ConnectException {
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_REMOVEPROJECT);

        return fromJson(result, StatusResult.class);
    }

    @Override
    public StatusResult renameProject(RenameProjectData data) throws ConnectException {
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_RENAMEPROJECT);

        return fromJson(result, StatusResult.class);
    }

    @Override
    public SaveResult save(SaveData data) throws ConnectException {
        // The reply is parsed into SaveResult rather than the shared StatusResult.
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_SAVE);

        return fromJson(result, SaveResult.class);
    }

    @Override
    public StatusResult sendFeedback(SendFeedbackData data) throws ConnectException {
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_SEND_FEEDBACK);

        return fromJson(result, StatusResult.class);
    }

    @Override
    public StatusResult switchProject(ChangeProjectData data) throws ConnectException {
        // Takes ChangeProjectData, although the command constant refers to switching projects.
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_SWITCHPROJECT);

        return fromJson(result, StatusResult.class);
    }

    @Override
    public StatusResult userOwnsProject(UserOwnsProjectData data) throws ConnectException{
        // The last command; it follows the same pattern and returns StatusResult.
        String result = executeAction(
                data,
                Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_USEROWNSPROJECT);

        return fromJson(result, StatusResult.class);
    }
}
