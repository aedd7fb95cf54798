/*
 * Slides a backdrop image in and out and cycles six frame images over it. loadSkin reads seven
 * entries from the first record store whose name contains Skin_, or else from the bundled
 * SKIN.DAT. Entry 6 is the backdrop and entries 0 to 5 are the frames. A background thread moves
 * offsetY one pixel per tick, toward 0 or toward minus the backdrop height according to direction.
 * drawSkin paints with whatever offsetY, visible and frameIndex hold at that moment.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SkinAnimator implements Runnable {
    public Thread thread;

    //delay between frames in ms
    private static int frameDelay = 10;
    public boolean stopped = false;

    public int direction = -1; //1 for show, -1 for hide
    public int offsetY = -1000; //Default will be hided
    private Image images[] = new Image[7];
    public short positions[][] = new short[7][2];
    private SkinReader reader = new SkinReader();
    public Graphics graphics;
    public int imageHeight = 0;
    public int frameIndex = 0;
    public boolean visible = false;

    public SkinAnimator(Graphics g) {
        loadSkin();
        // loadSkin must have filled images[6] by this line. The backdrop starts fully above the
        // top edge, at minus its height.
        imageHeight = images[6].getHeight();
        thread = new Thread(this);
        thread.start();
        graphics = g;
        offsetY = -1 * imageHeight;
    }

    public final void drawSkin() {
        //Render image here
        graphics.drawImage(images[6], 0, offsetY, Graphics.TOP | Graphics.LEFT);
        // Frames use their own positions and are not shifted by offsetY; they are drawn only after
        // the slide-in finishes and the thread sets visible.
        if(visible) graphics.drawImage(images[frameIndex], positions[frameIndex][0], positions[frameIndex][1], Graphics.TOP | Graphics.LEFT);
    }
    

    public final int nextFrame() {
        // Cycles through 0 to 5, so index 6, the backdrop, is never reached. Going forward from 5
        // gives 0, and going back from 0 gives 5.
        if(frameIndex >= 5) frameIndex = 0;
        else frameIndex ++;
        return frameIndex;
    }

    public final int previousFrame() {
        if(frameIndex <= 0) frameIndex = 5;
        else frameIndex --;
        return frameIndex;
    }

    public final void loadSkin() {
        int ii=0;
        short dataSize = 0;
        boolean skinFiles = false;
        InputStream skinData = null;
        //Check if skin files is availble
        String[] recordstores = RecordStore.listRecordStores();
        if(recordstores != null) {
            for(ii = 0; ii < recordstores.length; ii++) {
                if(recordstores[ii].indexOf("Skin_") != -1) {
                    skinFiles = true;
                    break;
                }
            }
        }
        if (!skinFiles) {
            //open the bundled skin file
            skinData = getClass().getResourceAsStream("/data/SKIN.DAT");
        }
        else {
            //open the skin record store found, whose first record is laid out as SKIN.DAT
            try {
                // ii still holds the index where the search broke off, so this opens the matched
                // store.
                RecordStore store = RecordStore.openRecordStore(recordstores[ii], false);
                skinData = new ByteArrayInputStream(store.getRecord(1));
                store.closeRecordStore();
            }
            catch (RecordStoreException e) {
            }
        }

        //loads skin here
        try
        {
            // Each entry is an x byte, a y byte, a little-endian 16-bit length and that many bytes
            // of image data.
            for (byte i = 0; i < 7; i++) {
                positions[i][0] = (short) skinData.read();
                positions[i][1] = (short) skinData.read();

                // read the image size
                dataSize = (short) reader.readShort(skinData);

                // create a data buffer to hold PNG
                byte[] data = new byte[dataSize];

                // read the data
                for (ii = 0; ii < dataSize; ii++)
                    data[ii] = (byte) skinData.read();
                // create image & ad it to holder
                images[i] = Image.createImage(data, 0, dataSize);
            }
            skinData.close();
        }
        catch (IOException e) {
        }
   }

   public final void run() {
        while (!stopped) {
            switch (direction) {
                case 1: //show
                    // At one pixel per 10 ms tick, a 40-pixel backdrop needs about 40 ticks,
                    // roughly 400 ms, to slide fully in. frameIndex is held at 0 while the
                    // backdrop moves.
                    if (offsetY < 0) {
                        offsetY++;
                        frameIndex = 0;
                    }
                    else visible = true;
                    break;
                case -1: //hide
                    visible = false;
                    if (offsetY > -1 * imageHeight) {
                        offsetY--;
                        frameIndex = 0;
                    }
                    break;
            }
            // sleep
            try{ Thread.sleep(frameDelay); }
            catch (InterruptedException e) { continue; }

        }
    }
}
