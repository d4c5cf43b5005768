package com.dorviza.android.loggingsdk.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging helper class. Should be used instead of android.util.Log class.
 * <p>
 * All Log messages will be written to file system, if writeToFile settings is set true.
 * <p>
 * A default file will be used to log messages in file system. A new file will be created, if messages size exceed the file size limit.
 * <p>
 * All previous log files will be stored inside directory named by TAG
 * <p>
 * If notification parameters are provided via setNotification, a notification will be shown to user, if any error/exception object is logged.
 */
public class LogUtil
{
    private static Context context;
    private static Class className;
    private static int resId = -1;
    public static String TAG = "";
    // Max file size in KB
    static int MAX_FILE_SIZE = 8192;
    private static Thread sLastThreadFileLogged;

    /**
     * LogType enum DEBUG will print debug, info and error logs
     * INFO will print INFO and error logs.
     */
    public enum LogType
    {
        DEBUG, INFO, ERROR, NOLOGS
    }

    /**
     * Var to save file name currently being used
     */
    private static String currentFileName;
    /**
     * Var to save file currently being used
     */
    private static File currentFile;
    /**
     * Var to hold file output stream
     */
    private static FileOutputStream fileOutputStream;
    /**
     * File open status. Is true, when file stream is open
     */
    private static boolean fileOpen;

    /**
     * Date format to use in file name
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("ddMMMyy_HH:mm:ss.SSS", Locale.getDefault());

    // Variable for directory name
    private static String directory;
    private static boolean storeInCache;
    private static Context applicationContext;
    private static final int DEPTH = 4;

    /**
     * Enum for build type. Based on this logs are displayed.
     */
    public enum BuildMode
    {
        DEBUG, PRODUCTION
    }

    private static LogType selectedLogType = LogType.NOLOGS;
    private static BuildMode buildMode = BuildMode.PRODUCTION;
    private static boolean writeToFileSys = false;
    private static LogTrackingListener logTrackingListener;

    /**
     * Init Logger, with TAG, build type and log type
     *
     * @param tag              - Tag to log
     * @param buildMode        - Mode of Build {@link LogUtil.BuildMode}
     * @param logType          - Type of logging required {@link LogUtil.LogType}
     * @param writeToFileSystem - Whether logs are to be written to file system
     */
    public static void init(String tag, BuildMode buildMode, LogType logType, boolean writeToFileSystem)
    {
        // Settings are stored before file setup because the directory path is built from TAG.
        TAG = tag;
        LogUtil.buildMode = buildMode;
        selectedLogType = logType;
        writeToFileSys = writeToFileSystem;
        if (writeToFileSys)
        {
            initializeFileLogging();
        }
    }

    /**
     * Init Logger, with TAG, build type and log type
     *
     * @param tag              - Tag to log
     * @param buildMode        - Mode of Build {@link LogUtil.BuildMode}
     * @param logType          - Type of logging required {@link LogUtil.LogType}
     * @param writeToFileSystem - Whether logs are to be written to file system
     * @param applicationContext - Application context, used to store logs in external cache directory.
     * @param storeInCache - If set true, logs will be stored in external cache directory. If false, logs will be stored in external storage directory
     */
    public static void init(String tag, BuildMode buildMode, LogType logType, boolean writeToFileSystem, Context applicationContext, boolean storeInCache) {
        // These fields are set before delegating, because getExternalDirectoryName reads them
        // during file setup.
        LogUtil.storeInCache = storeInCache;
        LogUtil.applicationContext = applicationContext;
        init(tag, buildMode, logType, writeToFileSystem);
    }

    /**
     * Listener interface for logging events
     */
    public interface LogTrackingListener
    {
        void onLogMessage(Object message);
    }

    public static void setLogTrackingListener(LogTrackingListener listener)
    {
        logTrackingListener = listener;
    }

    public static LogType getSelectedLogType()
    {
        return selectedLogType;
    }

