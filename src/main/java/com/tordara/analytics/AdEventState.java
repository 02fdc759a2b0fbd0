/*
 * Holds one process-wide IP address string and integer wifi value and persists them as a
 * java.util.Properties file in the directory Utils.getStorageDir returns. Callers set the fields
 * through the accessors and then call saveToDisk, which rewrites the file only when its contents
 * differ. loadFromDisk reads the values back and keeps the current value of any key the file
 * lacks.
 */
package com.tordara.analytics;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

class AdEventState {
    static final String IP_ADDRESS = "ip-address";
    private static final String PROPERTY_FILE = ".13a5fef7-518e-4a61-b856-5ae5a8701da0.tordara";
    static final String WIFI = "wifi";
    /**
     * Eagerly created singleton; the constructor is private, so getInstance is the only way in and
     * all callers share these fields.
     */
    private static final AdEventState instance = new AdEventState();
    private String ipAddress = null;
    private int wifi = 0;

    private AdEventState() {
    }

    static AdEventState getInstance() {
        return instance;
    }

    synchronized void saveToDisk(Context context) throws IOException {
        Properties newprops = new Properties();
        newprops.setProperty(IP_ADDRESS, this.ipAddress);
        newprops.setProperty(WIFI, String.valueOf(this.wifi));
        Properties props = new Properties();
        try {
            // Any failure here, such as a missing file on the first save, leaves props empty, so
            // the comparison below differs and the file gets written.
            props.load(new FileInputStream(new File(Utils.getStorageDir(context), PROPERTY_FILE)));
        } catch (Exception localException) {
        }
        // Only rewrite the file when the stored state has changed
        if (!props.equals(newprops)) {
            try {
                // startWrite and finishWrite are paired; finishWrite closes fos and commits the
                // new contents.
                AtomicFile atomicPropertyFile = new AtomicFile(new File(Utils.getStorageDir(context), PROPERTY_FILE));
                FileOutputStream fos = atomicPropertyFile.startWrite();
                if (fos != null) {
                    newprops.store(fos, "SAVED");
                    atomicPropertyFile.finishWrite(fos);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void loadFromDisk(Context context) throws IOException {
        if (context != null) {
            Properties props = new Properties();
            try {
                props.load(new FileInputStream(new File(Utils.getStorageDir(context), PROPERTY_FILE)));
                this.ipAddress = props.getProperty(IP_ADDRESS, this.ipAddress);
                // ipAddress is assigned before wifi is parsed, so a non-numeric wifi entry throws
                // here after ipAddress has already changed, and the exception is swallowed.
                this.wifi = Integer.valueOf(props.getProperty(WIFI, String.valueOf(this.wifi))).intValue();
            } catch (Exception localException) {
            }
        }
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getWifi() {
        return this.wifi;
    }

    public void setWifi(int wifi) {
        this.wifi = wifi;
    }
}
