package net.mivorio.dev24266.app223441;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL over HTTP into a file for FileDownloader. */
final class Fetcher {

  interface Listener {
    /** The number of bytes between two onProgress calls. */
    int getChunkSize();

    /** Told the bytes written so far, after each chunk and at the end; true aborts the download. */
    boolean onProgress(long bytesWritten);

    /** Told the content length, or -1 when the server gives none, before the first chunk. */
    void setTotalBytes(long length);
  }

  /**
   * A response other than 2xx, or one whose MIME type is among unacceptableMimeTypes, throws an
   * IOException with the reason. A download that fails or is aborted leaves no file behind.
   */
  static void fetch(String url, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
      Listener listener) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      if (acceptHeader != null) {
        connection.setRequestProperty("Accept", acceptHeader);
      }
      int code = connection.getResponseCode();
      if (code / 100 != 2) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
      }
      String contentType = connection.getContentType();
      String mimeType = contentType != null ? contentType.split(";")[0].trim() : null;
      if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
        throw new IOException("Refused content type " + mimeType + ": " + url);
      }
      listener.setTotalBytes(connection.getContentLength());
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(toFile);
      boolean complete = false;
      try {
        byte[] buffer = new byte[8192];
        long written = 0;
        long nextReport = listener.getChunkSize();
        boolean aborted = false;
        int read;
        do {
          read = in.read(buffer);
          if (read > 0) {
            out.write(buffer, 0, read);
            written += read;
          }
          if (read < 0 || written >= nextReport) {
            nextReport = written + listener.getChunkSize();
            aborted = listener.onProgress(written);
          }
        } while (read >= 0 && !aborted);
        complete = !aborted;
      } finally {
        in.close();
        out.close();
        if (!complete) {
          toFile.delete();
        }
      }
    } finally {
      connection.disconnect();
    }
  }
}
