/*
 * Queues device events as files in a DEVICEEVENTS cache directory and later joins all of them into
 * one delimited string. Both serialize and writeEventToDisk stamp the map with the current time
 * and flatten it with the ~D markers. serialize only returns that string, while writeEventToDisk
 * stores it in a UUID-named file, written as .PROCESSING and renamed to .data. getPendingEvents
 * reads every .data file with no per-flush cap, joins their contents and records each file through
 * addFile, or returns null when nothing was gathered.
 */
package com.tordara.analytics;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class DeviceEvents {
    /**
     * ~D# joins a key to its value, ~D` separates pairs in one event and ~D% separates events;
     * {a=1} becomes a~D#1 and the timestamp pair, joined by ~D`, in the map's iteration order.
     */
    private static final String TORDARA_DES_DELIMITER = "~D%";
    private static final String TORDARA_DE_DELIMITER = "~D`";
    private static final String TORDARA_DE_EQUALS = "~D#";

    /**
     * One chunk read from a file, with the count of its valid bytes.
     */
    private static class Buffer {
        public byte[] buffer = null;
        public int bytes = 0;
    }

    DeviceEvents() {
    }

    /**
     * Returns null for a null map, and never an empty string otherwise, since the timestamp entry
     * is always added.
     */
    static String serialize(Map<String, String> dataMap) {
        if (dataMap == null) {
            return null;
        }
        // Writes into the caller's map and replaces any existing timestamp key, so the caller sees
        // the added entry afterwards.
        dataMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> dataEntry : dataMap.entrySet()) {
            if (sb.length() > 0) {
                sb.append(TORDARA_DE_DELIMITER);
            }
            sb.append(dataEntry.getKey());
            sb.append(TORDARA_DE_EQUALS);
            sb.append(dataEntry.getValue());
        }
        return sb.toString();
    }

    /**
     * Builds the same encoding as serialize inline rather than calling it, including the timestamp
     * put into the caller's map; a null map writes nothing.
     */
    static void writeEventToDisk(Context context, Map<String, String> dataMap) throws IOException {
        if (dataMap != null) {
            dataMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> dataEntry : dataMap.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(TORDARA_DE_DELIMITER);
                }
                sb.append(dataEntry.getKey());
                sb.append(TORDARA_DE_EQUALS);
                sb.append(dataEntry.getValue());
            }
            String data = sb.toString();
            String GUID = UUID.randomUUID().toString();
            String processingFileName = "DEVICEEVENTS/" + GUID + ".PROCESSING";
            String dataFileName = "DEVICEEVENTS/" + GUID + ".data";
            File directory = new File(context.getCacheDir(), "DEVICEEVENTS");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            // Written under a temporary name, then renamed so readers only pick up complete files
            File processingFile = new File(context.getCacheDir(), processingFileName);
            if (!processingFile.exists()) {
                processingFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(processingFile);
            // Encoded with the platform default charset, the same one new String(data) uses when
            // the file is read back.
            fos.write(data.getBytes());
            fos.flush();
            fos.close();
            File file = new File(context.getCacheDir(), dataFileName);
            processingFile.renameTo(file);
        }
    }

    static synchronized DeviceEventData getPendingEvents(Context context) throws Exception {
        int totalSize;
        int offset;
        File eventDirectory = new File(context.getCacheDir(), "DEVICEEVENTS");
        StringBuilder out = new StringBuilder();
        int count = 0;
        DeviceEventData deviceEventData = new DeviceEventData();
        if (eventDirectory.exists()) {
            File[] arrfile;
            File[] eventFiles = arrfile = eventDirectory.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().endsWith(".data");
                }
            });
            int nn = arrfile.length;
            int n = 0;
            // Unlike the ad events reader, every .data file is read in one call, in the order
            // listFiles returns, which is not guaranteed.
            while (n < nn) {
                File eventFile = eventFiles[n];
                File dataFile = new File(context.getCacheDir(), "DEVICEEVENTS/" + eventFile.getName());
                FileInputStream fis = new FileInputStream(dataFile);
                // The separator is added before reading, so an empty file after the first leaves
                // an empty slot between two ~D% markers.
                if (out.length() > 0) {
                    out.append(TORDARA_DES_DELIMITER);
                }
                totalSize = 0;
                List<Buffer> buffers = new ArrayList<Buffer>();
                int bufSize = 8192;
                int bytesRead = bufSize;
                while (bytesRead != -1) {
                    byte[] buffer = new byte[bufSize];
                    bytesRead = fis.read(buffer, 0, bufSize);
                    if (bytesRead > 0) {
                        Buffer buf = new Buffer();
                        buf.buffer = buffer;
                        buf.bytes = bytesRead;
                        totalSize += bytesRead;
                        buffers.add(buf);
                    }
                }
                fis.close();
                // The chunks are copied into one array of exactly totalSize bytes; reads of 8192,
                // 8192 and 3616 give a 20000-byte array.
                if (totalSize > 0) {
                    byte[] data = new byte[totalSize];
                    offset = 0;
                    int i = 0;
                    while (i < buffers.size()) {
                        Buffer buf = buffers.get(i);
                        int j = 0;
                        while (j < buf.bytes && offset < totalSize) {
                            data[offset] = buf.buffer[j];
                            ++offset;
                            ++j;
                        }
                        ++i;
                    }
                    out.append(new String(data));
                }
                deviceEventData.addFile(dataFile);
                ++count;
                ++n;
            }
        }
        Utils.log("DEVICE EVENT: " + count + " flushed");
        // Null is returned when no bytes were gathered, even if only empty files were counted.
        if (out.length() == 0) {
            deviceEventData = null;
        } else {
            deviceEventData.setData(out.toString());
        }
        return deviceEventData;
    }
}
