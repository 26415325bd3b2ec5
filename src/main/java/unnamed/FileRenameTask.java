/*
 * Picks a free file name when overwriting is off and the owner is in state 0, then opens or
 * creates the file and passes the handle and the current state to the owner's listener.
 */
package unnamed;

/**
 * 文件打开任务：文件已存在时在文件名后追加时间后缀
 *
 */
final class FileRenameTask implements Runnable {
    private ChatController owner;
    private final String path;
    private final String dir;
    private final int mode;

    FileRenameTask(ChatController owner, String path, String dir, int mode) {
        this.owner = owner;
        this.path = path;
        this.dir = dir;
        this.mode = mode;
    }

    public final void run() {
        String name = this.path;

        if (!ChatController.isOverwrite(this.owner) && ChatController.getState(this.owner) == 0) {
            while(FileStore.fileExists(name, this.dir)) {
                String ext = "";
                int dotIndex = name.lastIndexOf('.');

                // A dot at index 0, as in .cfg, counts as part of the name, so no extension is
                // split off.
                if (dotIndex > 0) {
                    ext = name.substring(dotIndex, name.length());
                    name = name.substring(0, dotIndex);
                }
                // Append the last 7 digits of the current time in milliseconds
                String msStr = String.valueOf(System.currentTimeMillis());
                String tail = msStr.substring(msStr.length() - 7, msStr.length());
                // If a.txt exists it becomes a_ plus seven time digits plus .txt; the loop repeats
                // on the new name until FileStore finds no such file.
                name = new StringBuffer(String.valueOf(name)).append("_").append(tail).append(ext).toString();
            }
        }

        int fileHandle;

        // Mode 1 opens an existing file; every other mode creates one.
        if (this.mode == 1) {
            fileHandle = FileStore.openExistingFile(name, this.dir, this.mode);
        } else {
            fileHandle = FileStore.createFile(name, this.dir, this.mode);
        }

        ChatController.getListener(this.owner).onFileChosen(fileHandle, ChatController.getState(this.owner));
    }
}
