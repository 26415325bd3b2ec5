/*
 * Callback for received bytes with their valid length, or for coded events, each with PacketInfo.
 */
package unnamed;

public interface DataListener2 {
   void onData(byte[] data, int length, PacketInfo info);

   void onEvent(int code, String message, PacketInfo info);
}
