/*
 * Runs a subclass's doAsync off the UI thread through AsyncTask and hands either the value or the
 * exception to a single callback. Callers use start, which stores the callback before calling
 * execute. doInBackground turns any thrown exception into a Result, and onPostExecute or
 * onCancelled delivers that Result.
 */
package dorberix.verbtex.backend.task;

import android.os.AsyncTask;

import java.io.IOException;

import dorberix.verbtex.backend.IAsyncCallback;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public abstract class BaseAsyncTask<Params, Response> extends AsyncTask<Params, Integer, Result<Response>> {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Set only by start; if execute is called directly, it stays null and no result is delivered.
     */
    private IAsyncCallback<Response> callback;

    protected abstract Result<Response> doAsync(Params[] params) throws IOException, ApplicationException, ConnectException;

    /**
     * Catches every Exception, not just the declared ones, so failures reach the callback as
     * Result errors instead of escaping the worker thread.
     */
    @Override
    protected Result<Response> doInBackground(Params[] params) {
        try {
            return doAsync(params);
        } catch (Exception e) {

            logger.error(e, "[doInBackground] Could no execute action.");

            return new Result<>(e);
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel; the callback still gets
     * whatever doInBackground returned, and a null result is skipped.
     */
    @Override
    protected void onCancelled(Result<Response> result) {
        if (result != null && this.callback != null) {
            this.callback.onResult(result.getResult(), result.getException());
        }
    }

    @Override
    protected void onPostExecute(Result<Response> result) {
        if (result != null && this.callback != null) {
            this.callback.onResult(result.getResult(), result.getException());
        }
    }

    /**
     * The callback is assigned before execute so it is already set when the result arrives; an
     * AsyncTask instance can execute only once, so each start needs a new task.
     */
    public void start(Params[] params, IAsyncCallback<Response> callback) {
        this.callback = callback;
        this.execute(params);
    }
    
}
