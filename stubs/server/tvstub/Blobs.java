// Stand-in for the TV service's server (test only): the binary answers it makes, a captcha PNG
// with its code drawn in (own 5x7 digit font and PNG encoder: no AWT, no fonts needed) and the
// small APK-like zip that an app update downloads.
package tvstub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Blobs {
    private static final String[][] DIGITS = {
        {"01110", "10001", "10011", "10101", "11001", "10001", "01110"},
        {"00100", "01100", "00100", "00100", "00100", "00100", "01110"},
        {"01110", "10001", "00001", "00010", "00100", "01000", "11111"},
        {"11111", "00010", "00100", "00010", "00001", "10001", "01110"},
        {"00010", "00110", "01010", "10010", "11111", "00010", "00010"},
        {"11111", "10000", "11110", "00001", "00001", "10001", "01110"},
        {"00110", "01000", "10000", "11110", "10001", "10001", "01110"},
        {"11111", "00001", "00010", "00100", "01000", "01000", "01000"},
        {"01110", "10001", "10001", "01110", "10001", "10001", "01110"},
        {"01110", "10001", "10001", "01111", "00001", "00010", "01100"},
    };

    /** A 120x44 PNG showing the digits of code, slightly displaced, over noise. */
    static byte[] captchaPng(String code, Random rnd) {
        int w = 120, h = 44, scale = 4;
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) px[i] = 0xEEF2F6 - (rnd.nextInt(16) * 0x010101);
        for (int l = 0; l < 3; l++)
            line(px, w, h, rnd.nextInt(w), rnd.nextInt(h), rnd.nextInt(w), rnd.nextInt(h), 0x9AA6B8);
        for (int i = 0; i < code.length(); i++) {
            String[] glyph = DIGITS[code.charAt(i) - '0'];
            int x0 = 8 + i * 27 + rnd.nextInt(5), y0 = 4 + rnd.nextInt(9);
            int color = (rnd.nextInt(100) << 16) | (rnd.nextInt(100) << 8) | (60 + rnd.nextInt(120));
            for (int gy = 0; gy < 7; gy++)
                for (int gx = 0; gx < 5; gx++)
                    if (glyph[gy].charAt(gx) == '1')
                        for (int dy = 0; dy < scale; dy++)
                            for (int dx = 0; dx < scale; dx++) {
                                int x = x0 + gx * scale + dx, y = y0 + gy * scale + dy;
                                if (x < w && y < h) px[y * w + x] = color;
                            }
        }
        for (int i = 0; i < 150; i++) px[rnd.nextInt(px.length)] = rnd.nextInt(0xFFFFFF);
        return png(w, h, px);
    }

    private static void line(int[] px, int w, int h, int x0, int y0, int x1, int y1, int color) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) + 1;
        for (int s = 0; s < steps; s++) {
            int x = x0 + (x1 - x0) * s / steps, y = y0 + (y1 - y0) * s / steps;
            if (x >= 0 && x < w && y >= 0 && y < h) px[y * w + x] = color;
        }
    }

    static byte[] png(int w, int h, int[] rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0); // filter: none
                    for (int x = 0; x < w; x++) {
                        int c = rgb[y * w + x];
                        z.write(c >> 16 & 255); z.write(c >> 8 & 255); z.write(c & 255);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w); d.writeInt(h); d.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t); crc.update(data);
        d.writeInt(data.length); d.write(t); d.write(data); d.writeInt((int) crc.getValue());
    }

    /** A zip shaped like an APK (manifest text plus 64 KiB of filler), about 66 KB. */
    static byte[] apk(String pkg, int code, String name) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                // The manifest here is plain text and the zip is unsigned, while a real APK holds
                // a compiled binary manifest and a signature, so Android's package installer will
                // not install this file.
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write(("<manifest package=\"" + pkg + "\" android:versionCode=\"" + code
                        + "\" android:versionName=\"" + name + "\"/>\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry("classes.dex"));
                byte[] filler = new byte[64 * 1024];
                new Random(code).nextBytes(filler);
                zip.write(filler);
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
