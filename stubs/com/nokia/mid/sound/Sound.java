// Stands in for the phone's Nokia UI API (com.nokia.mid.sound): a plain stand-in written on
// javax.sound.sampled, not the vendor's code.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;

/**
 * A sound made from a WAV file (new Sound(bytes, FORMAT_WAV)). Once played it counts as
 * playing for its length (wall clock) times the loops, then as stopped, whether or not there
 * is an audio output to hear it on; without one it plays silently.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;
    private final long length;
    private Clip clip;
    private boolean silent;
    private long endTime;

    /**
     * data is a whole WAV file (RIFF, PCM); FORMAT_WAV is the only type taken.
     */
    public Sound(byte[] data, int type) {
        if(type != FORMAT_WAV)
            throw new IllegalArgumentException("only FORMAT_WAV is supported");
        try {
            AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
            length = (long)(stream.getFrameLength() * 1000 / stream.getFormat().getFrameRate());
        }
        catch(Exception e) {
            throw new IllegalArgumentException("not a WAV file: " + e);
        }
        this.data = data;
    }

    /**
     * Plays the sound loops times; 0 loops forever, until stop().
     */
    public void play(int loops) {
        if(loops < 0)
            throw new IllegalArgumentException();
        stop();
        endTime = loops == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + length * loops;
        // Without an audio output (e.g. headless) the sound plays silently.
        if(clip == null && !silent) {
            try {
                if(AudioSystem.isLineSupported(new Line.Info(Clip.class))) {
                    Clip opened = AudioSystem.getClip();
                    opened.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
                    clip = opened;
                }
            }
            catch(Exception e) {
            }
            silent = clip == null;
        }
        if(clip != null) {
            clip.setFramePosition(0);
            clip.loop(loops == 0 ? Clip.LOOP_CONTINUOUSLY : loops - 1);
        }
    }

    public void stop() {
        endTime = 0;
        if(clip != null)
            clip.stop();
    }

    public int getState() {
        return System.currentTimeMillis() < endTime ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
