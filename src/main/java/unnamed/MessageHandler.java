/*
 * Callback contract for code that handles one SettingsRecord per call.
 */
package unnamed;

public interface MessageHandler {
    void onMessage(SettingsRecord record);
}
