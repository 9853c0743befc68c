/*
 * Downloads a URL into a local file in the background while a progress dialog shows the share
 * received. The constructor registers the task as an observer of a FileDownloader; update adds up
 * the byte count passed with each notification and turns it into a percentage of the expected
 * size. doAsync first publishes progress 0, which opens a horizontal dialog, then downloads and
 * returns the file. onPostExecute dismisses the dialog before the callback runs.
 */
package dorberix.verbtexpro.backend.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.common.exception.ConnectException;
import dorberix.verbtexpro.synctask.FileDownloader;

public class DownloadFileTask extends BaseAsyncTask<Void, File> implements
		Observer {

	private final String TAG = "DownloadFileTask";
	private WeakReference<Context> contextWeak;
	private FileDownloader fileDownloader;
	private String downloadUrl;
	private ProgressDialog dialog = null;
	private File localFile;
	/**
	 * Running total of the bytes reported by downloader notifications.
	 */
	private int downloadedBytes = 0;
	private long overallFileSize = 0;

	public DownloadFileTask(final Context context, final String downloadUrl,
			final File localFile, final long overallFileSize) {
		this.contextWeak = new WeakReference<Context>(context);
		this.downloadUrl = downloadUrl;
		this.localFile = localFile;

		fileDownloader = new FileDownloader(context);
		fileDownloader.addObserver(this);

		this.overallFileSize = overallFileSize;
	}

	@Override
	protected Result<File> doAsync(Void[] params) throws ConnectException {
		publishProgress(0);
		fileDownloader.download(downloadUrl, localFile);
		return new Result<File>(localFile);
	}

	@Override
	protected void onPostExecute(Result<File> result) {
		if (dialog != null) {
			try {
				dialog.dismiss();
				dialog = null;
			} catch (Exception e) {
				Log.e(TAG, "Could not close dialog", e);
			}
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

		int status = progress[0];

		if (dialog != null) {
			dialog.dismiss();
		}

		Context context = contextWeak.get();
		// The context is held weakly; once it is gone, no dialog is shown.
		if (context == null) {
			return;
		}

		dialog = new ProgressDialog(context);
		dialog.setCancelable(false);

		if (status == 0) {
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage(context
					.getString(R.string.downloadPdfPleaseWait));
		}

		dialog.show();

	}

	@Override
	public void update(Observable observable, Object data) {
		downloadedBytes += Integer.parseInt(data.toString());

		// A size of zero or less skips progress, which avoids dividing by zero.
		if (overallFileSize > 0) {
			if (dialog != null) {
				// Example: 512 of 2048 bytes gives 0.25 * 100 = 25 percent; the double cast avoids
				// integer division, which would give 0.
				int progress = (int) ((double) downloadedBytes / overallFileSize * 100);
				dialog.setProgress(progress);
			} else {
				Log.w(TAG,
						"Something is wrong here. No dialog present.");
			}
		}

	}

}
