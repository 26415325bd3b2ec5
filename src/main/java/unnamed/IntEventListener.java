/*
 * Listener contract with three callbacks, each taking one int argument.
 */
package unnamed;

public interface IntEventListener
{
	public abstract void onFirst(int paramInt);
	public abstract void onSecond(int paramInt);
	public abstract void onThird(int paramInt);
}
