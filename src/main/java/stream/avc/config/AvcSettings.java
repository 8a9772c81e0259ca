package stream.avc.config;

import java.net.InetAddress;

/**
 * H.264 stream settings shared by the camera view, the recorders and the RTSP sender.
 */
public class AvcSettings {
    public static int bitRate = 2000000;
    public static int frameRate = 30;

    // Set by CameraGLView, UsbLiveFragment and FloatingService from the encoder's SPS/PPS; the
    // RTSP SDP carries them.
    public static String profileLevel;
    public static String sps;
    public static String pps;

    // The RTSP server and its credentials.
    public static InetAddress address;
    public static String username = "";
    public static String password = "";
}
