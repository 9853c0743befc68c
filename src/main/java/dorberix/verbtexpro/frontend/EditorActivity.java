package dorberix.verbtexpro.frontend;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.i;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Filesystem;
import dorberix.verbtexpro.common.utility.Global;
import dorberix.verbtexpro.common.utility.IFilesystem;
import dorberix.verbtexpro.common.utility.ThemeUtility;
import dorberix.verbtexpro.common.utility.Validator;
import dorberix.verbtexpro.database.DatabaseManager;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.editor.DorberixEditor;
import dorberix.verbtexpro.frontend.dialog.DialogContentMode;
import dorberix.verbtexpro.frontend.dialog.DialogEditorClose;
import dorberix.verbtexpro.frontend.fragment.EditorFragment;
import dorberix.verbtexpro.frontend.fragment.local.EditorWaitLocalFragment;
import dorberix.verbtexpro.frontend.fragment.remote.EditorWaitRemoteFragment;

/**
 * Base editor screen. It resolves the project from the launching intent (in-app extras, a content
 * URI or a file URI), then shows the remote or local wait fragment. Subclasses supply the place
 * and the permission check.
 */
public abstract class EditorActivity extends BaseActivity {

    private final String TAG = "EditorActivity";

    private final String STATE_IS_OPENED_BY_EXTERNAL_APP = "stateIsOpenedByExternalApp";

    // Free VS Pro limit
    private int limitDocument = 0;

    protected IFilesystem filesystem = null;
    protected ProjectBase currentProject = null;

    /**
     * Get the name of the document from the "_display_name" column.
     *
     * @param resolver Used to communicate with the external file manager.
     * @param uri The uri containing the path of the resource, obtained from its intent.
     * @return The name of the document.
     */
    private String getContentName(ContentResolver resolver, Uri uri) {

        // The name stays Constant.DOCUMENT_ROOT when the display-name column is missing or null.
        String displayName = Constant.DOCUMENT_ROOT;
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor == null) {
                Log.e(TAG, "CCursor is not valid. Use fallback: document.tex");
                return Constant.DOCUMENT_ROOT;
            }
            // The result of moveToFirst is ignored. On an empty cursor, getString throws, and the
            // catch below turns that into the fallback.
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            if (nameIndex >= 0) {
                displayName = cursor.getString(nameIndex);
                if (displayName != null) {
                    // Keep only the last segment of the name
                    displayName = new File(displayName).getName();
                    // After getName, an empty name, "." or ".." would name a folder rather than a
                    // file. For example, "a/.." gives "..", which falls back here.
                    if (displayName.isEmpty() || displayName.equals(".") || displayName.equals("..")) {
                        Log.e(TAG, "Document name is not valid. Use fallback: document.tex");
                        displayName = Constant.DOCUMENT_ROOT;
                    }
                }
                else
                    displayName = Constant.DOCUMENT_ROOT;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Could not get document name. Use fallback: document.tex");
            return Constant.DOCUMENT_ROOT;
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return displayName;
    }

    /**
     * Setup the current project.
     *
     * @param intent It contains the file to be shown and further informations.
     * @param hasResume Whether the activity is restored from a saved instance state.
     * @throws IOException If the construction of the model fails.
     */
    private void setupProject(Intent intent, boolean hasResume) throws IOException {

        // No data means the screen was launched from inside the app. Missing extras leave
        // currentProject null and the limit at 0, since getInt defaults to 0.
        if (intent.getData() == null) {
            Log.i(TAG, "Created the first time inside app");

            // Open a regular project
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The limit is stored so it survives a configuration change or the app going to
                // the background.
                setCurrentProject((ProjectBase) bundle.getSerializable("project"));
                limitDocument = bundle.getInt("limit"); // Store the limit in case of a configuration change or if the app goes to background
            }
            return; // From inside the app, everything is working
        }

        Uri uri = intent.getData();
        Log.i(TAG, "Action: " + intent.getAction());

        // Detect how the file scheme starts and if external or not
        String scheme = intent.getScheme();
        Log.i(TAG, "Scheme: " + scheme);

