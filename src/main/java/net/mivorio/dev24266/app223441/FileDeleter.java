package net.mivorio.dev24266.app223441;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread, then tells on the main thread whether it was deleted. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

  public interface FileDeleteResultCallback {
    void onResult(boolean deleted);
  }

  private final FileDeleteResultCallback callback;

  public FileDeleter(FileDeleteResultCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    callback.onResult(deleted);
  }
}
