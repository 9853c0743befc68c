package dorberix.verbtex.frontend.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import dorberix.verbnox.MetaInfo;
import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.backend.asynctask.TimeoutTimer;
import dorberix.verbtex.backend.model.BibData;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.backend.model.GeneratePdfResult;
import dorberix.verbtex.backend.model.TextData;
import dorberix.verbtex.backend.task.BaseAsyncCallback;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.backend.task.DataHolder;
import dorberix.verbtex.backend.task.DownloadFileTask;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.DeviceUtility;
import dorberix.verbtex.common.utility.FileOpener;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.IFilesystem;
import dorberix.verbtex.common.utility.Network;
import dorberix.verbtex.common.utility.StringUtility;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.common.verbnox.VerbnoxStarter;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.DocumentType;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.local.LocalProject;
import dorberix.verbtex.editor.MeasureScrollView;
import dorberix.verbtex.editor.DorberixEditor;
import dorberix.verbtex.frontend.BaseActivity;
import dorberix.verbtex.frontend.EditorActivity;
import dorberix.verbtex.frontend.EditorPreferencesActivity;
import dorberix.verbtex.frontend.GitActivity;
import dorberix.verbtex.frontend.LogActivity;
import dorberix.verbtex.frontend.LogVerbnoxActivity;
import dorberix.verbtex.frontend.PDFViewerActivity;
import dorberix.verbtex.frontend.dialog.DialogAddDocument;
import dorberix.verbtex.frontend.dialog.DialogGotoLine;
import dorberix.verbtex.frontend.dialog.DialogInvalidUtf8;
import dorberix.verbtex.frontend.dialog.DialogManageFileFolder;
import dorberix.verbtex.frontend.dialog.DialogMaximumReached;
import dorberix.verbtex.frontend.dialog.DialogRemoveDocument;
import dorberix.verbtex.frontend.preferences.AppPreferencesActivity;
import dorberix.verbtex.outline.OutlineElement;
import dorberix.verbtex.outline.OutlineManager;
import dorberix.verbtex.outline.OutlineType;
import dorberix.verbtex.pdf.PDFViewer;
import dorberix.verbtex.service.CloudSynchronizerFactory;
import dorberix.verbtex.service.ISyncer;
import dorberix.verbtex.undoredo.ActionType;
import dorberix.verbtex.undoredo.EditItem;
import dorberix.verbtex.undoredo.UndoRedoManager;

import static dorberix.verbtex.common.utility.Constant.CHARACTER_EMPTY;
import static dorberix.verbtex.common.utility.Constant.CHARACTER_NEWLINE;
import static dorberix.verbtex.common.utility.Constant.CHARACTER_SEPARATOR;
import static dorberix.verbtex.common.utility.Constant.DOCUMENT_BIB;
import static dorberix.verbtex.common.utility.Constant.DOCUMENT_BIB_DEFAULT_FILENAME;
import static dorberix.verbtex.common.utility.Constant.DOCUMENT_TEX;
import static dorberix.verbtex.common.utility.Constant.PLACE_LOCAL;
import static dorberix.verbtex.common.utility.Constant.PLACE_REMOTE;
import static dorberix.verbtex.common.utility.Constant.SERVER_ADDRESS;
import static dorberix.verbtex.common.utility.Constant.STATUS_ERROR_USER_NOT_LOGGED_IN;
import static dorberix.verbtex.common.utility.Constant.STATUS_LOCAL_DOCUMENT_LIMIT;
import static dorberix.verbtex.common.utility.Constant.STATUS_LOCAL_UPLOAD_LIMIT;
import static dorberix.verbtex.common.utility.Constant.STATUS_NO_INTERNET_CONNECTION;
import static dorberix.verbtex.common.utility.Constant.STATUS_OK;
import static dorberix.verbtex.common.utility.Constant.STATUS_PREVIEWER_MAX_DOCUMENTS_EXCEEDED;
import static dorberix.verbtex.common.utility.Constant.STATUS_PREVIEWER_MAX_UPLOAD_SIZE_REACHED;
import static dorberix.verbtex.common.utility.Constant.STATUS_PREVIEWER_TOO_SHORT_INTERVAL;
import static dorberix.verbtex.common.utility.Constant.STATUS_RESOURCE_FILE_TOO_BIG;
import static dorberix.verbtex.common.utility.Constant.STATUS_TASK_CANCELED;
import static dorberix.verbtex.common.utility.Constant.SUFFIX_CLS;
import static dorberix.verbtex.common.utility.Constant.SUFFIX_PDF;
import static dorberix.verbtex.common.utility.Constant.SUFFIX_STY;

/**
 * <h1>EditorFragment</h1>
 *
 * Provide all common features.
 *
 */
public abstract class EditorFragment extends BaseEditorFragment
{
    /**
     * Bundle key under which onSaveInstanceState stores previousOrientation and onCreate reads it
     * back, so a recreated fragment can tell whether the orientation really changed.
     */
    private static final String KEY_PREVIOUS_ORIENTATION = "previousOrientation";
    /**
     * Upper bound on undo entries, handed to the UndoRedoManager when the view is created.
     */
    private static final int MAX_HISTORY_SIZE = 100;
    private static final ILogger logger = LogManager.getLogger();
    /**
     * Static, so one lock is shared by every instance of every subclass. It serialises
     * cumulateData, switchToDocument and switchToNextDocument, so copying the editor text into
     * currentDocument cannot interleave with replacing currentDocument.
     */
    protected static final Object syncObject = new Object();

    /**
     * Registered once in onCreate. Its callback dispatches on the result code: 1500 stores a log
     * jump target, 1550 reloads the project from DataHolder, and RESULT_OK forwards a picked file.
     * showGit, showLog, showSystemFileDialog and the offline compiler start all launch through it.
     */
    private ActivityResultLauncher activityLauncher;

    /** Drawer toggle currently registered on the drawer layout */
    private ActionBarDrawerToggle drawerToggle = null;

    /**
     * Orientation seen at the last check; onConfigurationChanged compares against it and
     * onViewCreated uses it to choose the initial preview layout.
     */
    private int previousOrientation;
    /**
     * Stays null until onViewCreated creates it, so the compile paths and convertInvalidUtf8
     * depend on the view having been created.
     */
    protected IFilesystem filesystem = null;
    /**
     * Must exist before setupDocuments runs, because setText clears its history on each load.
     */
    private UndoRedoManager undoRedoManager = null;

    /** Current document */
    protected Document currentDocument = null;

    /** True if the document has been changed */
    protected boolean isTextChanged = false;

    /** Last generated LaTeX log file */
    protected String lastLog = "";

    /** Last generated PDF file */
    protected String lastPDF = "";

    /**
     * Builds one row for the content outline. The row's click switches to the element's file and
     * puts the cursor at the start of the element's line; the row is indented 8dp per outline
     * level.
     */
    private void addContentOutline(OutlineElement outlineElement, Activity activity, View view)
    {
        // Elements of type None, or with no label text, get no row, so structural placeholders
        // stay invisible.
        if (outlineElement.getType() == OutlineType.None ||
            outlineElement.getText() == null ||
            outlineElement.getText().length() == 0)
        {
            return;
        }

        // The outline container lives in the activity's drawer, not in this fragment's view, so it
        // is looked up on the activity.
        ViewGroup outline = activity.findViewById(R.id.outline);

        // Inflate the corresponding view.
        LinearLayout outlineItem = (LinearLayout)getLayoutInflater().inflate(R.layout.outline_element, null);

        // Assign click action to go to corresponding file and line number.
        outlineItem.setTag(outlineElement);
        // The element is read back from the view tag rather than captured, and the tag is
        // type-checked because any view could carry an unrelated tag.
        outlineItem.setOnClickListener(arg0 ->
        {
            if (arg0.getTag() == null || !(arg0.getTag() instanceof OutlineElement))
            {
                logger.info(String.format("Tag of view is not valid: '%s'", arg0.getTag()));
                return;
            }

            // Get object that was assigned to this outline item.
            OutlineElement element = (OutlineElement)arg0.getTag();
            logger.info(String.format("Jump to line: %d in file %s", element.getLineNumber(),
                element.getFile()));

            // Get references to views.
            EditText etMainTextArea = view.findViewById(R.id.mainTextArea);

            // Switch to desired fragment_editor file.
            switchToDocument(element.getFile());

            // Compute new offset of line.
            int offset = 0;
            // Runs after switchToDocument, so the lines split here belong to the target file. The
            // offset is the summed length of all earlier lines plus one newline each. Example:
            // lines "ab", "cde", "f" with line number 3 give (2+1)+(3+1) = 7.
            String[] lines = etMainTextArea.getText().toString().split(CHARACTER_NEWLINE);
            for (int i = 0; i < lines.length; i++)
            {
                if (element.getLineNumber() == i + 1)
                {
                    break;
                }

                // The +1 restores the newline that split removed from each preceding line.
                offset += (lines[i].length() + 1);
            }

            // Set cursor position / selection.
            etMainTextArea.setSelection(offset);

            // Close drawer.
            DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
            drawer.closeDrawers();
        });

        // Set label / font family.
        TextView labelTextView = (TextView)outlineItem.getChildAt(0);
        labelTextView.setText(outlineElement.getText());

        TextView typeTextView = (TextView)outlineItem.getChildAt(1);
        // The type column shows the enum constant's name in lower case.
        typeTextView.setText(outlineElement.getType().toString().toLowerCase());

        // Left padding is 8dp converted to pixels and truncated to int, then multiplied by the
        // level. At density 2.625, 8dp is 21px, so level 2 gets 42px and level 0 gets none. The
        // other paddings are kept.
        outlineItem.setPadding((int)TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()) *
            outlineElement.getLevel(), outlineItem.getPaddingTop(),
            outlineItem.getPaddingRight(), outlineItem.getPaddingBottom());

