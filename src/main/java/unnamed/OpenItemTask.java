/*
 * Runs a task that opens the file named by the controller's current item, streams it into a new
 * ImageMessageView and closes the stream.
 */
package unnamed;

final class OpenItemTask implements Runnable {
    private ChatController item;

    OpenItemTask(ChatController controller) {
        item = controller;
    }

    public final void run() {
        // Picks the current item from the controller's list by its index.
        String entry = (String) ChatController.getItems(item).elementAt(ChatController.getIndex(item));
        int handle;
        handle = FileStore.openExistingFile(entry, ChatController.getMode(), 1);
        ImageMessageView view = new ImageMessageView(ChatController.getOwner(item));
        RewindableStream stream = new RewindableStream(handle);
        view.loadImage(stream, FileStore.getSize(handle));
        stream.close();
    }
}
