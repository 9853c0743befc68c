/*
 * Hosts the editor screen for a project that comes either from inside the app or from another app
 * that shares or views a file. onCreate checks permissions and builds the filesystem. setupProject
 * then resolves the current project and document limit from the intent, and a remote or local wait
 * fragment is shown depending on getPlace. A file from another app is copied into a fresh numbered
 * folder under the local place and opened as a local project. On each state save the project goes
 * to the database, while the external-app flag goes into the saved bundle.
 */
package dorberix.verbtex.frontend;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import dorberix.verbnox.VerbnoxWrapper;
import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.FileUtility;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.IFilesystem;
import dorberix.verbtex.common.utility.SelectedFile;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.database.DatabaseManager;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.editor.DorberixEditor;
import dorberix.verbtex.frontend.dialog.DialogContentMode;
import dorberix.verbtex.frontend.dialog.DialogEditorClose;
import dorberix.verbtex.frontend.fragment.EditorFragment;
import dorberix.verbtex.frontend.fragment.local.EditorWaitLocalFragment;
import dorberix.verbtex.frontend.fragment.remote.EditorWaitRemoteFragment;

public abstract class EditorActivity extends BaseActivity {

    private final static ILogger logger = LogManager.getLogger();

    /**
     * Bundle key for the external-app flag, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private final String STATE_IS_OPENED_BY_EXTERNAL_APP = "stateIsOpenedByExternalApp";

    /**
     * Set by setupProject, either from the intent's serialized "project" extra or from the
     * imported file; it stays null if neither applies.
     */
    protected ProjectBase currentProject;

    /**
     * Returned by getLimitDocument: 0 or 2 for files opened by another app, otherwise the intent's
     * "limit" extra, and 0 when the intent has no extras.
     */
    private int limitDocument = 0;

    /**
     * Stays null until the permission check in onCreate passes.
     */
    protected IFilesystem filesystem = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Null is passed so the superclass does not restore previously saved fragments; the saved
        // bundle is still read below for the external-app flag, and the wait fragment is shown
        // anew.
        super.onCreate(null);
        setContentView(R.layout.activity_root);

        // Exclude the editor views from autofill
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // The theme picks the drawer icon colour: the black icon for the light theme, the
            // white one for any other theme.
            int theme = ThemeUtility.getAppTheme(sharedPref);

