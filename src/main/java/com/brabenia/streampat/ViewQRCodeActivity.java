/*
 * Shows the string passed in the "generatedCode" intent extra as text and as a 512×512 QR image,
 * and prints that image on request. onCreate encodes the string with ZXing and paints each matrix
 * cell black or white into a bitmap. The print button renders the image view back into a bitmap
 * through createBitmapFromView and hands it to PrintHelper. When the print job finishes, a
 * "Completed" toast is shown and the activity closes.
 */
package com.brabenia.streampat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.print.PrintHelper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.brabenia.streampat.helpers.AppUtils;

public class ViewQRCodeActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView code_tv;
    Button printButton;
    ImageView qrImageView;
    String qrCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_qrcode);

        code_tv = findViewById(R.id.code_tv);
        printButton = findViewById(R.id.print_btn);
        qrImageView = findViewById(R.id.img_result_qr);
        printButton.setOnClickListener(this);

        qrCode = getIntent().getStringExtra("generatedCode");

        code_tv.setText(qrCode);

        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        try {
            int width = 512;
            int height = 512;

            // If encoding throws WriterException, the catch below only logs it and the image view
            // stays empty.
            BitMatrix bitMatrix = qrCodeWriter.encode(qrCode, BarcodeFormat.QR_CODE, width, height);

            int bitMatrixWidth = bitMatrix.getWidth();

            int bitMatrixHeight = bitMatrix.getHeight();

            // RGB_565 is enough because only pure black and white pixels are written.
            Bitmap qrCodeBitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight,
                    Bitmap.Config.RGB_565);

            // One setPixel call per cell: 512×512 = 262,144 calls on the main thread.
            for (int x = 0; x < bitMatrixWidth; x++) {
                for (int y = 0; y < bitMatrixHeight; y++) {
                    qrCodeBitmap.setPixel(x, y, bitMatrix.get(x, y)?Color.BLACK:Color.WHITE);
                }
            }

            ((ImageView) findViewById(R.id.img_result_qr)).setImageBitmap(qrCodeBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    private void printQrBitmap(Bitmap bitmap) {
        PrintHelper printHelper = new PrintHelper(this);
        printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        // The job name joins the app name, "product_qr" and the code with no separators; the
        // lambda runs after printing finishes and closes the screen.
        printHelper.printBitmap(getString(R.string.app_name) + "product_qr" + qrCode, bitmap,
                () -> {
                    AppUtils.showLongToast(this, "Completed");
                    finish();
                });
    }

    public static Bitmap createBitmapFromView(View view) {
        // A height of 0 or less covers MATCH_PARENT and WRAP_CONTENT, so the view is measured and
        // laid out at its measured size before drawing.
        if (view.getLayoutParams().height <= 0) {
            view.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                    view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(canvas);
            return returnedBitmap;

        } else {
            // A fixed size from the layout params is used directly as the bitmap size, and the
            // view is drawn at its current bounds.
            Bitmap returnedBitmap = Bitmap.createBitmap(view.getLayoutParams().width,
                    view.getLayoutParams().height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            view.layout(view.getLeft(), view.getTop(), view.getRight(),
                    view.getBottom());
            view.draw(canvas);
            return returnedBitmap;
        }

    }

    @Override
    public void onClick(View v) {
        // Only the print button is handled; clicks from other views fall through.
        switch (v.getId()) {
            case R.id.print_btn:
                printQrBitmap(createBitmapFromView(qrImageView));
                break;
        }
    }
}
