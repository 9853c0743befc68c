/*
 * Fills two lists on the help screen from data exposed by the loaded VerbnoxWrapper instance:
 * supported TeX commands and supported environments, each sorted by name. For each name it looks
 * up a matching TexCommand to use its description, falling back to the bare name when none
 * matches. It bolds the text up to and including the first colon, or all of it if there is no
 * colon, and appends a padded TextView to the matching LinearLayout.
 */
package dorberix.verbtex.frontend;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

import dorberix.verbnox.TexCommand;
import dorberix.verbnox.VerbnoxWrapper;
import dorberix.verbtex.R;

public class HelpVerbnoxActivity extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.help_verbnox, container, false);
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Converts 4 dp to pixels for the current screen density and truncates the result to an
        // int; at a density of 2.75 this gives 11 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
            getResources().getDisplayMetrics());

        // If the engine is not loaded, both lists stay empty and only the static layout is
        // shown.
        if (!VerbnoxWrapper.isLoaded) {
            return;
        }

        // Copies the wrapper's three collections into arrays once, so that every lookup below
        // scans the same snapshot.
        TexCommand[] texCmds = VerbnoxWrapper.getInstance().getTexCmds().toArray(new TexCommand[0]);
        String[] supportedTexCmds =
            VerbnoxWrapper.getInstance().getSupportedTexCmds().toArray(new String[0]);
        String[] supportedEnvs =
            VerbnoxWrapper.getInstance().getSupportedEnvs().toArray(new String[0]);

        LinearLayout llCmds = view.findViewById(R.id.llHelpCommands);
        // Sorts in natural String order, which is case-sensitive: uppercase letters come before
        // lowercase ones.
        supportedTexCmds = Arrays.stream(supportedTexCmds).sorted().toArray(String[]::new);
        for (String command : supportedTexCmds) {
            // Does a linear scan for an exact command match on each entry. If several TexCommands
            // share the command, findAny may return any one of them.
            TexCommand texCmd = Arrays.stream(texCmds)
                .filter(cmd -> cmd.getCommand().equals(command)).findAny().orElse(null);
            String description = command;
            if(texCmd != null) {
                description = texCmd.getDescription();
            }

            SpannableString ss = new SpannableString(description);

            // setup bold for text before, indicated with :
            int indexColon = description.indexOf(":");
            if(indexColon == -1) {
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, description.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // The bold span ends just after the first colon; for a description such as
                // "\section: starts a section", only "\section:" is bold.
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, indexColon + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Each entry gets a new TextView with vertical padding only, and the views are
            // appended in sorted order.
            TextView txt = new TextView(getContext());
            txt.setPadding(0, padding, 0, padding);
            txt.setText(ss);
            llCmds.addView(txt);
        }

        LinearLayout llEnvs = view.findViewById(R.id.llHelpEnvironments);
        supportedEnvs = Arrays.stream(supportedEnvs).sorted().toArray(String[]::new);
        for (String env : supportedEnvs) {
            // Environments are matched through the command text of their opening tag; for example,
            // "itemize" looks for a TexCommand whose command is "\begin{itemize}".
            TexCommand texCmd = Arrays.stream(texCmds)
                    .filter(cmd -> cmd.getCommand().equals("\\begin{" + env + "}")).findAny().orElse(null);
            String description = env;
            if(texCmd != null) {
                description = texCmd.getDescription();
            }

            SpannableString ss = new SpannableString(description);
            // setup bold for text before, indicated with :
            int indexColon = description.indexOf(":");
            if(indexColon == -1) {
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, description.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, indexColon + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            TextView txt = new TextView(getContext());
            txt.setPadding(0, padding, 0, padding);
            txt.setText(ss);
            llEnvs.addView(txt);
        }
    }
}
