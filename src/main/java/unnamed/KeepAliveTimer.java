/*
 * Keeps a login session alive from a small set of flags that server packets and a periodic tick
 * drive. Packet 0x8A starts keep-alive with a server-given interval, 0x8B starts retry counting or
 * sends a heartbeat, and 0x8C stores new keys and ends a reconnect. tick(), called repeatedly,
 * sends a keep-alive once the interval has passed while active, connected and not paused. It also
 * counts retries while disconnected and polls the dispatcher. sendKeepAlive either logs in again
 * through the dispatcher with a stored 4-byte token or sends command 0x05. timeoutMs and
 * maxRetries are static, so an interval taken from 0x8A is shared by every instance.
 */
package unnamed;

import java.util.Vector;

/**
 * 永远在线的计时器
 */
public final class KeepAliveTimer implements PacketListener {
	/**
	 * Set only by a 0x8A packet whose type is 0; it gates keep-alives, pause() and dispatcher
	 * polling in tick().
	 */
	private boolean active = false;
	/**
	 * Millisecond time of the last touch(), 0x8A, 0x8C or sent keep-alive; tick() measures the
	 * interval from here.
	 */
	private long lastActive = 0;
	/**
	 * Together with retryCount, counts ticks while not connected after a 0x8B (version 5 or more)
	 * or a 0x8C; reaching maxRetries sends command 0x05 once and clears this flag.
	 */
	private boolean pending = false;
	private int retryCount = 0;
	private boolean connected = false;
	private boolean paused = false;
	/**
	 * True from the start of a re-login until a 0x8C answer; onError then takes its reset branch
	 * even for codes 41 and 42.
	 */
	private boolean reconnecting = false;
	/**
	 * Replaced by the sequence of a 0x8A packet in seconds, e.g. 300 becomes 300000 ms.
	 */
	private static long timeoutMs = 7 * 60 * 1000; // Default to 7 minutes or 420000
	private static int maxRetries = 10;

	/**
	 * Creates a new instance of KeepAliveTimer
	 */
	public KeepAliveTimer() {
		// Stamps lastActive with the current time, so the first interval counts from construction.
		resetState();
	}

	/**
	 * Checks if keep-alive is active
	 *
	 * @return a value of type <code>boolean</code>
	 */
	public final boolean isActive() {
		return active;
	}

	/**
	 * Resets timer state
	 */
	protected final void reset() {
		resetState();
	}

	private void resetState() {
		active = false;
		lastActive = System.currentTimeMillis();
		pending = false;
		retryCount = 0;
		connected = false;
		paused = false;
		reconnecting = false;
	}

	/**
	 * Re-starts timer
	 */
	public final void touch() {
		// Restarts the interval without touching any flag, then asks the dispatcher for a
		// heartbeat.
		lastActive = System.currentTimeMillis();
		AppEngine.dispatcher.sendHeartbeat(this);
	}

	/**
	 * Pauses timer
	 */
	public final void pause() {
		// Ignored until a 0x8A has made the timer active; when connected, a keep-alive goes out at
		// once instead of waiting for tick().
		if (active) {
			paused = true;

			if (connected) {
				sendKeepAlive();
			}
		}
	}

	private void sendKeepAlive() {
		// The scheduler's address is used, falling back to the title text when it is null or
		// empty.
		String alert = AppEngine.scheduler.getAddress();

		if ((alert == null) || (alert.length() == 0)) {
			alert = ResourceRegistry.getTitleText();
		}

		byte[] key = AppEngine.userState.getToken();

		// Only a token of exactly 4 bytes leads to a full re-login; any other length or null takes
		// the command 0x05 path.
		if ((key != null) && (key.length == 4)) {
			byte[] loginKey = AppEngine.dispatcher.getLoginKey();
			String passKey = AppEngine.session.getCredential();
			short status = AppEngine.session.getStatus();
			long[] selfId = null;
			Vector registered = AppEngine.session.getBuddies();

			// Copies the ids of buddies whose state is 1 into a trimmed array, e.g. 5 buddies with
			// 2 in state 1 give a 2-element array; selfId stays null if none qualify.
			if ((registered != null) && (registered.size() > 0)) {
				long[] tmp = new long[registered.size()];
				int count = 0;

				for (int i = 0; i < registered.size(); i++) {
					CacheEntry buddy = (CacheEntry) registered.elementAt(i);

					if (buddy.getState() == 1) {
						tmp[count] = buddy.getId();
						count++;
					}
				}

				if (count > 0) {
					selfId = new long[count];
					System.arraycopy(tmp, 0, selfId, 0, count);
				}
			}

			byte[] extra = AppEngine.session.getExtra();
			// Set before connect() so that an error raised during the login goes to the reset
			// branch of onError.
			reconnecting = true;
			AppEngine.dispatcher.setAddress(alert);
			AppEngine.dispatcher.connect();
			AppEngine.dispatcher.login(key, loginKey, passKey, status, selfId,
							extra, this);
		} else {
			// no ticket of an always-online login yet: the 139 answer ends or renews the state
			AppEngine.dispatcher.sendCommand((byte) 0x05, this);
		}
	}

