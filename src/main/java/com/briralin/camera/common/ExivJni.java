/*
 * Rewrites a JPEG so it carries one GPano XMP packet. setImageGPano reads the whole file into
 * memory and copies the start-of-image marker and the leading run of APP0/APP1 segments, dropping
 * the ones that begin with the XMP header. It then inserts a new APP1 segment built by writeXmp
 * and copies the rest of the file unchanged. The result goes to a sibling ".xmp" file that is
 * renamed over the original. getInstance lazily creates one shared instance, and the class keeps
 * no other state.
 */
package com.briralin.camera.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Writes photo-sphere (GPano) XMP metadata into a JPEG, so viewers and the gallery show it as a
 * 360° panorama. The XMP goes in an APP1 segment after the JFIF/Exif segments; an earlier XMP
 * segment is replaced.
 */
public class ExivJni {

    /**
     * Identifier that opens an XMP APP1 payload, including its terminating NUL byte; isXmp matches
     * against it and writeXmp puts it before the packet.
     */
    private static final String XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0";
    private static ExivJni instance;

    public static synchronized ExivJni getInstance() {
        if (instance == null) {
            instance = new ExivJni();
        }
        return instance;
    }

    /** Marks the JPEG as a full equirectangular panorama of width x height; false when not written. */
    public boolean setImageGPano(String path, int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        try {
            byte[] jpeg = readAll(new File(path));
            // A JPEG must start with the start-of-image marker FF D8; shorter input or input
            // without it is left untouched and reported as not written.
            if (jpeg.length < 4 || (jpeg[0] & 0xff) != 0xFF || (jpeg[1] & 0xff) != 0xD8) {
                return false;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + 1024);
            out.write(jpeg, 0, 2);
            int pos = 2;
            // Each header is FF, a marker byte, then a big-endian length that counts its own two
            // bytes plus the payload but not the marker. The walk stops at the first non-FF byte
            // or the first marker other than APP0/APP1, so only XMP segments inside this leading
            // run are dropped.
            while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xff) == 0xFF) {
                int marker = jpeg[pos + 1] & 0xff;
                int length = ((jpeg[pos + 2] & 0xff) << 8) | (jpeg[pos + 3] & 0xff);
                boolean leading = marker == 0xE0 || marker == 0xE1;
                if (!leading) {
                    break;
                }
                if (!isXmp(jpeg, pos + 4, length - 2)) {
                    out.write(jpeg, pos, length + 2);
                }
                // Example: an APP0 at offset 2 with length 16 covers offsets 2 to 19, so the next
                // header is read at 20.
                pos += length + 2;
            }
            // The new segment lands after the kept JFIF/Exif segments and before whatever segment
            // ended the walk.
            writeXmp(out, width, height);
            out.write(jpeg, pos, jpeg.length - pos);
            File target = new File(path);
            File tmp = new File(path + ".xmp");
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                out.writeTo(fos);
            } finally {
                fos.close();
            }
            // The original is replaced only by renaming the fully written copy; the result is
            // whether that rename succeeded.
            return tmp.renameTo(target);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isXmp(byte[] data, int offset, int length) {
        byte[] header = XMP_HEADER.getBytes(Charset.forName("UTF-8"));
        // The second test keeps the comparison inside the array when a segment claims more bytes
        // than the file holds.
        if (length < header.length || offset + header.length > data.length) {
            return false;
        }
        for (int i = 0; i < header.length; i++) {
            if (data[offset + i] != header[i]) {
                return false;
            }
        }
        return true;
    }

    private static void writeXmp(ByteArrayOutputStream out, int width, int height) throws IOException {
        String xmp = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
                + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\""
                + " GPano:UsePanoramaViewer=\"True\""
                + " GPano:ProjectionType=\"equirectangular\""
                + " GPano:CroppedAreaImageWidthPixels=\"" + width + "\""
                + " GPano:CroppedAreaImageHeightPixels=\"" + height + "\""
                + " GPano:FullPanoWidthPixels=\"" + width + "\""
                + " GPano:FullPanoHeightPixels=\"" + height + "\""
                + " GPano:CroppedAreaLeftPixels=\"0\""
                + " GPano:CroppedAreaTopPixels=\"0\"/>"
                + "</rdf:RDF></x:xmpmeta>";
        byte[] payload = (XMP_HEADER + xmp).getBytes(Charset.forName("UTF-8"));
        // The length field counts itself: a 600-byte payload gives 602, written high byte first as
        // 02 5A.
        int length = payload.length + 2;
        out.write(0xFF);
        out.write(0xE1);
        out.write(length >> 8);
        out.write(length & 0xff);
        out.write(payload);
    }

    private static byte[] readAll(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);
            return data;
        } finally {
            raf.close();
        }
    }
}
