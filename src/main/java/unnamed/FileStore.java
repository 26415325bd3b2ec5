package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

// 文件存储门面：封装文件连接的打开/关闭/读写/删除/重命名/列目录等操作（基于 FileConnection）。
public final class FileStore {
    /**
     * Last issued handle id; it is pre-incremented before each registration, so ids start at 1 and
     * are not reused after a handle is closed.
     */
    private static int nextHandle = 0;
    /**
     * Open FileHandle entries shared by every per-handle method; lookups scan it in order and
     * compare getIndex with the requested id.
     */
    private static Vector handles = new Vector(4);

    /**
     * Free space of the file system holding the handle's connection, or -1 when the id is -1 or
     * not registered.
     */
    public static long getAvailableSize(int handleId) {
        if(handleId == -1)
            return -1L;
        for(int i = 0; i < handles.size(); i++) {
            FileHandle fileHandle = (FileHandle)handles.elementAt(i);
            if(fileHandle.getIndex() == handleId)
                return fileHandle.getConnection().availableSize();
        }
        return -1L;
    }

    /**
     * Opens dir+name in the given Connector mode and creates it when absent: an empty name makes
     * dir itself a directory, otherwise an empty file is created. Returns the new handle id, or -1
     * if canOpen refuses or opening or creating throws.
     */
    public static int createFile(String name, String dir, int mode) {
        FileConnection conn = null;
        String fullpath = resolveUrl(name, dir);
        if(canOpen(name, dir) == false)
            return -1;
        try{
            conn = (FileConnection) Connector.open(fullpath, mode);
            if(conn.exists() == false){
                if(name == null || name.equals(""))
                    conn.mkdir();
                else
                    conn.create();
            }
        }catch(Exception exception){
            // Without this close, a connection opened before the failure would stay open, because
            // it is never registered.
            if (conn != null) try { conn.close(); } catch (Exception ex) { }
            conn = null;
        }
        if(conn != null){
            nextHandle++;
            FileHandle fileHandle = new FileHandle(nextHandle, fullpath, conn);
            //添加到缓存
            handles.addElement(fileHandle);
            return fileHandle.getIndex();
        }
        return -1;
    }

    /**
     * Runs the handle's deleteAndClose and only then drops it from the table; if that call throws,
     * the entry stays registered and false is returned.
     */
    public static boolean closeHandle(int handleId) {
        if(handleId == -1)
            return false;
        for(int i = 0; i < handles.size(); i++) {
            FileHandle fileHandle = (FileHandle)handles.elementAt(i);
            if(fileHandle.getIndex() == handleId)
                try {
                    fileHandle.deleteAndClose();
                    handles.removeElement(fileHandle);
                    return true;
                } catch(Exception exception) {
                    exception.printStackTrace();
                    return false;
                }
        }
        return false;
    }

    /**
     * Refuses when name and dir are both empty, when four handles are already open, or when the
     * same resolved URL is already registered, so one path never holds two handles.
     */
    private static boolean canOpen(String name, String dir) {
        String fullPath = resolveUrl(name, dir);
        if(name.length() == 0 && dir.length() == 0)
            return false;
        if(handles.size() >= 4)
            return false;
        for(int i = 0; i < handles.size(); i++){
            FileHandle fileHandle = (FileHandle)handles.elementAt(i);
            if(fileHandle.getPath().equals(fullPath))
                return false;
        }

        return true;
    }

    public static int openFile(String name, String dir) {
        return openExistingFile(name, dir, Connector.READ_WRITE);
    }

    /**
     * Like createFile but never creates anything: a path that does not exist yields -1.
     */
    public static int openExistingFile(String name, String dir, int mode) {
        FileConnection conn = null;
        String fullpath = resolveUrl(name, dir);
        if(canOpen(name, dir) == false)
            return -1;
        try{
            conn = (FileConnection) Connector.open(fullpath, mode);
            if(conn.exists() == false){
                // A null conn is what marks "not found" below, so the connection is closed here
                // rather than left open without an owner.
                conn.close();
                conn = null;
            }
        }catch(Exception exception){
            if (conn != null) try { conn.close(); } catch (Exception ex) { }
            conn = null;
        }
        if(conn != null){
            nextHandle++;
            FileHandle fileHandle = new FileHandle(nextHandle, fullpath, conn);
            //添加到缓存
            handles.addElement(fileHandle);
            return fileHandle.getIndex();
        }
        return -1;
    }

    /**
     * Input stream from the matching handle's openInput, or null when the id is -1 or unknown.
     */
    public static DataInputStream openInput(int handleId) {
        if(handleId == -1)
            return null;
        for(int i = 0; i < handles.size(); i++) {
            FileHandle fileHandle = (FileHandle)handles.elementAt(i);
            if(fileHandle.getIndex() == handleId)
                return fileHandle.openInput();
        }
        return null;
    }

    public static DataOutputStream openOutput(int handleId) {
        return openOutputAt(handleId, 0L);
    }

    /**
     * Output stream from the handle's openOutput at the given offset; openOutput passes 0, so
     * writing starts at the beginning of the file.
     */
    public static DataOutputStream openOutputAt(int handleId, long offset) {
        if(handleId == -1)
            return null;
        for(int i = 0; i < handles.size(); i++) {
            FileHandle fileHandle = (FileHandle)handles.elementAt(i);
            if(fileHandle.getIndex() == handleId)
                return fileHandle.openOutput(offset);
        }
        return null;
    }

    /**
     * Returns the handle's getFileName value, while getName below returns its getDirectory value.
     */
    public static String getPath(int handleId) {
        if(handleId == -1)
            return null;
        for(int i = 0; i < handles.size(); i++) {
            FileHandle fileHandle = (FileHandle)handles.elementAt(i);
            if(fileHandle.getIndex() == handleId)
                return fileHandle.getFileName();
        }
        return null;
    }

