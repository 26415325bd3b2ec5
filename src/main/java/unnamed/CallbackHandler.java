/*
 * Callback contract that reports completion, an error code with its message, or a Packet2 result.
 */
package unnamed;

public interface CallbackHandler {
	public abstract void onFinish();
	
	public abstract void onError(int errorCode, String message);
	
	public abstract void onResult(Packet2 res);
}
