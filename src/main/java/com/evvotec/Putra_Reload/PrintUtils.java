/*
 * Builds raw printer byte sequences: a monochrome raster image from a Bitmap, a one-dimensional
 * barcode and a QR code. Every method is static, keeps no state and returns a fresh array meant to
 * be written to the printer as it stands. Multi-byte counts are written low byte first.
 */
package com.evvotec.Putra_Reload;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * ESC/POS commands for the pictures and codes that BluetoothUtils prints.
 */
public class PrintUtils {

    /**
     * GS v 0: the bitmap as a raster bit image, eight pixels a byte, a dark pixel printed.
     */
    public static byte[] decodeBitmap(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // Rounds up to whole bytes: width 384 gives 48, and width 10 gives 2, with the last 6 bits
        // of each row left as white padding.
        int bytesPerRow = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Width in bytes and height in dots each go as a low byte then a high byte, so height 300
        // is sent as 44, 1.
        out.write(new byte[]{0x1d, 0x76, 0x30, 0x00,
                (byte) bytesPerRow, (byte) (bytesPerRow >> 8), (byte) height, (byte) (height >> 8)}, 0, 8);
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < bytesPerRow; b++) {
                int bits = 0;
                for (int i = 0; i < 8; i++) {
                    int x = b * 8 + i;
                    if (x < width && isDark(bmp.getPixel(x, y))) {
                        // The leftmost pixel of a group goes in the top bit (i=0 sets 0x80, i=7
                        // sets 0x01); bits past the bitmap's width stay 0.
                        bits |= 0x80 >> i;
                    }
                }
                out.write(bits);
            }
        }
        return out.toByteArray();
    }

    private static boolean isDark(int pixel) {
        // A weighted channel sum on a 0 to 255 scale, with per-mille weights adding up to 1000:
        // pure red gives 76 and counts as dark, while pure yellow gives 225 and does not.
        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        // Pixels at most half opaque count as light whatever their colour, so transparent areas
        // print blank.
        return Color.alpha(pixel) > 127 && luminance < 128;
    }

    /**
     * GS w, h, f, H set the module width, height, HRI font and HRI position; GS k prints the
     * content in the given barcode system.
     */
    public static byte[] getCodeBarCommand(String content, int barcodeSystem, int moduleWidth, int height,
                                           int hriFont, int hriPosition) {
        // getBytes uses the platform's default charset.
        byte[] data = content.getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The content follows a one-byte length right after the barcode system.
        out.write(new byte[]{0x1d, 0x77, (byte) moduleWidth, 0x1d, 0x68, (byte) height,
                0x1d, 0x66, (byte) hriFont, 0x1d, 0x48, (byte) hriPosition,
                0x1d, 0x6b, (byte) barcodeSystem, (byte) data.length}, 0, 16);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /**
     * GS ( k: a QR code of the content in the given model, error-correction level (0 to 3 for
     * L, M, Q, H) and module size, stored and then printed.
     */
    public static byte[] getBarCommand(String content, int model, int errorCorrection, int moduleSize) {
        byte[] data = content.getBytes();
        // The stored-data length also counts the three bytes 49, 80, 48 that come before the
        // content, so "ABC" gives 6, sent as 6, 0.
        int length = data.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Model and level are sent as ASCII digits through 48 +, so model 2 becomes 50 and level 1
        // (M) becomes 49.
        out.write(new byte[]{0x1d, 0x28, 0x6b, 4, 0, 49, 65, (byte) (48 + model), 0,
                0x1d, 0x28, 0x6b, 3, 0, 49, 67, (byte) moduleSize,
                0x1d, 0x28, 0x6b, 3, 0, 49, 69, (byte) (48 + errorCorrection),
                0x1d, 0x28, 0x6b, (byte) length, (byte) (length >> 8), 49, 80, 48}, 0, 33);
        out.write(data, 0, data.length);
        // The print command comes after storing; without it the code would only be stored.
        out.write(new byte[]{0x1d, 0x28, 0x6b, 3, 0, 49, 81, 48}, 0, 8);
        return out.toByteArray();
    }
}