        // Add view to outline.
        outline.addView(outlineItem);
    }

    /**
     * Add a new outline element.
     *
     * @param outlineElement Outline element to add
     */
    private void addOutlineElement(OutlineElement outlineElement)
    {
        // Dispatches on the "treeMode" preference. A null value or "files" adds a file row,
        // "content" adds a content row, and any other value adds nothing. Without an activity or a
        // view, nothing is added.
        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        View view = getView();
        if (view == null)
        {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String treeMode = preferences.getString("treeMode", null);
        if (treeMode == null || treeMode.equals("files"))
        {
            // The remove option is hidden for the only .tex or the only .bib in the project, so
            // the outline cannot offer to delete the last one of either kind.
            boolean showRemoveFileOption = false;

            // Check if the remove file options should be shown.
            if (outlineElement.getDocument().getName().endsWith(DOCUMENT_TEX))
            {
                // See if this is the only .tex document.
                int count = 0;
                for (Document document : getCurrentProject().getDocuments())
                {
                    if (document.getName().endsWith(DOCUMENT_TEX))
                    {
                        count++;
                    }
                }

                // The count includes this document itself, so more than 1 means at least one other
                // document of the same kind remains.
                if (count > 1) showRemoveFileOption = true;
            }
            else if (outlineElement.getDocument().getName().endsWith(DOCUMENT_BIB))
            {
                // See if this is the only .bib document.
                int count = 0;
                for (Document document : getCurrentProject().getDocuments())
                {
                    if (document.getName().endsWith(DOCUMENT_BIB))
                    {
                        count++;
                    }
                }

                if (count > 1) showRemoveFileOption = true;
            }
            else
            {
                // Other documents: Show remove file option for local projects only.
                showRemoveFileOption = getPlace().equals(PLACE_LOCAL);
            }

            // Other file types get the remove option only in local projects, as set in the branch
            // above.
            addOutlineFile(outlineElement, activity, showRemoveFileOption);
        }
        else if (treeMode.equals("content"))
        {
            addContentOutline(outlineElement, activity, view);
        }
    }

    /**
     * Builds one row of the file outline: a label with the document path, italic while the
     * document has unsaved changes, and a second child that acts as a remove button when allowed.
     */
    private void addOutlineFile(OutlineElement outlineElement, Activity activity, boolean isRemoveFileOptionShown)
    {
        ViewGroup outline = activity.findViewById(R.id.outline);

        // Inflate corresponding view.
        LinearLayout outlineItem = (LinearLayout)getLayoutInflater().inflate(R.layout.outline_file, null);

        // Assign click action to go to corresponding file.
        outlineItem.setTag(outlineElement);
        outlineItem.setOnClickListener(arg0 ->
        {
            if (arg0.getTag() == null || !(arg0.getTag() instanceof OutlineElement))
            {
                logger.info(String.format("Tag of view is not valid: '%s'", arg0.getTag()));
                return;
            }

            // Get object that was assigned to this outline item.
            OutlineElement element = (OutlineElement)arg0.getTag();
            // Local projects open .tex, .bib, .cls and .sty files in the editor. Remote projects
            // open only .tex and .bib. For any other file the click just closes the drawer.
            if (getPlace().equals(PLACE_LOCAL))
            {
                // Only open .tex, .bib, .cls and .sty files in fragment_editor.
                if (element.getDocument().getName().endsWith(DOCUMENT_TEX) ||
                    element.getDocument().getName().endsWith(DOCUMENT_BIB) ||
                    element.getDocument().getName().endsWith(SUFFIX_CLS) ||
                    element.getDocument().getName().endsWith(SUFFIX_STY))
                {
                    // The document's stored name is passed as is, and switchToDocument compares it
                    // with each project document's name, ignoring case and surrounding spaces.
                    switchToDocument(element.getDocument().getName());
                }
            }
            else
            {
                // Only open .tex and .bib file in fragment_editor. The other files were added for completion.
                if (element.getDocument().getName().endsWith(DOCUMENT_TEX) ||
                    element.getDocument().getName().endsWith(DOCUMENT_BIB))
                {
                    switchToDocument(element.getDocument().getName());
                }
            }

            // Close drawer.
            DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
            // The drawer closes whether or not a document switch took place.
            drawer.closeDrawers();
        });

        // Set label (with path if applicable).
        String label = outlineElement.getDocument().getName();
        ProjectBase project = getCurrentProject();
        // Without a project the method returns before addView, so the row built above is
        // discarded.
        if (project == null)
        {
            return;
        }
        if (project instanceof LocalProject)
        {
            // Local document names start with the project directory path, which is removed
            // together with one separator. Example: path "/data/app/local/Thesis" (22 chars) and
            // name "/data/app/local/Thesis/ch/intro.tex" give substring(23) = "ch/intro.tex".
            label = outlineElement.getDocument().getName().substring(
                ((LocalProject)project).getPath().getAbsolutePath().length() + 1);
        }
        TextView labelTextView = (TextView)outlineItem.getChildAt(0);
        labelTextView.setText(label);

        // Set style if modified.
        if (outlineElement.getDocument().isModified())
        {
            // A null family with a style makes the platform pick the default typeface in that
            // style; italic marks a modified document.
            labelTextView.setTypeface(null, Typeface.ITALIC);
        }
        else
        {
            labelTextView.setTypeface(null, Typeface.NORMAL);
        }

        // Show / Hide remove file option.
        if (isRemoveFileOptionShown)
        {
            // The remove button carries its own copy of the element tag, so its click handler does
            // not depend on the row's tag.
            outlineItem.getChildAt(1).setVisibility(View.VISIBLE);
            outlineItem.getChildAt(1).setTag(outlineElement);
            outlineItem.getChildAt(1).setOnClickListener(v ->
            {
                if (v.getTag() == null || !(v.getTag() instanceof OutlineElement))
                {
                    logger.info(String.format("Tag of view is not valid: '%s'", v.getTag()));
                    return;
                }

                // Get document object and display remove file dialog.
                showRemoveDocumentDialog(((OutlineElement)v.getTag()).getDocument());
            });
        }
        else
        {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the width of
            // the label column stays the same on every row.
            outlineItem.getChildAt(1).setVisibility(View.INVISIBLE);
        }

        // Add view to outline.
        outline.addView(outlineItem);
    }

    /**
     * Adds the header row showing the project name through the outlineHeaderTemplate string. It
     * does nothing without an activity or a project.
     */
    private void addOutlineHeader()
    {
        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        ProjectBase project = getCurrentProject();
        if (project == null)
        {
            return;
        }

        ViewGroup outline = activity.findViewById(R.id.outline);

        // Inflate the corresponding view.
        LinearLayout outlineItem = (LinearLayout)getLayoutInflater().inflate(R.layout.outline_header, null);

        // Set label / font family.
        TextView labelTextView = (TextView)outlineItem.getChildAt(0);
        labelTextView.setText(String.format(getString(R.string.outlineHeaderTemplate), project.getName()));

        // Add view to outline.
        if (outline != null)
        {
            // The row is only attached if the drawer's outline container exists in the current
            // activity layout.
            outline.addView(outlineItem);
        }
    }

    /**
     * Reuses the header layout as a section separator labelled with the resources string;
     * displayOutline places it between editable files and resources.
     */
    private void addOutlineResource()
    {
        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        ViewGroup outline = activity.findViewById(R.id.outline);

        // Inflate the corresponding view.
        LinearLayout outlineItem = (LinearLayout)getLayoutInflater().inflate(R.layout.outline_header, null);

        // Set label / font family.
        TextView labelTextView = (TextView)outlineItem.getChildAt(0);
        labelTextView.setText(getString(R.string.outlineResources));

        // Add view to outline.
        if (outline != null)
        {
            outline.addView(outlineItem);
        }
    }

    /**
     * Clear the outline.
     */
    private void clearOutlineElements()
    {
        // Removes every row, so updateOutline can rebuild from scratch. The cast requires the
        // outline view to be a LinearLayout.
        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        View view = activity.findViewById(R.id.outline);
        if (view != null)
        {
            ((LinearLayout)view).removeAllViews();
        }
    }

    /**
     * With "prefIsSimplePdfFilename" set, the name is the project name plus the PDF suffix, so
     * each build overwrites the last one. Otherwise it is the project name, an underscore, a
     * yyyy-MM-dd_HHmmss timestamp in the default locale, and the suffix. That name is unique only
     * to the second: two builds within the same second get the same name.
     */
    private String createUniquePdfName(ProjectBase project)
    {
        // Get preferences and extract option.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerbTexApplication.getAppContext());
        boolean isSimplePdfFilename = preferences.getBoolean("prefIsSimplePdfFilename", false);
        logger.info("[createUniquePdfName] Is simple pdf filename: " + isSimplePdfFilename + ".");

        // Generate name for PDF file.
        String baseName = project.getName();
        if (isSimplePdfFilename)
        {
            // Simply override existing.
            baseName = baseName + SUFFIX_PDF;
        }
        else
        {
            // Use date in name.
            String now = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault()).format(new Date());
            baseName = baseName + "_" + now + SUFFIX_PDF;
        }

        return baseName;
    }

    /**
     * Give an overview of relevant outline data.
     *
     * @param outline Outline
     */
    private void displayOutline(List<OutlineElement> outline)
    {
        // Display texts and includes.
        for (OutlineElement outlineElement : outline)
        {
            // The first pass adds only Tex and Bib elements, so editable files head the outline.
            // Elements of any other type are skipped in both passes.
            if (outlineElement.getDocument().getDocumentType() == DocumentType.Tex ||
                outlineElement.getDocument().getDocumentType() == DocumentType.Bib)
            {
                addOutlineElement(outlineElement);
            }
        }

        // Add separator for resources.
        addOutlineResource();

        // Display resources.
        for (OutlineElement outlineElement : outline)
        {
            // The second pass over the same list adds the resources below the separator.
            if (outlineElement.getDocument().getDocumentType() == DocumentType.Resource)
            {
                addOutlineElement(outlineElement);
            }
        }
    }

    /**
     * Give an overview of relevant outline data.
     *
     * @param outlineElement Outline element
     */
    private void displayOutline(OutlineElement outlineElement)
    {
        // Display outline element.
        addOutlineElement(outlineElement);

        // Display children of element.
        for (int i = 0; i < outlineElement.getChildren().size(); i++)
        {
            // Recursion is depth first, so each element's row comes before its children's rows.
            // This gives the nested reading order of the document.
            OutlineElement child = outlineElement.getChildren().get(i);
            displayOutline(child);
        }
    }

    /**
     * Display a given PDF file.
     *
     * @param file PDF file.
     */
    private void displayPdf(File file)
    {
        // The PDF always goes into the embedded viewer. When the side panel is hidden, the method
        // also tries an external PDF app and falls back to PDFViewerActivity. Any exception is
        // only logged.
        try
        {
            Activity activity = getActivity();
            if (activity == null)
            {
                return;
            }

            // Hide no PDF available view.
            activity.findViewById(R.id.pdfNotSetView).setVisibility(View.GONE);

            // Show PDF viewer.
            PDFViewer pdfViewer = activity.findViewById(R.id.pdfViewer);
            pdfViewer.setPdf(file);
            pdfViewer.setVisibility(View.VISIBLE);

            // Open PDF file in external PDF viewer if available.
            View vwRight = activity.findViewById(R.id.vwRight);
            // vwRight is GONE when the preview panel is closed (phone, or tablet in portrait), so
            // the embedded viewer could not be seen and the file is opened elsewhere.
            if (vwRight.getVisibility() == View.GONE)
            {
                // Open file.
                FileOpener.Status status = FileOpener.openPdf(activity, file);
                if (status == FileOpener.Status.NoPdfAppFound)
                {
                    // No app available show internal view.
                    Bundle bundle = new Bundle();
                    // java.io.File is Serializable, so the file can travel as a bundle extra under
                    // "pdfFile".
                    bundle.putSerializable("pdfFile", file);
                    Intent intent = new Intent(activity, PDFViewerActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        } catch (Exception ex)
        {
            logger.error(ex, "[initPdfViewer] Could not init PDF viewer.");
        }
    }

    /**
     * Execute generate command. Upload <code>data</code>.
     *
     * @param data TeX files
     */
    private void executeGenerateCommand(GeneratePdfData data)
    {
        // The subclass supplies the upload-and-compile task; a null task means nothing is
        // compiled. The callback maps the server status to a downloaded PDF, a toast, a dialog or
        // a login redirect.
        BaseAsyncTask<GeneratePdfData, GeneratePdfResult> task = getGeneratePdfTask();
        if (task == null)
        {
            return;
        }

        // Start task.
        task.start(new GeneratePdfData[] { data }, new BaseAsyncCallback<GeneratePdfResult>()
        {
            @Override
            public void onResult(GeneratePdfResult result, Exception ex)
            {
                // An exception from the task is reported as a missing connection and the activity
                // is closed.
                if (ex != null)
                {
                    // No internet connection available. Do nothing.
                    showToast(getString(R.string.errorNoInternetConnection));
                    closeActivity();
                    return;
                }

                try
                {
                    ProjectBase project = getCurrentProject();
                    // lastLog is set before the status is checked, so showLog can show the server
                    // log for failed builds too. A null result leaves the log empty.
                    lastLog = result != null ? result.log : CHARACTER_EMPTY;
                    if (result == null || result.status == null || project == null)
                    {
                        // No internet connection available. Do nothing.
                        showToast(getString(R.string.errorNoInternetConnection));
                        return;
                    }

                    // A local project gets the offline-compiler dialog, since that path can work
                    // without a network. A remote project only gets a toast.
                    if (result.status.equals(STATUS_NO_INTERNET_CONNECTION))
                    {
                        if (getPlace().equals(PLACE_LOCAL))
                        {
                            // Show dialog.
                            showVerbnoxConnectionDialog();
                        }
                        else
                        {
                            // No internet connection available. Do nothing.
                            showToast(getString(R.string.errorNoInternetConnection));
                        }

                        return;
                    }

                    // On success lastPDF holds the server-side file name that the download URL is
                    // built from.
                    if (result.status.equals(STATUS_OK))
                    {
                        // Compilation successful.
                        lastPDF = result.file;

                        String uniquePdfName = createUniquePdfName(project);

                        // Get path preferences.
                        Context context = VerbTexApplication.getAppContext();
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

                        // Get app dir.
                        File appDir = AppFile.getAppDir(context);
                        if (appDir == null)
                        {
                            logger.warn("[executeGenerateCommand] No app dir available. Do nothing.");
                            return;
                        }

                        // Get place dir.
                        String placeDir = appDir.getAbsolutePath() +
                            File.separator + getPlace();

                        // Increment number of PDF counters.
                        if (project.getId() == -1)
                        {
                            // A project id of -1 counts the build as local, anything else as
                            // cloud. The counter rises before the permission check and the
                            // download, so a build whose download fails is still counted.
                            int localPdfCount = preferences.getInt("prefLocalPdfCount", 0);
                            preferences.edit().putInt("prefLocalPdfCount", localPdfCount + 1).apply();
                        }
                        else
                        {
                            int cloudPdfCount = preferences.getInt("prefCloudPdfCount", 0);
                            preferences.edit().putInt("prefCloudPdfCount", cloudPdfCount + 1).apply();
                        }

                        // Prepare project folder.
                        File projectDir = new File(placeDir);
                        // The result tells whether the project folder is usable. If it is not, the
                        // download below is skipped with a toast.
                        boolean rootAvailable = filesystem.prepareProjectFolder(projectDir, project.getName());

                        final File pdfFile = new File(placeDir + File.separator + uniquePdfName);
                        // The check covers the INTERNET and ACCESS_NETWORK_STATE permissions only.
                        if (!hasRequiredPermissions())
                        {
                            showToast(R.string.errorNotGranted);
                            return;
                        }

                        // The download URL is SERVER_ADDRESS, the subclass's documents path, a
                        // separator and lastPDF. result.size is passed along with the target file.
                        if (rootAvailable)
                        {
                            // Download file.
                            DownloadFileTask downloadTask = new DownloadFileTask(getContext(),
                                SERVER_ADDRESS + getDocumentsPath() + File.separator +
                                    lastPDF, pdfFile, result.size);

                            // Start task.
                            downloadTask.start(null, new BaseAsyncCallback<File>()
                            {
                                @Override
                                public void onResult(File file, Exception ex)
                                {
                                    // Handle exception.
                                    if (ex != null)
                                    {
                                        // No internet connection available. Do nothing.
                                        showToast(getString(R.string.errorNoInternetConnection));
                                        // A failed download is treated like a failed compile:
                                        // toast, then the activity closes.
                                        closeActivity();
                                        return;
                                    }

                                    // Display PDF.
                                    displayPdf(file);
                                }
                            });
                        }
                        else
                        {
                            showToast(R.string.errRootNotAvailable);
                        }
                    }
                    else
                    {
                        // Handle error status.
                        if (result.status.equals(STATUS_PREVIEWER_TOO_SHORT_INTERVAL))
                        {
                            showToast(R.string.pleaseWait3Seconds);
                        }
                        else if (result.status.equals(STATUS_PREVIEWER_MAX_DOCUMENTS_EXCEEDED))
                        {
                            showToast(R.string.youHaveReachedMaximumNumberOfDocuments);
                        }
                        else if (result.status.equals(STATUS_PREVIEWER_MAX_UPLOAD_SIZE_REACHED))
                        {
                            showToast(R.string.youHaveReachedMaximumUploadSize);
                        }
                        else if (result.status.equals(STATUS_RESOURCE_FILE_TOO_BIG))
                        {
                            String message = getString(R.string.theFileMayBeAtMostLarge, result.file);
                            showToast(message);
                        }
                        else if (result.status.equals(STATUS_TASK_CANCELED))
                        {
                            showToast(R.string.taskCanceledTookTooLong);
                        }
                        else if (result.status.equals(STATUS_LOCAL_UPLOAD_LIMIT))
                        {
                            // The figure in this message is fixed here rather than taken from
                            // getLimitDocument.
                            String message = getString(R.string.errorMaximumLocalUploadResourcesReached, 4);
                            showMaximumReachedDialog(message);
                        }
                        else if (result.status.equals(STATUS_LOCAL_DOCUMENT_LIMIT))
                        {
                            // The limit shown to the user is hard-coded to 2 for this status.
                            int numMaxDocuments = 2;
                            String message = getString(R.string.errorMaximumReachedDocumentsPerProject, numMaxDocuments);
                            showMaximumReachedDialog(message);
                        }
                        else if (result.status.equals(STATUS_ERROR_USER_NOT_LOGGED_IN))
                        {
                            // Redirecting to login ends handling; no toast is shown.
                            redirectToLogin();
                            return;
                        }
                        else
                        {
                            // Could not generate PDF file.
                            showToast(R.string.couldNotGeneratePdf);
                        }
                    }
                } catch (Exception e)
                {
                    // Any exception while handling the result, for example from the filesystem, is
                    // logged and reported with its own message instead of crashing the callback.
                    logger.error(e, "Could not handle PDF generation.");
                    showToast(R.string.couldNotGeneratePdfHandle);
                }
            }
        });

        // Start timeout.
        new TimeoutTimer(task).start();
    }

    /**
     * Format text.
     */
    private void format()
    {
        // Init syntax highlighting.
        View view = getView();
        if (view == null)
        {
            return;
        }

        DorberixEditor mainTextArea = view.findViewById(R.id.mainTextArea);
        // Marks the editor as changed by the user, so it redoes syntax highlighting. Undo, redo
        // and text edits call it after changing the text.
        mainTextArea.SetDirtyByUserInput();
    }

    /**
     * Generate PDF.
     */
    private void generatePDF()
    {
        Context context = getContext();
        if (context == null)
        {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Handle connection error.
        if (getPlace().equals(PLACE_LOCAL) && !Network.isConnectionAvailable(context) &&
            !preferences.getBoolean("prefIsOfflineCompilationEnabled", false))
        {
            // No internet connection available. Show dialog.
            showVerbnoxConnectionDialog();
            return;
        }
        else if (getPlace().equals(PLACE_REMOTE) && !Network.isConnectionAvailable(context))
        {
            // No internet connection available. Do nothing.
            showToast(getString(R.string.errorNoInternetConnection));
            return;
        }

        ProjectBase project = getCurrentProject();
        if (project == null)
        {
            return;
        }

        // Get text from TextView in case onPause was not called (e.g. orientation change).
        cumulateData();

        // The subclass hook runs after the editor text has been copied into currentDocument and
        // before any data is gathered. The project is then fetched again, so whatever project the
        // hook leaves current is the one compiled.
        generatePDFPre();

        // Execute generate command.
        GeneratePdfData data = new GeneratePdfData();

        // Add texts.
        project = getCurrentProject();
        if (project == null)
        {
            logger.error("[generatePDF] Project could not be loaded.");
            return;
        }

        // Every Tex document goes into data.tex. The current document is inserted at index 0 and
        // the others keep project order; with documents a, b, c and b current, the list is b, a,
        // c.
        for (Document document : project.getDocuments())
        {
            if (document.getDocumentType() == DocumentType.Tex)
            {
                TextData textData = new TextData();

                // Set id.
                if (document.getId() == -1)
                {
                    // Local documents (id -1) are identified by their path relative to the project
                    // directory. If the project is not a LocalProject or the name does not start
                    // with its path, the full name is used instead.
                    try
                    {
                        // Use file path as id instead.
                        textData.id = new File(document.getName()).getAbsolutePath().
                            substring(((LocalProject)project).getPath().getAbsolutePath().length() + 1);
                    }
                    catch (Exception ex)
                    {
                        textData.id = document.getName();
                    }
                }
                else
                {
                    // Documents with a database id send that id as a decimal string.
                    textData.id = "" + document.getId();
                }
                textData.text = document.getText();

                // Put current document to front.
                if (currentDocument == document)
                {
                    data.tex.add(0, textData);
                }
                else
                {
                    data.tex.add(textData);
                }
            }
        }

        // Add bib files.
        for (Document document : project.getDocuments())
        {
            // Every Bib document is added to bibFiles. data.bib is overwritten on each match, so
            // it ends up holding the last .bib in project order.
            if (document.getDocumentType() == DocumentType.Bib)
            {
                BibData bibData = new BibData();

                // Set id.
                if (document.getId() == -1)
                {
                    try
                    {
                        // Use file path as id instead.
                        bibData.id = new File(document.getName()).getAbsolutePath().
                            substring(((LocalProject)project).getPath().getAbsolutePath().length() + 1);
                    }
                    catch (Exception ex)
                    {
                        // Unlike Tex documents, a local .bib whose relative path cannot be formed
                        // falls back to the default bib file name, not its full name.
                        bibData.id = DOCUMENT_BIB_DEFAULT_FILENAME;
                    }
                }
                else
                {
                    // Remote .bib files are identified by name, not by numeric id as Tex documents
                    // are.
                    bibData.id = document.getName();
                }

                bibData.text = document.getText();
                data.bib = bibData;
                data.bibFiles.add(bibData);
            }
        }

        // Engine and bibliography type are stored as strings and parsed here, with "1" as the
        // default. A stored value that is not a number throws NumberFormatException out of
        // generatePDF.
        data.type = Integer.parseInt(preferences.getString("prefEngine", "1"));
        data.bibType = Integer.parseInt(preferences.getString("prefBibliography", "1"));

        // Generate PDF.
        if (getPlace().equals(PLACE_LOCAL) && preferences.getBoolean("prefIsOfflineCompilationEnabled", false))
        {
            // Use VerbTeX nox.
            int offlineCount = preferences.getInt("prefOfflinePdfCount", 0);
            preferences.edit().putInt("prefOfflinePdfCount", offlineCount + 1).apply();

            // Get app directory.
            File appDir = AppFile.getAppDir(VerbTexApplication.getAppContext());
            if (appDir == null)
            {
                logger.warn("[generatePDF] No app dir available. Do nothing.");
                return;
            }

            // Get place directory.
            String placeDir = appDir.getAbsolutePath() +
                File.separator + getPlace();

            // Prepare project folder.
            File projectDir = new File(placeDir);
            // Here the result of preparing the folder is not checked, unlike on the server path.
            filesystem.prepareProjectFolder(projectDir, project.getName());

            final File pdfFile = new File(placeDir + File.separator +
                createUniquePdfName(project));

            // Execute verbnox.
            LocalProject localProject = (LocalProject)project;
            // The starter gets the launcher, so its log activity can return jump targets through
            // result code 1500; the callback shows the PDF written to pdfFile.
            VerbnoxStarter starter = new VerbnoxStarter();
            starter.execute(getActivity(), activityLauncher, data,
                localProject.getPath(), pdfFile, () ->
            {
                // Display PDF.
                displayPdf(pdfFile);
            });
        }
        else
        {
            executeGenerateCommand(data);
        }
    }

    /**
     * Get number of documents with a given <code>documentType</code>.
     *
     * @param documentType Document type
     * @return Number of documents
     */
    private int getDocumentCount(DocumentType documentType)
    {
        // Returns 0 when there is no current project, so limit checks pass in that case.
        ProjectBase project = getCurrentProject();
        if (project == null)
        {
            return 0;
        }

        int count = 0;
        for (Document document : project.getDocuments())
        {
            if (document.getDocumentType() == documentType)
            {
                count++;
            }
        }

        return count;
    }

    private float getFontSize()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerbTexApplication.getAppContext());
        // The default size is 16, applied as scaled pixels by updateFontSize.
        return preferences.getFloat("prefFontSize", 16);
    }

    public abstract void addDocument(String fileName, String templateFileName);

    /**
     * Attempt to open <code>uri</code>.
     *
     * @param uri Uri of file
     */
    protected abstract void handleFileSelect(Uri uri);

    /**
     * Path of the generated documents on the server.
     *
     * @return Documents path
     */
    protected abstract String getDocumentsPath();

    /**
     * Task that generates the PDF file.
     *
     * @return Generate PDF task
     */
    protected abstract BaseAsyncTask<GeneratePdfData, GeneratePdfResult> getGeneratePdfTask();

    /**
     * Place of the project (local or remote).
     *
     * @return Place
     */
    protected abstract String getPlace();

    /**
     * Convert some documents with invalid UTF-8 encoding to a valid encoding.
     */
    public void convertInvalidUtf8()
    {
        // Only local documents (id -1) are re-read from disk as UTF-8; remote documents flagged
        // invalid stay unchanged. When the read gives null, the document stays flagged invalid. If
        // the converted document is on screen, the editor is reloaded, which also clears its undo
        // history.
        try
        {
            // Get list of documents.
            ProjectBase project = getCurrentProject();
            if (project == null)
            {
                closeActivity();
                return;
            }

            LinkedList<Document> documents = project.getDocuments();
            for (int i = 0; i < documents.size(); i++)
            {
                Document document = documents.get(i);
                if (!document.isValidUtf8())
                {
                    if (document.getId() == -1)
                    {
                        logger.info("[convertInvalidUtf8] Convert " +
                            document.getName() + " to valid UTF-8 encoding.");
                        String content = filesystem.readFileAsUtf8(new File(document.getName()));
                        if (content != null)
                        {
                            document.setText(content);
                            document.setValidUtf8(true);

                            // Update view.
                            if (currentDocument == document)
                            {
                                setText(document.getText());
                            }
                        }
                    }
                }
            }
        } catch (Exception ex)
        {
            logger.error(ex, "[convertInvalidUtf8] Could not convert to valid UTF-8 encoding.");
        }
    }

    /**
     * Cumulate data.
     */
    protected void cumulateData()
    {
        // Copies the editor text into currentDocument under the shared lock. It runs before
        // compiling, when the drawer opens, when state is saved and before switching to the next
        // document, so edits reach the document model. Failures, including a null currentDocument,
        // show a toast and are logged.
        synchronized (syncObject)
        {
            View view = getView();
            if (view == null)
            {
                return;
            }

            try
            {
                // Convert document.
                EditText etMainTextArea = view.findViewById(R.id.mainTextArea);

                currentDocument.setText(etMainTextArea.getText().toString());
            } catch (Exception ex)
            {
                Toast.makeText(getContext(), getString(R.string.errorErrorWhileCumulatingData), Toast.LENGTH_SHORT).show();
                logger.error(ex, "Could not cumulate data");
            }
        }
    }

    /**
     * Content of the editor.
     *
     * @return Content
     */
    public String getText()
    {
        // Returns null while the fragment has no view, so callers must handle null.
        View view = getView();
        if (view == null)
        {
            return null;
        }

        EditText etMainTextArea = view.findViewById(R.id.mainTextArea);
        return etMainTextArea.getText().toString();
    }

    /**
     * Mark all documents with invalid UTF-8 encoding as valid.
     */
    public void ignoreInvalidUtf8()
    {
        // Clears the invalid flag on every flagged document without changing its text, so the
        // invalid-UTF-8 dialog will not list them again.
        try
        {
            // Get list of documents.
            ProjectBase project = getCurrentProject();
            if (project == null)
            {
                closeActivity();
                return;
            }

            LinkedList<Document> documents = project.getDocuments();
            for (int i = 0; i < documents.size(); i++)
            {
                Document document = documents.get(i);
                if (!document.isValidUtf8())
                {
                    // Ignore invalid UTF-8 encoding.
                    document.setValidUtf8(true);
                }
            }
        } catch (Exception ex)
        {
            logger.error(ex, "[ignoreInvalidUtf8] Could not ignore UTF-8 encoding.");
        }
    }

    /**
     * Check if text has been changed.
     *
     * @return True if text has been changed
     */
    public boolean isTextChanged()
    {
        return isTextChanged;
    }

    /**
     * Only an actual orientation change acts. Tablets show the preview in landscape and hide it in
     * portrait; phones always hide it. The side-by-side button is hidden only on a phone in
     * portrait, so a phone in landscape can still open the preview by hand.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Get current orientation.
        int currentOrientation = newConfig.orientation;

        // Check if orientation has changed.
        if (currentOrientation != previousOrientation)
        {
            int orientation = currentOrientation;
            if (DeviceUtility.isTablet(VerbTexApplication.getAppContext()))
            {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    showPreview();
                }
                else
                {
                    hidePreview();
                }
            }
            else
            {
                hidePreview();
            }

            // Set visibility of side by side button.
            Activity activity = getActivity();
            if (activity != null)
            {
                DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
                ImageButton imageButton = drawer.findViewById(R.id.btnSideBySide);
                imageButton.setVisibility(!DeviceUtility.isTablet(VerbTexApplication.getAppContext()) &&
                        orientation != Configuration.ORIENTATION_LANDSCAPE ?
                        View.GONE : View.VISIBLE);
            }

            // Update previous orientation.
            previousOrientation = currentOrientation;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The options menu is enabled here, and previousOrientation comes from the saved bundle on
        // recreation or from the current configuration on first creation.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Get previous orientation.
        previousOrientation = savedInstanceState != null ? savedInstanceState.getInt(KEY_PREVIOUS_ORIENTATION) :
            getResources().getConfiguration().orientation;

        // Registered during creation, as the AndroidX result API requires, so one launcher serves
        // every launch in this fragment.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result ->
        {
            // Jump to file and line from log.
            if (result.getResultCode() == 1500)
            {
                if (result.getData() != null)
                {
                    // Get data.
                    String metaInfoAsJson = result.getData().getStringExtra("log_nox");
                    // SERIALIZER parses the JSON from extra "log_nox" into a MetaInfo holding the
                    // target file and line.
                    MetaInfo metaInfo = SERIALIZER.fromJson(metaInfoAsJson, MetaInfo.class);

                    logger.info("[onCreate] Jump to file: " + metaInfo.file + ". Line: " +
                        metaInfo.line + ".");

                    Context context = VerbTexApplication.getAppContext();
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                    // The jump is stored in preferences rather than applied here; onResume reads
                    // these keys, jumps and removes them.
                    preferences.edit().putString("go_to_file", metaInfo.file).apply();
                    preferences.edit().putInt("go_to_line", metaInfo.line).apply();
                }
            }
            else if (result.getResultCode() == 1550)
            {
                // Result code 1550 reloads the project that GitActivity may have changed through
                // DataHolder. It sets that project on the EditorActivity, runs setupDocuments
                // again, and marks every document modified in the syncer.
                if (result.getData() == null)
                {
                    return;
                }

                // Reload project from shared storage.
                DataHolder dataHolder = Injector.inject(DataHolder.class);
                LocalProject project = (LocalProject)dataHolder.getProject();

                FragmentActivity activity = getActivity();
                if (project != null && activity != null)
                {
                    // Set project as project for this activity.
                    ((EditorActivity)getActivity()).setCurrentProject(project);

                    // Setup project.
                    setupDocuments();

                    File appDir = AppFile.getAppDir(VerbTexApplication.getAppContext());
                    ISyncer syncer = CloudSynchronizerFactory.getSynchronizer(VerbTexApplication.getAppContext());
                    if (appDir == null || syncer == null)
                    {
                        return;
                    }

                    // Get place path.
                    File placePath = new File(appDir.getAbsolutePath() +
                        File.separator + PLACE_LOCAL);

                    for (Document document : project.getDocuments())
                    {
                        // Syncer paths are relative to the local place directory. Example: place
                        // path "/x/app/local" (12 chars) and name "/x/app/local/Thesis/main.tex"
                        // give substring(13) = "Thesis/main.tex".
                        syncer.setModified(document.getName().substring(placePath.getAbsolutePath().length() + 1));
                    }
                }
            }
            else if (result.getResultCode() == Activity.RESULT_OK)
            {
                // Any RESULT_OK that carries data is treated as a picked file;
                // showSystemFileDialog is the launch that produces it.
                if (result.getData() != null)
                {
                    Uri uri = result.getData().getData();
                    handleFileSelect(uri);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        int menuRessource = ThemeUtility.getAppTheme(PreferenceManager.getDefaultSharedPreferences(VerbTexApplication.getAppContext())) ==
            R.style.AppThemeLight ? R.menu.menu_editor_theme_light : R.menu.menu_editor_theme_dark;

        // Inflate options.
        menuInflater.inflate(menuRessource, menu);

        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity)
        {
            BaseActivity baseActivity = (BaseActivity)activity;
            // The menu is handed to the hosting BaseActivity and kept in the menu field.
            baseActivity.setMenu(menu);
        }

        this.menu = menu;
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        logger.info("[onCreateView]");
        // Only inflates the layout; document loading waits for onViewCreated, where the views
        // exist.
        View view = inflater.inflate(R.layout.fragment_editor, container, false);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Activity activity = getActivity();
        if (activity == null)
        {
            return false;
        }

        int itemId = item.getItemId();
        // The home button toggles the start drawer instead of navigating up.
        if (itemId == android.R.id.home)
        {
            DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(Gravity.START))
            {
                drawer.closeDrawers();
            }
            else
            {
                drawer.openDrawer(Gravity.START);
            }

            return true;
        }
        else if (itemId == R.id.menuItemGenerateAndShowPDF)
        {
            generatePDF();
            return true;
        }
        else if (itemId == R.id.menuItemSave)
        {
            save();
            return true;
        }
        else if (itemId == R.id.menuItemGoToLine)
        {
            showGotoLineDialog();
            return true;
        }
        else if (itemId == R.id.menuItemPreferences)
        {
            showPreferences();
            return true;
        }

        // Unhandled items go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        logger.debug("[onPause] Pausing application.");
        // Keep-screen-on applies only while the editor is in the foreground; onResume adds the
        // flag again if the preference is set.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Backup state.
        DorberixEditor editor = activity.findViewById(R.id.mainTextArea);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerbTexApplication.getAppContext());
        // The cursor position is saved so onResume can restore it after reloading the text.
        preferences.edit().putInt("go_to_selection", editor.getSelectionStart()).apply();
    }

    /**
     * The order matters. Window flags and toolbars come first. updateLineNumbers and
     * updateSyntaxHighlighting each reload the text through setText, which also clears undo
     * history, so every resume starts with empty history. Font size and style follow, then the
     * cursor is restored or moved to a log jump target.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        logger.info("[onResume]");

        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        // A finishing activity is left alone, so no views are touched during teardown.
        if (activity.isFinishing())
        {
            logger.info("[onResume] Activity already finishing.");
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerbTexApplication.getAppContext());
        boolean isChecked = preferences.getBoolean("prefKeepScreenOn", false);
        if (isChecked)
        {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (isToolbarActionsShown())
        {
            showToolbarActions();
        }
        else
        {
            hideToolbarActions();
        }

        if (isToolbarCustomKeysShown())
        {
            showToolbarCustomKeys();
        }
        else
        {
            hideToolbarCustomKeys();
        }

        // Update line numbers.
        updateLineNumbers();

        // Update syntax highlighting.
        updateSyntaxHighlighting();

        // Update font size.
        updateFontSize();

        // Update font style.
        updateFontStyle();

        try
        {
            // Set selection if supplied.
            int offset = preferences.getInt("go_to_selection", 0);

            String fileToOpen = preferences.getString("go_to_file", null);
            int goToLine = preferences.getInt("go_to_line", 0);

            // The keys are removed right after being read, so a stored jump or cursor is applied
            // once only.
            preferences.edit().remove("go_to_selection").apply();
            preferences.edit().remove("go_to_line").apply();
            preferences.edit().remove("go_to_file").apply();

            // A log jump needs both a file and a line above 0. The file is relative to the local
            // project directory, so this branch casts the project to LocalProject.
            if (fileToOpen != null && goToLine > 0)
            {
                // Switch to desired fragment_editor file.
                String fullPath = ((LocalProject) getCurrentProject()).getPath().getAbsolutePath() +
                        CHARACTER_SEPARATOR + fileToOpen;
                switchToDocument(fullPath);

                // Compute new offset of line.
                EditText etMainTextArea = getActivity().findViewById(R.id.mainTextArea);
                int newOffset = 0;
                String[] lines = etMainTextArea.getText().toString().split(CHARACTER_NEWLINE);
                for (int i = 0; i < lines.length; i++) {
                    if (goToLine == i + 1) {
                        break;
                    }

                    newOffset += (lines[i].length() + 1);

                    if (newOffset >= etMainTextArea.getText().length()) {
                        newOffset = etMainTextArea.getText().length();
                    }
                }

                etMainTextArea.setSelection(newOffset);
            }
            else
            {
                DorberixEditor editor = activity.findViewById(R.id.mainTextArea);
                // The saved cursor is applied only if it still fits the reloaded text.
                if (offset <= editor.length())
                {
                    editor.setSelection(offset);
                }
            }
        }
        catch (Exception ex)
        {
            logger.error("[onResume] Could not set cursor position: " + ex.getMessage() + ".");
        }

        // A missing current document ends the screen, but only after the steps above have run.
        if (currentDocument == null)
        {
            showToast(R.string.errorCurrentDocumentNotSetPleaseContact);
            closeActivity();
        }

        // Enable / Disable auto indent.
        boolean isAutoIntentEnabled = preferences.getBoolean("prefEnableAutoIndent", true);
        // Auto indent is on by default; the preference is applied to the watcher on each resume.
        textWatcher.setIsAutoIndentEnabled(isAutoIntentEnabled);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Besides the orientation, the editor text is copied into currentDocument, so a recreated
        // fragment can reload it from the project model.
        super.onSaveInstanceState(outState);
        logger.info("[onSaveInstanceState] Save the state");

        // Save previous orientation.
        outState.putInt(KEY_PREVIOUS_ORIENTATION, previousOrientation);

        // Save content.
        cumulateData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        logger.info("[onViewCreated]");

        // Initialize filesystem.
        filesystem = new Filesystem(getContext());

        int orientation = previousOrientation;
        if (DeviceUtility.isTablet(VerbTexApplication.getAppContext()))
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                showPreview();
            }
            else
            {
                hidePreview();
            }
        }
        else
        {
            hidePreview();
        }

        // Set visibility of side by side button.
        Activity activity = getActivity();
        if (activity != null)
        {
            DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
            ImageButton imageButton = drawer.findViewById(R.id.btnSideBySide);
            imageButton.setVisibility(!DeviceUtility.isTablet(VerbTexApplication.getAppContext()) &&
                    orientation != Configuration.ORIENTATION_LANDSCAPE ?
                    View.GONE : View.VISIBLE);
        }

        logger.info("[onViewCreated] Created a new instance");
        // The undo manager is created before setupDocuments, whose setText calls clear its
        // history.
        undoRedoManager = new UndoRedoManager(view.findViewById(R.id.mainTextArea), MAX_HISTORY_SIZE);
        setupDocuments();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerbTexApplication.getAppContext());
        // Clearing the jump keys here means the first onResume of a new view puts the cursor at
        // offset 0 unless a jump is stored after this point.
        preferences.edit().remove("go_to_selection").apply();
        preferences.edit().remove("go_to_line").apply();
        preferences.edit().remove("go_to_file").apply();
    }

    private int getFontStyle()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerbTexApplication.getAppContext());
        // The default is 1; updateFontStyle maps 0 to the default typeface and any other value to
        // monospace.
        return preferences.getInt("prefFontFamily", 1);
    }

    /**
     * Check if all required permissions are granted.
     *
     * @return True if all required permissions are granted
     */
    private boolean hasRequiredPermissions()
    {
        // Check permissions.
        int permissionA = ContextCompat.checkSelfPermission(VerbTexApplication.getAppContext(), Manifest.permission.INTERNET);
        int permissionB = ContextCompat.checkSelfPermission(VerbTexApplication.getAppContext(), Manifest.permission.ACCESS_NETWORK_STATE);

        // Both permissions must be granted; the download is refused otherwise.
        return permissionA == PackageManager.PERMISSION_GRANTED && permissionB == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Hide preview panel.
     */
    private void hidePreview()
    {
        // The editor takes the full width and the preview panel is removed from layout. The cast
        // requires the scroll view to sit in a ConstraintLayout.
        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        MeasureScrollView mainScrollView = activity.findViewById(R.id.mainScrollView);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)mainScrollView.getLayoutParams();
        layoutParams.matchConstraintPercentWidth = 1.0f;
        mainScrollView.setLayoutParams(layoutParams);

        activity.findViewById(R.id.vwRight).setVisibility(View.GONE);
    }

    /**
     * Hide toolbar actions panel.
     */
    private void hideToolbarActions()
    {
        View view = getView();
        if (view == null)
        {
            return;
        }

        // Hides the panel without changing the stored preference; only the toggle methods write
        // it.
        view.findViewById(R.id.toolbarActions).setVisibility(View.GONE);
    }

    /**
     * Hide toolbar custom keys panel.
     */
    private void hideToolbarCustomKeys()
    {
        View view = getView();
        if (view == null)
        {
            return;
        }

        view.findViewById(R.id.toolbarCustomKeys).setVisibility(View.GONE);
    }

    /**
     * Insert <code>text</code> into editor at cursor position.
     *
     * @param text Text to insert
     */
    private void insertString(String text)
    {
        // Replaces the selected range, or inserts at the cursor when nothing is selected. min and
        // max handle a selection made backwards: start 10 and end 4 replace 4..10. A position of
        // -1 means no selection exists, so nothing is inserted.
        View view = getView();
        if (view == null)
        {
            return;
        }

        EditText etMainTextArea = view.findViewById(R.id.mainTextArea);
        int start = etMainTextArea.getSelectionStart();
        int end = etMainTextArea.getSelectionEnd();
        if (start == -1 || end == -1)
        {
            return;
        }

        // Insert text at cursor position.
        Editable mainTextArea = etMainTextArea.getText();
        mainTextArea.replace(Math.min(start, end), Math.max(start, end),
            text, 0, text.length());
    }

    /**
     * Check if syntax highlighting is enabled.
     *
     * @return True if syntax highlighting is enabled
     */
    private boolean isSyntaxHighlightingEnabled()
    {
        Context context = VerbTexApplication.getAppContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Highlighting is on unless the preference turns it off.
        return preferences.getBoolean("prefEnableSyntaxHighlighting", true);
    }

    /**
     * Check if toolbar actions panel is shown.
     *
     * @return True if toolbar actions panel is shown
     */
    private boolean isToolbarActionsShown()
    {
        // The stored value, not the panel's current visibility, decides the state; the default is
        // hidden.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return preferences.getBoolean("prefIsToolbarActionsShown", false);
    }

    /**
     * Check if toolbar custom keys panel is shown.
     *
     * @return True if toolbar custom keys panel is shown
     */
    private boolean isToolbarCustomKeysShown()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return preferences.getBoolean("prefIsToolbarCustomKeysShown", false);
    }

    /**
     * Redo.
     */
    private void redo()
    {
        View view = getView();
        if (view == null)
        {
            return;
        }

        DorberixEditor editText = view.findViewById(R.id.mainTextArea);

        // The watcher is detached during redo, so the restored text is not recorded as a new edit
        // and does not mark the document modified.
        editText.removeTextChangedListener(textWatcher);
        undoRedoManager.redo();
        editText.addTextChangedListener(textWatcher);

        // Init syntax highlighting.
        format();
    }

    /**
     * Save file.
     */
    protected abstract void save();

    /**
     * Prepare PDF generation.
     */
    protected abstract void generatePDFPre();

    /**
     * Replace the next occurrence of the search text in the text area with the replacement
     * text after the user pressed the replace_next button.
     */
    private void replaceNext()
    {
        // An empty search field does nothing. With no selection, it only searches. With a
        // selection, whatever range is selected is replaced by the replacement text; the code does
        // not compare it with the search text. Then it searches again.
        View view = getView();
        if (view == null)
        {
            return;
        }

        EditText etSearchNext = view.findViewById(R.id.etSearchNext);
        if (etSearchNext.getText().toString().length() > 0)
        {
            EditText mainTextArea = view.findViewById(R.id.mainTextArea);
            if (mainTextArea.getSelectionStart() == mainTextArea.getSelectionEnd())
            {
                // Go to next.
                searchNext();
            }
            else if(mainTextArea.getSelectionStart() != mainTextArea.getSelectionEnd())
            {
                // Replace content.
                EditText etReplaceNext = view.findViewById(R.id.etReplaceNext);
                mainTextArea.getText().replace(mainTextArea.getSelectionStart(),
                    mainTextArea.getSelectionEnd(), etReplaceNext.getText());

                // Move cursor.
                if (mainTextArea.getSelectionStart() + etReplaceNext.getText().length() <
                    mainTextArea.getText().length())
                {
                    // The selection collapses to just after the inserted text when that position
                    // lies before the end, so the next search starts past the replacement.
                    mainTextArea.setSelection(mainTextArea.getSelectionStart() + etReplaceNext.getText().length(),
                        mainTextArea.getSelectionStart() + etReplaceNext.getText().length());
                }

                searchNext();
            }
        }
    }

    /**
     * Search for the next occurrence of the search string in the main text area.
     */
    private void searchNext()
    {
        // The search is case-insensitive because both texts are lower-cased. It starts after the
        // cursor and wraps to the beginning once.
        View view = getView();
        if (view == null)
        {
            return;
        }

        EditText etSearchNext = view.findViewById(R.id.etSearchNext);
        if (etSearchNext.getText().toString().length() > 0)
        {
            EditText mainTextArea = view.findViewById(R.id.mainTextArea);
            int selectionStart = mainTextArea.getSelectionStart();
            if (selectionStart == -1)
            {
                return;
            }

            // Move 1 position forward if selection is already valid.
            if (mainTextArea.getSelectionEnd() != -1)
            {
                // Stepping one position past the selection start lets repeated presses advance.
                // Example: "a foo foo" with 2..5 selected searches from 3 and finds 6.
                selectionStart++;
            }

            String searchText = etSearchNext.getText().toString();
            searchText = searchText.toLowerCase();

            String textAreaText = mainTextArea.getText().toString();
            textAreaText = textAreaText.toLowerCase();

            int position = textAreaText.indexOf(searchText, selectionStart);
            if (position == -1)
            {
                // Search from beginning.
                position = textAreaText.indexOf(searchText);
                if (position == -1)
                {
                    return;
                }
            }

            // Set cursor to position.
            mainTextArea.requestFocus();
            // Focus is requested first so the selected match is visible in the editor.
            mainTextArea.setSelection(position, position + searchText.length());
        }
    }

    /**
     * Remove document.
     *
     * @param fileName File name
     */
    public abstract void removeDocument(String fileName);

    /**
     * Set the text of the editor.
     *
     * @param text Text
     */
    public void setText(String text)
    {
        // Null text is ignored. The watcher is detached while the text is replaced, so loading a
        // document creates no undo entry and does not set the modified flag. The history is
        // cleared before the watcher is attached again.
        if (text == null)
        {
            return;
        }

        View view = getView();
        if (view == null)
        {
            return;
        }

        if (text.contains("\r\n"))
        {
            // Text with CRLF line endings only triggers a log warning here.
            logger.warn("This document contains unexpected line endings. The fragment_editor will automatically convert \\r\\n to \\n. Please contact us if you have any questions.");
        }

        DorberixEditor editor = view.findViewById(R.id.mainTextArea);
        editor.removeTextChangedListener(textWatcher);
        editor.setEditorText(text);
        editor.setShowLineNumbers();

        // Init syntax highlighting.
        if (isSyntaxHighlightingEnabled())
        {
            // Highlighting is requested only when the preference allows it.
            editor.SetDirtyByUserInput();
        }

        // New text: Reset undo / redo history.
        undoRedoManager.getEditHistory().clear();
        editor.addTextChangedListener(textWatcher);
    }

    /**
     * Save toolbar actions panel state.
     *
     * @param shown True if toolbar actions panel is shown
     */
    private void setToolbarActionsShown(boolean shown)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Saved with apply, so the write is asynchronous; the toggle methods read it back right
        // away through the same preferences object.
        preferences.edit().putBoolean("prefIsToolbarActionsShown", shown).apply();
    }

    /**
     * Save toolbar custom keys panel state.
     *
     * @param shown True if toolbar custom keys panel is shown
     */
    private void setToolbarCustomKeysShown(boolean shown)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.edit().putBoolean("prefIsToolbarCustomKeysShown", shown).apply();
    }

    /**
     * Setup button listener.
     */
    private void setupButtonListener()
    {
        // Each child of the custom-keys bar inserts its own label text at the cursor. Non-TextView
        // children do nothing. The search, undo, redo and replace buttons are wired here too.
        // Calling this again replaces the earlier listeners.
        View view = getView();
        if (view == null)
        {
            return;
        }

        // Register listeners to custom buttons.
        LinearLayout llCustomKeys = view.findViewById(R.id.llCustomKeys);
        int childCount = llCustomKeys.getChildCount();

        // Iterate over children and set on click listener.
        for (int i = 0; i < childCount; i++)
        {
            View child = llCustomKeys.getChildAt(i);
            child.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (v instanceof TextView)
                    {
                        // Set text.
                        final TextView child = (TextView)v;
                        insertString(child.getText().toString());
                    }
                }
            });
        }

        // Set on click listener.
        final ImageView imgBtnNext = view.findViewById(R.id.btnSearchNext);
        imgBtnNext.setOnClickListener(arg0 -> searchNext());

        final ImageView imgBtnUndo = view.findViewById(R.id.btnUndo);
        imgBtnUndo.setOnClickListener(v -> undo());

        final ImageView imgBtnRedo = view.findViewById(R.id.btnRedo);
        imgBtnRedo.setOnClickListener(v -> redo());

        final ImageView btnReplaceNext = view.findViewById(R.id.btnReplaceNext);
        btnReplaceNext.setOnClickListener(v -> replaceNext());
    }

    /**
     * Setup documents.
     */
    private void setupDocuments()
    {
        // Chooses which document to show and wires every listener. It runs on view creation and
        // again after a project reload, so it tries to keep the document that was open before.
        // Without a project the activity closes.
        ProjectBase project = getCurrentProject();
        if (project == null)
        {
            closeActivity();
            return;
        }

        // The name is kept before currentDocument is reset to null, so the same document can be
        // found again in a reloaded project.
        String previousFileName = currentDocument == null ? null :
            currentDocument.getName();

        // Get list of documents.
        currentDocument = null;
        LinkedList<Document> documents = project.getDocuments();

        boolean isCurrentDocumentFound = false;

        // Look for the previously opened document.
        if (previousFileName != null)
        {
            for (Document document : documents)
            {
                if (document.getName().equals(previousFileName))
                {
                    // Found current document (e.g. this method was called after return from options menu or something
                    // else was selected.
                    currentDocument = document;
                    setText(currentDocument.getText());
                    updateDocumentLabel();
                    isCurrentDocumentFound = true;
                    break;
                }
            }
        }

        // Names of documents flagged as invalid UTF-8 are collected for one dialog after setup.
        ArrayList<String> invalidDocumentNames = new ArrayList<>();
        for (int i = 0; i < documents.size(); i++)
        {
            Document document = documents.get(i);
            logger.info("[setupDocuments] Document: " + document.getName());

            if (!document.isValidUtf8())
            {
                // Create relative path.
                String name = document.getName();

                // File is local.
                if (document.getId() == -1)
                {
                    // Local documents are listed by path relative to the project. If that fails,
                    // the full name is kept.
                    try
                    {
                        // Use file path instead.
                        name = document.getName().substring(
                            ((LocalProject)project).getPath().getAbsolutePath().length() + 1);
                    }
                    catch (Exception ex)
                    {
                        // Do nothing.
                    }
                }

                invalidDocumentNames.add(name);
            }

            // A document restored from the database with unsaved changes counts as unsaved text.
            if (document.isModified())
            {
                // A single modified document is enough to set the flag; this method never clears
                // it.
                isTextChanged = true;
            }

            // If no current fragment_editor document is found yet, load .bib or .tex file.
            if (!isCurrentDocumentFound)
            {
                // Without a previous document, a .bib is taken until the first .tex, which wins
                // and ends the choice; the loop goes on, so every document is checked for UTF-8.
                // A project with no .tex therefore opens its last .bib.
                if (document.getName().toLowerCase().trim().endsWith(DOCUMENT_BIB))
                {
                    currentDocument = document;
                    logger.info("[setupDocuments] Found valid .bib file: " + document.getName());
                    setText(currentDocument.getText());
                    updateDocumentLabel();
                }

                // The .tex test runs after the .bib test, so a document cannot be both, and a .tex
                // overrides any .bib chosen earlier.
                if (document.getName().toLowerCase().trim().endsWith(DOCUMENT_TEX))
                {
                    currentDocument = document;
                    logger.info("[setupDocuments] Found valid .tex file: " + document.getName());
                    setText(currentDocument.getText());
                    updateDocumentLabel();
                    isCurrentDocumentFound = true;
                }
            }
        }

        // No tex file given.
        if (currentDocument == null)
        {
            // Reached when the project holds neither a .tex nor a .bib, or the previous document
            // vanished and no replacement matched.
            logger.error("[setupDocuments] No .tex document was found. Close the fragment_editor.");
            closeActivity();
            return;
        }

        // Finally setup text change listener.
        setupTextChangeListener();

        // Setup listener for buttons.
        setupButtonListener();

        // Setup listener for drawer state.
        setupDrawerListeners();

        // Setup other listeners (e.g. to synchronize scroll views).
        setupEditorListeners();

        // The invalid-UTF-8 dialog comes last, after the listeners are in place.
        if (invalidDocumentNames.size() > 0)
        {
            // Some documents contain invalid UTF-8 characters.
            logger.warn("[setupDocuments] Some documents contain invalid UTF-8 characters.");
            showInvalidUtf8Dialog(invalidDocumentNames);
        }
    }

    /**
     * Setup drawer listeners.
     */
    private void setupDrawerListeners()
    {
        // Creates a drawer toggle that rebuilds the outline and wires the drawer buttons each time
        // the drawer begins to open. It also refreshes the options menu on every settle. Any
        // toggle from an earlier call is removed first.
        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        // Update outline and options menu depending on drawer state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawer,
            R.string.openOutline, R.string.closeOutline)
        {
            @Override
            public void onDrawerStateChanged(int i)
            {
                ProjectBase project = getCurrentProject();
                if (project == null)
                {
                    return;
                }

                // STATE_SETTLING is reported while the drawer animates to rest. isDrawerOpen stays
                // false until it is fully open, so this branch mostly runs when the drawer opens.
                if (i == DrawerLayout.STATE_SETTLING)
                {
                    if (!drawer.isDrawerOpen(Gravity.START))
                    {
                        // The editor text is copied into the model first, so the outline is built
                        // from the current text.
                        cumulateData();

                        // Display outline.
                        updateOutline(project);

                        ImageButton imgBtnAlert = drawer.findViewById(R.id.btnAlert);
                        imgBtnAlert.setOnClickListener(view -> showLog());

                        // Setup listener for toolbar actions.
                        ImageButton imgBtnSearch = drawer.findViewById(R.id.btnSearch);
                        imgBtnSearch.setOnClickListener(view -> toggleToolbarActions());

                        // Setup listener for toolbar custom keys.
                        ImageButton imgBtnKeys = drawer.findViewById(R.id.btnKeys);
                        imgBtnKeys.setOnClickListener(view -> toggleToolbarCustomKeys());

                        // Invisible for remote projects.
                        ImageButton imgBtnGit = drawer.findViewById(R.id.btnGit);
                        // Remote projects hide the git button and never get its listener.
                        if (getPlace().equals(PLACE_REMOTE))
                        {
                            imgBtnGit.setVisibility(View.GONE);
                        }
                        else
                        {
                            imgBtnGit.setOnClickListener(view -> showGit());
                        }

                        // Setup listener for side by side preview.
                        ImageButton imgBtnSideBySide = drawer.findViewById(R.id.btnSideBySide);
                        // Toggles the preview by the panel's current visibility, independent of
                        // the orientation rules.
                        imgBtnSideBySide.setOnClickListener(v ->
                        {
                            View vwRight = activity.findViewById(R.id.vwRight);
                            if (vwRight.getVisibility() == View.GONE)
                            {
                                showPreview();
                            }
                            else
                            {
                                hidePreview();
                            }
                        });

                        // Add new file.
                        Button btnAddNewFile = drawer.findViewById(R.id.btnNewTexFile);
                        btnAddNewFile.setOnClickListener(v -> showAddDocumentDialog());

                        // Select file from file system.
                        if (getPlace().equals(PLACE_LOCAL))
                        {
                            Button btnExistingFile = drawer.findViewById(R.id.btnExistingFile);
                            btnExistingFile.setOnClickListener(v -> showManageFileFolderDialog());
                            btnExistingFile.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            Button btnExistingFile = drawer.findViewById(R.id.btnExistingFile);
                            btnExistingFile.setVisibility(View.GONE);
                        }

                        // Setup listener for toggle tree mode button.
                        Button btnToggleTreeMode = drawer.findViewById(R.id.btnToggleTreeMode);
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                        String treeMode = preferences.getString("treeMode", null);
                        // The label follows the stored mode; a missing value counts as files,
                        // matching the default in addOutlineElement.
                        if (treeMode != null)
                        {
                            if (treeMode.equals("files"))
                            {
                                btnToggleTreeMode.setText(getString(R.string.outlineTreeModeFiles));
                            }
                            else if (treeMode.equals("content"))
                            {
                                btnToggleTreeMode.setText(getString(R.string.outlineTreeModeContent));
                            }
                        }
                        else
                        {
                            btnToggleTreeMode.setText(getString(R.string.outlineTreeModeFiles));
                        }

                        // Cycles files to content and content to files; an unset mode becomes
                        // content. An unknown stored value changes nothing. Each switch rebuilds
                        // the outline using the project captured when the drawer settled.
                        btnToggleTreeMode.setOnClickListener(v ->
                        {
                            // Switch tree mode.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                            String tm = prefs.getString("treeMode", null);
                            String msg = tm;
                            if (tm != null)
                            {
                                if (tm.equals("files"))
                                {
                                    prefs.edit().putString("treeMode", "content").apply();
                                    btnToggleTreeMode.setText(getString(R.string.outlineTreeModeContent));
                                    msg = "content";

                                    // Display outline.
                                    updateOutline(project);
                                }
                                else if (tm.equals("content"))
                                {
                                    prefs.edit().putString("treeMode", "files").apply();
                                    btnToggleTreeMode.setText(getString(R.string.outlineTreeModeFiles));
                                    msg = "files";

                                    // Display outline.
                                    updateOutline(project);
                                }
                            }
                            else
                            {
                                prefs.edit().putString("treeMode", "content").apply();
                                btnToggleTreeMode.setText(getString(R.string.outlineTreeModeContent));
                                msg = "content";

                                // Display outline.
                                updateOutline(project);
                            }

                            logger.info("Switch to mode: " + msg);
                        });
                    }

                    Activity localActivity = getActivity();
                    if (localActivity == null)
                    {
                        return;
                    }

                    // Runs on every settle, opening or closing, so menu items can match the drawer
                    // state.
                    localActivity.invalidateOptionsMenu();
                }
            }
        };
        // Without this, each call of setupDocuments would add one more toggle, and every drawer
        // event would run the outline rebuild several times.
        if (drawerToggle != null)
        {
            drawer.removeDrawerListener(drawerToggle);
        }
        drawerToggle = toggle;
        drawer.addDrawerListener(toggle);
        // Syncs the toggle's indicator with the drawer's current state.
        toggle.syncState();
    }

    /**
     * Setup editor listeners
     */
    private void setupEditorListeners()
    {
        View view = getView();
        if (view == null)
        {
            return;
        }

        DorberixEditor mainTextArea = view.findViewById(R.id.mainTextArea);
        MeasureScrollView mainScrollView = view.findViewById(R.id.mainScrollView);
        // The editor is registered as an observer of the scroll view.
        mainScrollView.registerObserver(mainTextArea);
    }

    /**
     * Setup text change listener.
     */
    private void setupTextChangeListener()
    {
        View view = getView();
        if (view == null)
        {
            return;
        }

        // Edit text.
        DorberixEditor etMainTextArea = view.findViewById(R.id.mainTextArea);
        // Removing before adding keeps exactly one registration of the watcher, however often
        // setupDocuments runs.
        etMainTextArea.removeTextChangedListener(textWatcher);
        etMainTextArea.addTextChangedListener(textWatcher);

        // Key listener.
        etMainTextArea.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Handle code completion key input.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if (etMainTextArea.isCodeCompletionActive())
                    {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                        {
                            etMainTextArea.nextSelectionCodeCompletion();
                            return true;
                        }
                        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
                        {
                            etMainTextArea.prevSelectionCodeCompletion();
                            return true;
                        }
                        else if (keyCode == KeyEvent.KEYCODE_ESCAPE)
                        {
                            etMainTextArea.hideCodeCompletion();
                            return true;
                        }
                        else if (keyCode == KeyEvent.KEYCODE_ENTER)
                        {
                            DorberixEditor etMainTextArea = view.findViewById(R.id.mainTextArea);
                            etMainTextArea.acceptSelectionCodeCompletion();
                            return true;
                        }
                    }
                }

                // Handle tabulator key input.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if (keyCode == KeyEvent.KEYCODE_TAB)
                    {
                        insertString("    ");
                        return true;
                    }
                }

                // Handle ctrl shortcuts.
                if (event.getAction() == KeyEvent.ACTION_UP && event.isCtrlPressed())
                {
                    if (keyCode == KeyEvent.KEYCODE_S)
                    {
                        save();
                        return true;
                    }
                    else if (keyCode == KeyEvent.KEYCODE_G)
                    {
                        generatePDF();
                        return true;
                    }
                    else if (keyCode == KeyEvent.KEYCODE_N)
                    {
                        showAddDocumentDialog();
                        return true;
                    }
                    else if (keyCode == KeyEvent.KEYCODE_D)
                    {
                        // Ctrl+D follows the outline rule for the last .tex or .bib, but offers
                        // removal of other files in remote projects too. The key is consumed even
                        // when no dialog appears.
                        if (currentDocument.getName().endsWith(DOCUMENT_TEX))
                        {
                            // See if this is the only .tex document.
                            int count = 0;
                            for (Document document : getCurrentProject().getDocuments())
                            {
                                if (document.getName().endsWith(DOCUMENT_TEX))
                                {
                                    count++;
                                }
                            }

                            if (count > 1)
                            {
                                showRemoveDocumentDialog(currentDocument);
                            }
                        }
                        else if (currentDocument.getName().endsWith(DOCUMENT_BIB))
                        {
                            // See if this is the only .bib document.
                            int count = 0;
                            for (Document document : getCurrentProject().getDocuments())
                            {
                                if (document.getName().endsWith(DOCUMENT_BIB))
                                {
                                    count++;
                                }
                            }

                            if (count > 1)
                            {
                                showRemoveDocumentDialog(currentDocument);
                            }
                        }
                        else
                        {
                            showRemoveDocumentDialog(currentDocument);
                        }

                        return true;
                    }
                    else if (keyCode == KeyEvent.KEYCODE_PERIOD)
                    {
                        // Switch to next document.
                        cumulateData();
                        switchToNextDocument();
                        return true;
                    }
                }

                return false;
            }
        });
    }

    /**
     * Show add file dialog.
     */
    private void showAddDocumentDialog()
    {
        // The limit applies only to non-Pro users with a positive limit. Reaching it for either
        // .tex or .bib blocks adding any document. Example: with a limit of 2, two .tex files
        // block a new .bib too.
        int numMaxDocuments = getLimitDocument();

        // Check document count for free version.
        if (!Validator.isVerbTeXPro() && numMaxDocuments > 0)
        {
            int texCount = getDocumentCount(DocumentType.Tex);
            int bibCount = getDocumentCount(DocumentType.Bib);

            // Maximum already reached for latex?
            if (texCount >= numMaxDocuments || bibCount >= numMaxDocuments)
            {
                // Display dialog box.
                String message = getString(R.string.youAreAllowedToCreateXDocuments, numMaxDocuments);
                showMaximumReachedDialog(message);
                return;
            }
        }

        // Show dialog.
        FragmentManager manager = getParentFragmentManager();
        DialogAddDocument dialogAddFile = new DialogAddDocument();
        dialogAddFile.show(manager, "dialog_add_document");
    }

    /**
     * Show git fragment_editor.
     */
    private void showGit()
    {
        // The drawer closes, the project is put into the shared DataHolder, and GitActivity is
        // launched through the launcher; its result code 1550 reloads the project from that
        // holder.
        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        // Close overlay.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawers();

        // Upload data to shared storage.
        DataHolder dataHolder = Injector.inject(DataHolder.class);
        dataHolder.setProject(getCurrentProject());

        // Open git fragment_editor.
        Intent i = new Intent(getActivity(), GitActivity.class);
        activityLauncher.launch(i);
    }

    /**
     * Show goto line dialog.
     */
    private void showGotoLineDialog()
    {
        FragmentManager manager = getParentFragmentManager();
        DialogGotoLine dialogGotoLine = new DialogGotoLine();
        dialogGotoLine.show(manager, "dialog_goto_line");
    }

    /**
     * Show dialog with a list of documents containing invalid UTF-8 characters.
     *
     * @param invalidDocuments List of relative paths to invalid documents.
     */
    private void showInvalidUtf8Dialog(ArrayList<String> invalidDocuments)
    {
        // The relative names reach the dialog as the "invalidUtf8DocumentNames" string list
        // argument.
        FragmentManager manager = getParentFragmentManager();
        DialogInvalidUtf8 dialogInvalidUtf8 = new DialogInvalidUtf8();

        // Set arguments.
        Bundle args = new Bundle();
        args.putStringArrayList("invalidUtf8DocumentNames", invalidDocuments);
        dialogInvalidUtf8.setArguments(args);

        dialogInvalidUtf8.show(manager, "dialog_invalid_utf8");
    }

    /**
     * Show the latex log.
     */
    private void showLog()
    {
        // Offline local builds open the offline log through the launcher, so result code 1500 can
        // return a jump target. Server builds show lastLog in LogActivity, which returns nothing.
        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        // Close drawer.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawers();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        Intent intent;
        if (getPlace().equals(PLACE_LOCAL) && preferences.getBoolean("prefIsOfflineCompilationEnabled", false))
        {
            // Show LatexLogView.
            intent = new Intent(getActivity(), LogVerbnoxActivity.class);

            activityLauncher.launch(intent);
        }
        else
        {
            // Display log (new).
            Bundle args = new Bundle();
            args.putSerializable("log", lastLog);

            intent = new Intent(getActivity(), LogActivity.class);
            intent.putExtras(args);

            // Start.
            startActivity(intent);
        }
    }

    /**
     * Show manage file folder dialog.
     */
    private void showManageFileFolderDialog()
    {
        FragmentManager fm = getParentFragmentManager();
        new DialogManageFileFolder().show(fm, "DialogManageFileFolder");
    }

    /**
     * Show dialog: The maximum number of documents in the current place was reached.
     *
     * @param message Message to show.
     */
    private void showMaximumReachedDialog(String message)
    {
        // Show dialog.
        DialogMaximumReached dialogMaximumReached = new DialogMaximumReached();

        // The message goes in as an argument, and the dialog is shown through tryShowDialog.
        Bundle args = new Bundle();
        args.putString("message", message);
        dialogMaximumReached.setArguments(args);

        tryShowDialog(dialogMaximumReached, "DialogMaximumReached");
    }

    /**
     * Show preferences fragment_editor.
     */
    private void showPreferences()
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        Intent intent = new Intent(activity, EditorPreferencesActivity.class);

        Bundle args = new Bundle();
        // The preferences screen receives the project place under "place".
        args.putString("place", getPlace());
        intent.putExtras(args);

        // Start.
        startActivity(intent);
    }

    /**
     * Display preview panel.
     */
    private void showPreview()
    {
        // The editor is limited to half the width and the preview panel is shown beside it.
        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        MeasureScrollView mainScrollView = activity.findViewById(R.id.mainScrollView);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)mainScrollView.getLayoutParams();
        layoutParams.matchConstraintPercentWidth = 0.5f;
        mainScrollView.setLayoutParams(layoutParams);

        activity.findViewById(R.id.vwRight).setVisibility(View.VISIBLE);
    }

    /**
     * Show remove file dialog.
     *
     * @param document Document object
     */
    private void showRemoveDocumentDialog(Document document)
    {
        FragmentManager fm = getParentFragmentManager();
        DialogFragment dialogRemoveFile = DialogRemoveDocument.createInstance(document.getName());
        // FragmentManager throws IllegalStateException when a dialog is shown after state has been
        // saved; that case is only logged.
        try
        {
            dialogRemoveFile.show(fm, "dialog_remove_document");
        }
        catch (IllegalStateException ex)
        {
            logger.error("[showRemoveDocumentDialog] Could not show dialog due to invalid state.");
        }
    }

    /**
     * Show the system dialog to select a file.
     */
    public void showSystemFileDialog()
    {
        // Opens the system document picker for any openable file type. The chosen URI comes back
        // as RESULT_OK in the launcher callback and goes to handleFileSelect.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activityLauncher.launch(intent);
    }

    /**
     * Show toolbar actions panel.
     */
    private void showToolbarActions()
    {
        View view = getView();
        if (view == null)
        {
            return;
        }

        view.findViewById(R.id.toolbarActions).setVisibility(View.VISIBLE);
    }

    /**
     * Show toolbar custom keys panel.
     */
    private void showToolbarCustomKeys()
    {
        View view = getView();
        if (view == null)
        {
            return;
        }

        view.findViewById(R.id.toolbarCustomKeys).setVisibility(View.VISIBLE);
    }

    /**
     * Show Verbnox connection dialog.
     */
    private void showVerbnoxConnectionDialog()
    {
        Context context = getContext();
        if (context == null)
        {
            return;
        }

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_verbnox_connection, null);
        Dialog dialog = new Dialog(context);
        dialog.setContentView(dialogView);
        // The dialog cannot be cancelled, so only its two buttons dismiss it. The settings button
        // also opens the app preferences.
        dialog.setCancelable(false);
        dialog.show();

        dialog.findViewById(R.id.btnSettings).setOnClickListener(v ->
        {
            dialog.dismiss();
            Intent intent = new Intent(getActivity(), AppPreferencesActivity.class);
            startActivity(intent);
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Switch to the document with the given name.
     *
     * @param fileName Name of the document
     */
    protected void switchToDocument(String fileName)
    {
        // Under the shared lock, searches the whole project list for fileName, going in a circle
        // from the current document. Names are compared in lower case and trimmed, so "Main.TEX "
        // matches "main.tex". If the current document is not in the project, the first .tex or
        // .bib is shown and fileName is ignored.
        synchronized (syncObject)
        {
            ProjectBase project = getCurrentProject();
            if (project == null)
            {
                return;
            }

            // Only .tex and .bib documents can be edited.
            List<Document> editableDocuments = project.getDocuments().stream()
                .filter(document -> document.getDocumentType() == DocumentType.Tex ||
                    document.getDocumentType() == DocumentType.Bib)
                .collect(Collectors.toList());

            // The index comes from the full document list, resources included, because the
            // circular scan walks that list.
            int index = project.getDocumentIndex(currentDocument);
            if (index == -1)
            {
                if (editableDocuments.size() > 0)
                {
                    currentDocument = editableDocuments.get(0);
                    setText(currentDocument.getText());
                    updateDocumentLabel();
                }

                return;
            }

            Document previousDocument = currentDocument;
            currentDocument = project.getDocuments().get(index);

            // Search the document, starting at the current one.
            int count = 0;
            while (!currentDocument.getName().toLowerCase().trim().equals(fileName.toLowerCase().trim()))
            {
                index++;
                if (index >= project.getDocuments().size())
                {
                    index = 0;
                }

                currentDocument = project.getDocuments().get(index);

                // Scanning stops at step 513, so a project of up to 513 documents is searched
                // completely. Example: 4 documents, current at 2 and target at 0: steps reach 3
                // and then 0, so it is found after 2.
                if (++count > 512)
                {
                    // Not found: Keep the displayed document.
                    currentDocument = previousDocument;
                    return;
                }
            }

            // The editor is reloaded from the document's stored text, even when the target is
            // already current. Edits not yet copied by cumulateData are not carried over.
            setText(currentDocument.getText());
            updateDocumentLabel();
        }
    }

    /**
     * Switch to the next editable document.
     */
    protected void switchToNextDocument()
    {
        // Moves to the following .tex or .bib, wrapping to the first. Example: editable list
        // a.tex, refs.bib, b.tex with b.tex current: index 3 is out of range, so a.tex opens.
        synchronized (syncObject)
        {
            ProjectBase project = getCurrentProject();
            if (project == null)
            {
                return;
            }

            // Only .tex and .bib documents can be edited.
            List<Document> editableDocuments = project.getDocuments().stream()
                .filter(document -> document.getDocumentType() == DocumentType.Tex ||
                    document.getDocumentType() == DocumentType.Bib)
                .collect(Collectors.toList());

            // The position is taken in the editable list that is stepped through below.
            int index = editableDocuments.indexOf(currentDocument);
            if (index == -1)
            {
                if (editableDocuments.size() > 0)
                {
                    currentDocument = editableDocuments.get(0);
                    setText(currentDocument.getText());
                    updateDocumentLabel();
                }

                return;
            }

            index++;
            currentDocument = editableDocuments.get(index < editableDocuments.size() ? index : 0);
            setText(currentDocument.getText());
            updateDocumentLabel();
        }
    }

    /**
     * Show or hide toolbar actions panel.
     */
    private void toggleToolbarActions()
    {
        // The new visibility comes from the stored preference, not from the panel itself, and the
        // opposite value is written back.
        View view = getView();
        if (view == null)
        {
            return;
        }

        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        // Close drawer.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawers();

        View toolbarActions = view.findViewById(R.id.toolbarActions);
        boolean isShown = isToolbarActionsShown();
        toolbarActions.setVisibility(isShown ? View.GONE : View.VISIBLE);
        setToolbarActionsShown(!isShown);
    }

    /**
     * Show or hide toolbar custom keys panel.
     */
    private void toggleToolbarCustomKeys()
    {
        View view = getView();
        if (view == null)
        {
            return;
        }

        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        // Close drawer.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawers();

        View toolbarCustomKeys = view.findViewById(R.id.toolbarCustomKeys);
        boolean isShown = isToolbarCustomKeysShown();
        toolbarCustomKeys.setVisibility(isShown ? View.GONE : View.VISIBLE);
        setToolbarCustomKeysShown(!isShown);
    }

    /**
     * Undo last text change.
     */
    private void undo()
    {
        View view = getView();
        if (view == null)
        {
            return;
        }

        DorberixEditor editText = view.findViewById(R.id.mainTextArea);

        // Detaching the watcher keeps the undone change out of the history and leaves the modified
        // flag alone.
        editText.removeTextChangedListener(textWatcher);
        undoRedoManager.undo();
        editText.addTextChangedListener(textWatcher);

        // Init syntax highlighting.
        format();
    }

    /**
     * Update document label in action bar.
     */
    private void updateDocumentLabel()
    {
        // Local projects show the path relative to the project directory. If that fails, only the
        // file's own name is shown. Remote projects show the stored name. The title is set only
        // when the host is an EditorActivity with an action bar.
        View view = getView();
        if (view == null)
        {
            return;
        }

        ProjectBase project = getCurrentProject();
        if (project == null)
        {
            return;
        }

        // Determine path.
        String relativeFilePath;
        if (project instanceof LocalProject)
        {
            try
            {
                LocalProject localProject = (LocalProject)project;
                relativeFilePath = new File(currentDocument.getName()).
                    getAbsolutePath().substring(localProject.getPath().getAbsolutePath().length() + 1);
            }
            catch (Exception ex)
            {
                relativeFilePath = new File(currentDocument.getName()).getName();
            }
        }
        else
        {
            relativeFilePath = currentDocument.getName();
        }

        Activity activity = getActivity();
        if (activity instanceof EditorActivity)
        {
            // Reset title.
            EditorActivity editorActivity = (EditorActivity)activity;
            ActionBar actionBar = editorActivity.getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setTitle(relativeFilePath);
            }
        }
    }

    /**
     * Update line numbers in editor.
     */
    private void updateLineNumbers()
    {
        View view = getView();
        if (view == null)
        {
            return;
        }

        // Handle syntax highlighting and line numbers.
        DorberixEditor editText = view.findViewById(R.id.mainTextArea);

        Editable editable = editText.getText();
        if (editable == null)
        {
            return;
        }

        // The text is reloaded through setText, which clears undo history and may re-highlight,
        // before line numbers are switched on.
        setText(editable.toString());
        editText.setShowLineNumbers();
    }

    /**
     * Update syntax highlighting in editor.
     */
    private void updateSyntaxHighlighting()
    {
        View view = getView();
        if (view == null)
        {
            return;
        }

        DorberixEditor editText = view.findViewById(R.id.mainTextArea);

        Editable editable = editText.getText();
        if (editable == null)
        {
            return;
        }

        // The same reload as for line numbers, followed by the editor's syntax highlighting
        // update.
        setText(editable.toString());
        editText.setSyntaxHighlighting();
    }

    /**
     * Update outline for the given <code>project</code>.
     *
     * @param project Project
     */
    protected void updateOutline(ProjectBase project)
    {
        // Clear outline.
        clearOutlineElements();

        // Add header.
        addOutlineHeader();

        // Get outline.
        OutlineManager outlineManager = new OutlineManager(project);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Files mode (also the default when unset) shows a flat file list. Content mode builds a
        // document tree; when it is null, only the header remains.
        String treeMode = preferences.getString("treeMode", null);

        if (treeMode == null || treeMode.equals("files"))
        {
            List<OutlineElement> fileOutline = outlineManager.createFileOutline();
            displayOutline(fileOutline);
        }
        else if (treeMode.equals("content"))
        {
            // Create document.
            OutlineElement outline = outlineManager.createDocument();
            if (outline == null)
            {
                return;
            }

            // Create outline.
            outlineManager.createOutline(outline, new ArrayList<>());

            // Display outline.
            displayOutline(outline);
        }
    }

    /**
     * Update font size.
     */
    public void updateFontSize()
    {
        View view = getView();
        if (view == null)
        {
            return;
        }

       EditText etMainTextArea = view.findViewById(R.id.mainTextArea);
       // Sizes are applied as scaled pixels, so the system font scale enlarges them too.
       etMainTextArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, getFontSize());
    }

    /**
     * Update font style.
     */
    public void updateFontStyle()
    {
        View view = getView();
        if (view == null)
        {
            return;
        }

        EditText etMainTextArea = view.findViewById(R.id.mainTextArea);
        // A value of 0 selects the default typeface; every other value selects monospace.
        etMainTextArea.setTypeface(getFontStyle() == 0 ? Typeface.DEFAULT : Typeface.MONOSPACE);
    }

    /**
     * TextWatcher interface.
     */
    private interface TextWatcherContainer extends TextWatcher
    {
        /**
         * Set if auto intent is enabled.
         *
         * @param isAutoIndentEnabled True if auto intent is enabled
         */
        void setIsAutoIndentEnabled(boolean isAutoIndentEnabled);
    }

    /**
    * Text change listener implementation.
    */
    private final TextWatcherContainer textWatcher = new TextWatcherContainer()
    {
        // s holds the text just removed, after the text just inserted, and start the position of
        // the last change; onTextChanged and afterTextChanged use them.
        private CharSequence s, after;
        private boolean isAutoIndentEnabled = true;
        private int start = 0;

        // Type and time of the previous change decide whether the next change joins the same undo
        // entry.
        private ActionType lastActionType = ActionType.NONE;
        private long lastActionTime = 0;
        // The cursor position right after the previous change.
        private int lastCursor = -1;

        /**
        * Get current action type.
        */
        private ActionType getActionType()
        {
            // Get action type.
            ActionType actionType;
            // Removal with no insertion is DELETE, insertion with no removal is INSERT. Anything
            // else, including replacing a selection, counts as PASTE. Typing "x" gives s "" and
            // after "x", so INSERT.
            if (!TextUtils.isEmpty(s) && TextUtils.isEmpty(after))
            {
                actionType = ActionType.DELETE;
            }
            else if (TextUtils.isEmpty(s) && !TextUtils.isEmpty(after))
            {
                actionType = ActionType.INSERT;
            }
            else
            {
                actionType = ActionType.PASTE;
            }

            return actionType;
        }

        /**
        * Make batch from edit operations for the same char, string.
        *
        * in order to make it easy to undo deletion or insert of one char,
        * string.
        */
        private void makeBatch(int start)
        {
            try
            {
                // Example: typing "a" at 10 leaves lastCursor at 11; "b" typed at 11 within a
                // second joins that entry, giving "ab". Backspace at 11 and then at 10 joins
                // because 10 + 1 equals the saved cursor 11; the entry start becomes 10 and the
                // removed text is put in front.
                ActionType type = getActionType();
                EditItem lastEdit = undoRedoManager.getEditHistory().getCurrent();
                // A new undo item starts when the type changes, on any PASTE, when more than 1000
                // ms passed since the previous change, when the change does not continue where the
                // previous one ended, or when the history has no current item. Otherwise the
                // change is merged into the current item.
                boolean isContiguous = type == ActionType.DELETE ? start + s.length() == lastCursor : start == lastCursor;
                if (lastActionType != type || type == ActionType.PASTE ||
                    System.currentTimeMillis() - lastActionTime > 1000 ||
                    lastEdit == null || !isContiguous)
                {
                    // Insert new unit into undo stack.
                    undoRedoManager.getEditHistory().add(new EditItem(start, s, after));
                }
                else
                {
                    if (type == ActionType.DELETE)
                    {
                        // Append s to the head of the unit.
                        lastEdit.setStart(start);
                        lastEdit.setBefore(TextUtils.concat(s, lastEdit.getBefore()));
                    }
                    else
                    {
                        // Append add to the tail of the unit.
                        lastEdit.setAfter(TextUtils.concat(lastEdit.getAfter(), after));
                    }
                }

                // Update variables.
                lastActionType = type;
                lastActionTime = System.currentTimeMillis();
                // After a deletion the cursor sits at start; after an insertion it sits past the
                // inserted text. The next change is compared with this position.
                lastCursor = type == ActionType.DELETE ? start : start + after.length();
            }
            catch (Exception ex)
            {
                // A failure only loses this history entry; editing continues.
                logger.error(ex, "Could not create batch for undo and redo.");
            }
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            // When the change ends with a newline, the new line receives as many spaces as
            // StringUtility.getWhitespaceCount reports for position start. Editing inside the
            // watcher triggers it again; that nested change ends in a space, so it does not indent
            // again. Example: count 4 at start 20 replaces 20..21 with a newline and four spaces.
            if (this.isAutoIndentEnabled && (after.toString().endsWith("\n")) && start > 0)
            {
                int count = StringUtility.getWhitespaceCount(editable.toString(), start);
                if (count > 0)
                {
                    StringBuilder whitespace = new StringBuilder();
                    whitespace.append("\n");
                    for (int i = 0; i < count; i++)
                    {
                        whitespace.append(" ");
                    }

                    editable.replace(start + after.toString().length() - 1,
                        start + after.toString().length(), whitespace.toString());
                }
            }

            // Set is text changed and modified flags.
            isTextChanged = true;
            // Program loads, undo and redo detach the watcher, so these flags are set by typing
            // and by auto indent.
            currentDocument.setModified(true);

            // Init syntax highlighting.
            if (isSyntaxHighlightingEnabled())
            {
                // Highlighting is redone after each change while the preference allows it.
                format();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after)
        {
            // The removed text is captured here because the sequence no longer contains it once
            // onTextChanged runs.
            this.s = sequence.subSequence(start, start + count);
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count)
        {
            // The inserted text and its position are captured here. makeBatch runs now because s
            // from beforeTextChanged is already set.
            this.after = sequence.subSequence(start, start + count);
            this.start = start;

            // Do undo / redo.
            makeBatch(start);
        }

        @Override
        public void setIsAutoIndentEnabled(boolean isAutoIndentEtenabled)
        {
            // Called from onResume with the "prefEnableAutoIndent" preference.
            this.isAutoIndentEnabled = isAutoIndentEtenabled;
        }
    };
}
