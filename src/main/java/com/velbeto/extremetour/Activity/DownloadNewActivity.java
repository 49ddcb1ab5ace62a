/*
 * Presents an available app update from intent extras, then downloads and installs it on request.
 * Tapping the button first builds a non-cancelable progress dialog. It then enqueues an OkHttp
 * request whose ApkDownloadCallback fills the dialog's views, writes the file and finally calls
 * launchInstaller. The order matters because the callback reads progressBar, percentText,
 * sizeText, statusText and progressDialog, which are set only once the dialog has been built.
 */
package com.velbeto.extremetour.Activity;

import com.velbeto.extremetour.R;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DownloadNewActivity extends AppCompatActivity {
    public Button downloadButton;
    public String link,version,date,changelogs;
    public String apkDownloadUrl;
    public TextView versionText, dateText, changelogText;
    public TextView textViewApkLink;

    @SuppressLint("MissingInflatedId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_download_new);

        downloadButton = findViewById(R.id.download_button);
        link = getIntent().getStringExtra("link");
        changelogs = getIntent().getStringExtra("changelogs");
        version = getIntent().getStringExtra("version");
        date = getIntent().getStringExtra("date");

        dateText = findViewById(R.id.date_text);
        versionText = findViewById(R.id.version_text);
        changelogText = findViewById(R.id.changelog_text);

       textViewApkLink = findViewById(R.id.apk_link_text);

        apkDownloadUrl = link;

        dateText.setText("Updated on: "+ date);
        versionText.setText("New Version: V"+version);
        changelogText.setText(changelogs);

        // The APK is saved under a fixed name in the app-specific external files directory, so
        // each download overwrites the previous file.
        String destinationFilePath = getExternalFilesDir(null) + "/downloaded_app.apk";

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inflateDownloadDialog();
                downloadApk(link, destinationFilePath);
            }
        });

    }
    public final void downloadApk(String url, String outputFile) {
        // A new client is built for each download; enqueue runs the call on OkHttp's own threads,
        // so the UI thread is not blocked.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new ApkDownloadCallback(DownloadNewActivity.this, outputFile));
    }
    public final void launchInstaller(String outputFile) {
        File file = new File(outputFile);
        // FileProvider turns the file into a content URI under the authority packageName.provider,
        // which must match a declared provider covering this directory or getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        // NEW_TASK starts the installer in its own task, and the read grant lets the installer
        // open the content URI.
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(installIntent);
    }
    public ProgressBar progressBar;
    public TextView percentText, sizeText, statusText;
    public AlertDialog progressDialog;
    public final void inflateDownloadDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_download_progress, null);

        progressBar = dialogView.findViewById(R.id.download_progress_bar);
        percentText = dialogView.findViewById(R.id.progress_percent_text);
        sizeText = dialogView.findViewById(R.id.progress_size_text);
        statusText = dialogView.findViewById(R.id.download_status_text);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // Non-cancelable, so Back or a tap outside cannot close the dialog mid-download; only the
        // callback dismisses it.
        builder.setCancelable(false);
        progressDialog = builder.create();
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        }
        progressDialog.show();
    }
}
