/*
 * Stands in for the image work of the app's backend (https://api.idphoto.example): making an ID photo from an
 * uploaded picture (cropped to the spec's size at 300 dpi, its own background replaced by a colour), the watermark
 * on the unpaid previews, the 6-inch print sheet, and the profile pictures of WeChat's web API. Plain java.awt
 * work for stubs.backend.BackendServer.
 */
package stubs.backend;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Turns uploaded base64 pictures (anything up to the first comma is skipped) into ID photos with
 * plain java.awt drawing, and ImageIO encodes the results. A centimetre spec size becomes pixels
 * at 300 dpi, for example 2.5 cm gives 295. The picture is scaled to cover that size and cropped
 * to the centre. Pixels are replaced by the chosen colour when they are mostly transparent or
 * within a summed RGB distance of 60 of the two top corners' average colour. Stripes, 1800x1200
 * print sheets and seeded avatars follow the same draw-then-encode path.
 */
final class PhotoMaker {
    private static final int DPI = 300;
    private static final int SHEET_W = 1800, SHEET_H = 1200, GAP = 30; // 6 x 4 inch at 300 dpi

    private PhotoMaker() {
    }

    /** The uploaded picture (base64 of a JPEG or PNG, with or without line breaks), or null when it is none. */
    static BufferedImage decode(String base64) {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64.substring(base64.indexOf(',') + 1));
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Pixels at 300 dpi of a spec size such as "2.5x3.5cm". */
    static int[] pixels(String size) {
        Matcher m = Pattern.compile("([\\d.]+)\\s*[x×*,]\\s*([\\d.]+)").matcher(size);
        if (!m.find()) {
            throw new IllegalArgumentException("spec size " + size);
        }
        return new int[]{dots(m.group(1)), dots(m.group(2))};
    }

    private static int dots(String cm) {
        return (int) Math.round(Double.parseDouble(cm) / 2.54 * DPI);
    }

    /**
     * Scales the picture to cover w x h (centred crop), then puts the colour where the picture's own background
     * was: transparent pixels and those close to the colour of its two top corners.
     */
    static BufferedImage make(BufferedImage src, int w, int h, Color background) {
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        double s = Math.max((double) w / src.getWidth(), (double) h / src.getHeight());
        int sw = (int) Math.ceil(src.getWidth() * s), sh = (int) Math.ceil(src.getHeight() * s);
        g.drawImage(src, (w - sw) / 2, (h - sh) / 2, sw, sh, null);
        g.dispose();
        int topLeft = scaled.getRGB(0, 0), topRight = scaled.getRGB(w - 1, 0);
        int[] key = new int[3];
        for (int c = 0; c < 3; c++) {
            key[c] = (((topLeft >> (c * 8)) & 0xff) + ((topRight >> (c * 8)) & 0xff)) / 2;
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = scaled.getRGB(x, y);
                int distance = 0;
                for (int c = 0; c < 3; c++) {
                    distance += Math.abs(((p >> (c * 8)) & 0xff) - key[c]);
                }
                out.setRGB(x, y, (p >>> 24) < 128 || distance < 60 ? background.getRGB() : p);
            }
        }
        return out;
    }

    /** A copy with grey diagonal stripes across it, as on the previews shown before payment. */
    static BufferedImage watermark(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.setColor(new Color(128, 128, 128, 110));
        g.setStroke(new BasicStroke(Math.max(3, w / 50f)));
        int step = Math.max(40, w / 4);
        for (int d = -h; d < w; d += step) {
            g.drawLine(d, h, d + h, 0);
        }
        g.dispose();
        return out;
    }

    /** As many copies of the photo as fit on a white 6-inch sheet, centred, with cutting gaps. */
    static BufferedImage sheet(BufferedImage photo) {
        int pw = photo.getWidth(), ph = photo.getHeight();
        int cols = Math.max(1, (SHEET_W - GAP) / (pw + GAP)), rows = Math.max(1, (SHEET_H - GAP) / (ph + GAP));
        BufferedImage out = new BufferedImage(SHEET_W, SHEET_H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, SHEET_W, SHEET_H);
        int left = (SHEET_W - cols * pw - (cols - 1) * GAP) / 2, top = (SHEET_H - rows * ph - (rows - 1) * GAP) / 2;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                g.drawImage(photo, left + c * (pw + GAP), top + r * (ph + GAP), null);
            }
        }
        g.dispose();
        return out;
    }

    /** A 132 px profile picture in a colour taken from the seed. */
    static BufferedImage avatar(int seed) {
        BufferedImage out = new BufferedImage(132, 132, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.getHSBColor((seed & 0xff) / 255f, 0.5f, 0.85f));
        g.fillRect(0, 0, 132, 132);
        g.setColor(Color.WHITE);
        g.fillOval(41, 24, 50, 50);
        g.fillOval(21, 84, 90, 90);
        g.dispose();
        return out;
    }

    static byte[] encode(BufferedImage img, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
