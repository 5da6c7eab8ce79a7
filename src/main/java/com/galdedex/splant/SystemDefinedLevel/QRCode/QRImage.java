/*
 * Holds the target ImageView and a fixed pixel size. Each call encodes the text with ZXing's
 * QRCodeWriter and expands the BitMatrix into an ARGB pixel array. The resulting bitmap is set on
 * the view and also returned.
 */
package com.galdedex.splant.SystemDefinedLevel.QRCode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws a QR code into an ImageView.
 */
public class QRImage {

    private ImageView imageView;
    private int width;
    private int height;

    public QRImage(ImageView imageView, int width, int height) {
        this.imageView = imageView;
        this.width = width;
        this.height = height;
    }

    /**
     * Encodes content (UTF-8) as a black-on-white QR code of width x height pixels and shows it in
     * the ImageView.
     *
     * @return the QR code image, null if content cannot be encoded.
     */
    public Bitmap createQRImage(String content, Context context) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            // QRCodeWriter throws IllegalArgumentException for empty content or a negative size,
            // and WriterException when the content does not fit a QR code.
            return null;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major order: with width 200 the module at x 3, y 1 lands at index 203.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        imageView.setImageBitmap(bitmap);
        return bitmap;
    }
}
