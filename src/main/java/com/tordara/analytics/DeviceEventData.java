package com.tordara.analytics;

/**
 * The joined data of pending device event files: kept the same way as the
 * data of pending ad event files.
 */
class DeviceEventData extends AdEventData {
}
