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
    private static int nextHandle = 0;
    private static Vector handles = new Vector(4);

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

    public static int createFile(String dir, String name, int mode) {
        FileConnection conn = null;
        String fullpath = resolveUrl(dir, name);
        if(canOpen(dir, name) == false)
            return -1;
        try{
            conn = (FileConnection) Connector.open(fullpath, mode);
            if(conn.exists() == false){
                if(dir == null || dir.equals(""))
                    conn.mkdir();
                else
                    conn.create();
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

    private static boolean canOpen(String dir, String name) {
        int canOpen = 0;
        String fullPath = resolveUrl(dir, name);
        if(dir.length() == 0 && name.length() == 0)
            return false;
        String path = fullPath;
        if(handles.size() >= 4)
            return false;
        for(canOpen = 0; canOpen < handles.size(); canOpen++){
            FileHandle fileHandle = (FileHandle)handles.elementAt(canOpen);
            if(fileHandle.getPath().equals(path))
                return false;
        }

        return true;
    }

    public static int openFile(String s, String s1) {
        return openExistingFile(s, s1, 3);
    }

    public static int openExistingFile(String dir, String name, int mode) {
        FileConnection conn = null;
        String fullpath = resolveUrl(dir, name);
        if(canOpen(dir, name) == false)
            return -1;
        try{
            conn = (FileConnection) Connector.open(fullpath, mode);
            if(conn.exists() == false){
                ((Connection) conn).close();
                conn = null;
            }
        }catch(Exception exception){
            if (conn != null) try { ((Connection) conn).close(); } catch (Exception ex) { }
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

    public static DataOutputStream openOutput(int i) {
        return openOutputAt(i, 0L);
    }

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

    public static long getSize(int handleId) {
        if(handleId == -1)
            return -1L;
        for(int i = 0; i < handles.size(); i++) {
            FileHandle fileHandle = (FileHandle)handles.elementAt(i);
            if(fileHandle.getIndex() == handleId)
                try {
                    return fileHandle.getConnection().fileSize();
                } catch(IOException ioexception) {
                    return -1L;
                }
        }
        return -1L;
    }

    public static void removeHandle(int i) {
        for(int j = 0; j < handles.size(); j++) {
            FileHandle fileHandle = (FileHandle)handles.elementAt(j);
            if(fileHandle.getIndex() == i) {
                fileHandle.closeStreams();
                handles.removeElementAt(j);
                return;
            }
        }

    }

    public static void closeAll() {
        // 从末尾往前删，避免删除后下标错位漏掉元素
        for(int i = handles.size() - 1; i >= 0; i--) {
            FileHandle fileHandle = (FileHandle)handles.elementAt(i);
            fileHandle.closeStreams();
            handles.removeElementAt(i);
        }
    }
    public static Enumeration listFiles(String s, boolean flag) {
        if(s.equals(""))
            return FileSystemRegistry.listRoots();
        Connection connection = null;
        String s1 = resolveUrl("", s);
        Enumeration enumeration;
        try{
            connection = (FileConnection) Connector.open(s1, Connector.READ);
            enumeration = ((FileConnection) connection).list("*", true);
            connection.close();
            connection = null;
        }catch(Exception exception){
            try{
                if(connection != null)
                    connection.close();
            }catch(IOException ioexception1){ }
            return null;
        }finally{
            try{
                if(connection != null)
                    connection.close();
            }catch(IOException ioe){ }
        }
        return enumeration;
    }
    private static String resolveUrl(String s, String s1) {
        String s2 = (new StringBuffer()).append(s1).append(s).toString();
        if(!s2.startsWith("file:///"))
            s2 = (new StringBuffer()).append("file:///").append(s2).toString();
        return s2;
    }

    public static boolean deleteFile(String dir, String name) {
        String fullpath = resolveUrl(dir, name);
        Connection connection = null;
        try{
            connection = (Connection) Connector.open(fullpath);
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

    public static boolean renameFile(String dir, String name, String newname) {
        String fullpath = resolveUrl(dir, name);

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

    public static long getFreeSpace(String path) {
        String fullPath = resolveUrl("", path);

        Connection connection = null;
        try {
            connection = (Connection) Connector.open(fullPath, Connector.READ);
            long space = ((FileConnection) connection).availableSize();
            return space;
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

    public static boolean fileExists(String dir, String name) {
        String fullPath = resolveUrl(dir, name);

        Connection connection = null;
        try {
            connection = (Connection) Connector.open(fullPath, Connector.READ);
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
