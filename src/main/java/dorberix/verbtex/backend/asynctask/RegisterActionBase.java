/*
 * Bundles what RegisterTask needs for a registration: the registration data, the wait message, and
 * the activity. The activity serves both as the Fragment whose activity hosts the dialog and as
 * the IRegisterHandler for the result. Subclasses implement register, which RegisterTask calls off
 * the UI thread, and its StatusResult goes to the handler.
 */
package dorberix.verbtex.backend.asynctask;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import dorberix.verbtex.backend.model.RegisterData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.frontend.handler.IRegisterHandler;
import dorberix.verbtex.frontend.remote.RemoteRegisterActivity;

public abstract class RegisterActionBase {

    private String message;
    private IRegisterHandler handler;
    private Fragment context;

    protected RegisterData registerData;


    public RegisterActionBase(@NonNull final RemoteRegisterActivity context, @NonNull final String message, @NonNull RegisterData registerData) {
        this.context = context;
        this.handler = context;
        this.message = message;
        this.registerData = registerData;
    }

    public Fragment getContext() {
        return this.context;
    }

    public IRegisterHandler getHandler() {
        return this.handler;
    }

    public String getMessage() {
        return this.message;
    }

    public abstract StatusResult register();
}
