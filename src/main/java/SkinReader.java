/*
 * Small stream, string and image helpers used while reading skin data.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SkinReader {
    private static char CARRIAGE_RETURN = '\r';

    public final Image loadImage(String imagePath) {
        Image image = null;
        try {
        // Returns null instead of throwing when the image cannot be loaded.
        image = Image.createImage(imagePath);
        }
        catch (IOException e) {}
        return image;
    }

    public final String stripCarriageReturns(String string) {
        String out = new String("");
        // Removes every carriage return, so CRLF line ends become LF.
        for (int k = 0; k < string.length(); k++)
            if (string.charAt(k) != CARRIAGE_RETURN)
                out = out + string.charAt(k);
       return out;
    }

    // reads a little-endian 16-bit value
    public final int readShort(InputStream stream) {
        int i, bytes[] = new int[2];
        try {
            for (i = 0; i < 2; i++)
                bytes[i] = stream.read();
        }
        catch (IOException e) {
        }
        // The first byte is the low half: bytes 0x10 then 0x02 give 0x0210, which is 528.
        return ((bytes[1] << 8) | bytes[0]);
    }
}
