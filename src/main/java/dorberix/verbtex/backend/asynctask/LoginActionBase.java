/*
 * Bundles what LoginTask needs for a login: the login data, the wait message, and the activity.
 * The activity serves both as the Fragment whose activity hosts the dialog and as the
 * ILoginHandler that receives the result. Subclasses implement login, which LoginTask calls off
 * the UI thread.
 */
package dorberix.verbtex.backend.asynctask;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import dorberix.verbtex.backend.model.LoginData;
import dorberix.verbtex.backend.model.LoginResult;
import dorberix.verbtex.frontend.handler.ILoginHandler;
import dorberix.verbtex.frontend.remote.RemoteLoginActivity;

public abstract class LoginActionBase {

    private String message;
    private ILoginHandler handler;
    private Fragment context;

    protected LoginData loginData;


    public LoginActionBase(@NonNull final RemoteLoginActivity context, @NonNull final String message, @NonNull LoginData loginData) {
        this.context = context;
        this.handler = context;
        this.message = message;
        this.loginData = loginData;
    }

    public Fragment getContext() {
        return this.context;
    }

    public ILoginHandler getHandler() {
        return this.handler;
    }

    public String getMessage() {
        return this.message;
    }

    public abstract LoginResult login();
}
