package dorberix.verbtexpro.frontend.dialog;

import android.os.Bundle;
import android.support.v4.app.h;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dorberix.verbtexpro.R;

/**
 * Shows a dialog saying that too many projects and that the user cannot add more.
 * 
 * 
 */
public class DialogAddProjectNotAllowed extends h {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Try to retrieve the dialog arguments, if none were found, display default limit.
		int limitProject = 4;
		// Null arguments, a missing key (getInt returns 0) and an explicit 0 all end up as the
		// default of 4.
		if (getArguments() != null) {
			limitProject = getArguments().getInt("limitProject");						
		}
		
		if (limitProject == 0) {
			limitProject = 4;
		}
		
		String message = getString(R.string.errorTooManyProjects, limitProject);
		
		// Inflate view.
		View view = inflater.inflate(R.layout.dialog_add_project_not_allowed, container);
		
		getDialog().setTitle(R.string.notification);
		TextView txtMessage = (TextView) view.findViewById(R.id.tvMessage);					
		txtMessage.setText(message);
		
		view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				
				// Close dialog.				
				dismiss();				
			}
		});
				
		return view;		
	}
}