	/**
	 * Resumes timer
	 */
	public final void tick() {
		long now = System.currentTimeMillis();

		// All four conditions must hold; with timeoutMs at 420000, a tick at lastActive + 420000
		// or later sends one keep-alive and restarts the interval.
		if (((now - lastActive) >= timeoutMs) && active && connected && !paused) {
			lastActive = now;
			sendKeepAlive();
		}

		// After a 0x8C, retryCount already equals maxRetries, so the next disconnected tick raises
		// it to 11 and sends 0x05 at once; after a 0x8B it takes 10 ticks.
		if (pending && !connected) {
			retryCount++;

			if (retryCount >= maxRetries) {
				AppEngine.dispatcher.sendCommand((byte) 0x05, this);
				pending = false;
			}
		}

		if (active) {
			AppEngine.dispatcher.poll();
		}
	}

	/**
	 * Handles error
	 *
	 * @param errorType a value of type <code>int</code>
	 */
	public final void onError(int errorType) {
		// When not connected, every error resets and passes its own code to the scheduler. When
		// connected, codes 41 and 42 are ignored unless a re-login is in progress; any other code
		// resets and schedules 50.
		if (!connected) {
			resetState();
			AppEngine.scheduler.schedule(errorType);
		} else if (reconnecting
			   || ((connected) && ((errorType <= 40) || (errorType >= 43)))) {
			resetState();
			AppEngine.scheduler.schedule(50);
		}
	}

	/**
	 * Handles packet
	 *
	 * @param message a value of type <code>Packet2</code>
	 */
	public final void onPacket(Packet2 message) {
		// A result of 0x01 marks a failed reply, so its error text is reported and no state
		// changes.
		if (message.result == 0x01) {
			RecentBuddyCache.reportErrorWithText(message.command, message.errorText);
			return;
		}

		switch (message.command) {
			case 0x8A:

				// Only type 0 starts keep-alive; other types leave every flag as it was.
				if (((BinaryRecord) message).type != 0) {
					break;
				}

				BinaryRecord request = (BinaryRecord) message;
				timeoutMs = request.sequence * 1000L; // In milliseconds
				active = true;
				// The dispatcher is acknowledged before connected is set, so the interval starts
				// from the time stamped just below.
				AppEngine.dispatcher.acknowledge();
				connected = true;
				lastActive = System.currentTimeMillis();
				break;

			case 0x8B:

				// Version 5 and above starts a fresh retry count. Older versions send a heartbeat
				// when active and not paused, reset when active and paused, and do nothing when
				// inactive.
				if (((BinaryRecord) message).version >= 5) {
					retryCount = 0;
					pending = true;
				} else {
					if (active && !paused) {
						AppEngine.dispatcher.sendHeartbeat(this);
					} else if (active) {
						resetState();
					}
				}

				break;

			case 0x8C:

				BinaryRecord contact = (BinaryRecord) message;
				this.reconnecting = false;

				// A nonzero type means the re-login failed: every flag is cleared, 50 is scheduled
				// and the primary handler is reset.
				if (contact.type != 0) {
					resetState();
					AppEngine.scheduler.schedule(50);
					AppEngine.primaryHandler.onReset();
					return;
				}

				lastActive = System.currentTimeMillis();

				// Keys are replaced only when all three parts arrived, so a partial answer keeps
				// the old keys.
				if ((contact.headerData != null) && (contact.bodyData != null)
					&& (contact.footerData != null)) {
					AppEngine.userState.setKeys(contact.headerData,
								  contact.bodyData, contact.footerData);
				}

				// Setting retryCount to the limit with connected false makes the next tick send
				// command 0x05 straight away.
				retryCount = maxRetries;
				pending = true;
				connected = false;

				// When the timer had been paused, the message cache is flushed once the re-login
				// has succeeded.
				if (paused) {
					AppEngine.messageCache.flush();
				}

				break;

			default:
				return;
		}
	}
}
