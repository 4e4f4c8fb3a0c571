// Stands in for the phone's Nokia UI API (com.nokia.mid.ui): a plain stand-in written on
// MicroEmulator's MIDP classes, not the vendor's code.
package com.nokia.mid.ui;

/**
 * The phone's vibrator. There is none here, so each call prints one line to standard output.
 */
public class DeviceControl {

    private DeviceControl() {
    }

    public static void startVibra(int freq, long duration) {
        if(freq < 0 || freq > 100 || duration < 0)
            throw new IllegalArgumentException();
        System.out.println("DeviceControl: vibra on, frequency " + freq + ", " + duration + " ms");
    }

    public static void stopVibra() {
        System.out.println("DeviceControl: vibra off");
    }
}
