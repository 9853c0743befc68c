/*
 * Shows and edits the file list of one local project, which arrives in the intent as JSON under
 * "project". onCreate builds the list with getFiles and gives it to ManageFilesAdapter. addFile
 * and removeFile then change that same files list in place and call refresh, which notifies the
 * adapter. A document picked in the system dialog returns to onActivityResult, is copied under
 * <appDir>/<PLACE_LOCAL>/<project>, is checked to stay inside that folder and is inserted in
 * sorted position. Clicking a row opens DialogRemoveFile with the row serialized as JSON.
 */
package dorberix.verbtex.frontend.local;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import dorberix.verbtex.R;
import dorberix.verbtex.adapter.ManageFilesAdapter;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.FileUtility;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.SelectedFile;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.domain.FileModel;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.local.LocalProject;
import dorberix.verbtex.frontend.BaseActivity;
import dorberix.verbtex.frontend.dialog.DialogManageFileFolder;
import dorberix.verbtex.frontend.dialog.DialogRemoveFile;

public class LocalManageFilesActivity extends BaseActivity {
    private static final ILogger logger = LogManager.getLogger();

    /**
     * Request code that onActivityResult matches to recognise the result of showSystemFileDialog.
     */
    private static final int FILE_SELECT_CODE = 1000;

    /**
     * Set in onCreate, and refresh dereferences it, so refresh must not run before onCreate.
     */
    private ManageFilesAdapter adapter = null;
    /**
     * Replaced in onCreate by getFiles and passed to the adapter; later edits change this list in
     * place instead of reassigning it.
     */
    private List<FileModel> files = new ArrayList<>();

