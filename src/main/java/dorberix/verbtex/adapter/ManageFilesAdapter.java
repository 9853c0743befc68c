package dorberix.verbtex.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.domain.FileModel;

/**
 * Shows the files of a project below the section headers (meta entries) of the list. A tap on a
 * file or resource goes to the click listener; headers are not clickable.
 */
public class ManageFilesAdapter extends ArrayAdapter<FileModel> {

    public interface IFileClickListener {
        void onFileClick(FileModel fileModel);
    }

    private final IFileClickListener fileClickListener;

    public ManageFilesAdapter(Context context, List<FileModel> files, IFileClickListener fileClickListener) {
        // Layout id 0 because getView inflates its own layout.
        super(context, 0, files);
        this.fileClickListener = fileClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.manage_files_item, parent, false);
        }

        FileModel fileModel = getItem(position);
        TextView tvName = convertView.findViewById(R.id.tvManageFilesItemName);
        boolean isMeta = fileModel.getType() == FileModel.Type.meta;

        // Files in a subfolder are shown with their folder, e.g. "images/a.png".
        tvName.setText(fileModel.getFolder() == null ? fileModel.getName() :
                fileModel.getFolder() + Constant.CHARACTER_SEPARATOR + fileModel.getName());
        tvName.setTypeface(null, isMeta ? Typeface.BOLD : Typeface.NORMAL);

        convertView.setOnClickListener(isMeta ? null : v -> fileClickListener.onFileClick(fileModel));
        convertView.setClickable(!isMeta);

        return convertView;
    }
}
