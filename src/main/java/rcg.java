/*
 * Full-screen canvas that paints a one-time splash: a black background with a logo image, the word
 * "presents" and a second image stacked and centered.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class rcg extends Canvas {
    Image logoImage;
    Image splashImage;
    private boolean splashPending;

    public rcg() {
        this.setFullScreenMode(true);
        // Makes the first paint draw the splash; later paint calls leave the screen untouched.
        this.splashPending = true;
    }

    public void paint(Graphics g) {
        if (this.splashPending) {
            // Cleared before drawing so a failure below still prevents another attempt.
            this.splashPending = false;
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            Font logoFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(logoFont);
            int textX;
            int textY;
            try {
                // If either image fails to load, the exception skips all drawing after the black
                // fill, since both loads happen before anything is drawn.
                this.logoImage = Image.createImage("/res/bin/rcg.png");
                this.splashImage = Image.createImage("/res/bin/spl.png");
                textX = (this.getWidth() - this.logoImage.getWidth()) / 2;
                // Centers the whole stack vertically: a height of 320 with a 100 pixel logo, 15
                // pixel font and 150 pixel image gives a top of 27.
                textY = (this.getHeight() - (this.logoImage.getHeight() + logoFont.getHeight() + this.splashImage.getHeight())) / 2;
                g.drawImage(this.logoImage, textX, textY, 0);
                g.setColor(255, 255, 255);
                textY += this.logoImage.getHeight();
                g.drawString("presents", (this.getWidth() - logoFont.stringWidth("presents")) / 2, textY, 0);
                textY += logoFont.getHeight();
                textX = (this.getWidth() - this.splashImage.getWidth()) / 2;
                g.drawImage(this.splashImage, textX, textY, 0);
            } catch (Exception e) {
            }

            // The images serve only this one paint, so both references are dropped.
            this.logoImage = null;
            this.splashImage = null;
        }

    }
}
