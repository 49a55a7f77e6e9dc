package com.jaldemex.casacam;

/**
 * Requests for the camera's light, PIR and alarm. Each holds the channel (int, little-endian), then
 * two values and two reserved bytes. The device answers with the request type plus one.
 */
public class CustomedAVIOCTRLDEFs {
    private static byte[] Content(int channel, int first, int second) {
        return new byte[]{(byte) channel, (byte) (channel >> 8), (byte) (channel >> 16), (byte) (channel >> 24), (byte) first, (byte) second, 0, 0};
    }

    /** The reply (1119) holds the support flag at byte 1. */
    public static class SMsgAVIoctrlCheckSupportLightReq {
        public static byte[] parseContent(int channel) {
            return Content(channel, 0, 0);
        }
    }

    /** The reply (1121) holds the light state at byte 2. */
    public static class SMsgAVIoctrlGetCameraLightReq {
        public static byte[] parseContent(int channel) {
            return Content(channel, 0, 0);
        }
    }

    /** mode, then the light state to set (1 on, 0 off); the reply is 1123. */
    public static class SMsgAVIoctrlSetCameraLightReq {
        public static byte[] parseContent(int channel, int mode, int state) {
            return Content(channel, mode, state);
        }
    }

    public static class SMsgAVIoctrlGetCameraPIRReq {
        public static byte[] parseContent(int channel) {
            return Content(channel, 0, 0);
        }
    }

    public static class SMsgAVIoctrlGetCameraAlarmReq {
        public static byte[] parseContent(int channel) {
            return Content(channel, 0, 0);
        }
    }

    public static class SMsgAVIoctrlSetCameraAlarmReq {
        public static byte[] parseContent(int channel, int mode, int state) {
            return Content(channel, mode, state);
        }
    }
}
