/*
 * Stand-in for the DVR video library's listener (not available from any registry): the calls that
 * WifiAPTunnel receives from DVRVideoReader.
 */
package tw.com.marssemi.dvr;

public interface DVRVideoListener {
    /** One chunk of the stream, as read. */
    void dataReceived(byte[] data);

    /** One of DVRVideoReader's STATUS_ values. */
    void statusChanged(int status);
}
