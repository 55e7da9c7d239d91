package com.telvavan.terpopuler.rafael;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports, on the main thread, whether all went.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteListener {
		void onDeleted(boolean deleted);
	}

	private final DeleteListener listener;

	public DeleteFileTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (listener != null) {
			listener.onDeleted(deleted);
		}
	}
}
