/*
 * Holds what LoginTask needs around a login: the login fragment, used both as dialog host and as
 * result handler, plus the dialog message and the credentials. Subclasses implement login(), which
 * LoginTask calls on its background thread, and can read loginData directly.
 */
package dorberix.verbtexpro.backend.asynctask;

import android.support.v4.app.Fragment;

import dorberix.verbtexpro.backend.model.LoginData;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.frontend.handler.ILoginHandler;
import dorberix.verbtexpro.frontend.remote.RemoteLoginActivity;

public abstract class LoginActionBase {

    private Fragment context = null;
    private ILoginHandler handler = null;
    private String message = null;
    protected LoginData loginData = null;

    public LoginActionBase(final RemoteLoginActivity context, final String message, final LoginData loginData) {
        this.context = context;
        this.handler = context;
        this.message = message;
        this.loginData = loginData;
    }

    public Fragment getContext() {
        return context;
    }

    public ILoginHandler getHandler() {
        return handler;
    }

    public String getMessage() {
        return message;
    }

    public abstract StatusResult login();
}