        // Root
        File rootFolder = Global.getRootFolder(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

        // A null scheme is handled like "file". Schemes other than "file" and "content" set no
        // project. Content is copied on first creation only: on restore the wait fragment reopens
        // the saved project, and a second copy would be another VerbTeX_n.
        if (scheme != null && scheme.compareTo("file") != 0) {
            if (scheme.compareTo("content") == 0 && !hasResume) {
                // Content from an external open in app

                // This is going to be an external file that the app is importing
                // We need to create a new project and copy it in the content folder

                // External file (from any file manager)
                ContentResolver resolver = getContentResolver();

                // Recover the name of the document
                String documentName = getContentName(resolver, uri);

                // Copied content is always placed in a new project under the content place.
                File contentFolder = new File(rootFolder.getAbsolutePath() + File.separator + Constant.PLACE_CONTENT);

                // Check if some VerbTeX_ folder already exists inside content folder
                int count = 1;
                // This picks the lowest free VerbTeX_n from 1 upward. With VerbTeX_1 and VerbTeX_2
                // present, it creates VerbTeX_3. If only VerbTeX_2 exists, it reuses the name
                // VerbTeX_1.
                String newProjectName = "VerbTeX_" + count;
                File newProjectFolder = new File(contentFolder.getAbsolutePath() + File.separator + newProjectName);
                while (newProjectFolder.exists()) {
                    count++;
                    newProjectName = "VerbTeX_" + count;
                    newProjectFolder = new File(contentFolder.getAbsolutePath() + File.separator + newProjectName);
                }

                // Create new project folder
                newProjectFolder.mkdirs();

                // Destination path, in case we need to write this into a file (it is actual a local file in the app)
                File destPath = new File(newProjectFolder.getAbsolutePath() + File.separator + documentName);

                // Perform the actual file copy
                InputStream in = null;
                // documentName is already cut to its last segment, so the copy lands directly
                // inside the new project folder.
                try {
                    in = resolver.openInputStream(uri);

                    // Write the file into a local file
                    filesystem.writeFile(in, destPath);

                    // Show the content mode dialog
                    // The mode dialog appears only on first creation, not when restoring.
                    DialogContentMode dialog = new DialogContentMode();
                    // Send the absolute path of the copied file
                    Bundle bundle = new Bundle();
                    bundle.putString("path", destPath.getAbsolutePath());
                    dialog.setArguments(bundle);
                    dialog.show(getSupportFragmentManager(), "DialogContentMode");
                }
                finally {
                    // The stream is closed even if writeFile throws. The exception then reaches
                    // onCreate, which finishes the screen.
                    if (in != null)
                        in.close();
                }

                // Finally create the new project
                Log.d(TAG, "Content: We're outside a regular VerbTeX project");
                // The copied file becomes the opened document of the new local project.
                ProjectBase newProject = filesystem.getLocalProject(newProjectFolder.getAbsoluteFile(), destPath); // Now it's a local project
                setCurrentProject(newProject);
                // Marking the screen as external makes onStart skip binding. The flag is also
                // saved across recreation.
                isOpenedByExternalApp = true;
            }
        }
        else {

            // 1. Open from inside an opened VerbTeX project
            // 2. Open from inside a non-VerbTeX project

            File localFolder = new File(rootFolder.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);

            // Find project folder and activate it (plus its main document)
            File absoluteParentFile = new File(uri.getPath()); // E.g. "/storage/emulated/0/VerbTeX/test.tex"
            // The file itself is kept as the document to open, while the walk below climbs to the
            // project folder.
            File document = absoluteParentFile;
            File parentFile = absoluteParentFile.getParentFile();

            // Only files below a subfolder of the local place count as a project. A file lying
            // directly in the local folder is treated as outside.
            if ((parentFile.getAbsolutePath().startsWith(localFolder.getAbsolutePath() + File.separator)) && (!(parentFile.getAbsolutePath().equalsIgnoreCase(localFolder.getAbsolutePath())))) {
                Log.d(TAG, "File: We're inside a regular VerbTeX project");

                absoluteParentFile = parentFile;
                File newAbsoluteParentFile = parentFile;

                // Find the project folder, the direct child of the local folder
                while (!(absoluteParentFile.getAbsolutePath().equalsIgnoreCase(localFolder.getAbsolutePath()))) {
                    // This climbs until the local folder is reached, keeping the child just below
                    // it. For example, with local /r/local and file /r/local/p/sub/a.tex, the
                    // project is /r/local/p. The comparison ignores case.
                    newAbsoluteParentFile = absoluteParentFile;
                    absoluteParentFile = absoluteParentFile.getParentFile();
                }

                // Set project as current
                setCurrentProject(filesystem.getLocalProject(newAbsoluteParentFile, document));
            }
            else {
                Log.d(TAG, "File: We're outside a regular VerbTeX project");

                ProjectBase newProject = filesystem.getLocalProject(parentFile, document);
                setCurrentProject(newProject);
                isOpenedByExternalApp = true;
            }
        }

        // The limit is set only for URI launches: 250 with Pro, otherwise 2.
        limitDocument = Validator.isVerbTeXPro() ? 250 : 2;
    }

