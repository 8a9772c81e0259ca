package stream.avc.config.params;

import android.util.Base64;

/**
 * The H.264 parameters an RTSP SDP carries: the SPS and PPS (Base64) and the profile-level-id.
 */
public class AvcParams {

    private final String sps, pps, profileLevel;

    public AvcParams(final String sps, final String pps) {
        this.sps = sps;
        this.pps = pps;
        // profile_idc, the constraint flags and level_idc: the three bytes after the NAL header.
        final byte[] data = Base64.decode(sps, Base64.NO_WRAP);
        profileLevel = String.format("%02x%02x%02x", data[1], data[2], data[3]);
    }

    public String getProfileLevel() {
        return profileLevel;
    }

    public String getSps() {
        return sps;
    }

    public String getPps() {
        return pps;
    }
}
