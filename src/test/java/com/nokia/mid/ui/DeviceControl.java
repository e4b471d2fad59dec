/*
 * Test double of the DeviceControl stand-in in stubs/: it comes first on the test classpath and
 * counts the vibrations that the game asks for, which the stand-in cannot show.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static int vibrations;

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
        vibrations++;
    }
}
