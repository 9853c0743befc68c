/*
 * Lets the user switch file logging on or off, delete logs and open the last log file. The
 * checkbox starts from the "prefIsFileLogEnabled" preference and is saved only on OK, which also
 * builds a new LogConfig and passes it to LogManager. Delete and view act at once through the
 * shared logger.
 */
package dorberix.verbtex.frontend.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import java.io.File;

import dorberix.verbtex.R;
import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogConfig;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;

public class DialogSettingsLogging extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();

    public DialogSettingsLogging() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_settings_logging, container);

        Context context = getContext();

        // Without a context the dialog closes and returns the view with no listeners attached.
        if (context == null) {
            dismiss();
            return view;
        }

        final CheckBox cbLogging = (CheckBox) view.findViewById(R.id.cbLogging);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing preference counts as unchecked.
        cbLogging.setChecked(sharedPreferences.getBoolean("prefIsFileLogEnabled", false));

        try {
            view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deleting neither closes the dialog nor changes the checkbox.
                    logger.reset();
                }
            });

            view.findViewById(R.id.btnView).setOnClickListener(v -> {
                try {
                    // A missing or deleted last log file shows a message and closes the dialog.
                    // Errors from the FileProvider or from starting the viewer are logged and
                    // reported as an unavailable path.
                    File file = logger.getLastFile();

                    if (file == null || !file.exists()) {
                        Toast.makeText(context, R.string.settings_log_no_file, Toast.LENGTH_SHORT).show();
                        dismiss();
                        return;
                    }

                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setAction(Intent.ACTION_VIEW);
                    // The log file must lie under a path configured for this authority, or
                    // getUriForFile throws and the catch below handles it.
                    Uri uri = FileProvider.getUriForFile(context, "dorberix.verbtexpro.provider", file);
                    intent.setDataAndType(uri, Constant.MIME_TYPE_TXT);
                    context.startActivity(intent);
                } catch (Exception e) {
                    logger.error(e, "Could not get file path.");
                    Toast.makeText(context, R.string.errorPathNotAvailable, Toast.LENGTH_SHORT).show();
                }
            });

            view.findViewById(R.id.btnOk).setOnClickListener(v -> {
                boolean isLoggingChecked = cbLogging.isChecked();
                // apply() writes in the background; the new config reaches LogManager right away
                // either way.
                sharedPreferences.edit().putBoolean("prefIsFileLogEnabled", isLoggingChecked).apply();
                LogConfig logConfig;

                if (isLoggingChecked) {
                    // Enabling logs to files in the app dir named from the pattern "log_%s.txt",
                    // with the two numeric settings passed as given here; disabling uses the
                    // single-flag constructor.
                    logConfig = new LogConfig(true, AppFile.getAppDir(VerbTexApplication.getAppContext()), "log_%s.txt", 1000000, 3);
                } else {
                    logConfig = new LogConfig(false);
                }

                LogManager.setConfig(logConfig);

                dismiss();
            });
        } catch (Exception e) {
            // This catch covers only the registration of the listeners, not the clicks, which run
            // later.
            logger.error(e, "Could not handle dialog.");
        }

        return view;
    }
}
