package com.tordara.analytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The joined data of pending event files, and the files it came from so
 * they can be deleted once the data was posted.
 */
class AdEventData {
    private final List<File> files = new ArrayList<File>();
    private String data = null;

    AdEventData() {
    }

    void addFile(File file) {
        files.add(file);
    }

    void setData(String data) {
        this.data = data;
    }

    String getData() {
        return data;
    }

    /**
     * Delete results are ignored and the list is cleared either way, so a second call deletes
     * nothing.
     */
    void deleteFiles() {
        for (File file : files) {
            file.delete();
        }
        files.clear();
    }
}
