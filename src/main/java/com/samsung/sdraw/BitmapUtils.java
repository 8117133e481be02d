/*
 * Saves bitmap pixels to a raw file and loads them back. The file holds two big-endian ints, width
 * then height, followed by the pixel bytes row by row. compressPartial copies a bitmap into a heap
 * buffer and hands it to appendPixels. appendPixels either starts the file or adds the rows below
 * the stored ones and raises the stored height, so strips of the same width stack vertically in
 * one file. loadBitmap reads the header and the remaining bytes and passes them to createBitmap,
 * which picks the pixel format from the byte count.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;

import com.google.common.io.Closeables;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

class BitmapUtils {

    // when a bitmap is no longer used, it should check here
    public static void recycleBitmap(Bitmap bitmap) {
        // Skips null and already-recycled bitmaps, so calling this twice on the same bitmap is
        // harmless.
        if (bitmap != null && bitmap.isRecycled() == false) {
            bitmap.recycle();
        }
    }

    public static boolean saveBitmap(Bitmap bitmap, String path) throws OutOfMemoryError {
        // Goes through appendPixels, so saving to a path that already holds data adds rows to it
        // instead of replacing it.
        return compressPartial(bitmap, path);
    }

    public static boolean appendPixels(ByteBuffer buffer, int width, int height, String filePath) {
        boolean result = false;
        RandomAccessFile fp = null;
        if (buffer == null)
            return false;

        // Integer division of the byte count by the pixel count; e.g. a 100x50 buffer of 20000
        // bytes gives 4, and 10000 bytes gives 2.
        int bytesPerPixel = buffer.limit() / width / height;

        try {
            fp = new RandomAccessFile(filePath, "rw");
            // A non-empty file is read as an existing image. Its height at offset 4 is grown, and
            // writing starts after its last row. E.g. stored 100x50 at 4 bytes plus 20 new rows
            // gives height 70, length 8+70*100*4=28008, and a write offset of 8+50*400=20008. The
            // offsets use the width passed in, so it must match the stored width.
            if (fp.length() != 0) {
                // append the rows below the stored image and update the stored height
                fp.seek(4);
                int h0 = fp.readInt();
                int newH = h0 + height;
                fp.seek(4);
                fp.writeInt(newH);
                fp.setLength(8 + newH * width * bytesPerPixel);
                fp.seek(8 + h0 * width * bytesPerPixel);
            } else {
                // New file: header room plus the pixel bytes; width and height go in as 4-byte
                // big-endian ints at offsets 0 and 4.
                fp.setLength(8 + width * height * bytesPerPixel);
                fp.seek(0);
                fp.writeInt(width);
                fp.writeInt(height);
                fp.seek(8);
            }

            buffer.rewind();
            // Writes from the backing array starting at index 0, not from the buffer's position,
            // so the buffer must be array-backed, as ByteBuffer.allocate gives.
            fp.write(buffer.array(), 0, width * height * bytesPerPixel);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            try {
                // Guava's Closeables.close with swallow set logs and suppresses an IOException,
                // and does nothing when fp is still null.
                Closeables.close(fp, true);
            } catch (IOException ignored) {
            }
        }

        return result;
    }

    public static boolean compressPartial(Bitmap bitmap, String filePath) throws OutOfMemoryError {
        boolean result = false;
        // Any config other than ARGB_8888 is treated as 2 bytes per pixel; e.g. 640x480 in
        // ARGB_8888 needs 1,228,800 bytes.
        int bytesPerPixel = (bitmap.getConfig() == Bitmap.Config.ARGB_8888) ? 4 : 2;
        int pixelCount = bitmap.getWidth() * bitmap.getHeight();
        ByteBuffer buffer = null;

        try {
            // A failed allocation is logged and reported as false rather than thrown, even though
            // the method declares OutOfMemoryError.
            buffer = ByteBuffer.allocate(pixelCount * bytesPerPixel);
        } catch (OutOfMemoryError e) {
            DebugLog.error("BitmapUtils", "<compressPartial> allocate(%d) failed(w %d. h %d, m %d)",
                    pixelCount * bytesPerPixel, bitmap.getWidth(), bitmap.getHeight(), bytesPerPixel);
            e.printStackTrace();
            return false;
        }

        // Fills the buffer from position 0 in the bitmap's own pixel layout; appendPixels then
        // writes the same bytes through the array.
        bitmap.copyPixelsToBuffer(buffer);

        result = appendPixels(buffer, bitmap.getWidth(), bitmap.getHeight(), filePath);

        return result;
    }

    public static Bitmap createBitmap(ByteBuffer buffer, int width, int height) throws OutOfMemoryError {
        Bitmap bitmap = null;

        buffer.rewind();

        // The format is chosen by exact size: w*h*4 remaining bytes means ARGB_8888, anything else
        // RGB_565. E.g. 10x10 with 400 bytes is ARGB_8888, and 200 or 300 bytes is RGB_565.
        boolean isARGB8888 = buffer.remaining() == (width * height * 4);
        int byteNeedToRead = isARGB8888 ? 4 : 2;

        if (isARGB8888) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        }

        // When the data is too short, the error is logged and a blank bitmap of the requested size
        // is still returned, not null.
        if (buffer.remaining() >= width * height * byteNeedToRead) {
            bitmap.copyPixelsFromBuffer(buffer);
        } else {
            DebugLog.error("BitmapUtils", "<createBitmap> not enough buffer size %d < %d",
                    buffer.remaining(), width * height * byteNeedToRead);
        }

        return bitmap;
    }

    public static Bitmap loadBitmap(String filePath) throws OutOfMemoryError {
        Bitmap bitmap = null;
        File f = new File(filePath);

        // A missing file gives null without opening anything.
        if (f.exists() == false) {
            return bitmap;
        }

        DataInputStream in = null;
        int len = 0;

        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
            int w = in.readInt();
            int h = in.readInt();

            RandomAccessFile fp = new RandomAccessFile(f, "r");
            // Everything after the 8-byte header is taken as pixel data; the length comes from a
            // second handle on the file, which is closed before reading.
            len = (int) fp.length() - 8;
            Closeables.close(fp, true);

            ByteBuffer buffer = ByteBuffer.allocate(len);

            // One read call: if it returns fewer bytes than len, no bitmap is built and null is
            // returned.
            if (in.read(buffer.array()) == len) {
                bitmap = createBitmap(buffer, w, h);
            }
        } catch (OutOfMemoryError e) {
            DebugLog.error("BitmapUtils", "<createBitmap> allocate(%d) failed", len);
            e.printStackTrace();
            // Out-of-memory is logged and rethrown to the caller, while I/O errors are only
            // printed and leave the result null.
            throw e;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Closeables.closeQuietly(in);
        }

        return bitmap;
    }
}
