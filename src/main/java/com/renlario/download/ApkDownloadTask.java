/*
 * Downloads an APK over HTTP on an AsyncTask worker thread and reports start, percentage progress
 * and the outcome to a DownloadListener on the UI thread. doInBackground delegates to
 * downloadFile, which returns 0 on success or -1 on failure. onPostExecute passes that code to
 * onDownloadResult, which calls either onDownloadComplete with the saved file or onDownloadFailed.
 * The outputFile field is written during the background step and read after it finishes, so its
 * value is only meaningful once downloadFile has run.
 */
package com.renlario.download;

import android.content.Context;

import com.renlario.mzy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloadTask extends android.os.AsyncTask {

    private Context context;
    private String apkUrl;
    private DownloadListener listener;
    /**
     * Assigned only after a download directory is found, so it stays null when downloadFile
     * returns -1 before that point.
     */
    private File outputFile;

    @Override
    protected Object doInBackground(Object[] params) {
        return downloadFile(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onDownloadResult((Integer) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        onDownloadProgress((Integer[]) values);
    }

    public ApkDownloadTask(Context context, String url, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
        this.apkUrl = url;
    }

    @Override
    protected void onPreExecute() {
        listener.onDownloadStart();
        super.onPreExecute();
    }

    protected Integer downloadFile(Object... params) {
        try {
            // A null or empty apkUrl falls back to the URL held in the ayrovo_apk_url string
            // resource.
            URL downloadUrl = new URL((apkUrl != null && !apkUrl.isEmpty()) ? apkUrl : ResourceStrings.getDecodedString(context, R.string.ayrovo_apk_url));
            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.setRequestMethod(ResourceStrings.getDecodedString(context, R.string.update_string_get));
            connection.connect();

            // On a 404 the resource URL is opened again without setRequestMethod or connect, so
            // that request is made implicitly when getInputStream is called below, using the
            // default method.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                downloadUrl = new URL(ResourceStrings.getDecodedString(context, R.string.ayrovo_apk_url));
                connection = (HttpURLConnection) downloadUrl.openConnection();
            }

            // A null directory ends the download with -1 before any file is created.
            File dir = MainActivity.getDownloadDirectory(context);
            if (dir != null) {
                dir.mkdirs();
                outputFile = new File(dir, ResourceStrings.getDecodedString(context, R.string.update_string_filename));
                try (FileOutputStream fos = new FileOutputStream(outputFile); InputStream is = connection.getInputStream()) {
                    // getContentLength gives -1 when the server sends no length, which the
                    // progress step below treats as unknown.
                    long total = connection.getContentLength();
                    byte[] buffer = new byte[1024];
                    long downloaded = 0;
                    int read;
                    int lastPercent = -1;
                    while ((read = is.read(buffer)) != -1) {
                        downloaded += read;
                        // An unknown length (-1 or 0) publishes no progress.
                        int percent = total > 0 ? (int) ((downloaded * 100) / total) : lastPercent;
                        // Progress is published only when the whole-number percentage changes; for
                        // example, with total 2048 and full 1024-byte reads, the steps are 50 and
                        // then 100, so two updates go out.
                        if (lastPercent != percent) {
                            // passed as Integer[] so onProgressUpdate can cast the array
                            publishProgress(new Integer[]{percent});
                            lastPercent = percent;
                        }
                        // Each chunk is written after its progress is published, so a reported
                        // percentage can run one buffer ahead of the bytes on disk.
                        fos.write(buffer, 0, read);
                    }
                }
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        // 0 is reached only after both streams close without an exception.
        return 0;
    }

    protected void onDownloadResult(Integer result) {
        // Any nonzero code, including -1, goes to onDownloadFailed.
        if (result == 0) {
            listener.onDownloadComplete(outputFile);
        } else {
            listener.onDownloadFailed();
        }
    }

    protected void onDownloadProgress(Integer... progress) {
        // Only the first element is forwarded; downloadFile always publishes a single-element
        // array.
        listener.onProgress(progress[0]);
        super.onProgressUpdate(progress);
    }

    public interface DownloadListener {

        void onDownloadStart();

        void onProgress(int progress);

        void onDownloadComplete(File outputFile);

        void onDownloadFailed();
    }
}
