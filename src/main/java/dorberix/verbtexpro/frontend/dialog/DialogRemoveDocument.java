/*
 * Confirms removal of the current document. On yes it takes the fragment the manager returns for
 * flRoot and, if that is an EditorFragment, calls removeCurrentDocument. If no EditorFragment is
 * found, yes only closes the dialog.
 */
package dorberix.verbtexpro.frontend.dialog;

import android.os.Bundle;
import android.support.v4.app.h;
import android.support.v4.app.i;
import android.support.v4.app.n;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.frontend.fragment.EditorFragment;

public class DialogRemoveDocument extends h
{
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout to use as dialog or embedded fragment
        View v = inflater.inflate(R.layout.dialog_remove_document, container);

        getDialog().setTitle(R.string.notification);

        // Looked up once when the view is built, so a fragment placed at flRoot while the dialog
        // is open is not seen.
        final EditorFragment editorFragment = getEditorFragment();

        //Remove
        View btnYes = v.findViewById(R.id.btnYes);
        btnYes.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Null when no EditorFragment was found; yes then acts like no.
                if (editorFragment != null)
                    editorFragment.removeCurrentDocument();

                dismiss();
            }
        });

        //Cancel
        View btnNo = v.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });
        return v;
    }

    /**
     * Returns null when there is no manager, nothing for flRoot, or an object of another type
     * there.
     */
    private EditorFragment getEditorFragment()
    {
        n fm = getFragmentManager();

        if (fm != null)
        {
            i fragment = fm.a(R.id.flRoot);

            if (fragment != null)
            {
                if (fragment instanceof EditorFragment)
                    return (EditorFragment) fragment;
            }
        }

        return null;
    }
}
