/*
 * Static file helpers for three jobs: stripping the directory and extension from a path, deleting
 * plain files one directory level deep through a filter (LogHelper uses this to prune old logs),
 * and reading a text file into one string. None of them throw; a failure ends in an early return
 * or a printed stack trace.
 */
package cn.com.dalrevex.fido.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;

public final class FileUtil {

    /**
     * 获取指定路径下，去除目录及扩展名的文件名
     */
    public static String getFileNameWithoutExtension(String path) {
        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        // Only the last dot and the last platform separator count. For example, "dir/file.tar.gz"
        // gives "file.tar" and "file.log" gives "file", while in "a.b/c" the dot lies before the
        // separator, so "c" is returned whole.
        int pointIndex = path.lastIndexOf(".");
        int separatorIndex = path.lastIndexOf(File.separator);
        if (separatorIndex == -1) {
            if (pointIndex == -1) {
                return path;
            }
            return path.substring(0, pointIndex);
        } else {
            if (pointIndex == -1) {
                return path.substring(separatorIndex + 1);
            } else if (separatorIndex < pointIndex) {
                return path.substring(separatorIndex + 1, pointIndex);
            } else {
                return path.substring(separatorIndex + 1);
            }
        }
    }

    /**
     * 删除指定的目录下的文件
     *
     * @param path   指定的目录
     * @param filter 过滤指定的文件
     */
    public static void deleteFiles(String path, FilenameFilter filter) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            return;
        }
        // A plain file at the path is deleted itself, after which the directory check below
        // returns.
        if (dir.isFile()) {
            dir.delete();
        }
        if (!dir.isDirectory()) {
            return;
        }
        // Only direct children are considered, and matching subdirectories are never removed;
        // listFiles returns null on an I/O error.
        File[] files = dir.listFiles(filter);
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * 读取文件内容
     *
     * @param path 文件对象路径
     */
    public static String readFileContent(String path) {
        // Each line is trimmed and joined with no separator, so "  a \n b " reads as "ab". A
        // missing or unreadable file yields whatever was read (an empty string if nothing), while
        // a directory yields null.
        String content = "";
        final File file = new File(path);
        if (file.isDirectory()) {
            Log.d("FileUtil", path + " is directory");
            return null;
        } else {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                String lineStr = null;
                while ((lineStr = br.readLine()) != null) {
                    content = content.trim() + lineStr.trim();
                }
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return content;
    }
}
