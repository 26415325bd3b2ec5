package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Record store listener whose onTick writes version -1 through RecordStorage; added, changed and
 * deleted record events are ignored.
 */
final class StoreListener implements RecordListener {
	public final void onTick() {
		RecordStorage.writeVersion(-1);
	}

	public final void recordAdded(RecordStore recordstore, int recordId) {
	}

	public final void recordChanged(RecordStore recordstore, int recordId) {
	}

	public final void recordDeleted(RecordStore recordstore, int recordId) {
	}
}
