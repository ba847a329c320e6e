// Stand-in for the me.dm7 barcode scanner's ZXingScannerView: no camera; a code handed to scan() while the camera is started goes to the result handler, once, as a decoded QR code.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class ZXingScannerView extends FrameLayout {
    public interface ResultHandler { void handleResult(Result rawResult); }

    private ResultHandler resultHandler;
    private boolean started;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        started = true;
    }

    public void stopCamera() {
        started = false;
    }

    public void scan(String code) {
        if (!started || resultHandler == null) return;
        started = false;
        resultHandler.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
    }
}
