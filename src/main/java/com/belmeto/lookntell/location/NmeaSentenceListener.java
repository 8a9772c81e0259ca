/*
 * Checks each NMEA sentence's checksum and passes only matching sentences to
 * GpsTracker.dispatchNmea. The checksum is the XOR of every character after the first and before
 * '*', written as two uppercase hex digits right after '*'.
 */
package com.belmeto.lookntell.location;

import android.location.GpsStatus;
import android.location.OnNmeaMessageListener;

class NmeaSentenceListener implements GpsStatus.NmeaListener, OnNmeaMessageListener {

    final GpsTracker tracker;

    NmeaSentenceListener(GpsTracker gpsTracker) {
        tracker = gpsTracker;
    }

    // The platform delivers NMEA through OnNmeaMessageListener; both forms check the same way.
    @Override
    public void onNmeaMessage(String message, long timestamp) {
        onNmeaReceived(timestamp, message);
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmeaSentence) {
        int checksumPosition = nmeaSentence.indexOf("*");
        // The end index is exclusive, so it covers the two hex digits after '*'.
        int checksumPositionEnd = checksumPosition + 2 + 1;

        // A sentence cut off before both digits is dropped.
        if (checksumPositionEnd > nmeaSentence.length()) {
            return;
        }

        String checksum = nmeaSentence.substring(checksumPosition + 1, checksumPositionEnd);

        int calculatedChecksum = 0;
        // Starts at 1 to skip the leading '$'. Example: for "$AB*03", 'A' 0x41 XOR 'B' 0x42 gives
        // 0x03, formatted as "03", which matches.
        for (int i = 1; i < checksumPosition; i++) {
            calculatedChecksum ^= nmeaSentence.charAt(i);
        }

        // toHexString gives lowercase, so the result is upper-cased before it is compared with the
        // received digits.
        String calculatedChecksumHex = Integer.toHexString(calculatedChecksum).toUpperCase();

        if (calculatedChecksumHex.length() == 1) {
            // Needs a leading zero.
            calculatedChecksumHex = "0" + calculatedChecksumHex;
        }

        if (checksum.equals(calculatedChecksumHex)) {
            tracker.dispatchNmea(nmeaSentence);
        }
    }
}
