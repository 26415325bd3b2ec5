/*
 * Runs as a thread that sends queued requests one at a time, at least 200 ms apart, and waits on
 * the queue's lock object while the queue is empty.
 */
package unnamed;

/**
 * 请求队列处理线程
 */
final class QueueWorker implements Runnable {
	// 请求队列store 实例
	private MessageQueue store;
	
	/**
	 * 构造函数
	 * @param store_ 请求队列store 实例
	 */
	QueueWorker(MessageQueue store_) {
		store = store_;
	}
	
	/**
	 * 线程执行方法
	 */
	public final void run() {
		while (MessageQueue.isRunning(store)) {
			try {
				// The size is read outside the lock, so another thread may empty the queue before
				// firstElement; the exception then is caught and the loop retries.
				if (MessageQueue.getQueue(store).size() > 0) {
					RequestPair request = null;
					synchronized (MessageQueue.getLock(store)) {
						try {
							// 取出队首请求
							if ((request = (RequestPair)MessageQueue.getQueue(store).firstElement()) != null)
								MessageQueue.getQueue(store).removeElement(request);
						}catch (Exception ignore) { continue; }
					}
					// When suspended, the request just taken and every queued one are dropped
					// without sending.
					if (MessageQueue.isSuspended(store)) {
						MessageQueue.getQueue(store).removeAllElements(); continue;
					}
					// 发包
					MessageQueue.send(store, request);
					// 挂200ms
					Thread.sleep(200); continue;
				}
				try {
					// Waits until the lock object is notified; after waking, the thread ends if
					// the queue is no longer running.
					synchronized (MessageQueue.getLock(store)) { MessageQueue.getLock(store).wait(); }
					if (MessageQueue.isRunning(store)) { continue; }
					return;
				}
				catch (InterruptedException interruptedException0) { interruptedException0.printStackTrace(); }
			}
			catch (Throwable throwable0) { throwable0.printStackTrace(); }
		}
	}
}
