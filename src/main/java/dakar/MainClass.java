/*
 * Sets up the game at its first start and keeps the settings and records in a record store named
 * "dakar". On the first startApp, the four stage records and their total are reset to the
 * reference times, and loadSettings then overwrites them with the stored record if there is one.
 * After that, the font and intro sprite sheets and four sounds are placed in GameCanvas's static
 * fields before the canvas is built. Later startApp calls only show the same canvas again.
 * saveSettings writes the same layout that loadSettings reads.
 */
package dakar;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: loads the settings and records, sets up the font, intro images and sounds, and shows
 * the GameCanvas.
 */
public class MainClass extends MIDlet implements GameText {
    /**
     * Set by the constructor and cleared by destroyApp and exitGame, so a null here means the
     * MIDlet is ending.
     */
    public static MainClass instance;
    /**
     * The four stage records, then the total, in playerScores units.
     */
    public static int[] bestTimes = new int[5];
    public byte vibration = 1;
    public byte sound = 1;
    private GameCanvas canvas;

    public MainClass() {
        instance = this;
    }

    protected void startApp() {
        // Only the first start loads resources; a resumed MIDlet keeps what it has.
        if(canvas == null) {
            // Defaults come first, so they stand when the store has no record or reading it fails.
            resetStageTimes();
            resetTotalTime();
            loadSettings();
            // Mode 10 is 2 + 8: one 8 x 10 size for all 73 glyphs, with raw frames kept for
            // copyFrame; overlayFormat makes colour 0 see-through.
            GameCanvas.fontImages = new SpriteSheet(null, "/dakar/resources/FUENTE.BIN", (short)73, (short)0, fontPalette, overlayFormat, (byte)10, fontSize);
            // Mode 5 is 1 + 4: introSizes gives each of the 3 frames its own size, and their
            // images are made at load.
            GameCanvas.backgroundSprites = new SpriteSheet(null, "/dakar/resources/INTRO.BIN", (short)3, (short)0, introPalette, spriteFormat, (byte)5, introSizes);
            GameCanvas.musicIntro = loadSound("/dakar/resources/intro.wav");
            GameCanvas.musicMain = loadSound("/dakar/resources/main.wav");
            GameCanvas.sfxAlarm = loadSound("/dakar/resources/alarm.wav");
            GameCanvas.sfxPress = loadSound("/dakar/resources/press.wav");
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    private static Sound loadSound(String resource) {
        InputStream stream = null;
        // Retries until getResourceAsStream yields a stream.
        while(stream == null)
            stream = (new Object()).getClass().getResourceAsStream(resource);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Copies one byte at a time until read returns -1.
            for(int b = stream.read(); b != -1; b = stream.read())
                bytes.write(b);
            stream.close();
        }
        catch(IOException _ex) { }
        // The whole resource is handed to the Nokia Sound API as WAV data.
        return new Sound(bytes.toByteArray(), Sound.FORMAT_WAV);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        instance = null;
    }

    public static void resetStageTimes() {
        for(int i = 0; i < 4; i++)
            bestTimes[i] = referenceTimes[i];
    }

    public static void resetTotalTime() {
        // The total is the sum of the reference times: 31500 + 35000 + 48500 + 48700 = 163700.
        bestTimes[4] = 0;
        for(int i = 0; i < 4; i++)
            bestTimes[4] += referenceTimes[i];
    }

    public static void exitGame() {
        // instance is cleared here because notifyDestroyed does not lead the platform to call
        // destroyApp.
        MainClass midlet = instance;
        instance = null;
        midlet.notifyDestroyed();
    }

    // The settings and records live in record 1 of the store; the first start finds none and keeps
    // the defaults.
    private void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("dakar", true);
            if(store.getNumRecords() > 0) {
                // Record ids start at 1. The layout is the vibration byte, the sound byte, then
                // five ints.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                vibration = dis.readByte();
                sound = dis.readByte();
                for(int i = 0; i < 5; i++)
                    bestTimes[i] = dis.readInt();
            }
            store.closeRecordStore();
        }
        catch(Exception _ex) { }
    }

    /**
     * Writes the settings and the five records to record 1 + slot.
     */
    public void saveSettings(byte slot) {
        try {
            // Same layout that loadSettings reads: two bytes, then bestTimes[0..4].
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            dos.writeByte(vibration);
            dos.writeByte(sound);
            for(int i = 0; i < 5; i++)
                dos.writeInt(bestTimes[i]);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("dakar", true);
            // With slot 0, an empty store gets a record added, and a store with records has record
            // 1 replaced.
            if(store.getNumRecords() > slot)
                store.setRecord(slot + 1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception _ex) { }
    }
}
