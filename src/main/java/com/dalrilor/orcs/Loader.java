/*
 * Runs each HTTP request on its own thread and reports the outcome to the Unity object
 * "singletons" as JSON. createInternalLoader gives each request a rising id and keeps the task in
 * a shared map until it ends. Completion or failure removes the task and sends didComplete or
 * didReceiveError, while destroyInternalLoader removes it early and sets its cancel flag. A
 * successful body is either written to a file, which is replaced only after the whole body has
 * arrived, or read into memory so its size can be reported. The map and the id counter are guarded
 * by locking the map.
 */
package com.dalrilor.orcs;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Loader {
  private static final String kUnityMessageReceiver = "singletons";
  private static int _currentLoaderId = 0;
  /**
   * Live tasks by id; every access synchronizes on this map, including the callbacks that run on
   * download threads.
   */
  private static Map<Integer, DownloadTask> _downloaders   = new LinkedHashMap<Integer, DownloadTask>();
  private static File cacheDir = null;

  public static void onCreate(Context context) {
    cacheDir = context.getCacheDir();
  }

  /**
   * The timeout is given in seconds and becomes milliseconds, e.g. 2.5 gives 2500; the returned id
   * is the one that later appears in the Unity messages.
   */
  public static int createInternalLoader(String url, byte[] POSTFields, String[] headerFields, String[] headerValues, float timeOut, String httpMethod, String saveDir) {
    synchronized (_downloaders) {
      // Ids start at 1 and grow by one per call under the lock, so two callers never get the same
      // id.
      ++_currentLoaderId;

      DownloadTask task = new DownloadTask(url, POSTFields, headerFields, headerValues, saveDir, httpMethod, (int)(1000.0f * timeOut), _currentLoaderId);
      _downloaders.put(_currentLoaderId, task);
      Thread t = new Thread(task);
      t.start();
      return _currentLoaderId;
    }
  }

  /**
   * Returns false for an unknown id, which includes tasks that already finished, since the
   * callbacks remove them.
   */
  public static boolean destroyInternalLoader(int id) {
    synchronized (_downloaders) {
      DownloadTask task = _downloaders.get(id);
      if (task != null) {
        task.cancel(true);
        _downloaders.remove(id);
        return true;
      }
      return false;
    }
  }

  public static class DownloadTask implements Runnable {
    private static final String kSuccess = "200";

    private String _url;
    private byte[] _body;
    private String[] _headerFields;
    private String[] _headerValues;
    private String _saveDir;
    private String _httpMethod;
    private int _timeOut;
    private int _id;
    /**
     * Set by cancel and checked between 4096-byte reads, so a running transfer stops at the next
     * read rather than at once.
     */
    private Boolean _canceled = false;
    public int downloadedSize = 0;

    public DownloadTask(String url, byte[] body, String[] headerFields, String[] headerValues, String saveDir, String httpMethod, int timeOut, int id) {
      _url = url;
      _body = body;
      _headerFields = headerFields;
      _headerValues = headerValues;
      _saveDir = saveDir;
      _httpMethod = httpMethod;
      _timeOut = timeOut;
      _id = id;
    }

    /**
     * The argument is ignored; cancelling only sets the flag.
     */
    public void cancel(boolean mayInterruptIfRunning) {
      _canceled = true;
    }

    public int getId() {
      return _id;
    }

    @Override
    public void run() {
      InputStream is = null;
      HttpURLConnection urlConnection = null;
      try {
        URL url = new URL(_url);
        urlConnection = (HttpURLConnection) url.openConnection();

        urlConnection.setRequestMethod(_httpMethod);
        // Only the connect timeout is set, so the timeout does not bound how long reading the body
        // takes.
        urlConnection.setConnectTimeout(_timeOut);
        // Header names and values are paired by index, so headerValues needs at least as many
        // entries as headerFields.
        for (int i = 0; _headerFields != null && i < _headerFields.length; i++)
          urlConnection.setRequestProperty(_headerFields[i], _headerValues[i]);
        if (_body != null && _body.length > 0) {
          urlConnection.setDoOutput(true);
          urlConnection.getOutputStream().write(_body);
        }
        urlConnection.connect();

        // Any status other than 200 reads the error body (the plain body where there is none, as
        // for 204) and reports it as the failure message.
        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          is = urlConnection.getErrorStream();
          if (is == null) is = urlConnection.getInputStream();
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          byte[] buffer = new byte[4096];
          int bufferLength = 0;
          downloadedSize = 0;
          while ( (bufferLength = is.read(buffer)) > 0 && !_canceled) {
            bos.write(buffer, 0, bufferLength);
          }
          String errorOut = bos.toString();
          bos.close();
          is.close();
          urlConnection.disconnect();

          // A cancelled request ends here without any message to Unity.
          if ( _canceled ) return;

          onPostExecute(errorOut);
          return;
        } else {
          if (_saveDir != null) {
            File inFile = new File(_saveDir);
            // The temp file goes in the target's directory, and the target is replaced only by the
            // rename after a full, uncancelled read.
            File outFile = File.createTempFile("temp", ".tmp", new File(inFile.getParent()));

            FileOutputStream fos = new FileOutputStream(outFile);
            is = urlConnection.getInputStream();

            byte[] buffer = new byte[4096];
            int bufferLength = 0;

            String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
            if ( contentEncoding != null && contentEncoding.compareToIgnoreCase("gzip") == 0 ) {
              GZIPInputStream gzis = new GZIPInputStream(is);
              while ( (bufferLength = gzis.read(buffer)) > 0 && !_canceled) {
                fos.write(buffer, 0, bufferLength);
              }
              // For gzip bodies the reported size is the Content-Length header, the compressed
              // size, or -1 when that header is absent, not the bytes written.
              downloadedSize = urlConnection.getContentLength();
              fos.close();
            } else {
              // Without gzip, downloadedSize counts the bytes actually read.
              downloadedSize = 0;
              while ( (bufferLength = is.read(buffer)) > 0 && !_canceled) {
                fos.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
              }
              fos.close();
            }

            if ( _canceled ) {
              outFile.delete();
              urlConnection.disconnect();
              return;
            }

            outFile.renameTo(inFile);
          } else {
            is = urlConnection.getInputStream();

            byte[] buffer = new byte[4096];
            int bufferLength = 0;

            String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            if ( contentEncoding != null && contentEncoding.compareToIgnoreCase("gzip") == 0 ) {
              GZIPInputStream gzis = new GZIPInputStream(is);
              while ( (bufferLength = gzis.read(buffer)) > 0 && !_canceled) {
                bao.write(buffer, 0, bufferLength);
              }
              downloadedSize = urlConnection.getContentLength();
            } else {
              downloadedSize = 0;
              while ( (bufferLength = is.read(buffer)) > 0 && !_canceled) {
                bao.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
              }
            }

            if ( _canceled ) {
              urlConnection.disconnect();
              return;
            }

            bao.close();
          }

          urlConnection.disconnect();
        }
      } catch (MalformedURLException e) {
        e.printStackTrace();
        // Any I/O failure, including a timeout, is reported with the exception message, even when
        // the request was cancelled meanwhile.
        if ( urlConnection != null ) urlConnection.disconnect();
        onPostExecute(e.getMessage());
        return;
      } catch (IOException e) {
        e.printStackTrace();
        if ( urlConnection != null ) urlConnection.disconnect();
        onPostExecute(e.getMessage());
        return;
      }

      // kSuccess itself is passed here, and onPostExecute recognises it by reference.
      onPostExecute( kSuccess );
    }

    protected void onPostExecute(String result) {
      // Identity comparison: only the kSuccess constant counts as success, so an error body that
      // reads "200" is a different string and is still reported as a failure.
      if (result == kSuccess)
        Loader.onLoaderComplete(this);
      else
        Loader.onLoaderFailed(this, result);
    }
  }

  /**
   * Runs on the download thread while holding the map lock; sends the id, "complete" as the string
   * "true", and downloadedSize.
   */
  public static void onLoaderComplete(DownloadTask successfulTask)
  {
    synchronized (_downloaders) {
      int id = successfulTask.getId();
      _downloaders.remove(id);
      JSONObject jo = new JSONObject();
      try {
        jo.put("id", id);
        jo.put("complete", "true");
        jo.put("size", successfulTask.downloadedSize);
      } catch (JSONException e1) {
        e1.printStackTrace();
      }
      try {
        // UnsatisfiedLinkError is swallowed so a missing native Unity link does not throw out of
        // the download thread.
        UnityPlayer.UnitySendMessage(kUnityMessageReceiver, "didComplete", jo.toString());    // pass callback back then to Unity
      } catch (UnsatisfiedLinkError e) {

      }
    }
  }

  /**
   * Same locking and removal as onLoaderComplete; the message carries the id and the failure text,
   * which is the response body for statuses other than 200 and the exception message for I/O
   * failures.
   */
  public static void onLoaderFailed(DownloadTask failedTask, String failureMessage)
  {
    synchronized (_downloaders)  {
      int id = failedTask.getId();
      _downloaders.remove(id);

      JSONObject jo = new JSONObject();
      try {
        jo.put("id", id);
        jo.put("error", failureMessage);
      } catch (JSONException e1) {
        e1.printStackTrace();
      }

      try {
        UnityPlayer.UnitySendMessage(kUnityMessageReceiver, "didReceiveError", jo.toString());    // pass callback back then to Unity
      } catch (UnsatisfiedLinkError e) {

      }
    }
  }

}
