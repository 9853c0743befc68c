/*
 * Walks the user through the merge conflicts of the EditorRemoteFragment in R.id.flRoot, one
 * conflict per dialog. The list shows each conflict's name, and tapping an entry stores its index
 * in the editor. Two buttons resolve the selected conflict: one downloads the server copy of the
 * document, the other keeps the local text and adopts the conflict's timestamp. The entry is then
 * removed, and a new instance of this dialog is shown while entries remain. Once the list is
 * empty, the editor saves.
 */
package dorberix.verbtexpro.frontend.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.h;
import android.support.v4.app.i;
import android.support.v4.app.n;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.backend.Remote;
import dorberix.verbtexpro.backend.model.MergeConflictData;
import dorberix.verbtexpro.backend.task.BaseAsyncCallback;
import dorberix.verbtexpro.backend.task.remote.GetDocumentContentRemoteTask;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.domain.Document;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.frontend.fragment.remote.EditorRemoteFragment;

public class DialogMergeResolve extends h {

    /**
     * Returns the result of fm.a(R.id.flRoot) when it is an EditorRemoteFragment, and null
     * otherwise.
     */
    private EditorRemoteFragment getEditorFragment() {
    	
    	n fm = getFragmentManager();
    	if ( fm != null ) {
	    	i f  = fm.a(R.id.flRoot);
	    	
	    	if ( f != null && f instanceof EditorRemoteFragment ) {
				return (EditorRemoteFragment)f;
	    	}
    	}
    	
    	return null;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.resolveMergeConflicts);
        
        
        LinearLayout linearLayout = new LinearLayout(builder.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        
        final EditorRemoteFragment editorFragment = getEditorFragment();
        
        // editorFragment and its conflict list are used without a null check. This dialog must
        // therefore only be created while an EditorRemoteFragment sits in R.id.flRoot with
        // conflicts pending.
        final ArrayList<MergeConflictData> mergeConflictData = editorFragment.getMergeConflictData();
    	
        final CharSequence items[] = new CharSequence[mergeConflictData.size()];
        
        for ( int i=0; i<items.length; i++ ) {
        	items[i] = mergeConflictData.get(i).getName();
        }
        
        // The list always opens on entry 0. The editor's current index changes only when an entry
        // is tapped, or when it is reset to 0 before a follow-up dialog.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener(){
		    	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				editorFragment.setCurrentMergeConflictIndex(which);
			}
        });

        // project is captured once when the dialog is built; both button handlers use it to find
        // the document behind a conflict.
        final ProjectBase project = editorFragment.getCurrentProject();
        
        
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
            );
        
        // Both buttons come from template_button with weight 1.0 in a horizontal row, so they
        // split the row's spare width equally.
        Button btnTakeServerVersion = (Button)getActivity().getLayoutInflater().inflate(R.layout.template_button, null);
        btnTakeServerVersion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	final MergeConflictData data = mergeConflictData.get(editorFragment.getCurrentMergeConflictIndex());
            	
            	Document doc;
            	
            	// Id -2 marks the bibliography document
            	if ( data.getId() == -2L ) {
            		doc = project.getBibliographyDocument();
            	}
            	else {
            		// Documents other than the bibliography are matched by name, not by id.
            		doc = project.getDocumentByName(data.getName());
            	}

            	editorFragment.getText();
            	
            	// The local text is kept so it can be restored if the download fails. The document
            	// is emptied before the task starts.
            	final String localText = doc.getText();
            	
            	doc.setText(Constant.CHARACTER_EMPTY);
            	
            	final Document document = doc;
            	
            	Remote remote = Remote.getInstance(getContext());
            	
            	GetDocumentContentRemoteTask task = new GetDocumentContentRemoteTask(remote);
            	
            	// On success the callback reads the content from document.getText(), since result
            	// is Void.
            	task.start(new Document[]{document}, new BaseAsyncCallback<Void>() {

					@Override
					public void onResult(Void result, Exception exception) {
		               	// On failure the saved local text is put back and a toast is shown. The
		               	// handler returns before removing the conflict or dismissing, so the
		               	// dialog stays open.
		               	if ( exception != null ) {
		               		document.setText(localText);
		            		Toast.makeText(getContext(), getString(R.string.errorCouldntLoadDocument), Toast.LENGTH_SHORT).show();
		            		return;
		               	}
		               	
		               	// Downloaded bibliography text goes back to the project; any other
		               	// document is passed to the editor by name.
		               	if ( document.getId() != -2L ) {
		               		editorFragment.setTexDocumentByName(document.getName(), document.getText());
		               	}
		               	else {
		               		project.getBibliographyDocument().setText(document.getText());
		               	}
		               	
		               	// && binds tighter than ||. The visible text is replaced when a TeX editor
		               	// shows this very document, or when a non-TeX editor is active and the
		               	// bibliography was downloaded.
		               	if ( editorFragment.isTexEditor() && document.getId() == editorFragment.getCurrentDocument().getId() || !editorFragment.isTexEditor() && document.getId() == -2L ) {
		               		editorFragment.setText(document.getText());
		               	}
		            	
		            	// This removes the resolved entry and must run before the emptiness
		            	// check below.
		            	mergeConflictData.remove(data);
		            	
		            	dismiss();
		            	
		            	if ( mergeConflictData.size() > 0 ) {
		            		editorFragment.setCurrentMergeConflictIndex(0);
		            		
		            		// getFragmentManager() is read after dismiss(). If it is null, no
		            		// follow-up dialog appears and save() is not called either.
		            		n fm = getFragmentManager();
		                	if ( fm == null ) {
		                		return;
		                	}

		            		DialogMergeResolve newDialog = new DialogMergeResolve();
		            		newDialog.show(fm, "DialogMergeResolve");
		            	}
		            	else {
		            		editorFragment.save();
		            	}
					}
            		
            	});
            }
        });
        btnTakeServerVersion.setText(R.string.takeServerVersion);
        btnTakeServerVersion.setLayoutParams(layoutParams);
        
        

        Button btnTakeLocalVersion = (Button)getActivity().getLayoutInflater().inflate(R.layout.template_button, null);
        btnTakeLocalVersion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	MergeConflictData data = mergeConflictData.get(editorFragment.getCurrentMergeConflictIndex());
            	
            	Document doc;
            	
            	if ( data.getId() == -2L ) {
            		doc = project.getBibliographyDocument();
            	}
            	else {
            		doc = project.getDocumentByName(data.getName());
            	}
            	
            	// Only the timestamp changes here; no download happens and the local text stays as
            	// it is.
            	doc.setTimestamp(data.getTimestamp());
            	
            	// Removal by index uses the editor's current index, the same position data was
            	// read from above.
            	mergeConflictData.remove(editorFragment.getCurrentMergeConflictIndex());

            	dismiss();
            	
            	if ( mergeConflictData.size() > 0 ) {
            		editorFragment.setCurrentMergeConflictIndex(0);
            		
            		n fm = getFragmentManager();
                	if ( fm == null ) {
                		return;
                	}

            		DialogMergeResolve newDialog = new DialogMergeResolve();
            		newDialog.show(fm, "DialogMergeResolve");
            	}
            	else {
            		editorFragment.save();
            	}
            }
        });
        btnTakeLocalVersion.setText(R.string.takeLocalVersion);
        btnTakeLocalVersion.setLayoutParams(new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
            ));
        
        
        LinearLayout linearChoices = new LinearLayout(builder.getContext());
        linearChoices.setOrientation(LinearLayout.HORIZONTAL);
        linearChoices.addView(btnTakeServerVersion);
        linearChoices.addView(btnTakeLocalVersion);

        linearLayout.addView(linearChoices);
        
        builder.setView(linearLayout);

        return builder.create();
    }
}
