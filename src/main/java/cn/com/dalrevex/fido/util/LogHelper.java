/*
 * Crash handling and file logging share static state that init sets: the context, the log
 * directory and the logToFile flag. init installs this object as the default uncaught-exception
 * handler and deletes old logs. A crash then shows a toast, gathers the app version and Build
 * fields, logs the stack trace, appends a report to the hourly log file and ends the process. The
 * static log methods write to logcat and, when enabled, append a line to the same hourly file.
 * init must run first, since until then there is no context or directory.
 */
package cn.com.dalrevex.fido.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LogHelper implements UncaughtExceptionHandler {

    /**
     * Created lazily by getInstance; the private constructor leaves that as the only way to obtain
     * the handler.
     */
    private static volatile LogHelper instance;
    /**
     * Filled only during crash handling and written into each crash report as key=value lines.
     */
    private static Map<String, String> deviceInfo = new HashMap<>();
    private static String logDir;
    // SimpleDateFormat is not thread-safe: both are used only inside the synchronized writers.
    private static DateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd_HH");
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Reset at the start of each crash report, so writeToFile names the file after the crash hour
     * rather than the class load time.
     */
    private static Date crashTime = new Date();
    /**
     * The handler that was present before init; it receives any throwable this one declines.
     */
    private static UncaughtExceptionHandler defaultHandler;
    static Context appContext;
    private static String logTag = LogHelper.class.getSimpleName();
    private static boolean logToFile = false;
    private static LogLevel level = LogLevel.DEBUG;

    private LogHelper() {

    }

    public final static LogHelper getInstance() {
        if (instance == null) {
            instance = new LogHelper();
        }
        return instance;
    }

    /**
     * Order matters here: appContext is set before getLogDirectory reads it, and logDir is set
     * before old files are pruned.
     */
    public void init(Context context, boolean logToFile) {
        appContext = context;
        this.logToFile = logToFile;
        logDir = getLogDirectory() + "/Logs";
        // 获取系统默认的UncaughtException处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
        // Removes top-level log files dated before the retention cutoff that LogFileFilter
        // computes.
        FileUtil.deleteFiles(logDir, new LogFileFilter());
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("Exception", t.getName() + e.toString());
        // handleException returns false only for a null throwable, so only that case goes to the
        // previous handler. Every other crash exits with code 1 after another 3 s pause, about 6 s
        // in all counting the pause inside handleException.
        if (!handleException(e) && defaultHandler != null) {
            // 如果用户没有处理则让系统默认的异常处理器来处理
            defaultHandler.uncaughtException(t, e);
        } else {
            SystemClock.sleep(3000);
            System.exit(1);
        }
    }

    /**
     * 自定义错误处理,收集错误信息并写入日志文件.
     *
     * @return true:如果处理了该异常信息;否则返回false.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        try {
            // 使用Toast来显示提示信息
            new CrashToastThread(this).start();
            // Needs appContext from init. If it is missing, this throws, the outer catch swallows
            // the exception, and no report is written.
            Context ctx = appContext;
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = null;
            try {
                pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
                if (pi != null) {
                    String versionName = pi.versionName == null ? "null" : pi.versionName;
                    String versionCode = pi.versionCode + "";
                    deviceInfo.put("versionName", versionName);
                    deviceInfo.put("versionCode", versionCode);
                }
            } catch (NameNotFoundException e) {
                Log.e(logTag, "an error occured when collect package info", e);
            }
            // Reads every declared Build field by reflection. A field whose read or toString fails
            // is logged and skipped, so the remaining fields are still collected.
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    deviceInfo.put(field.getName(), field.get(null).toString());
                } catch (Exception e) {
                    Log.e(logTag, "an error occured when collect crash info", e);
                }
            }

            for (String line : getStackTraceLines(ex)) {
                Log.e("Exception", line);
            }
            writeCrashReport(ex);
            SystemClock.sleep(3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true even when collection or writing failed, because the outer catch only prints
        // the error.
        return true;
    }


    /**
     * Synchronized so that concurrent crashes do not interleave their use of the shared formats
     * and crashTime. The report holds a timestamp line, the deviceInfo entries, and the stack
     * traces of the throwable and of each cause. Returns the file name, or null when building
     * failed and only a partial report with an error note was appended.
     */
    private static synchronized String writeCrashReport(final Throwable ex) throws IOException {

        StringBuffer sb = new StringBuffer();
        try {
            // The report and its file name carry the time of the crash.
            crashTime = new Date();
            sb.append("\r\n" + dateTimeFormat.format(crashTime) + "\n");

            if (deviceInfo.size() != 0) {
                Iterator<Map.Entry<String, String>> it = deviceInfo.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    sb.append(key + "=" + value + "\n");
                }
            }
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            Throwable cause = ex.getCause();
            while (cause != null) {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
            printWriter.flush();
            printWriter.close();
            sb.append(writer.toString());
            return writeToFile(sb.toString());
        } catch (Exception e) {
            Log.e(logTag, "an error occured while writing file...", e);
            sb.append("an error occured while writing file...\r\n");
            writeToFile(sb.toString());
        }
        return null;
    }

    /**
     * Appends to logDir under a name taken from the hour of crashTime, creating the directory if
     * needed. For example, a crash at 14:05 lands in log_<date>_14.log together with that hour's
     * log lines. When logDir is null nothing is written, yet the name is still returned.
     */
    private static String writeToFile(String log) throws IOException {
        String fileName = "/log_" + hourFormat.format(crashTime) + ".log";
        if (logDir != null) {
            File dir = new File(logDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(logDir + fileName, true);
                fos.write(log.getBytes());
                fos.flush();
            } finally {
                if (fos != null)
                    fos.close();
            }
        }
        return fileName;
    }

    private static String getLogDirectory() {
        String path;
        // Prefers app-specific external storage when it is mounted or built in and available;
        // otherwise uses internal files storage.
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) && appContext.getExternalFilesDir(null) != null) {
            path = appContext.getExternalFilesDir(null).getPath();
        } else {
            path = appContext.getFilesDir().getPath();
        }
        return path;
    }


    /**
     * Prints the trace into memory and splits it into lines. Null gives an empty array, and a read
     * failure adds its own text as the last line.
     */
    private static String[] getStackTraceLines(Throwable t) {
        if (t == null) {
            return new String[0];
        }

        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        t.printStackTrace(printWriter);
        printWriter.flush();
        LineNumberReader reader = new LineNumberReader(new StringReader(writer.toString()));
        List<String> lines = new ArrayList<>();
        try {
            String line;
            for (line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        } catch (IOException e) {
            lines.add(e.toString());
        }
        String[] result = new String[lines.size()];
        lines.toArray(result);
        return result;
    }


    /**
     * The levels map to the android.util.Log priorities. CLOSE sits one above ASSERT, so as a
     * threshold it passes no message.
     */
    public enum LogLevel {
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR),
        ASSERT(Log.ASSERT),
        CLOSE(Log.ASSERT + 1);

        int level;

        LogLevel(int level) {
            this.level = level;
        }
    }

    public static final void logInfo(String tag, String message) {
        // Returns early when the threshold is above INFO. With the default DEBUG (3, against
        // INFO's 4), info messages pass.
        if (level.level > LogLevel.INFO.level) {
            return;
        }
        if (logToFile) {
            writeLogLine('i', tag, message);
        }
        Log.i(tag, message);

    }

    /**
     * Unlike logInfo, this has no threshold check.
     */
    public static final void logDebug(String tag, String message) {
        if (logToFile) {
            writeLogLine('d', tag, message);
        }
        Log.d(tag, message);
    }

    public static final void logError(String tag, String message) {

        // Writes to file whenever init has set logDir, regardless of logToFile, so error lines
        // reach the file even when file logging is off.
        if (logDir != null) {
            writeLogLine('e', tag, message);
        }
        Log.e(tag, message);
    }

    /**
     * Synchronized because it shares the formats and the hourly file with crash reports. Each call
     * opens the file, appends one line such as "<date> 14:05:09 d Tag text" and closes it; I/O
     * errors are only printed.
     */
    private static synchronized void writeLogLine(char level, String tag, String message) {

        if (logDir == null) {
            Log.e(logTag, "logPath == null ，未初始化LogToFile");
            return;
        }
        String fileName = logDir + "/log_" + hourFormat.format(new Date()) + ".log";
        String time = dateTimeFormat.format(new Date());
        String line = time + " " + level + " " + tag + " " + message + "\n";

        BufferedWriter bw = null;
        File dir = new File(logDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, true)));
            bw.write(line);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
