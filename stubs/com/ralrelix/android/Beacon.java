// Stand-in for the Gimbal beacon SDK (com.ralrelix.android), which Maven Central does not serve: no Bluetooth; keeps the listeners and delivers, on the main thread, the visits and sightings handed to it.
package com.ralrelix.android;

/**
 * A beacon device, known by its name.
 */
public class Beacon {

    private final String mName;

    public Beacon(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "Beacon[" + mName + "]";
    }
}
