/*
 * Stand-in for the Nokia phone's UI API (com.nokia.mid.ui.DeviceControl), which no registry serves:
 * the emulator has no back light to set.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Does nothing here; Nokia's sets the light.
     */
    public static void setLights(int num, int level) {
    }
}