    /**
     * Opens the system document picker for any MIME type, limited to openable documents; the pick
     * comes back to onActivityResult under FILE_SELECT_CODE.
     */
    public void showSystemFileDialog() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        // noinspection Deprecation
        startActivityForResult(intent, FILE_SELECT_CODE);
    }

    private void showManageFileFolderDialog() {
        DialogManageFileFolder dialogManageFileFolder = new DialogManageFileFolder();

        tryShowDialog(dialogManageFileFolder, "DialogManageFileFolder");
    }

    /**
     * Deletes the file on disk first and drops the matching row only if deletion succeeded, so a
     * failed delete leaves the list unchanged.
     */
    public void removeFile(FileModel fileModel) {
        File appDir = AppFile.getAppDir(getApplicationContext());
        if (appDir != null) {
            // Path is <appDir>/<PLACE_LOCAL>/<project>/[<folder>/]<name>; for project thesis,
            // folder img and name a.png it ends in thesis/img/a.png, and with a null folder the
            // name sits directly in the project folder.
            File file = new File(appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator +
                    fileModel.getProject() + File.separator +
                    (fileModel.getFolder() == null ? fileModel.getName() :
                            fileModel.getFolder() + File.separator + fileModel.getName()));

            logger.info("[fileClickListener] File: " + file.getAbsolutePath());

            // A missing path or a directory is only logged as a warning; nothing is deleted and
            // the list is not touched.
            if (file.exists() && file.isFile()) {
                boolean deleted = file.delete();

                logger.info("[fileClickListener] Deleted: " + deleted);

                if (deleted) {
                    int i = 0;
                    for (FileModel model : files) {
                        // Matches by name plus folder, with Objects.equals letting two null
                        // folders count as equal; only the first match is removed.
                        if (model.getName().equals(fileModel.getName()) && Objects.equals(model.getFolder(), fileModel.getFolder())) {
                            // Removing by index inside the for-each is followed at once by break,
                            // so the iterator is never advanced after the list changed.
                            files.remove(i);
                            break;
                        }

                        i++;
                    }

                    refresh();
                }
            } else logger.warn("[fileClickListener] Exists: " + file.exists() + ". IsFile: " + file.isFile());
        }
    }

    /**
     * Builds the layout that the insertion loops in addFile rely on: a meta header row, the
     * project's documents, a second meta header row, then its resources, each in the order the
     * project returns them. With no project the list is empty.
     */
    private List<FileModel> getFiles()
    {
        ProjectBase project = getProject();
        List<FileModel> result = new ArrayList<>();

        if (project != null) {
            result.add(new FileModel(getString(R.string.manageFilesFiles), null, FileModel.Type.meta));

            for (String x : project.getMetaDocuments()) {
                result.add(new FileModel(x, project.getName(), FileModel.Type.file));
            }

            result.add(new FileModel(getString(R.string.manageFilesResources), null, FileModel.Type.meta));

            for (String x : project.getMetaResources()) {
                result.add(new FileModel(x, project.getName(), FileModel.Type.resource));
            }
        }

        return result;
    }

    /**
     * Inserts a row for a newly stored file without reloading the list. A name already present in
     * any row only triggers a toast, and a null filename or project does nothing.
     */
    private void addFile(String filename, LocalProject project) {
        if (filename != null && project != null) {
            for (FileModel fileModel : files) {
                if (fileModel.getName().equals(filename)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.documentWithTheNameAlreadyExists, filename), Toast.LENGTH_SHORT).show();

                    return;
                }
            }

            // The suffix test is case-insensitive, so an upper-case DOCUMENT_TEX or DOCUMENT_BIB
            // ending also goes to the documents section; every other name is a resource.
            if (filename.toLowerCase().endsWith(Constant.DOCUMENT_TEX) ||
                    filename.toLowerCase().endsWith(Constant.DOCUMENT_BIB)) {
                boolean firstMetaDocumentFound = false;

                int i;
                // Skips the first header, then stops at the first row that is not a document (the
                // second header) or whose name sorts after the new one. For [meta, a.tex, c.tex,
                // meta, x.png] and b.tex: i=0 sets the flag, a.tex sorts lower, c.tex sorts
                // higher, so i=2 and b.tex lands between them.
                for (i = 0; i < files.size(); i++) {
                    FileModel fileModel = files.get(i);

                    if (fileModel.getType() == FileModel.Type.meta && !firstMetaDocumentFound) firstMetaDocumentFound = true;
                    else if (fileModel.getType() != FileModel.Type.file || fileModel.getName().compareTo(filename) > 0) break;
                }

                files.add(i, new FileModel(filename, project.getName(), FileModel.Type.file));
            } else {
                int i;
                // Passes over header and document rows and stops at the first resource that sorts
                // after the new name, or at the end. For [meta, a.tex, meta, a.png, c.png] and
                // b.png the loop stops at c.png with i=4, so b.png goes before it.
                for (i = 0; i < files.size(); i++) {
                    FileModel fileModel = files.get(i);

                    // compareTo is case-sensitive, so upper-case names sort before lower-case
                    // ones; Z.png is placed ahead of a.png.
                    if (fileModel.getType() != FileModel.Type.meta && fileModel.getType() != FileModel.Type.file &&
                            (fileModel.getType() != FileModel.Type.resource || fileModel.getName().compareTo(filename) > 0)) break;
                }

                files.add(i, new FileModel(filename, project.getName(), FileModel.Type.resource));
            }
        }
    }

    /**
     * Handles only a successful pick; other request codes and cancellations go straight to the
     * super call. The early returns after a read or name failure skip that super call.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK) {
            Uri uri = intent.getData();
            // A null URI is logged, and the block below is skipped because selectedFile stays
            // null.
            SelectedFile selectedFile = uri != null ? new SelectedFile(uri) : null;
            if (selectedFile == null) {
                logger.error("[onActivityResult] Could not load uri.");
            }

            LocalProject project = getProject();

            if ((selectedFile != null) & (project != null)) {
                // read selected file data
                Context context = getApplicationContext();

                // The buffer is sized from the length the selected file reports, before the stream
                // is read; a zero length gives an empty array, which the check below rejects.
                byte[] data = new byte[(int) selectedFile.length(context)];

                // Any exception while opening or reading sets data to null, which leads to the
                // same toast as an empty read.
                try (InputStream in = context.getContentResolver().openInputStream(selectedFile.getUri())) {
                    if (in != null) {
                        int read = Filesystem.readFully(in, data);

                        logger.info("[onActivityResult] Read " + read + " bytes.");
                    }
                } catch (Exception e) {
                    logger.error(e, "[onActivityResult] Can't read file.");

                    data = null;
                }

                String filename = selectedFile.getName(context);

                if (data == null || data.length == 0) {
                    logger.error("[onActivityResult] Didn't read data from file.");

                    Toast.makeText(getApplicationContext(), getString(R.string.couldNotReadFile, filename), Toast.LENGTH_SHORT).show();

                    return;
                }

                File appDir = AppFile.getAppDir(context);
                if (appDir != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    // The optional folder prefix from preferences is joined to the name with no
                    // separator, so "img/" and "a.png" give "img/a.png"; without a trailing
                    // separator the prefix becomes part of the file name instead.
                    String folder = prefs.getString("prefManageFilesFolder", null);

                    if (folder != null && folder.length() > 0) {
                        filename = folder + filename;
                    }

                    // The project folder and the target share the same base so isInsideDirectory
                    // can compare them; a name that resolves outside, such as ../other/x, is
                    // refused with the read-error toast.
                    File projectDir = new File(appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator +
                            project.getName());
                    File file = new File(appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator +
                            project.getName() + File.separator +
                            filename);

                    // the file must stay inside the project folder
                    if (!isInsideDirectory(projectDir, file)) {
                        logger.error("[onActivityResult] Invalid file name: " + filename);

                        Toast.makeText(getApplicationContext(), getString(R.string.couldNotReadFile, filename), Toast.LENGTH_SHORT).show();

                        return;
                    }

                    // check if there already exists a document with that filename
                    if (file.exists()) {
                        // An existing file is never overwritten; the pick is dropped with a toast.
                        Toast.makeText(getApplicationContext(), getString(R.string.documentWithTheNameAlreadyExists, filename), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // create missing folders
                    File pfile = file.getParentFile();
                    // Creates any subfolder named by the prefix before writing.
                    if (pfile != null) pfile.mkdirs();

                    // write file
                    logger.info("[onActivityResult] Write file data to " + file.getAbsolutePath());
                    // After the write, addFile adds the row with the prefixed name, for example
                    // img/a.png, so the duplicate check and the row both carry the prefix.
                    FileUtility.write(file, data);

                    // add file to model
                    addFile(filename, project);

                    // refresh screen
                    refresh();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Sets up up-navigation, fills files once from the intent's project and binds it to the list
     * view. A null model from the click callback is ignored; any other model opens the remove
     * dialog.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_manage_files);

        // support up navigation
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // FILES (listview)
        ListView lvFiles = findViewById(R.id.lvFiles);

        // file click listener
        ManageFilesAdapter.IFileClickListener fileClickListener = fileModel -> {
            if (fileModel == null) return;

            showRemoveFile(fileModel);
        };

        // files must be assigned before the adapter is built, because addFile and removeFile later
        // edit this list and refresh only notifies the adapter.
        files = getFiles();
        adapter = new ManageFilesAdapter(getApplicationContext(), files, fileClickListener);
        lvFiles.setAdapter(adapter);
    }

    private void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links, and requires the directory
     * path plus a separator as a prefix. So /a/p/x passes, while /a/p itself and the sibling /a/px
     * fail. An IOException while resolving counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stores the menu in the inherited field, inflates the light menu only for AppThemeLight and
     * the dark one for any other theme, then calls initSpinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        int appTheme = ThemeUtility.getAppTheme(PreferenceManager.getDefaultSharedPreferences(this));
        if (appTheme == R.style.AppThemeLight)
            getMenuInflater().inflate(R.menu.menu_manage_files_theme_light, menu);
        else getMenuInflater().inflate(R.menu.menu_manage_files_theme_dark, menu);

        initSpinner();

        return true;
    }

    /**
     * Home acts as back and the add item opens DialogManageFileFolder; other items return false
     * without reaching super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menuItemAdd) {
            showManageFileFolderDialog();
            return true;
        } else return false;
    }

    /**
     * The clicked row travels to the dialog as a JSON string under the key fileModel.
     */
    private void showRemoveFile(FileModel fileModel) {
        // show remove file dialog
        DialogRemoveFile dialogRemoveFile = new DialogRemoveFile();
        Bundle args = new Bundle();
        args.putString("fileModel", SERIALIZER.toJson(fileModel));
        dialogRemoveFile.setArguments(args);

        tryShowDialog(dialogRemoveFile, "DialogRemoveFile");
    }

    /**
     * Parses the project from the intent on every call rather than keeping it, and returns null
     * when the activity was started without extras.
     */
    private LocalProject getProject() {
        Bundle extras = getIntent().getExtras();

        if (extras == null) return null;

        String serialized = extras.getString("project");

        return SERIALIZER.fromJson(serialized, LocalProject.class);
    }
}