    public static void d(Object msg)
    {
        // Debug lines need both BuildMode.DEBUG and LogType.DEBUG; in PRODUCTION mode nothing is
        // logged at any level.
        if(buildMode == BuildMode.DEBUG && selectedLogType == LogType.DEBUG)
        {
            String text = new Date() + " " + getLogPreface() + " " + msg;
            if(writeToFileSys)
            {
                writeFileLog(text);
            }
            Log.d(TAG, text);
            callLogListener(text);
        }
    }

    public static void i(Object msg)
    {
        // Info lines are logged for INFO or DEBUG.
        if(buildMode == BuildMode.DEBUG && ((selectedLogType == LogType.INFO) || (selectedLogType == LogType.DEBUG)))
        {
            String text = new Date() + " " + getLogPreface() + " " + msg;
            if(writeToFileSys)
            {
                writeFileLog(text);
            }
            Log.i(TAG, text);
            callLogListener(text);
        }
    }

    public static void e(Object msg)
    {
        // Errors are logged for every type except NOLOGS.
        if(buildMode == BuildMode.DEBUG && selectedLogType != LogType.NOLOGS)
        {
            String text;
            // Throwables get the full stack trace in place of the caller preface.
            if(msg instanceof Throwable)
            {
                text = getStackTrace(new Date() + " ", (Throwable) msg);
            }
            else
            {
                text = new Date() + " " + getLogPreface() + " " + msg;
            }
            if(writeToFileSys)
            {
                writeFileLog(text);
            }
            Log.e(TAG, text);
            callLogListener(text);
            // A notification is shown only after setNotification has supplied a context, a target
            // class and an icon id; the default resId of -1 means none was set.
            if(context != null && className != null && resId > -1)
            {
                showNotification(text);
            }
        }
    }

    /**
     * Sets notification parameters for showing notification
     * @param context - Application or activity context
     * @param className - Class reference which will be called from onClick of Notification
     * @param resId - Res id for small icon in the notification
     */
    public static void setNotification(Context context, Class className, int resId)
    {
        LogUtil.context = context;
        LogUtil.className = className;
        LogUtil.resId = resId;
    }

    private static void showNotification(String text)
    {
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(resId)
                .setContentTitle(TAG)
                .setContentText("Exception Occurred");

        Intent resultIntent = new Intent(context, className);
        resultIntent.putExtra("exception", text);

        // The mask keeps the low 28 bits of the clock, so the id is never negative and changes
        // every millisecond. It serves as both request code and notification id, so each error
        // gets its own notification and its own extras instead of replacing the previous one.
        int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, iUniqueId, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(resultPendingIntent);
        builder.setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotificationManager.notify(iUniqueId, builder.build());
    }

    private static void callLogListener(String message)
    {
        // With NOLOGS the listener never hears anything, even if one is registered.
        if(logTrackingListener != null && selectedLogType != LogType.NOLOGS)
        {
            logTrackingListener.onLogMessage(message);
        }
    }

    public static boolean isWriteToFileSys()
    {
        return writeToFileSys;
    }
    private static String getStackTrace(String message, Throwable t) {

        StringBuilder sb = new StringBuilder();

        sb.append(message);
        sb.append(t).append('\n');
        // The message and the throwable's own summary line come first, then the trace text.
        sb.append(Log.getStackTraceString(t));

        return sb.toString();
    }

    /**
     * Get current executing method info for logging
     */
    private static String getLogPreface()
    {
        // Index DEPTH counts down from the stack walk itself, through getLogPreface and d/i/e, to
        // the code that called the logger. This only holds when getLogPreface is called directly
        // from d, i or e; calling it from any other depth names the wrong frame.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();

        String preface = "";
        if(trace.length >= DEPTH)
        {
            StackTraceElement element = trace[DEPTH];
            preface = "[" + element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber() + "]";
        }

        return preface;
    }

    private static void getExternalDirectoryName()
    {
        if (storeInCache)
        {
            // The cache path is used only when a context exists and external cache is available;
            // otherwise this falls back to the external storage root.
            if (applicationContext != null && applicationContext.getExternalCacheDir() != null)
            {
                directory = applicationContext.getExternalCacheDir().getAbsolutePath()
                        + "/" + TAG;
            }
            else
            {
                directory = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/" + TAG;
            }
        }
        else
        {
            directory = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/" + TAG;
        }
    }

