/*
 * Runs subclass work from doAsync off the UI thread and hands its outcome to an IAsyncCallback.
 * Any exception is caught and wrapped in a Result, so onPostExecute or onCancelled can forward the
 * value and the exception alike. Tasks must be started through start, which stores the callback
 * before calling execute.
 */
package dorberix.verbtexpro.backend.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import dorberix.verbtexpro.backend.IAsyncCallback;
import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.exception.ConnectException;

public abstract class BaseAsyncTask<Params, Response> extends
		AsyncTask<Params, Integer, Result<Response>> {

	private static final String TAG = "BaseAsyncTask";
	/**
	 * Assigned only in start; when it is null, outcomes are not reported.
	 */
	private IAsyncCallback<Response> callback;

	protected abstract Result<Response> doAsync(Params[] params)
			throws IOException, ApplicationException, ConnectException;

	@Override
	protected Result<Response> doInBackground(Params[] params) {
		try {
			return doAsync(params);
		} catch (Exception e) {
			Log.e(TAG, "[doInBackground] Could no execute action.", e);
			// Wrapping the exception instead of rethrowing it keeps the callback informed of
			// failures.
			return new Result<Response>(e);
		}
	}

	@Override
	protected void onCancelled(Result<Response> result) {
		if(result!=null) {
			if(callback!=null) {
				callback.onResult(result.getResult(), result.getException());
			}
		}
	}
	
	@Override
	protected void onPostExecute(Result<Response> result) {
		
		if(result!=null) {
			if(callback!=null) {
				callback.onResult(result.getResult(), result.getException());
			}
		}
		
	}
	
	public void start(Params[] params, IAsyncCallback<Response> callback) {
		this.callback = callback;
		execute(params);
	}

}
