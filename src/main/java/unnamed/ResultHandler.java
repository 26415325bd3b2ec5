/*
 * Handles a browser menu command: 12001 composes text for the second page type and shows it; any
 * other command is ignored.
 */
package unnamed;

public final class ResultHandler implements SelectListener {
	BrowserCanvas owner;

	public ResultHandler(final BrowserCanvas owner) {
		this.owner = owner;
	}

	public final void onSelect(final int command) {
		switch (command) {
			case 12001:
				final String text = ResourceRegistry.composeText(BrowserCanvas.pageTypes[1], 4, null);
				this.owner.showMessage(text, false);
				break;
		}

	}
}