    /**
     * Initialize log files in file system.
     * This method creates new file for log if file does not exist.
     * This method gets the latest modified file and sets the path, so that appropriate file will be used for logging
     */
    private static void initializeFileLogging()
    {
        getExternalDirectoryName();
        File appDir = new File(directory);
        if(!appDir.exists())
        {
            appDir.mkdirs(); // Create the directories
        }

        File file = null;

        // Get all the files from a directory. this method gets the latest modified file
        File[] fList = appDir.listFiles();
        if(fList != null)
        {
            for(File f : fList)
            {
                if(f.isFile())
                {
                    if(file == null)
                    {
                        file = f;
                    }
                    else if(f.lastModified() >= file.lastModified())
                    {
                        file = f;
                    }
                }
            }
        }

        // The newest existing file is reused; a new name is only used when the directory holds no
        // files.
        String fName = getName();
        if(file != null)
        {
            fName = directory + "/" + file.getName();
        }

        initializeFile(fName);
    }

    private static void initializeFile(String fName)
    {
        currentFileName = fName;
        currentFile = new File(currentFileName);

        if(!currentFile.exists())
        {
            try
            {
                boolean b = currentFile.createNewFile();
                // When this runs during first setup, fileOpen is still false, so these lines reach
                // logcat but not the file.
                d("file created is " + b);
                d("file exists " + currentFile.exists());
            }
            catch(IOException e)
            {
                e("Error while createNewFile()");
                e(e);
            }
        }

        openFileLogging();
    }

    private static void openFileLogging()
    {
        // Closes the stream of the previous file, after a rollover or a later init, before it is replaced.
        closeFileLogging();
        try
        {
            // The stream opens in append mode, so reopening the newest file after a restart
            // continues it rather than truncating it.
            fileOutputStream = new FileOutputStream(currentFile, true);
            fileOpen = true;
        }
        catch(FileNotFoundException e)
        {
            e("File Not found in disk :: " + currentFileName);
            e(e);
        }
    }

    /**
     * Closes the file stream used for logging
     */
    public static void closeFileLogging()
    {
        if(fileOutputStream != null)
        {
            try
            {
                fileOutputStream.close();
            }
            catch(IOException e)
            {
                e("Error while closing fileOutputStream");
                e(e);
            }
        }
        fileOpen = false;
    }

    /**
     * Check file size to initialized new file if current file size exceeds the max file size
     */
    private static void checkFileSize()
    {
        if(currentFile != null && currentFile.exists())
        {
            // Integer division gives whole kilobytes, so a 1023-byte file counts as 0.
            // MAX_FILE_SIZE of 8192 therefore rolls over at 8 MB.
            long length = currentFile.length() / 1024;

            if(length >= MAX_FILE_SIZE)
            {
                // The new name carries a millisecond timestamp, so it differs from the full file's
                // name and a fresh file is created.
                String fName = getName();
                initializeFile(fName);
            }
        }
        else
        {
            // A missing or deleted current file sends us back through directory setup rather than
            // writing to a stale path.
            initializeFileLogging();
        }
    }

    static String getName()
    {
        // The month name follows the default locale, and the millisecond field makes names differ
        // between calls made at different milliseconds.
        return directory + "/log" + sdf.format(new Date()) + ".txt";
    }

    /**
     * Write log messages to file system
     */
    private synchronized static void writeFileLog(String msg)
    {
        // Writes are dropped silently until a stream has opened, and again after closeFileLogging.
        if(!fileOpen)
        {
            return;
        }
        // The size check runs before the write, so the entry that crosses the limit lands in the
        // old file and the next one starts a new file.
        checkFileSize();

        Thread curThread = Thread.currentThread();
        if(curThread != sLastThreadFileLogged)
        {
            sLastThreadFileLogged = curThread;
        }

        try
        {
            // This uses the platform default charset, and every entry is followed by a newline and
            // flushed immediately.
            fileOutputStream.write(msg.getBytes());
            fileOutputStream.write("\n".getBytes());
            fileOutputStream.flush();

        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    public static BuildMode getBuildMode()
    {
        return buildMode;
    }
}
