/*
 * Declares the backend operations the app can call. These cover switching projects and loading
 * text, downloading binary files, managing projects, shares and documents, producing PDF and ZIP
 * output, listing resources, logging in with polling, registering, querying the user and sending
 * feedback. Most operations take one payload object and return a typed result. Every operation
 * except getCookie declares ConnectException.
 */
package dorberix.verbtex.backend;

import java.io.File;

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

public interface IRemote {
  /**
   * Several operations that change state, including rename, both removes and register, return the
   * shared StatusResult type instead of a type of their own.
   */
  StatusResult switchProject(ChangeProjectData payload) throws ConnectException;
  TextResult loadText(TexTextData payload) throws ConnectException;

  /**
   * Returns nothing; the fetched content goes to the destination File passed in by the caller.
   */
  void getBinaryFile(String absolutePath, File destination) throws ConnectException;

  CreateProjectResult addProject(CreateProjectData payload) throws ConnectException;
  StatusResult renameProject(RenameProjectData payload) throws ConnectException;
  StatusResult removeProject(RemoveProjectData payload) throws ConnectException;
  /**
   * Takes no payload and returns the same result type as loadSharedProjectList.
   */
  ShareableResourceListResult getProjectList() throws ConnectException;

  StatusResult userOwnsProject(UserOwnsProjectData payload) throws ConnectException;
  /**
   * Takes ShareListData and returns ShareListResult, separate from the shareable-resource lists
   * that the two project-list operations return.
   */
  ShareListResult loadShareList(ShareListData payload)  throws ConnectException;
  ShareableResourceListResult loadSharedProjectList()  throws ConnectException;
  AddShareResult addShare(AddShareData payload)  throws ConnectException;
  StatusResult removeOwnedShare(RemoveOwnedShareData payload)  throws ConnectException;
  StatusResult removeCollaboratedShare(RemoveCollaboratedShareData payload)  throws ConnectException;

  CreateDocumentResult addDocument(CreateDocumentData payload) throws ConnectException;
  /**
   * The save result has its own type, and calculateDiff below uses separate data and result types.
   */
  SaveResult save(SaveData payload) throws ConnectException;
  CalculateDiffResult calculateDiff(CalculateDiffData payload) throws ConnectException;
  StatusResult removeDocument(RemoveDocumentData payload) throws ConnectException;
  GeneratePdfResult generatePdf(GeneratePdfData payload) throws ConnectException;
  /**
   * Takes the same payload and returns the same result type as generatePdf; the interface marks
   * the difference only by name.
   */
  GeneratePdfResult generatePdfStateless(GeneratePdfData payload) throws ConnectException;
  GenerateZipResult generateZip(GenerateZipData payload) throws ConnectException;
  /**
   * Like getProjectList, this takes no payload.
   */
  ResourceListResult getResources() throws ConnectException;

  LoginResult login(LoginData payload) throws ConnectException;
  PollScaResult pollSca(PollScaData payload) throws ConnectException;
  StatusResult register(RegisterData payload) throws ConnectException;
  /**
   * The only member that does not declare ConnectException, and the only one that returns a plain
   * String.
   */
  String getCookie();
  UserResult queryUser() throws ConnectException;
  StatusResult sendFeedback(SendFeedbackData payload) throws ConnectException;
}
