/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager (microemulator-2.0.4.jar), which it shadows:
 * kqq-stubs.jar (or target/classes in the tests) comes before that jar on the classpath. It adds the phone's
 * camera, microphone and AMR speaker, createPlayer("capture://...") and audio/amr streams, served by stubs.Capture;
 * the rest does what the emulator's Manager does: audio/x-wav, audio/basic, audio/mpeg streams play on its SampledAudioPlayer,
 * audio/midi on its MidiAudioPlayer, other types and locators give null, tones play on its PCTone.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://")) {
            return new stubs.Capture(locator);
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/amr")) {
            return new stubs.Capture(stream);
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