    public static String getName(int handleId) {
        if(handleId == -1)
            return null;
        for(int i = 0; i < handles.size(); i++) {
            FileHandle fileHandle = (FileHandle)handles.elementAt(i);
            if(fileHandle.getIndex() == handleId)
                return fileHandle.getDirectory();
        }
        return null;
    }

    /**
     * File size from fileSize; -1 for an unknown id or when fileSize throws IOException.
     */
    public static long getSize(int handleId) {
        if(handleId == -1)
            return -1L;
        for(int i = 0; i < handles.size(); i++) {
            FileHandle fileHandle = (FileHandle)handles.elementAt(i);
            if(fileHandle.getIndex() == handleId)
                try {
                    return fileHandle.getConnection().fileSize();
                } catch(IOException e) {
                    return -1L;
                }
        }
        return -1L;
    }

    /**
     * Unlike closeHandle, only calls closeStreams before unregistering, and silently ignores an
     * unknown id; -1 needs no guard because issued ids start at 1.
     */
    public static void removeHandle(int handleId) {
        for(int i = 0; i < handles.size(); i++) {
            FileHandle fileHandle = (FileHandle)handles.elementAt(i);
            if(fileHandle.getIndex() == handleId) {
                fileHandle.closeStreams();
                handles.removeElementAt(i);
                return;
            }
        }

    }

    /**
     * Empties the whole table, calling closeStreams on each entry before removing it.
     */
    public static void closeAll() {
        // 从末尾往前删，避免删除后下标错位漏掉元素
        for(int i = handles.size() - 1; i >= 0; i--) {
            FileHandle fileHandle = (FileHandle)handles.elementAt(i);
            fileHandle.closeStreams();
            handles.removeElementAt(i);
        }
    }
    /**
     * An empty dir returns the file system roots; otherwise every entry of dir is listed, hidden
     * ones included by the true argument, or null is returned if opening or listing throws.
     */
    public static Enumeration listFiles(String dir, boolean flag) {
        if(dir.equals(""))
            return FileSystemRegistry.listRoots();
        Connection connection = null;
        String url = resolveUrl("", dir);
        Enumeration files;
        try{
            connection = (FileConnection) Connector.open(url, Connector.READ);
            files = ((FileConnection) connection).list("*", true);
            // Nulling the reference after the close lets the finally block skip a second close.
            connection.close();
            connection = null;
        }catch(Exception exception){
            try{
                if(connection != null)
                    connection.close();
            }catch(IOException ioe){ }
            return null;
        }finally{
            try{
                if(connection != null)
                    connection.close();
            }catch(IOException ioe){ }
        }
        return files;
    }
    private static String resolveUrl(String name, String dir) {
        String url = (new StringBuffer()).append(dir).append(name).toString();
        if(!url.startsWith("file:///"))
            url = (new StringBuffer()).append("file:///").append(url).toString();
        return url;
    }

    /**
     * Opens in Connector's default read-write mode and deletes; any exception from opening or
     * deleting is printed and reported as false.
     */
    public static boolean deleteFile(String name, String dir) {
        String fullpath = resolveUrl(name, dir);
        Connection connection = null;
        try{
            connection = Connector.open(fullpath);
            ((FileConnection) connection).delete();
            connection.close();
            return true;
        }catch(Exception exception){
            exception.printStackTrace();
        }finally{
            try{
                if(connection != null)
                    connection.close();
            }catch(IOException ioe){
            }
        }
        return false;
    }

    /**
     * FileConnection.rename takes a bare new name rather than a path, so the entry stays in its
     * directory. Returns false when the source is missing or any step throws, and the finally
     * block closes the connection on every path, including the early false return.
     */
    public static boolean renameFile(String name, String dir, String newname) {
        String fullpath = resolveUrl(name, dir);

        FileConnection file = null;
        try{
            file = (FileConnection) Connector.open(fullpath);
            if(file.exists() == false)
                return false;
            file.rename(newname);
            file.close();
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(file != null)
                    file.close();
            }catch (IOException e){

            }
        }
        return false;
    }

    /**
     * Free space of the file system holding path, read over a read-only connection; -1 on any
     * exception.
     */
    public static long getFreeSpace(String path) {
        String fullPath = resolveUrl("", path);

        Connection connection = null;
        try {
            connection = Connector.open(fullPath, Connector.READ);
            return ((FileConnection) connection).availableSize();
        }catch(Exception e) {
            e.printStackTrace();
        }finally {
            try{
                if (connection != null)
                    connection.close();
            }catch (IOException ioe){
            }
        }
        return -1L;
    }

    /**
     * True only when a read-only connection to dir+name opens and exists() holds; open failures
     * are printed and counted as absent.
     */
    public static boolean fileExists(String name, String dir) {
        String fullPath = resolveUrl(name, dir);

        Connection connection = null;
        try {
            connection = Connector.open(fullPath, Connector.READ);
            if (((FileConnection) connection).exists() == false)
                return false;
            connection.close();
            return true;
        }catch(Exception e) {
            e.printStackTrace();
        }finally {
            try{
                if (connection != null)
                    connection.close();
            }catch (IOException ioe){
            }
        }
        return false;
    }

    /**
     * Rejects negative ids up front, then scans the table for a matching id.
     */
    public static boolean isOpen(int handle) {
        if(handle < 0)
            return false;
        for(int i = 0; i < handles.size(); i++) {
            FileHandle file = (FileHandle)handles.elementAt(i);
            if(file.getIndex() == handle)
                return true;
        }

        return false;
    }
}
