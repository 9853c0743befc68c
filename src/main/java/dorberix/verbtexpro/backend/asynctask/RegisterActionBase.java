/*
 * Holds what RegisterTask needs around a registration: the registration fragment, used both as
 * dialog host and as result handler, plus the dialog message and the registration data. Subclasses
 * implement register(), which RegisterTask calls on its background thread, and can read
 * registerData directly.
 */
package dorberix.verbtexpro.backend.asynctask;

import android.support.v4.app.Fragment;

import dorberix.verbtexpro.backend.model.RegisterData;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.frontend.handler.IRegisterHandler;
import dorberix.verbtexpro.frontend.remote.RemoteRegisterActivity;

public abstract class RegisterActionBase {

    private Fragment context = null;
    private IRegisterHandler handler = null;
    private String message = null;
    protected RegisterData registerData = null;

    public RegisterActionBase(final RemoteRegisterActivity context, final String message, final RegisterData registerData) {
        this.context = context;
        this.handler = context;
        this.message = message;
        this.registerData = registerData;
    }

    public Fragment getContext() {
        return context;
    }

    public IRegisterHandler getHandler() {
        return handler;
    }

    public String getMessage() {
        return message;
    }

    public abstract StatusResult register();
}