    /**
     * Hides the code completion view when clicked somewhere outside the fragment_editor.
     *
     * @param ev Touch event containing the view that needs to be checked against the code
     *           completion menu.
     * @return Whether the event was consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked. A press outside the focused editor's visible area hides
        // code completion, and the event is still dispatched.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof DorberixEditor) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                // Raw coordinates are screen-relative, which matches the global visible rect.
                if (!rect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    Log.d(TAG, "Clicked somewhere outside the fragment_editor");
                    ((DorberixEditor) view).hideCodeCompletion();
                }
            }
        }

        try {
            return super.dispatchTouchEvent(ev);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "[dispatchTouchEvent] Could not handle dispatch touch event.", e);
            return true;
        }
    }

    public ProjectBase getCurrentProject() {
        return currentProject;
    }
    public int getLimitDocument() {
        return limitDocument;
    }

    protected abstract String getPlace();

    protected abstract boolean hasRequiredPermissions();

    @Override
    public void onBackPressed() {
        DrawerLayout layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer at the start edge is closed first, and back does not leave the screen.
        if (layout.g(Gravity.START))
            layout.b(); // close drawer
        else {
            // Ask before closing if the editor text has changed
            i fragmentEditor = getSupportFragmentManager().a(R.id.flRoot);
            // A confirmation appears only when the fragment in flRoot is an EditorFragment with
            // changed text. Otherwise the screen finishes at once.
            if (fragmentEditor != null
                    && fragmentEditor instanceof EditorFragment
                    && (((EditorFragment) fragmentEditor).isTextChanged())) {
                DialogEditorClose dialog = new DialogEditorClose();
                dialog.show(getFragmentManager(), "DialogEditorClose");
            }
            else
                finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null keeps the framework from restoring old fragments. That is why showFragment
        // with null always adds one fresh wait fragment. savedInstanceState is still read below.
        super.onCreate(null);

        setContentView(R.layout.activity_root);

        // On API 26 and later, the whole window is excluded from autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        android.support.v7.app.a_2 ab = getSupportActionBar();
        if (ab != null) {
            // Set proper icon for navigation drawer, white or black
            int theme = ThemeUtility.getAppTheme(PreferenceManager.getDefaultSharedPreferences(this));
            // The light theme gets the black menu icon, and every other theme gets the white one.
            int res = theme == R.style.AppThemeLight ? R.drawable.ic_menu_black_24dp : R.drawable.ic_menu_white_24dp;
            ab.a(res);

            // Set proper features for the action bar
            ab.b(true);
            ab.a(true);
        }

        // Permissions check
        if (!hasRequiredPermissions()) {
            // Without permissions the screen finishes before any filesystem or project is created.
            Toast.makeText(this, R.string.errorNotGranted, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // New filesystem
        filesystem = new Filesystem(getApplicationContext());

        // Restore status and reassign activity properties
        try {
            boolean hasResume = false;
            // The external flag is restored before setupProject, which may set it true again for
            // URI launches.
            if (savedInstanceState != null) {
                hasResume = true;
                Log.i(TAG, "[onCreate] Restore from previously saved instance.");

                // Restore from savedInstanceState
                isOpenedByExternalApp = savedInstanceState.getBoolean(STATE_IS_OPENED_BY_EXTERNAL_APP);
            }
            Intent intent = getIntent();
            if (intent == null) {
                Log.e(TAG, "[onCreate] Could not load intent.");
                Toast.makeText(this, R.string.errorSetupMembers, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            else
                Log.i(TAG, "[onCreate] Created a new instance.");

            // Set currentProject member variable (also required for savedInstanceState == null)
            setupProject(intent, hasResume);

            // Show wait fragment until initialization of Editor is finished (this should be last thing)
            showFragment(null, getPlace().equals(Constant.PLACE_REMOTE) ? EditorWaitRemoteFragment.createInstance() : EditorWaitLocalFragment.createInstance(), "EditorWaitFragment", hasResume);
        }
        catch (Exception e) {
            // Any failure in setup, including an IOException from copying, ends the screen.
            Log.e(TAG, "[onCreate] Could not load members.", e);
            Toast.makeText(this, R.string.errorSetupMembers, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.i(TAG, "[onSaveInstanceState] Save the state");

        // Save the state of the member variables
        outState.putBoolean(STATE_IS_OPENED_BY_EXTERNAL_APP, isOpenedByExternalApp);

        try {
            // Save and store project
            Log.d(TAG, "[onSaveInstanceState] Store project in database.");
            DatabaseManager databaseManager = new DatabaseManager(getApplicationContext());
            // The project is serialized into the database on every save, which the wait fragment
            // can reload on restore. Failures are only logged.
            databaseManager.updateCurrentProject(SERIALIZER.a(currentProject));
        } catch (Exception e) {
            Log.e(TAG, "[onSaveInstanceState] Could not save state of current project in database.");
        }

    }

    public void setCurrentProject(ProjectBase currentProject) {
        this.currentProject = currentProject;
    }
}
