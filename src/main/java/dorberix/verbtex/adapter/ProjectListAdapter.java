/*
 * Builds the list rows for projects, each showing the project's name and, where present, its
 * document names and resource names. The two name lists are sorted and joined with commas. A row
 * layout is inflated only when no recycled view is passed in, and the layout is picked from
 * preferences by ThemeUtility. Each call hides the four list views before showing the ones that
 * have data, so a recycled row does not keep another project's lists.
 */
package dorberix.verbtex.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.domain.ProjectBase;

public class ProjectListAdapter extends ArrayAdapter<ProjectBase> {

    public ProjectListAdapter(Context context, List<ProjectBase> projects) {
        // Passes resource id 0 because getView inflates its own layout instead of using
        // ArrayAdapter's default view.
        super(context, 0, projects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get data
        ProjectBase project = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Preferences are read only when a new row is inflated, so a recycled row keeps the
            // layout it was first inflated with.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            convertView = LayoutInflater.from(getContext()).inflate(
                    ThemeUtility.getListViewItemTheme(prefs), parent, false);
        }

        TextView tvProjectName = convertView.findViewById(R.id.tvProjectListItemName);
        TextView tvDocumentsTitle = convertView.findViewById(R.id.tvProjectListItemDocumentsTitle);
        TextView tvDocuments = convertView.findViewById(R.id.tvProjectListItemDocuments);
        TextView tvResourcesTitle = convertView.findViewById(R.id.tvProjectListItemResourcesTitle);
        TextView tvResources = convertView.findViewById(R.id.tvProjectListItemResources);

        // If getItem returns null, the row is returned unchanged and keeps whatever it showed
        // before.
        if (project != null) {
            // Get data from meta object
            tvProjectName.setText(project.toString());

            // Resets visibility so that a recycled row hides the lists of a project it showed
            // earlier.
            tvDocumentsTitle.setVisibility(View.GONE);
            tvDocuments.setVisibility(View.GONE);
            tvResourcesTitle.setVisibility(View.GONE);
            tvResources.setVisibility(View.GONE);

            // Collections.sort below reorders whichever list objects these getters return.
            List<String> projectMetaDocuments = project.getMetaDocuments();
            List<String> projectMetaResources = project.getMetaResources();

            if (projectMetaDocuments.size() > 0) {
                tvDocumentsTitle.setVisibility(View.VISIBLE);
                tvDocuments.setVisibility(View.VISIBLE);

                // compareStrings only wraps String.compareTo, giving case-sensitive code-point
                // order, so "Zeta" sorts before "alpha".
                Collections.sort(projectMetaDocuments, new Comparator<String>() {
                    public int compareStrings(String firstItem, String secondItem) {
                        return firstItem.compareTo(secondItem);
                    }

                    @Override
                    public int compare(String firstItem, String secondItem) {
                        return compareStrings(firstItem, secondItem);
                    }
                });

                // For example, ["b.tex", "a.tex"] is sorted and then shown as "a.tex, b.tex".
                tvDocuments.setText(TextUtils.join(", ", projectMetaDocuments));
            }
            // Handles resource names the same way as the document names above, with its own title
            // and text views.
            if (projectMetaResources.size() > 0) {
                tvResourcesTitle.setVisibility(View.VISIBLE);
                tvResources.setVisibility(View.VISIBLE);

                Collections.sort(projectMetaResources, new Comparator<String>() {
                    public int compareStrings(String firstItem, String secondItem) {
                        return firstItem.compareTo(secondItem);
                    }

                    @Override
                    public int compare(String firstItem, String secondItem) {
                        return compareStrings(firstItem, secondItem);
                    }
                });

                tvResources.setText(TextUtils.join(", ", projectMetaResources));
            }
        }

        return convertView;
    }
}
