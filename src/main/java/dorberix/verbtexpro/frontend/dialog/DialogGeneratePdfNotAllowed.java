/*
 * Shows a caller-supplied message in the dialog_generate_pdf_not_allowed layout with two buttons.
 * One opens Constant.MARKET_URI_VERBTEX_PRO through an ACTION_VIEW intent; the other only
 * dismisses. The message comes from the "message" string argument.
 */
package dorberix.verbtexpro.frontend.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.h;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.common.utility.Constant;

public class DialogGeneratePdfNotAllowed extends h {

    private final String TAG = "PdfNotAllowed";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.dialog_generate_pdf_not_allowed, container);
        
        getDialog().setTitle(R.string.notification);
        
        // The text comes only from the arguments Bundle, which the caller must set before the
        // dialog is shown.
        String message = getArguments().getString("message");
        
        TextView txtMessage = (TextView)v.findViewById(R.id.tvMessage);
        txtMessage.setText(message);
        
        View btnOk = v.findViewById(R.id.btnBuyNow);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Constant.MARKET_URI_VERBTEX_PRO);
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // URI. The exception is only logged, and the dialog is dismissed afterwards
                // anyway.
                try {
                    startActivity(myIntent);
                } catch (Exception e) {
                    Log.e(TAG, "Could not open market", e);
                }

                dismiss();
            }
        });
        
        View btnCancel = v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }
}
