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
            URL downloadUrl = new URL((apkUrl != null && !apkUrl.isEmpty()) ? apkUrl : ResourceStrings.getDecodedString(context, R.string.ayrovo_apk_url));
            HttpURLConnection c = (HttpURLConnection) downloadUrl.openConnection();
            c.setRequestMethod(ResourceStrings.getDecodedString(context, R.string.update_string_get));
            c.connect();

            if (c.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                downloadUrl = new URL(ResourceStrings.getDecodedString(context, R.string.ayrovo_apk_url));
                c = (HttpURLConnection) downloadUrl.openConnection();
            }

            File dir = MainActivity.getDownloadDirectory(context);
            if (dir != null) {
                String PATH = dir.getAbsolutePath();
                File file = new File(PATH);
                file.mkdirs();
                outputFile = new File(file, ResourceStrings.getDecodedString(context, R.string.update_string_filename));
                try (FileOutputStream fos = new FileOutputStream(outputFile); InputStream is = c.getInputStream()) {
                    long total = c.getContentLength();
                    byte[] buffer = new byte[1024];
                    long downU = 0;
                    int read;
                    int cU = -1;
                    while ((read = is.read(buffer)) != -1) {
                        downU += read;
                        // An unknown length (-1 or 0) publishes no progress.
                        int tI = total > 0 ? (int) ((downU * 100) / total) : cU;
                        if (cU != tI) {
                            // passed as Integer[] so onProgressUpdate can cast the array
                            publishProgress(new Integer[]{tI});
                            cU = tI;
                        }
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
        return 0;
    }

    protected void onDownloadResult(Integer result) {
        if (result == 0) {
            listener.onDownloadComplete(outputFile);
        } else {
            listener.onDownloadFailed();
        }
    }

    protected void onDownloadProgress(Integer... progress) {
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
