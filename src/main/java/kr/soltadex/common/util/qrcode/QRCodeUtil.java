package kr.soltadex.common.util.qrcode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Pictures with a code on them.
 */
public class QRCodeUtil {

    /**
     * Draws the small image (a mini-program code) and the lines of text onto the big image.
     * Positions are fractions of the big image's width and height; 0.0 puts the small image at
     * the bottom right corner and the text at the bottom left, each with a margin. The small
     * image is drawn a quarter of the big one's width; the text in the given font size.
     */
    public static BufferedImage bigImgAddSmallImgAndText(InputStream bigImgIs, BufferedImage smallImg, double smallX, double smallY,
                                                         double textX, double textY, int fontSize, String... texts) throws IOException {
        BufferedImage read = ImageIO.read(bigImgIs);
        if (read == null) {
            throw new IOException("the big image is not a picture");
        }
        int width = read.getWidth();
        int height = read.getHeight();
        // RGB, so that the result can be written as jpg
        BufferedImage big = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = big.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.drawImage(read, 0, 0, Color.WHITE, null);

        int margin = width / 30;
        int smallWidth = width / 4;
        int smallHeight = smallImg.getHeight() * smallWidth / smallImg.getWidth();
        int sx = smallX > 0 ? (int) (width * smallX) : width - smallWidth - margin;
        int sy = smallY > 0 ? (int) (height * smallY) : height - smallHeight - margin;
        g.drawImage(smallImg, sx, sy, smallWidth, smallHeight, null);

        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, fontSize));
        int lineHeight = g.getFontMetrics().getHeight();
        int tx = textX > 0 ? (int) (width * textX) : margin;
        int ty = textY > 0 ? (int) (height * textY) : height - margin - lineHeight * (texts.length - 1);
        for (String text : texts) {
            g.drawString(text, tx, ty);
            ty += lineHeight;
        }
        g.dispose();
        return big;
    }
}
