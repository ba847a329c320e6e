/*
 * Lists the QR codes of one album collection and exports the selected ones as files. onCreate
 * reads the collection id and name from the intent, shows any list cached in TinyDB under
 * "qrCodes" plus the id at once, then loadCodes fetches fresh rows and refreshes both the cache
 * and the list. The selection lives in two parallel structures, the id list selectedItems and the
 * row array selectedCodesArray, changed by select-all and by tapping a row title. Printing asks
 * for a format and requests storage permissions through Dexter. A background job then renders each
 * selected code with ZXing and writes a PNG or PDF under the Downloads folder. The generate menu
 * item opens a dialog and reloads the list when it is dismissed.
 */
package com.brabenia.streampat;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.WriterException;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;

import com.arasthel.asyncjob.AsyncJob;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.dialogs.CreateQrCodeDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlbumCodesActivity extends AppCompatActivity implements View.OnClickListener {
    JsonParser parser = new JsonParser();
    RecyclerView codesRcv;
    private TextView no_items_to_display_albums_tv;
    private SpinKitView spin_kit;
    private TinyDB tinyDB;
    /**
     * Holds the last array returned by the server. It stays null until loadCodes succeeds, because
     * the cached copy shown in onCreate is not assigned here, so select-all does nothing before
     * the first successful load.
     */
    private JsonArray codesArray;
    private String collectionId, collectionName;
    private TextView select_all_tv;
    private Button print_all_tv;
    /**
     * albumQRCodeId strings used for membership checks; each entry must match a row in
     * selectedCodesArray so that the checks shown agree with what printCodes writes.
     */
    private ArrayList<String> selectedItems = new ArrayList<>();
    /**
     * The rows that printCodes iterates; it is kept in step with selectedItems by every add and
     * remove.
     */
    private JsonArray selectedCodesArray = new JsonArray();

    /**
     * The ? placeholder is bound to collectionId, passed as the trailing argument. On error 0 the
     * array becomes codesArray, is cached per collection and replaces the adapter; on error 1 the
     * list is hidden and the empty text is shown.
     */
    private void loadCodes(){
        DatabaseRequests.query(this,
                "SELECT * FROM AlbumQRCodes WHERE collectionId = ? ORDER BY albumQRCodeId  DESC",
                new ResultCallback() {
                    @Override
                    public void onResult(String data, int code) {
                        spin_kit.setVisibility(View.GONE);
                        JsonObject jsonObject = parser.parse(data).getAsJsonObject();
                        int error = jsonObject.get("error").getAsInt();
                        // no error
                        if (error == 0) {
                            codesRcv.setVisibility(View.VISIBLE);
                            no_items_to_display_albums_tv.setVisibility(View.GONE);
                            codesArray = jsonObject.getAsJsonArray("object");
                            tinyDB.putString("qrCodes"+collectionId, codesArray.toString());
                            showCodes(codesArray);
                        }// no codes found in database
                        else if (error == 1){
                            codesRcv.setVisibility(View.GONE);
                            no_items_to_display_albums_tv.setVisibility(View.VISIBLE);
                        }
                    }
                }, collectionId);
    }

    /**
     * mode is the index picked in the "Print As" dialog: 0 writes PNG files and 1 writes PDFs; any
     * other index renders bitmaps but writes nothing. The button stays unclickable until the
     * background job finishes or permission is refused.
     */
    private void printCodes(int mode){
        print_all_tv.setClickable(false);

        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    // Only when both storage permissions are granted does the export run;
                    // otherwise the button is re-enabled straight away with no message.
                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            AppUtils.showLongToast(AlbumCodesActivity.this, "downloading QR codes. check your 'Download' folder");
                            // The encoding and file writes run off the main thread so that many
                            // codes can be written without blocking the UI.
                            AsyncJob.doInBackground(()->{
                                for (int i = 0; i < selectedCodesArray.size(); i++){
                                    JsonObject currentObject = selectedCodesArray.get(i).getAsJsonObject();
                                    final String input = AppUtils.getJsonString("generatedCode", currentObject);
                                    // The code is requested at 512 by 512 pixels. The bitmap size
                                    // is then read back from the matrix rather than assumed, since
                                    // the encoder decides the final dimensions.
                                    final int WIDTH=512;

                                    com.google.zxing.qrcode.QRCodeWriter codeWriter = new com.google.zxing.qrcode.QRCodeWriter();
                                    try {
                                        com.google.zxing.common.BitMatrix bitMatrix = codeWriter.encode(input, com.google.zxing.BarcodeFormat.QR_CODE,WIDTH,WIDTH);
                                        int w = bitMatrix.getWidth();
                                        int h = bitMatrix.getHeight();
                                        Bitmap bitmap =
                                                Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                                        // Each module is copied pixel by pixel, which is 262,144
                                        // setPixel calls for a 512 by 512 matrix; true bits become
                                        // black and false bits white.
                                        for (int x = 0; x < w; x++) {
                                            for (int y = 0; y < h; y++) {
                                                bitmap.setPixel(x, y, bitMatrix.get(x,y) ? Color.BLACK : Color.WHITE);
                                            }
                                        }

                                        // Files go to Downloads/<app name>/QR_Codes_<collection
                                        // name>, so every collection gets its own folder.
                                        String currentPath = android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + getString(R.string.app_name) + "/QR_Codes_"+collectionName;
                                        switch (mode)
                                        {
                                            case 0: // print as png
                                                // mkdirs is called for every code; when the folder
                                                // already exists it just returns false and nothing
                                                // changes.
                                                new File(currentPath).mkdirs();
                                                // Files are named after itemNumber, so two selected
                                                // codes with the same item number write to the same
                                                // file and the later one replaces the earlier.
                                                String picName = currentPath + "/"+AppUtils.getJsonString("itemNumber", currentObject)+".png";
                                                // try-with-resources closes the stream even when
                                                // compress or the write fails.
                                                try (FileOutputStream out = new FileOutputStream(picName)) {
                                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                                    // PNG is a lossless format, the compression factor (100) is ignored
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }

                                                break;

                                            case 1: // Save as pdf
                                                savePdf(currentObject, bitmap, currentPath);

                                                break;
                                        }




                                    } catch (WriterException e) {
                                        e.printStackTrace();
                                    }

                                }

                                // Toasts and view changes must run on the main thread. This runs
                                // once after the loop, so the "saved" message appears even if some
                                // codes were skipped.
                                AsyncJob.doOnMainThread(()->{
                                    AppUtils.showLongToast(AlbumCodesActivity.this,"saved QR codes. check your 'Download' folder");
                                    print_all_tv.setClickable(true);
                                });
                            });



                        } else {
                            print_all_tv.setClickable(true);
                        }
                    }

                    // Continuing the token makes Dexter show the system permission dialog again
                    // without a custom explanation.
                    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        permissionToken.continuePermissionRequest();

                    }
                }).check();

    }

    /**
     * Writes one single-page PDF per code: a centred caption with the collection name and item
     * number, followed by the QR image.
     */
    private void savePdf(JsonObject currentObject, Bitmap bitmap, String currentPath) {

        try {

            Document document = new Document();
            File directory = new File(currentPath);
            if(!directory.exists()){
                directory.mkdirs();
            }

            // The leading slash in the child name is resolved as a file inside directory, giving
            // <itemNumber>.pdf there.
            File file = new File(directory, "/"+ AppUtils.getJsonString("itemNumber", currentObject)+".pdf");
            // The writer must be attached to the document before open, otherwise content added
            // later is not written to the file.
            PdfWriter.getInstance(document, new FileOutputStream(file));
            document.open();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The bitmap is turned into JPEG bytes at quality 100 because iText's
            // Image.getInstance takes encoded image bytes rather than an Android Bitmap.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            Image img = Image.getInstance(stream.toByteArray());
            img.setAlignment(Image.MIDDLE);
            String fullText = collectionName+" qr code number: "+ AppUtils.getJsonString("itemNumber", currentObject);
            Font courier = FontFactory.getFont("Courier", 26.7f);
            // The 10-point leading is the line spacing of the caption text.
            Phrase phrase = new Phrase(10.0f, fullText, courier);

            Paragraph paragraph = new Paragraph(phrase);
            Font font =
                    new Font(Font.FontFamily.TIMES_ROMAN, 30.0f, Font.UNDERLINE, BaseColor.BLACK);
            paragraph.setAlignment(Element.ALIGN_CENTER);
            paragraph.setFont(font);
            document.add(paragraph);
            // Content appears in the order it is added, so the caption sits above the image.
            document.add(img);



            // Close the document
            document.close();



        } catch (DocumentException | IOException e) {
            // Document and IO failures are reported with the exception message and are not
            // rethrown.
            AppUtils.showLongToast(this,e.getMessage());
        }
    }

    /**
     * Replaces the adapter with one over the given array and hides the spinner.
     */
    private void showCodes(JsonArray array){
        spin_kit.setVisibility(View.GONE);
        codesRcv.setAdapter(new QrCodesAdapter(this, array));
    }

    /**
     * Handles the two buttons registered in onCreate; row taps are handled by the view holder.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            // Adds every loaded code that is not already selected, checked by albumQRCodeId, so
            // repeated taps add no duplicates. It only adds and never clears the selection.
            case R.id.select_all_tv:
                if (codesArray != null) {
                    for (int i = 0; i < codesArray.size(); i++) {
                        JsonObject currentObject = codesArray.get(i).getAsJsonObject();
                        String codeId = currentObject.get("albumQRCodeId").getAsString();
                        // skip codes that are already selected
                        if (!selectedItems.contains(codeId)) {
                            selectedItems.add(codeId);
                            selectedCodesArray.add(currentObject);
                        }
                    }

                    // A full rebind makes every visible row run updateCheckState again and show
                    // its new check colour.
                    if (codesRcv.getAdapter() != null)
                        codesRcv.getAdapter().notifyDataSetChanged();
                }
                break;

            case R.id.print_all_tv:
                // An empty selection stops here with an error dialog instead of opening the format
                // choice.
                if (selectedCodesArray.size() == 0){
                    AppUtils.showErrorDialog("Select qr codes to be downloaded first", "If you do not have any qr codes, generate them first by clicking the generate button",this);
                }else{
                    // The position tapped in R.array.print_as becomes the printCodes mode, so the
                    // order of that array must match 0 for PNG and 1 for PDF.
                    String[] array = getResources().getStringArray(R.array.print_as);
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
                    mBuilder.setTitle("Print As");
                    mBuilder.setItems(array, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            printCodes(i);
                        }
                    });
                    mBuilder.show();
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the album_qr_codes_menu items visible.
        getMenuInflater().inflate(R.menu.album_qr_codes_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {


            // The dialog is bound to this collection. Dismissing it shows the spinner again and
            // reloads, so newly generated codes appear.
            case R.id.action_generate_qr:
                    CreateQrCodeDialog dialog = new CreateQrCodeDialog(this, collectionId);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setOnDismissListener(dialog1 -> {
                        spin_kit.setVisibility(View.VISIBLE);
                        loadCodes();
                    });
                    dialog.show();

                break;

            case android.R.id.home:
                // When opened with the "fromUpload" extra, home starts MainActivity on a cleared
                // task instead of returning to the previous screen.
                if (getIntent().getBooleanExtra("fromUpload", false)) {
                    AppUtils.startActivityClearTask(this, MainActivity.class);
                    break;
                }else{
                    finish();
                    break;
                }

        }
        // Both branches above fall through to here, so super's result is what gets returned.
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_codes);

        // Both extras are read before any query or cache lookup, since loadCodes and the cache key
        // depend on collectionId.
        collectionName = getIntent().getStringExtra("collectionName");
        collectionId = getIntent().getStringExtra("collectionId");
        setSupportActionBar(findViewById(R.id.app_bar));
        getSupportActionBar().setTitle(collectionName);

        spin_kit = findViewById(R.id.spin_kit);
        codesRcv = findViewById(R.id.codes_rcv);
        print_all_tv = findViewById(R.id.print_all_tv);
        no_items_to_display_albums_tv = findViewById(R.id.no_items_to_display_albums_tv);
        select_all_tv = findViewById(R.id.select_all_tv);
        codesRcv.setLayoutManager(new LinearLayoutManager(this));

        select_all_tv.setOnClickListener(this);
        print_all_tv.setOnClickListener(this);
        tinyDB = new TinyDB(this);

        // A non-empty cached string is shown at once with the spinner hidden; loadCodes still runs
        // next and replaces it with server data.
        final String local_qr_code = tinyDB.getString("qrCodes"+collectionId);
        if (!local_qr_code.isEmpty()) {
            spin_kit.setVisibility(View.GONE);
            JsonArray jsonArray = parser.parse(local_qr_code).getAsJsonArray();
            codesRcv.setAdapter(new QrCodesAdapter(this, jsonArray));
        }

        loadCodes();



    }

    /**
     * This is an inner, non-static class, so holders read and change the activity's selection
     * fields directly.
     */
    public class QrCodesAdapter extends RecyclerView.Adapter {
        JsonArray items;
        Context context;

        public QrCodesAdapter(Context context, JsonArray items) {
            this.items = items;
            this.context = context;

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((QrCodeViewHolder) holder).bind(position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_qr_codes, parent, false);
            return new QrCodeViewHolder(view);
        }

        /**
         * Only qr_tv and title_tv get this listener, so taps elsewhere on the row do nothing.
         */
        private class QrCodeViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            private int position;
            private TextView order_status_tv, title_tv, price_tv, product_no_tv, qr_tv;
            private JsonObject jsonObject;
            private LinearLayout chat_item_layout, parent_layout;
            private ImageView check_iv, verified_iv;
            private RecyclerView time_table_rcv;
            private TextView plate_and_spoon_tv, why_cancelled_tv;
            private Button confirm_order_btn, feedback_btn;
            private RelativeLayout day_layout;
            private int orderId;
            private String chatType, imageUrl;
            private org.json.JSONObject orderJO;

            public QrCodeViewHolder(View view) {
                super(view);

                title_tv = view.findViewById(R.id.title_tv);
                chat_item_layout = view.findViewById(R.id.chat_item_layout);

                // title_tv is looked up a second time with the same id, which returns the same
                // view.
                title_tv = view.findViewById(R.id.title_tv);
                check_iv = view.findViewById(R.id.check_iv);
                qr_tv = view.findViewById(R.id.qr_tv);
                product_no_tv = view.findViewById(R.id.product_no_tv);
                verified_iv = view.findViewById(R.id.verified_iv);
                parent_layout = view.findViewById(R.id.parent_layout);


                qr_tv.setOnClickListener(this);
                title_tv.setOnClickListener(this);
            }

            /**
             * Sets the code text, the item number, the scanned indicator and the check state for
             * the row at this position.
             */
            public void bind(int position) {
                jsonObject = items.get(position).getAsJsonObject();
                title_tv.setText(AppUtils.getJsonString("generatedCode", jsonObject));
                product_no_tv.setText("item no: "+AppUtils.getJsonString("itemNumber", jsonObject));

               // codeScanned 0 tints the verified icon grey; any other value tints it green.
               if (jsonObject.get("codeScanned").getAsInt() == 0){
                   verified_iv.setColorFilter(context.getResources().getColor(R.color.grey));
               }else{
                   verified_iv.setColorFilter(context.getResources().getColor(R.color.md_green_500));
               }

               updateCheckState();
            }

            /**
             * Membership is decided by albumQRCodeId, so the check survives a reload that brings
             * new JSON objects for the same ids.
             */
            private void updateCheckState(){
                // add / remove check
                if (selectedItems.contains(AppUtils.getJsonString("albumQRCodeId", jsonObject))) {
                    check_iv.setColorFilter(getResources().getColor(R.color.colorPrimary));
                } else {
                    check_iv.setColorFilter(getResources().getColor(R.color.white));
                }
            }

            @Override
            public void onClick(View view) {

                switch (view.getId())
                {
                    // Opens ViewQRCodeActivity and passes the code text as the "generatedCode"
                    // extra.
                    case R.id.qr_tv:
                        Intent intent = new Intent(context, ViewQRCodeActivity.class);
                        intent.putExtra("generatedCode", AppUtils.getJsonString("generatedCode", jsonObject));
                        context.startActivity(intent);
                            break;

                    // Toggles this row in both selection structures together. JsonArray.remove
                    // matches by equals, and Gson's JsonObject.equals compares members, so the
                    // stored row is found even when it is a different object with the same
                    // content.
                    case R.id.title_tv:
                        if (selectedItems.contains(AppUtils.getJsonString("albumQRCodeId", jsonObject))) {
                            selectedItems.remove(AppUtils.getJsonString("albumQRCodeId", jsonObject));
                            selectedCodesArray.remove(jsonObject);
                        } else {
                            selectedItems.add(AppUtils.getJsonString("albumQRCodeId", jsonObject));
                            selectedCodesArray.add(jsonObject);
                        }
                        // Only this row's check is refreshed; other rows keep their state.
                        updateCheckState();
                        break;


                }
            }
        }

    }
}
