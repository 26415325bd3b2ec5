package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.tencent.kqq2006.SoftKeys;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.RecordControl;

/** Records audio for a given time and hands the result to its owner. */
final class AudioRecordThread extends Thread {

	private final long durationMillis;
	private AudioCapture owner;
	AudioRecordThread(final AudioCapture owner,
			final long durationMillis) {
		this.owner = owner;
		this.durationMillis = durationMillis;
	}

	public final void run() {
		// set to 1 when recording was refused by a SecurityException
		int permissionDenied = 0;
		ByteArrayOutputStream os = null;
		try {
			owner.setRecording(true);
			owner.setFailed( false);

			final String uriToOpen = SoftKeys.getPlatformId() == 1 ? "capture://audio"
					: "capture://audio?encoding=amr";

			owner.setPlayer(Manager
					.createPlayer(uriToOpen));

			owner.player.realize();

			final RecordControl rc = (RecordControl) ((Controllable) owner.player)
					.getControl("RecordControl");

			os = new ByteArrayOutputStream();

			rc.setRecordStream(os);
			rc.startRecord();
			owner.player.start();

			// wait for the duration or until notified
			synchronized (this) {
				this.wait(durationMillis);
			}

			owner.setRecording(false);
			if (!owner.failed) {
				rc.stopRecord();
				rc.commit();
				os.flush();
				owner.setRecordedData(os.toByteArray());
				os.close();
				os = null; // already closed, so the cleanup below skips it
				owner.player.close();
				owner.setPlayer(null);
				owner.notifyListener(1, owner.getRecordedData());
			}

		} catch (final SecurityException e) {
			owner.setFailed(true);
			owner.setRecording(false);
			permissionDenied = 1;
		} catch (final IOException e) {
			owner.setFailed(true);
			owner.setRecording(false);
		} catch (final MediaException e) {
			owner.setRecording(false);
			owner.setFailed(true);
		} catch (final InterruptedException e) {
			owner.setRecording(false);
			owner.setFailed(true);
		} catch (final OutOfMemoryError e) {
			if (owner.player != null) {
				try {
					owner.player.close();
					owner.setPlayer(null);
				} catch (final Throwable t) {
					/* ignore */}
			}
			owner.setRecording(false);
			owner.setFailed(true);
			owner.notifyListener(106, "");
		} catch (final Exception e) {
			owner.setRecording(false);
			owner.setFailed(true);
		} finally {
			if (owner.player != null && owner.player != null) {
				try {
					owner.player.close();
				} catch (final Throwable t) {
					/* ignore */
				}
				owner.setPlayer(null);
			}
			if (os != null) {
				try {
					os.close();
				} catch (final Throwable t) {
					/* ignore */
				}
			}
		}
		if (owner.failed) {
			owner.notifyListener(permissionDenied != 0 ? 103 : 100, "");
		}
	}
}
