// Part of the stand-in for the QQ IM server (see ImServer): draws the login verification code as a small
// PNG (ImageIO, works headless). The glyphs are a built-in 5x7 bitmap font, so no system font is needed.
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import javax.imageio.ImageIO;

final class Captcha {
    static final String ALPHABET = "23456789ACEFHKMNPRTXY";
    private static final String[] GLYPHS = {
        "01110 10001 00001 00110 01000 10000 11111", // 2
        "11110 00001 00001 01110 00001 00001 11110", // 3
        "00010 00110 01010 10010 11111 00010 00010", // 4
        "11111 10000 11110 00001 00001 10001 01110", // 5
        "00110 01000 10000 11110 10001 10001 01110", // 6
        "11111 00001 00010 00100 01000 01000 01000", // 7
        "01110 10001 10001 01110 10001 10001 01110", // 8
        "01110 10001 10001 01111 00001 00010 01100", // 9
        "01110 10001 10001 11111 10001 10001 10001", // A
        "01110 10001 10000 10000 10000 10001 01110", // C
        "11111 10000 10000 11110 10000 10000 11111", // E
        "11111 10000 10000 11110 10000 10000 10000", // F
        "10001 10001 10001 11111 10001 10001 10001", // H
        "10001 10010 10100 11000 10100 10010 10001", // K
        "10001 11011 10101 10101 10001 10001 10001", // M
        "10001 11001 10101 10011 10001 10001 10001", // N
        "11110 10001 10001 11110 10000 10000 10000", // P
        "11110 10001 10001 11110 10100 10010 10001", // R
        "11111 00100 00100 00100 00100 00100 00100", // T
        "10001 10001 01010 00100 01010 10001 10001", // X
        "10001 10001 01010 00100 00100 00100 00100", // Y
    };
    private static final SecureRandom RANDOM = new SecureRandom();

    static String newCode(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        return sb.toString();
    }

    // 3x scaled glyphs with a little jitter, noise dots and two lines; about 90 x 30 pixels.
    static byte[] png(String code) throws IOException {
        int scale = 3, cell = 6 * scale + 2;
        int w = code.length() * cell + 8, h = 7 * scale + 10;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, 0xF4F0E0);
        for (int i = 0; i < code.length(); i++) {
            String[] rows = GLYPHS[ALPHABET.indexOf(code.charAt(i))].split(" ");
            int ox = 4 + i * cell + RANDOM.nextInt(3), oy = 3 + RANDOM.nextInt(5);
            int color = 0x101060 + RANDOM.nextInt(0x60) * 0x10000;
            for (int r = 0; r < 7; r++)
                for (int c = 0; c < 5; c++)
                    if (rows[r].charAt(c) == '1')
                        for (int dy = 0; dy < scale; dy++)
                            for (int dx = 0; dx < scale; dx++)
                                img.setRGB(ox + c * scale + dx, oy + r * scale + dy, color);
        }
        for (int i = 0; i < w * h / 12; i++)
            img.setRGB(RANDOM.nextInt(w), RANDOM.nextInt(h), RANDOM.nextInt(0x1000000));
        for (int l = 0; l < 2; l++) {
            int y = RANDOM.nextInt(h);
            for (int x = 0; x < w; x++) {
                y = Math.max(0, Math.min(h - 1, y + RANDOM.nextInt(3) - 1));
                img.setRGB(x, y, 0x606060);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
