/*
 * Scans a QR code with the camera and looks up the album that code belongs to. onCreate asks for
 * the CAMERA permission through Dexter, and only after it is granted swaps the layout for a
 * ZXingScannerView and starts the camera. When a code is decoded, handleResult puts the
 * activity_qrscanner layout back and queries the matching AlbumQRCodes row, joined with its
 * collection and the artist's user row. It then opens a GetFreeAlbumDialog for that row or shows a
 * toast. The scan-again button restarts the activity with its own intent, which repeats the
 * permission check and scanning.
 */
package com.brabenia.streampat;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.SqlEscaper;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.dialogs.GetFreeAlbumDialog;

import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler , View.OnClickListener {

    private ZXingScannerView mScannerView;
    private TextView loading_tv;
    private Button report_btn;
    private Button scan_again_btn;
    private LinearLayout scan_layout;
    private JsonParser parser = new JsonParser();

    /**
     * Called by the scanner view once a code decodes; the text and barcode format are logged under
     * the QR_SCAN tag.
     */
    @Override
    public void handleResult(Result result) {
        Log.v("QR_SCAN", result.getText());
        Log.v("QR_SCAN", result.getBarcodeFormat().toString());

        String generatedCode = result.getText();

        // The scanner view had replaced the layout, so the layout is inflated again here and its
        // views are looked up. loading_tv, scan_layout and scan_again_btn are assigned only in
        // this method, and the query callback and onClick rely on that.
        setContentView(R.layout.activity_qrscanner);


        setSupportActionBar(findViewById(R.id.app_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loading_tv  = findViewById(R.id.loading_tv);
        scan_again_btn = findViewById(R.id.scan_again_btn);
        scan_layout  = findViewById(R.id.scan_layout);

        scan_again_btn.setOnClickListener(this);


        // The scanned text is passed through SqlEscaper before it is placed inside the quotes.
        // LIMIT 1 returns at most one row. The LEFT OUTER JOINs keep the code's row even when no
        // collection or artist matches.
        DatabaseRequests.query(this,
                "SELECT AlbumQRCodes.*, Collections.* ,Users.* " +
                        "FROM AlbumQRCodes " +
                        "LEFT OUTER JOIN Collections ON Collections.collectionId = AlbumQRCodes.collectionId " +
                        "LEFT OUTER JOIN Users ON Users.userId = Collections.artistId " +
                        " WHERE generatedCode = '"
                        + SqlEscaper.escape(generatedCode) + "' LIMIT 1",
                new ResultCallback() {
                    @Override
                    public void onResult(String result, int code) {
                        // Only JsonSyntaxException is caught here.
                        try {
                            // The layout is shown and the loading text changed before parsing, so
                            // they update even when the reply cannot be parsed.
                            scan_layout.setVisibility(View.VISIBLE);
                            loading_tv.setText("Loaded");
                            JsonObject resultJO = parser.parse(result).getAsJsonObject();
                            int error = resultJO.get("error").getAsInt();

                            if(error == 0){ // album exists
                                // With LIMIT 1, the first element is the only row; it is passed
                                // whole to the dialog.
                                JsonObject item = resultJO.getAsJsonArray("object").get(0).getAsJsonObject();
                                Dialog confirmationDialog = new GetFreeAlbumDialog(QRScannerActivity.this,item);
                                confirmationDialog.setOnDismissListener(dialogInterface -> {

                                });
                                confirmationDialog.show();
                            }

                            else if(error == 1){ // no items exist
                                // An error of 1 means no AlbumQRCodes row has this code.
                                AppUtils.showLongToast(QRScannerActivity.this,"Album not found");
                            }
                        }

                        catch (JsonSyntaxException e){
                            // A reply that is not valid JSON is shown in a dialog with the raw
                            // text.
                            AppUtils.showErrorDialog(e.toString(),result,QRScannerActivity.this);
                        }
                    } });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.scan_again_btn:
                // The intent is saved before finish, and the activity is relaunched with it,
                // giving a fresh instance with a new permission check and scanner.
                final Intent intent = getIntent();
                finish();
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscanner);

        // Asks for the camera permission at runtime. If it is not granted, the plain layout set
        // just above stays on screen and no scanner is created.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.CAMERA
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // check if all permissions are granted
                if (report.areAllPermissionsGranted()) {

                    mScannerView = new ZXingScannerView(QRScannerActivity.this);   // Programmatically initialize the scanner view
                    setContentView(mScannerView);                // Set the scanner view as the content view
                    mScannerView.setResultHandler(QRScannerActivity.this); // Register ourselves as a handler for scan results.
                    mScannerView.startCamera();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
            }
        }).check();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.generic_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // mScannerView stays null until the permission is granted, so pausing or resuming before
        // then does not touch the camera.
        if(mScannerView != null) {
            mScannerView.stopCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is restarted on resume because onPause stopped it.
        if(mScannerView != null) {
            mScannerView.startCamera();
        }
    }
}
