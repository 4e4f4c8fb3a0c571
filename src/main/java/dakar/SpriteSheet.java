package dakar;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A run of 4-bit frames from one resource, decoded through COLORES.BIN: sixteen 4444 ARGB colours
 * for each palette number. Mode bits: 1 sizes per frame, 2 one size for all, 4 images made at
 * load, 8 frames kept for loadFrame and renderFrame, 16 pixels made at load.
 */
public class SpriteSheet {
    private static short[] colors;

    public Image[] images;
    public short[][] pixels;
    public int[] sizes;
    /**
     * The palette number of each frame; the font takes entry 0 for every glyph.
     */
    public byte[] paletteIndex;
    public byte[][] frameData;

    private int format;
    private byte mode;
    private short first;
    private short loadedFrame;
    private short[][] loaded;

    public SpriteSheet(InputStream stream, String resource, short count, short first, byte[] palette, int format, byte mode, int[] sizes) {
        this.sizes = sizes;
        this.format = format;
        this.mode = mode;
        this.first = first;
        try {
            if(colors == null) {
                InputStream colorStream = null;
                while(colorStream == null)
                    colorStream = (new Object()).getClass().getResourceAsStream("/dakar/resources/COLORES.BIN");
                DataInputStream dis = new DataInputStream(colorStream);
                colors = new short[256];
                for(int i = 0; i < 256; i++)
                    colors[i] = dis.readShort();
                dis.close();
            }
            // A named resource is opened here and read from frame 0, skipping the frames before
            // first; a given stream is read from where it stands and left open.
            if(stream == null) {
                while(stream == null)
                    stream = (new Object()).getClass().getResourceAsStream(resource);
                for(int i = 0; i < first; i++)
                    stream.skip(frameBytes(i));
            }
            DataInputStream dis = new DataInputStream(stream);
            frameData = new byte[count][];
            paletteIndex = new byte[count];
            for(int i = 0; i < count; i++) {
                frameData[i] = new byte[frameBytes(first + i)];
                dis.readFully(frameData[i]);
                paletteIndex[i] = palette[first + i];
            }
            if(resource != null)
                stream.close();
        }
        catch(IOException e) {
            // The end of the stream ends drawImageRows.
            throw new RuntimeException(e.toString());
        }
        images = new Image[count];
        if((mode & 4) != 0)
            for(int i = 0; i < count; i++)
                images[i] = makeImage(decodeFrame(i), i, null);
        if((mode & 16) != 0) {
            pixels = new short[count][];
            for(int i = 0; i < count; i++)
                pixels[i] = decodeFrame(i);
        }
        if((mode & 8) == 0)
            frameData = null;
    }

    private int width(int frame) {
        return (mode & 1) != 0 ? sizes[frame * 2] : sizes[0];
    }

    private int height(int frame) {
        return (mode & 1) != 0 ? sizes[frame * 2 + 1] : sizes[1];
    }

    private int frameBytes(int frame) {
        return (width(frame) * height(frame) + 1) / 2;
    }

    // Decodes width pixels from row y of data, two to a byte, high nibble first, into out from
    // index x.
    public void decodeRow(byte[] data, short[] out, int palette, int width, int x, int y) {
        for(int i = 0; i < width; i++) {
            int pixel = y * width + i;
            int color = (data[pixel / 2] >> (pixel % 2 == 0 ? 4 : 0)) & 15;
            out[x + i] = format == GameText.overlayFormat && color == 0 ? 0 : colors[palette * 16 + color];
        }
    }

    private short[] decodeFrame(int index) {
        int w = width(first + index);
        short[] out = new short[w * height(first + index)];
        for(int y = 0; y < height(first + index); y++)
            decodeRow(frameData[index], out, paletteIndex[index], w, y * w, y);
        return out;
    }

    private Image makeImage(short[] framePixels, int frame, Image target) {
        int w = width(first + frame);
        int h = height(first + frame);
        if(target == null)
            target = DirectUtils.createImage(w, h, 0);
        DirectUtils.getDirectGraphics(target.getGraphics()).drawPixels(framePixels, true, 0, w, 0, 0, w, h, 0, 4444);
        return target;
    }

    /**
     * Glyph frame in the colour paletteIndex[0] names.
     */
    public void copyFrame(short[] out, byte frame) {
        int w = width(first + frame);
        for(int y = 0; y < height(first + frame); y++)
            decodeRow(frameData[frame], out, paletteIndex[0], w, y * w, y);
    }

    /**
     * Decodes count frames from frame on, for the next renderFrame.
     */
    public void loadFrame(byte frame, byte count) {
        loadedFrame = frame;
        loaded = new short[count][];
        for(int i = 0; i < count; i++)
            loaded[i] = decodeFrame(frame + i);
    }

    /**
     * Makes images[slot] onwards from the loaded frames, or draws them into target when given.
     * The last argument is not used by the game.
     */
    public void renderFrame(byte slot, byte count, Image target, Object unused) {
        for(int i = 0; i < count; i++) {
            if(target == null)
                images[slot + i] = makeImage(loaded[i], loadedFrame + i, null);
            else
                makeImage(loaded[i], loadedFrame + i, target);
        }
    }
}
