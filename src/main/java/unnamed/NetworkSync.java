/*
 * Handles menu actions and a photo upload for a BrowserCanvas. onSelect maps command ids to usage
 * counters saved in app.history and, after checkNetwork(), to page opens or the compose screen; id
 * 11009 checks memory and opens the picture picker. A picked image is copied into pendingData and
 * posted as a multipart request. state then moves from STATE_IDLE to STATE_SENDING_PHOTO, and to
 * STATE_UPLOADED or STATE_FAILED when onPairAdded or onPairRemoved reports the request with the
 * stored id. Prompt answers arrive in onFailure/onSuccess and onCancel, which resend, close or
 * follow up according to state.
 */
package unnamed;

import com.tencent.kqq2006.SoftKeys;

/**
 * 上传
 */
public final class NetworkSync implements Callback, SelectListener,
		PairListener {
	BrowserCanvas app;
	/**
	 * One compose screen reused by 11007 and 11008; 11008 clears it before opening, 11007 reopens
	 * it with its previous content.
	 */
	ComposeScreen syncer;
	byte[] payload = new byte[0];

	public NetworkSync(BrowserCanvas app) {
		this.app = app;
		syncer = new ComposeScreen(app);
	}

	/**
	 * Handles events
	 *
	 * @param commandId a value of type <code>int</code>
	 */
	public final void onSelect(int commandId) {
		switch (commandId) {
			case 11001: {
				// Each counter is raised and saved before the network check, so a selection counts
				// even when checkNetwork() refuses it.
				app.history.statusPageCount++;
				app.history.save();

				if (checkNetwork()) {
					app.openUrl(ResourceRegistry.composeText(
						(byte) 14, 4,
						"&B_UID=" + AppEngine.getUserId()), false);
				}

				break;
			}

			case 11005: {
				// Opens the page for the first page type without a network check or a counter.
				String url = ResourceRegistry
						.composeText(
							BrowserCanvas.pageTypes[0],
							4,
							null);
				app.openUrl(url, false);
				break;
			}

			case 11007: {
				app.history.composeCount++;
				app.history.save();

				if (checkNetwork()) {
					syncer.open();
				}

				break;
			}

			case 11008: {
				app.history.newComposeCount++;
				app.history.save();

				if (checkNetwork()) {
					syncer.clear();
					syncer.open();
				}

				break;
			}

			case 11009: {
				app.history.photoCount++;
				app.history.save();

				boolean memoryOk = false;
				Runtime runtime = Runtime.getRuntime();

				// The heap size is divided by 1000, so 200000 bytes or more is enough; e.g. 180000
				// bytes gives 180 and shows the low-memory prompt.
				if ((runtime.totalMemory() / 1000) >= 200) {
					memoryOk = true;
				}

				if (!memoryOk) {
					app.prompt
							.open(3, BrowserCanvas.PROMPT_LOW_MEMORY, this);
					app.prompt
							.setText(QqStringTable.getString(264));
					app.prompt.setRightLabel(
							QqStringTable.getString(1));
				} else {
					if (checkNetwork()) {
						if (SoftKeys.isPhotoSupported()) {
							PicPreviewScreen.open(app.engine, null,
							   		QqStringTable.getString(39),
							   		QqStringTable.getString(265), this);
						} else {
							app.prompt
									.open(3,
									   BrowserCanvas.PROMPT_NO_PHOTO,
									   app);
							app.prompt
									.setText(QqStringTable.getString(266));
							app.prompt.setRightLabel(
								QqStringTable.getString(0));
						}
					}
				}

				break;
			}

			case 11047: {
				if (checkNetwork()) {
					app.openUrl(ResourceRegistry.composeText(
						(byte) 15, 4,
						"&B_UID=" + AppEngine.getUserId()), false);
				}

				break;
			}

			case 11048: {
				app.history.applyPageCount++;
				app.history.save();

				if (checkNetwork()) {
					app.openUrl(ResourceRegistry
								.composeText(
									(byte) 16, 4,
									"&B_UID=" + AppEngine.getUserId()), false);
				}

				break;
			}

			case 11050: {
				app.showPageInfo();
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Builds the upload URL with type 9 and the user id, submits the image and keeps the returned
	 * id so onPairAdded and onPairRemoved can match the reply.
	 */
	private void sendRequest(byte[] data) {
		String url = ResourceRegistry.composeText(
				REQ_USER_PHOTO_TYPE,
				-1, "&B_UID=" + AppEngine.getUserId());
		HttpRequest stage = HttpRequestFactory.createMultipartRequest(url, data, this);
		requestId = app.pageHost.submit(stage);
		app.progress.start(requestId, this);
		app.progress.setCancelLabel(QqStringTable.getString(2));
		// state changes only after the request is submitted; onPairAdded acts on the reply only
		// while this state holds.
		state = STATE_SENDING_PHOTO;
		app.progress.setMessage(QqStringTable
			.getString(274));
	}

	/**
	 * Handles the positive answer of the picture picker or the prompt
	 *
	 * @param object a value of type <code>Object</code>
	 */
	public final void onFailure(Object object) {
		// The image bytes are copied into pendingData before the picker is dismissed, so the same
		// bytes can be resent after a failure; null bytes leave the picker open.
		if (object instanceof PicPreviewScreen) {
			byte[] newData = PicPreviewScreen.getImageBytes();

			if (newData == null) {
				return;
			}

			pendingData = new byte[newData.length];
			System.arraycopy(newData, 0, pendingData, 0, newData.length);
			PicPreviewScreen.dismiss();
			sendRequest(pendingData);
		} else if (object.equals(app.prompt)) {
			// A positive answer on the failure prompt resends the kept bytes, or just closes when
			// there are none.
			if (state == STATE_FAILED) { // User asked to send again
				if (pendingData != null) {
					sendRequest(pendingData);
				} else {
					app.prompt.close();
				}
			} else if (state == STATE_UPLOADED) {
				// After a successful upload the positive answer returns to idle and opens the
				// apply page through 11048, which also raises its counter.
				state = STATE_IDLE;
				app.prompt.close();
				onSelect(11048);
			}
		}
	}

	/**
	 * Processes cancellation
	 *
	 * @param object a value of type <code>Object</code>
	 */
	public final void onCancel(Object object) {
		// A loaded picker is closed, otherwise it is dismissed.
		if (object instanceof PicPreviewScreen) {
			if (PicPreviewScreen.isLoaded()) {
				PicPreviewScreen.close();
			} else {
				PicPreviewScreen.dismiss();
			}
		} else if (object.equals(app.prompt)) {
			if (state == STATE_UPLOADED) {
				state = STATE_IDLE;
				app.prompt.close(); // Cancelled
			} else if (state == STATE_FAILED) {
				state = STATE_IDLE;
				app.prompt.close(); //Cancelled
			} else if (state == STATE_IDLE) {
				app.prompt.close();
			} else {
				app.prompt.close();
			}
		} else if (object.equals(app.progress)) {
			// Cancelling the progress only acts while sending: the request is cancelled, state
			// returns to idle and 102 is dispatched to the canvas.
			if (state == STATE_SENDING_PHOTO) {
				app.pageHost.cancel(requestId);
				state = STATE_IDLE;
				app.progress.finish();
				app.dispatch(102);
			}
		}
	}

	/**
	 * Handled like {@link #onFailure(Object)}
	 *
	 * @param object a value of type <code>Object</code>
	 */
	public final void onSuccess(Object object) {
		onFailure(object);
	}

	/**
	 * Checks network availability
	 * <br/>
	 * @return a value of type <code>boolean</code>
	 */
	public final boolean checkNetwork() {
		// When offline, returns true only if the account is logged in. Otherwise it returns false,
		// showing the login prompt only when the first tab is on top of the screen stack.
		if (AppEngine.isOffline()) {
			if (app.account.isLoggedIn()) {
				return true;
			}

			if (app.screenStack
					.peek() == app
					.getTabs()[0]) {
				app.prompt
						.open(1, BrowserCanvas.storeKeyA, app);
				app.prompt
						.setText(QqStringTable.getString(275));
				app.prompt
						.setLeftLabel(QqStringTable.getString(276));
				app.prompt.setRightLabel(
					QqStringTable.getString(2));
			}

			return false;
		} else {
			return true;
		}
	}

	private static final int STATE_IDLE = -1;
	private static final int STATE_SENDING_PHOTO = 0;
	private static final int STATE_UPLOADED = 1;
	private static final int STATE_FAILED = 2;

	/**
	 * -1 means no upload is outstanding; callbacks with ids of 0 or less are ignored.
	 */
	private int requestId = -1;
	private int state = STATE_IDLE;
	private byte[] pendingData = null;

	private static final byte REQ_USER_PHOTO_TYPE = 9;

	/**
	 * Notifies of pair addition
	 *
	 * @param request a value of type <code>HttpRequest</code>
	 * @param response a value of type <code>HttpRequest</code>
	 */
	public final void onPairAdded(HttpRequest request, HttpRequest response) {
		byte[] data = response.getBody();
		// The response body is read before the id check, so it is taken from every pair handed in.
		int id = request.getId();

		if (id > 0) {
			try {
				if (id == requestId) {
					// Cleared at once so any later callback with the same id is ignored.
					requestId = -1;

					if (state == STATE_SENDING_PHOTO) {
						state = STATE_IDLE;

						// The first parsed field, trimmed, must be the integer 1 for success. Any
						// other value, an empty or null result, or a parse exception leads to
						// showFailure().
						String[] result = HttpRequestFactory.parseResponse(
							data);

						if ((result != null) && (result.length > 0)) {
							int status = Integer.parseInt(result[0].trim());

							if (status == 1) {
								app.progress.finish();

								state = STATE_UPLOADED;
								app.prompt.open(0, id, this);
								app.prompt
										.setText(QqStringTable.getString(277));
								app.prompt
										.setLeftLabel(QqStringTable.getString(524));
								app.prompt.setRightLabel(
									QqStringTable.getString(1));
								// Dropped after success, so the failure-prompt resend path has
								// nothing left to send.
								pendingData = null;
							} else {
								showFailure(id);
							}
						} else {
							showFailure(id);
						}

						return;
					}
				}
			} catch (Throwable throwable) {
				showFailure(id);
			}
		}
	}

	/**
	 * Notifies of pair removal
	 *
	 * @param request a value of type <code>HttpRequest</code>
	 * @param response a value of type <code>HttpRequest</code>
	 */
	public final void onPairRemoved(HttpRequest request, HttpRequest response) {
		int id = request.getId();

		// A removed pair that matches the outstanding upload counts as a failure.
		if ((id > 0) && (id == requestId)) {
			requestId = -1;
			showFailure(id);
		}
	}

	/**
	 * Ends the progress display and shows a prompt whose positive answer, through onFailure,
	 * resends pendingData.
	 */
	private void showFailure(int id) {
		app.progress.finish();
		state = STATE_FAILED;
		app.prompt.open(1, id, this);
		app.prompt.setText(QqStringTable.getString(278));
		app.prompt.setLeftLabel(QqStringTable.getString(279));
		app.prompt.setRightLabel(QqStringTable.getString(2));
	}

	/**
	 * Verifies if a pair is valid
	 *
	 * @param request a value of type <code>HttpRequest</code>
	 * @param response a value of type <code>HttpRequest</code>
	 * @param errorType a value of type <code>int</code>
	 *
	 * @return a value of type <code>boolean</code>
	 */
	public final boolean isPairValid(
		HttpRequest request, HttpRequest response, int errorType) {
		// Accepts every pair whatever the error type.
		return true;
	}
}
