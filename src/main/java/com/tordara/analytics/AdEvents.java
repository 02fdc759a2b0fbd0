/*
 * Queues ad events as small files in one cache directory per EventType and later joins them into
 * one delimited string for sending. writeEventToDisk flattens a map into a UUID-named file,
 * written as .PROCESSING and renamed to .data. getPendingEvents reads .data files up to the
 * per-flush limit from UserSettings and joins their contents. It records each file it read through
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

class AdEvents {
    /**
     * ~A# joins a key to its value, ~A` separates pairs within one event, and ~A% separates events
     * in the flushed string; {a=1, b=2} becomes a~A#1~A`b~A#2, in the map's iteration order.
     */
    private static final String TORDARA_EVENTS_DELIMITER = "~A%";
    private static final String TORDARA_EVENT_DELIMITER = "~A`";
    private static final String TORDARA_EVENT_EQUALS = "~A#";

    /**
     * One chunk from a file read: the array and how many of its bytes are valid, since the last
     * read usually fills only part of it.
     */
    private static class Buffer {
        public byte[] buffer = null;
        public int bytes = 0;
    }

    enum EventType {
        REQUEST,
        IMPRESSION,
        CLICK
    }

    AdEvents() {
    }

    /**
     * A null map writes nothing, while an empty map still produces an empty .data file.
     */
    static void writeEventToDisk(Context context, EventType eventType, Map<String, String> dataMap) throws IOException {
        if (dataMap != null) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> dataEntry : dataMap.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(TORDARA_EVENT_DELIMITER);
                }
                sb.append(dataEntry.getKey());
                sb.append(TORDARA_EVENT_EQUALS);
                sb.append(dataEntry.getValue());
            }
            String data = sb.toString();
            String GUID = UUID.randomUUID().toString();
            String processingFileName = String.valueOf(eventType.name()) + "/" + GUID + ".PROCESSING";
            String dataFileName = String.valueOf(eventType.name()) + "/" + GUID + ".data";
            File directory = new File(context.getCacheDir(), eventType.name());
            if (!directory.exists()) {
                directory.mkdirs();
            }
            // Written under a temporary name, then renamed so readers only pick up complete files
            File processingFile = new File(context.getCacheDir(), processingFileName);
            if (!processingFile.exists()) {
                processingFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(processingFile);
            // getBytes uses the platform default charset, the same one new String(data) uses in
            // getPendingEvents.
            fos.write(data.getBytes());
            fos.flush();
            fos.close();
            File file = new File(context.getCacheDir(), dataFileName);
            processingFile.renameTo(file);
        }
    }

    static synchronized AdEventData getPendingEvents(Context context, EventType eventType) throws Exception {
        int totalSize;
        int offset;
        int j;
        File eventDirectory = new File(context.getCacheDir(), eventType.name());
        StringBuilder out = new StringBuilder();
        AdEventData adEventData = new AdEventData();
        int count = 0;
        UserSettings userSettings = UserSettings.getInstance(context);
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
            while (n < nn) {
                File eventFile = eventFiles[n];
                // The limit is checked before each file, so with a limit of 50 and 120 pending
                // files only the first 50 that listFiles returns are read, in no guaranteed order;
                // the rest wait for a later flush.
                if (count >= userSettings.getMaxAdEventsPerFlush()) break;
                File dataFile = new File(context.getCacheDir(), String.valueOf(eventType.name()) + "/" + eventFile.getName());
                FileInputStream fis = new FileInputStream(dataFile);
                // The separator goes in before the file is read, so an empty file after the first
                // adds a separator with nothing after it: files x, empty, y give x~A%~A%y.
                if (out != null && out.length() > 0) {
                    out.append(TORDARA_EVENTS_DELIMITER);
                }
                totalSize = 0;
                List<Buffer> buffers = new ArrayList<Buffer>();
                int bufSize = 8192;
                int bytesRead = bufSize;
                // Reads to end of stream in 8192-byte chunks; a 20000-byte file typically gives
                // chunks of 8192, 8192 and 3616, copied below into one 20000-byte array.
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
                if (totalSize > 0) {
                    byte[] data = new byte[totalSize];
                    offset = 0;
                    int i = 0;
                    while (i < buffers.size()) {
                        Buffer buf = buffers.get(i);
                        j = 0;
                        while (j < buf.bytes && offset < totalSize) {
                            data[offset] = buf.buffer[j];
                            ++offset;
                            ++j;
                        }
                        ++i;
                    }
                    out.append(new String(data));
                }
                adEventData.addFile(dataFile);
                ++count;
                ++n;
            }
        }
        Utils.log("AD EVENT: " + eventType + ", " + count + " flushed");
        // Returns null when no bytes were gathered, even if empty files were counted and added, so
        // callers get null rather than an object with empty data.
        if (out.length() == 0) {
            adEventData = null;
        } else {
            adEventData.setData(out.toString());
        }
        return adEventData;
    }
}
