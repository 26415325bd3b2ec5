package unnamed;

import java.util.Enumeration;

final class FileNames {

    // picture files that may be sent as an image message
    static boolean isImageName(String path) {
        if (path == null) {
            return false;
        }
        String name = path.toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif") || name.endsWith(".bmp") || name.endsWith(".png");
    }

    // directory (without "file:///") where received files are saved when the user did not choose one
    static String defaultSaveDirectory() {
        String dir = System.getProperty("fileconn.dir.photos");
        if (dir == null) {
            Enumeration roots = FileStore.listFiles("", false);
            if (roots != null && roots.hasMoreElements()) {
                dir = (String) roots.nextElement();
            } else {
                dir = "";
            }
        }
        if (dir.startsWith("file:///")) {
            dir = dir.substring(8);
        }
        return dir;
    }
}
