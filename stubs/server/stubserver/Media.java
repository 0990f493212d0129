package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Small files generated in code: PNG images, silent MP3 audio, WAV tones, an empty zip, an MP4 header. */
final class Media {
    private Media() {
    }

    /** Solid image of one colour (taken from the seed) with a darker frame. */
    static byte[] png(int w, int h, int seed) {
        int c = 0x404040 | (seed * 0x9E3779B1 & 0x7F7F7F);
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                px[y * w + x] = (x < 2 || y < 2 || x >= w - 2 || y >= h - 2) ? (c >> 1) & 0x7F7F7F : c;
        return png(w, h, px);
    }

    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    /** Captcha: the digits drawn with a 3x5 font, scaled by 4. */
    static byte[] captcha(String code) {
        int w = 20 + code.length() * 16, h = 30;
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, 0xF0F0E0);
        for (int i = 0; i < code.length(); i++) {
            String g = DIGITS[code.charAt(i) - '0'];
            for (int k = 0; k < 15; k++)
                if (g.charAt(k) == '1')
                    for (int dy = 0; dy < 4; dy++)
                        for (int dx = 0; dx < 4; dx++)
                            px[(5 + (k / 3) * 4 + dy) * w + 10 + i * 16 + (k % 3) * 4 + dx] = 0x203080;
        }
        return png(w, h, px);
    }

    private static byte[] png(int w, int h, int[] px) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    int p = px[y * w + x];
                    raw.write(p >> 16 & 255);
                    raw.write(p >> 8 & 255);
                    raw.write(p & 255);
                }
            }
            Deflater d = new Deflater(9);
            d.setInput(raw.toByteArray());
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!d.finished()) z.write(buf, 0, d.deflate(buf));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(ihdr);
            o.writeInt(w);
            o.writeInt(h);
            o.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt((int) crc.getValue());
    }

    /** Frame length of an MPEG-2 layer III mono frame at 16 kHz: 36 bytes at 8 kbit/s, 72 at 16 kbit/s. */
    static int mp3FrameLength(boolean high) {
        return high ? 72 : 36;
    }

    static long mp3Size(int seconds, boolean high) {
        return (long) Math.max(1, (seconds * 1000 + 35) / 36) * mp3FrameLength(high);
    }

    /** Silent MP3 of the given length: MPEG-2 layer III frames (576 samples at 16 kHz = 36 ms each). */
    static byte[] mp3(int seconds, boolean high) {
        int len = mp3FrameLength(high);
        int frames = (int) (mp3Size(seconds, high) / len);
        byte[] b = new byte[frames * len];
        for (int i = 0; i < frames; i++) {
            int o = i * len;
            b[o] = (byte) 0xFF;
            b[o + 1] = (byte) 0xF3;
            b[o + 2] = (byte) (high ? 0x28 : 0x18);
            b[o + 3] = (byte) 0xC0;
        }
        return b;
    }

    /** 8 kHz 8-bit mono WAV with a 440 Hz tone. */
    static byte[] wav(int seconds) {
        int n = seconds * 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        le(out, 36 + n, 4);
        writeAscii(out, "WAVEfmt ");
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 8000, 4);
        le(out, 8000, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        writeAscii(out, "data");
        le(out, n, 4);
        for (int i = 0; i < n; i++) out.write(128 + (int) (60 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        return out.toByteArray();
    }

    /** An empty zip archive (stands for the update package). */
    static byte[] zip() {
        // The 22 bytes form only a zip end-of-central-directory record that lists zero entries.
        // Zip readers accept it as an archive but find no files in it, whereas an actual update
        // package would carry content.
        byte[] b = new byte[22];
        b[0] = 0x50;
        b[1] = 0x4B;
        b[2] = 5;
        b[3] = 6;
        return b;
    }

    /** The ftyp box of an MP4 file. */
    static byte[] mp4() {
        // Only the 24-byte ftyp box is written. A real MP4 file also needs a moov box describing
        // its tracks, and usually an mdat box holding the media, so a player that opens this
        // result finds no tracks to play.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(24);
        writeAscii(out, "ftypisom");
        out.write(0);
        out.write(0);
        out.write(2);
        out.write(0);
        writeAscii(out, "isommp41");
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        for (char c : s.toCharArray()) out.write(c);
    }

    private static void le(ByteArrayOutputStream out, int v, int n) {
        for (int i = 0; i < n; i++) out.write(v >> (8 * i) & 255);
    }
}