            actionBar.setHomeAsUpIndicator(theme == R.style.AppThemeLight ? R.drawable.ic_baseline_menu_black_24 : R.drawable.ic_baseline_menu_white_24);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Checked before anything else is set up; on failure the activity closes without creating
        // the filesystem.
        if (!hasRequiredPermissions()) {
            Toast.makeText(this, R.string.errorNotGranted, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        filesystem = new Filesystem(getApplicationContext());

        try {
            boolean wasRestored = false;

            // A non-null bundle means recreation, and wasRestored then keeps setupProject from
            // importing the shared file a second time.
            if (savedInstanceState != null) {
                logger.info("[onCreate] Restore from previously saved instance.");

                wasRestored = true;
                isOpenedByExternalApp = savedInstanceState.getBoolean(STATE_IS_OPENED_BY_EXTERNAL_APP);
            }

            Intent intent = getIntent();

            if (intent == null) {
                logger.error("[onCreate] Could not load intent.");
                Toast.makeText(this, R.string.errorSetupMembers, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            logger.info("[onCreate] Created a new instance.");

            // IOException from the canonical path check inside lands in the catch below, which
            // shows a toast and finishes.
            setupProject(intent, wasRestored);

            // The subclass's place picks the wait fragment: the remote one for PLACE_REMOTE, the
            // local one for any other value.
            showFragment(null, getPlace().equals(Constant.PLACE_REMOTE) ?
                    EditorWaitRemoteFragment.createInstance() : EditorWaitLocalFragment.createInstance(), "EditorWaitFragment", wasRestored);
        } catch (Exception e) {
            logger.error(e, "[onCreate] Could not load members.");
            Toast.makeText(this, R.string.errorSetupMembers, Toast.LENGTH_SHORT).show();
            finish();
        }

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // The engine is reset only when the place is local and offline compilation is switched on;
        // the preference defaults to off.
        if (getPlace().equals(Constant.PLACE_LOCAL) && sharedPref.getBoolean("prefIsOfflineCompilationEnabled", false)) {
            // Reset NOX engine after start of editor
            VerbnoxWrapper.getInstance().resetAll();
        }
    }

    /**
     * SEND, or VIEW with a MIME type, means another app supplied a file, which is read, copied
     * into a new project folder and opened. Any other action expects the project and limit as
     * intent extras. wasRestored suppresses the copy, so recreation does not create another
     * folder.
     */
    private void setupProject(Intent intent, boolean wasRestored) throws IOException {
        String action = intent.getAction();
        String type = intent.getType();
        String scheme = intent.getScheme();
        Uri uri1 = intent.getData();

        logger.info("[setupProject] Action: " + action);
        logger.info("[setupProject] Type: " + type);
        logger.info("[setupProject] Scheme: " + scheme);

        // Opened by another app via a shared or viewed file
        if (Intent.ACTION_SEND.equals(action) || (Intent.ACTION_VIEW.equals(action) && type != null)) {
            Context context = getApplicationContext();
            byte[] fileData = null;
            File dir = AppFile.getAppDir(context);
            String fileName = null;

            // A shared file arrives as an EXTRA_STREAM URI; its name and length come from
            // SelectedFile, and the array is sized to that length before reading.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            if (uri != null) {
                SelectedFile fromPath = new SelectedFile(uri);
                fileName = fromPath.getName(context);
                long size = fromPath.length(context);
                fileData = new byte[(int) size];

                try {
                    try (InputStream inputStream = context.getContentResolver().openInputStream(fromPath.getUri())) {
                        if (inputStream != null) {
                            int num = Filesystem.readFully(inputStream, fileData);
                            logger.info("[setupProject] Read " + num + " bytes.");
                        }
                    }

                } catch (Exception e) {
                    logger.error(e, "[setupProject] Can't read file.");
                    // A failed read discards the data so that the import below is skipped.
                    fileData = null;
                }
            }

            // A content URI in the intent data takes precedence: name and data from the stream
            // extra are dropped and replaced. For example, an intent carrying both an EXTRA_STREAM
            // and a content data URI imports the data URI's file.
            if ((scheme != null) && (scheme.compareTo("content") == 0) && (uri1 != null)) {
                ContentResolver resolver = getContentResolver();

                fileName = getContentName(resolver, uri1);
                fileData = null;

                try (InputStream inputStream = resolver.openInputStream(uri1)) {
                    if (inputStream != null) {
                        try {
                            int nRead;
                            // Reads in 1024-byte chunks into a growing buffer, because the content
                            // size is not known beforehand.
                            byte[] data = new byte[1024];
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                            while ((nRead = inputStream.read(data)) != -1) {
                                buffer.write(data, 0, nRead);
                            }
                            fileData = buffer.toByteArray();
                        } catch (Exception e) {
                            logger.error(e, "[setupProject] Can't read file.");
                        }
                    }
                }
            }

            // All three must be present; otherwise nothing is imported and only a warning is
            // logged. getContentName can return null, which also lands here. On recreation the
            // import is not repeated: the wait fragment reopens the saved project instead.
            if (!wasRestored && fileName != null && fileData != null && dir != null) {
                // At this point we want to accept the file automatically. Then it must have a tex ext
                if (!fileName.endsWith(Constant.DOCUMENT_TEX)) {
                    logger.error("[setupProject] File name: " + fileName
                            + ". App currently supports only .tex files.");
                    Toast.makeText(this, R.string.errorNotSupported, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // Imported projects live in the local place folder inside the app directory.
                File placeLocal = new File(dir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
                String projectName = "VerbTeX_1";
                File imported = new File(placeLocal.getAbsolutePath() + File.separator + projectName);

                // Probing continues from VerbTeX_2. With VerbTeX_1 and VerbTeX_2 present, the loop
                // tries 2, then 3, and stops at VerbTeX_3. It also stops once index1 reaches 500,
                // so VerbTeX_499 is the last name tried.
                int index1 = 2;

                // In case we have already VerbTeX_1, we check further
                while (imported.exists() && index1 < 500) {
                    projectName = "VerbTeX_" + index1;

                    imported = new File(placeLocal.getAbsolutePath() + File.separator + projectName);

                    ++index1;
                }

                // Document path inside the new project folder, using the name reported by the
                // other app.
                File imported1 = new File(imported.getAbsolutePath() + File.separator + fileName);

                // A name such as "../x.tex" resolves outside the project folder, so its canonical
                // path does not start with the folder path plus separator and the import is
                // refused. The trailing separator keeps a path resolving into VerbTeX_10 from
                // matching the folder VerbTeX_1.
                if (!imported1.getCanonicalPath().startsWith(imported.getCanonicalPath() + File.separator)) {
                    logger.error("[setupProject] File name: " + fileName
                            + ". File must be located inside the project folder.");
                    Toast.makeText(this, R.string.errorNotSupported, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // Create folder
                imported.mkdirs();

                // Create file
                FileUtility.write(imported1, fileData);

                // The dialog receives the chosen folder name under "newProjectName".
                DialogContentMode importMode = new DialogContentMode();
                Bundle bundle = new Bundle();
                bundle.putString("newProjectName", projectName);
                importMode.setArguments(bundle);
                importMode.show(getSupportFragmentManager(), "DialogContentMode");

                logger.info("[setupProject] We're outside a regular VerbTeX project");

                // The copied file becomes the current project's document, and the flag marks the
                // activity as opened from outside.
                setCurrentProject(filesystem.getLocalProject(imported.getAbsoluteFile(), imported1));
                isOpenedByExternalApp = true;
            } else if (!wasRestored) {
                // Reached when the name, the data or the app directory is missing; it is only
                // logged, so the activity continues without a project set here.
                logger.warn("[setupProject] FileUri: " + uri + ". AppDir: " + dir);
            }


            // Set for every external open, including restored and skipped imports: 0 when
            // Validator.isVerbTeXPro is true, otherwise 2.
            limitDocument = Validator.isVerbTeXPro() ? 0 : 2;
        } else {
            logger.info("[setupProject] Created the first time inside app");

            // In-app intents carry the project as a Serializable under "project" and the limit
            // under "limit"; with no extras, both keep their previous values.
            final Bundle arguments = intent.getExtras();

            if (arguments != null) {
                setCurrentProject((ProjectBase) arguments.getSerializable("project"));
                limitDocument = arguments.getInt("limit");
            }
        }
    }

    /**
     * Looks up the display name of a content URI. It returns Constant.DOCUMENT_ROOT when the query
     * gives no cursor or throws, and null when the cursor lacks a DISPLAY_NAME column. The cursor
     * is closed on every path.
     */
    private String getContentName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;

        try {
            cursor = resolver.query(uri, null, null, null, null);

            if (cursor == null) {
                logger.error("CCursor is not valid. Use fallback: document.tex");

                return Constant.DOCUMENT_ROOT;
            }

            // Only the first row is read, as the name of the single document behind the URI.
            cursor.moveToFirst();

            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

            if (nameIndex >= 0) {
                String s = cursor.getString(nameIndex);

                return s;
            } else {
                return null;
            }
        } catch (Exception e) {
            logger.error("Could not get document name. Use fallback: document.tex");
            return Constant.DOCUMENT_ROOT;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        logger.info("[onSaveInstanceState] Save the state");

        // Only the flag goes into the bundle; the project itself is stored as JSON in the
        // database.
        outState.putBoolean(STATE_IS_OPENED_BY_EXTERNAL_APP, isOpenedByExternalApp);

        // Store current project in the database
        try {
            logger.debug("[onSaveInstanceState] Store project in database.");

            DatabaseManager manager = new DatabaseManager(getApplicationContext());
            // Failures here are logged and swallowed, so saving state does not throw.
            manager.updateCurrentProject(SERIALIZER.toJson(currentProject));
        } catch (Exception e) {
            logger.error("[onSaveInstanceState] Could not save state of current project in database.");
        }
    }

    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Back first closes an open drawer; only when the drawer is closed does it consider
        // leaving.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        } else {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final Fragment fragment = fragmentManager.findFragmentById(R.id.flRoot);
            boolean isTextChanged = false;

            // Only an EditorFragment in flRoot can report unsaved text; any other fragment there
            // leads straight to finish.
            if (fragment instanceof EditorFragment) {
                final EditorFragment editorFragment = (EditorFragment) fragment;
                isTextChanged = editorFragment.isTextChanged();
            }

            // With unsaved text, DialogEditorClose asks the user instead of the activity
            // finishing.
            if (isTextChanged) {
                final DialogEditorClose dialog = new DialogEditorClose();
                dialog.show(getSupportFragmentManager(), "DialogEditorClose");
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch down, a focused editor hides its code completion when the touch lands
        // outside its visible rectangle. Raw coordinates are compared, not view-relative ones, to
        // match the global visible rectangle.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();

            if (view instanceof DorberixEditor) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);

                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    logger.debug("Clicked somewhere outside the fragment_editor");
                    ((DorberixEditor) view).hideCodeCompletion();
                }
            }
        }
        // Swallow IndexOutOfBoundsException thrown during touch dispatch
        try {
            // Returning true in the catch reports the event as consumed.
            return super.dispatchTouchEvent(ev);
        } catch (IndexOutOfBoundsException exception) {
            logger.error(exception, "[dispatchTouchEvent] Could not handle dispatch touch event.");

            return true;
        }
    }

    /**
     * Called by setupProject and open to other components; the value is stored as given, null
     * included.
     */
    public void setCurrentProject(ProjectBase project) {
        currentProject = project;
    }

    public ProjectBase getCurrentProject() {
        return currentProject;
    }

    public int getLimitDocument() {
        return this.limitDocument;
    }

    /**
     * The subclass decides the place; onCreate compares it against Constant.PLACE_REMOTE and
     * Constant.PLACE_LOCAL.
     */
    protected abstract String getPlace();

    /**
     * Checked at the start of onCreate; false shows an error toast and closes the activity.
     */
    protected abstract boolean hasRequiredPermissions();
}
