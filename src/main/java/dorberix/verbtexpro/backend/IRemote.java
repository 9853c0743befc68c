package dorberix.verbtexpro.backend;

import java.io.File;

import dorberix.verbtexpro.backend.model.AddShareData;
import dorberix.verbtexpro.backend.model.AddShareResult;
import dorberix.verbtexpro.backend.model.CalculateDiffData;
import dorberix.verbtexpro.backend.model.CalculateDiffResult;
import dorberix.verbtexpro.backend.model.ChangeProjectData;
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

/**
 * Server-side operations. Each call takes a payload model and returns a typed result. Connection
 * failures surface as ConnectException.
 */
public interface IRemote {
  StatusResult changeProject(ChangeProjectData payload) throws ConnectException;
  TextResult getTexText(TexTextData payload) throws ConnectException;
  TextResult getBibliographyText() throws ConnectException;

  /**
   * Writes the file at the given server path into destination. There is no return value, so
   * failure shows only as an exception.
   */
  void getBinaryFile(String absolutePath, File destination) throws ConnectException;

  CreateProjectResult addProject(CreateProjectData payload) throws ConnectException;
  StatusResult renameProject(RenameProjectData payload) throws ConnectException;
  StatusResult removeProject(RemoveProjectData payload) throws ConnectException;
  /**
   * Own projects and shared projects, loaded by loadSharedProjectList, use the same result type.
   */
  ShareableResourceListResult getProjectList() throws ConnectException;

  StatusResult userOwnsProject(UserOwnsProjectData payload) throws ConnectException;
  ShareListResult loadShareList(ShareListData payload)  throws ConnectException;
  ShareableResourceListResult loadSharedProjectList()  throws ConnectException;
  AddShareResult addShare(AddShareData payload)  throws ConnectException;
  /**
   * Removing a share uses a different call for shares the user owns than for shares the user
   * collaborates on.
   */
  StatusResult removeOwnedShare(RemoveOwnedShareData payload)  throws ConnectException;
  StatusResult removeCollaboratedShare(RemoveCollaboratedShareData payload)  throws ConnectException;

  CreateDocumentResult addDocument(CreateDocumentData payload) throws ConnectException;
  SaveDocumentResult save(SaveDocumentData payload) throws ConnectException;
  CalculateDiffResult calculateDiff(CalculateDiffData payload) throws ConnectException;
  StatusResult removeDocument(RemoveDocumentData payload) throws ConnectException;
  GeneratePdfResult generatePdf(GeneratePdfData payload) throws ConnectException;
  /**
   * Takes the same data type and returns the same result type as generatePdf.
   */
  GeneratePdfResult generatePdfStateless(GeneratePdfData payload) throws ConnectException;
  GenerateZipResult generateZip(GenerateZipData payload) throws ConnectException;
  ResourceListResult getResourceList(ResourceListData payload) throws ConnectException;

  StatusResult login(LoginData payload) throws ConnectException;
  StatusResult register(RegisterData payload) throws ConnectException;
  /**
   * This is the only member that declares no ConnectException.
   */
  String getCookie();
  UserResult queryUser() throws ConnectException;
}
