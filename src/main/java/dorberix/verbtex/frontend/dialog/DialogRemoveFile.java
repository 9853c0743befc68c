/*
 * Confirms removal of a file shown in LocalManageFilesActivity. The file arrives as Gson JSON of a
 * FileModel under the "fileModel" argument and is rebuilt before the activity's removeFile is
 * called.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import dorberix.verbtex.R;
import dorberix.verbtex.domain.FileModel;
import dorberix.verbtex.frontend.local.LocalManageFilesActivity;

public class DialogRemoveFile extends DialogFragment {
    /**
     * One Gson instance is shared by every dialog of this class.
     */
    private static final Gson SERIALIZER = new Gson();

    /**
     * Returns null when the fragment is detached or hosted by another activity, which turns yes
     * into a plain close.
     */
    private LocalManageFilesActivity getLocalManageFilesActivity() {
        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity == null) {
            return null;
        }

        if (!(fragmentActivity instanceof LocalManageFilesActivity)) {
            return null;
        }

        return ((LocalManageFilesActivity) fragmentActivity);
    }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_remove_file, container);
        final LocalManageFilesActivity activity = this.getLocalManageFilesActivity();

        view.findViewById(R.id.btnYes).setOnClickListener(v -> {
            if (activity != null) {
                Bundle bundle = getArguments();
                String json = null;

                if (bundle != null) {
                    json = bundle.getString("fileModel");
                }

                // With no JSON no removal is requested, and the dialog still closes.
                if (json != null) {
                    activity.removeFile(SERIALIZER.fromJson(json, FileModel.class));
                }
            }

            dismiss();
        });

        view.findViewById(R.id.btnNo).setOnClickListener(v -> dismiss());

        return view;
    }
}
