/*
 * Receives the OkHttp download on a background thread, streams the body into the destination file
 * and posts every screen change to the UI thread through runOnUiThread. It writes into
 * DownloadNewActivity's progress views and progressDialog, so the dialog must exist before the
 * call is enqueued. A finished download shows 100%, waits one second and hands the file to
 * launchInstaller. Any failure shows a message and closes the dialog two seconds later.
 */
package com.velbeto.extremetour.Activity;

import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ApkDownloadCallback implements Callback {
    public final DownloadNewActivity activity;
    public final String destinationPath;

    public ApkDownloadCallback(DownloadNewActivity activity, String destinationPath) {
        this.activity = activity;
        this.destinationPath = destinationPath;
    }
    @Override
    public void onFailure(Call call, IOException e) {
        activity.runOnUiThread(this::handleNetworkFailure);
    }
    public final void handleNetworkFailure() {
        activity.statusText.setText("Download failed!");
        // The Handler binds to the UI thread's looper, because runOnUiThread runs this method
        // there; the two-second delay keeps the failure text readable before the dialog closes.
        new Handler().postDelayed(this::dismissProgressDialog, 2000);
    }
    public final void dismissProgressDialog() {
        activity.progressDialog.dismiss();
    }
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {
            // Both streams are closed by try-with-resources; a read or write error midway goes to
            // the failure path and leaves the partial file on disk.
            try (InputStream inputStream = response.body().byteStream();
                 FileOutputStream fileOutputStream = new FileOutputStream(destinationPath)) {

                byte[] buffer = new byte[4096];
                int bytesRead;
                long totalBytesRead = 0;
                long totalBytes = response.body().contentLength();

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    totalBytesRead += bytesRead;
                    fileOutputStream.write(buffer, 0, bytesRead);

                    // An unknown (-1) or zero length shows no progress until the download is done.
                    int progress = totalBytes > 0 ? (int) ((totalBytesRead * 100) / totalBytes) : 0;
                    // Copied into an effectively final local so the lambda can capture it; for
                    // example, 2,097,152 of 8,388,608 bytes gives progress 25.
                    long downloadedBytes = totalBytesRead;
                    activity.runOnUiThread(() -> updateProgress(progress, downloadedBytes, totalBytes));
                }

                fileOutputStream.flush();
            } catch (IOException e) {
                activity.runOnUiThread(this::handleNetworkFailure);
                return;
            }

            activity.runOnUiThread(() -> onDownloadComplete(destinationPath));
        } else {
            response.close();
            activity.runOnUiThread(this::handleHttpFailure);
        }
    }
    public final void updateProgress(int progress, long downloadedBytes, long totalBytes) {
        activity.progressBar.setProgress(progress);
        activity.percentText.setText(progress + "%");

        // Convert bytes to MB
        String downloadedStr = String.format("%.1f", downloadedBytes / 1024.0 / 1024.0);
        String totalStr = String.format("%.1f", totalBytes / 1024.0 / 1024.0);
        // Both sizes use one decimal, so 5,242,880 of 10,485,760 bytes reads "5.0 MB / 10.0 MB".
        activity.sizeText.setText(downloadedStr + " MB / " + totalStr + " MB");

        if (progress < 100) {
            activity.statusText.setText("Downloading...");
        }
    }
    public final void handleHttpFailure() {
        activity.statusText.setText("Download failed!");
        new Handler().postDelayed(this::dismissAfterFailure, 2000);
    }
    public final void dismissAfterFailure() {
        activity.progressDialog.dismiss();
    }
    public final void onDownloadComplete(String destinationPath) {
        activity.statusText.setText("Download completed!");
        activity.progressBar.setProgress(100);
        activity.percentText.setText("100%");
        // The one-second pause keeps the completed state visible before the dialog closes and the
        // installer opens.
        new Handler().postDelayed(() -> installDownloadedApk(destinationPath), 1000);
    }
    public final void installDownloadedApk(String destinationPath) {
        activity.progressDialog.dismiss();
        activity.launchInstaller(destinationPath);
    }
}
