package dorberix.verbtexpro.frontend.dialog;

import android.os.Bundle;
import android.support.v4.app.h;
import android.support.v4.app.i;
import android.support.v4.app.n;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Validator;
import dorberix.verbtexpro.frontend.fragment.EditorFragment;

/**
 * Dialog for entering the name of a document.
 * 
 * 
 */
public class DialogAddDocument extends h {

	/**
	 * Retrieves editor fragment.
	 * 
	 * @return
	 */
	private EditorFragment getEditorFragment() {

		// Returns null when there is no fragment manager or the fragment found for R.id.flRoot is
		// not an EditorFragment.
		n fragmentManager = getFragmentManager();

		if (fragmentManager != null) {
			i fragment = fragmentManager.a(R.id.flRoot);

			if (fragment != null && fragment instanceof EditorFragment) {
				EditorFragment editorFragment = (EditorFragment) fragment;
				return editorFragment;
			}
		}

		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Arguments must be non-null. A missing "place" is treated like local mode and keeps the
		// subfolder field visible.
		String place = getArguments().getString("place");

		// Inflate view.
		View view = inflater.inflate(R.layout.dialog_add_document, container);

		getDialog().setTitle(R.string.nameOfTheDocument);

		if (place != null && !place.equals(Constant.PLACE_LOCAL)) {
			view.findViewById(R.id.etAddSubfolder).setVisibility(View.GONE);
		}

		// Will use this fragment later.
		final EditorFragment editorFragment = getEditorFragment();

		// Add.
		view.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				View vw = getView();

				// editorFragment was captured when the view was created. If it was null, Add only
				// closes the dialog.
				if (vw == null || editorFragment == null) {
					dismiss();
					return;
				}

				// Get the name of the document.
				EditText editTextDocument = (EditText) vw.findViewById(R.id.etAddDocument);
				String documentName = editTextDocument.getText().toString().trim();

				// Get the subfolder name.
				EditText editTextSubfolder = (EditText) vw.findViewById(R.id.etAddSubfolder);
				// Each CHARACTER_BACKSLASH becomes CHARACTER_SEPARATOR. The next step appends a
				// trailing separator, so an empty field becomes a lone separator.
				String subfolderName = editTextSubfolder.getText().toString().trim().replace(Constant.CHARACTER_BACKSLASH, Constant.CHARACTER_SEPARATOR).trim();

				// If a subfolder name does not end with forward slash.
				if (!subfolderName.endsWith(Constant.CHARACTER_SEPARATOR)) {
					subfolderName += Constant.CHARACTER_SEPARATOR;
				}

				// The dialog closes before validation, so invalid input leaves only a toast and
				// the user must reopen the dialog.
				dismiss();

				// Make sure the name of the document is valid.
				if (Validator.isValidDocumentName(documentName)) {

					// If subfolder is valid.
					if (Validator.isValidSubfolderName(subfolderName)) {

						// Add the ".tex" extension.
						if (!documentName.endsWith(Constant.DOCUMENT_TEX)) {
							// The suffix is appended only when absent, so a name typed with it is
							// not doubled.
							documentName += Constant.DOCUMENT_TEX;
						}

						editorFragment.addDocument(documentName, subfolderName);
					} else {
						Toast.makeText(getActivity(), R.string.invalidSubfolderName, Toast.LENGTH_LONG).show();
					}
				} else {

					// The name of the document is not valid.
					String toastMessage = getString(R.string.invalidDocumentNameTheProjectMustBeAtLeastCharactersLong, 2, 24);
					// 2 and 24 are only message arguments. The check itself is
					// Validator.isValidDocumentName.
					Toast toast = Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});

		// Cancel.
		view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}
}
