/*
 * A final BaseTask built from a ChannelStore, adding a long elapsed field that starts at zero.
 */
package unnamed;

final class TimedTask extends BaseTask {

    protected long elapsed = 0L;

    TimedTask(ChannelStore stub) {
        super(stub);
    }

} // TimedTask
