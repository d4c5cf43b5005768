/*
 * Checks LogUtil's behaviour under Robolectric: which levels reach logcat for each build mode and
 * log type, the dated line with its caller, stack traces, dated log files with append, rollover
 * and re-creation, the choice between the cache folder and external storage, the tracking listener
 * and error notifications. LogUtil keeps its settings in static state that every test shares, so
 * each test begins with its own init call and relies on the reset after it. Files are read back
 * from disk and logcat lines from ShadowLog, filtered by the tag.
 */
package com.dorviza.android.loggingsdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs LogUtil under Robolectric, which stands in for Android: logcat, external storage and the
 * notification manager are Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUtilTest
{
    /**
     * Used as the logcat tag, as the name of the log folder and as the expected notification
     * title.
     */
    private static final String TAG = "LogTest";

    /**
     * Runs after every test to clear the listener, the notification and file logging, then turns
     * all logging off. Without it, the static settings of one test would leak into the next.
     */
    @After
    public void reset()
    {
        LogUtil.closeFileLogging();
        LogUtil.setLogTrackingListener(null);
        LogUtil.setNotification(null, null, -1);
        LogUtil.init("", LogUtil.BuildMode.PRODUCTION, LogUtil.LogType.NOLOGS, false, null, false);
    }

    private static File logDir()
    {
        return new File(Environment.getExternalStorageDirectory(), TAG);
    }

    /**
     * The folder must exist, since listFiles returns null otherwise. Sorting by name puts "log…"
     * files ahead of "older.txt", and it orders two log files by the time stamp in their names.
     */
    private static File[] logFiles(File dir)
    {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        return files;
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Inits file logging at INFO, which leaves out the debug lines of file setup. */
    private static void initFileLogging()
    {
        LogUtil.init(TAG, LogUtil.BuildMode.DEBUG, LogUtil.LogType.INFO, true);
    }

    /**
     * Returns the newest logcat message for the tag, and throws if nothing was logged.
     */
    private static String lastLog()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TAG);
        return logs.get(logs.size() - 1).msg;
    }

    private static ShadowNotificationManager notifications()
    {
        // The shadow records every notification posted through the application's notification
        // manager.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void levelledLoggingWritesDatedLineWithCallerToLogcat()
    {
        LogUtil.init(TAG, LogUtil.BuildMode.DEBUG, LogUtil.LogType.DEBUG, false);
        LogUtil.d("hello");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TAG);
        assertEquals(1, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        // The pattern expects some date text ending in four digits, then a bracketed dotted caller
        // and a line number that may be negative, then the message.
        assertTrue(logs.get(0).msg, logs.get(0).msg.matches(".+ \\d{4} \\[\\S+\\.\\S+:-?\\d+\\] hello"));
    }

    @Test
    public void levelMatrixFollowsBuildModeAndLogType()
    {
        // Each row holds the build mode, the log type and the logcat levels expected from one d, i
        // and e call. Production mode logs nothing even at DEBUG, and in debug mode each type
        // passes its own level and those above it.
        Object[][] cases = {
                {LogUtil.BuildMode.PRODUCTION, LogUtil.LogType.DEBUG, new int[0]},
                {LogUtil.BuildMode.DEBUG, LogUtil.LogType.DEBUG, new int[]{Log.DEBUG, Log.INFO, Log.ERROR}},
                {LogUtil.BuildMode.DEBUG, LogUtil.LogType.INFO, new int[]{Log.INFO, Log.ERROR}},
                {LogUtil.BuildMode.DEBUG, LogUtil.LogType.ERROR, new int[]{Log.ERROR}},
                {LogUtil.BuildMode.DEBUG, LogUtil.LogType.NOLOGS, new int[0]},
        };
        for (Object[] c : cases)
        {
            // ShadowLog keeps items across loop passes, so it is cleared to let each case count
            // only its own lines.
            ShadowLog.clear();
            LogUtil.init(TAG, (LogUtil.BuildMode) c[0], (LogUtil.LogType) c[1], false);
            LogUtil.d("d");
            LogUtil.i("i");
            LogUtil.e("e");
            int[] types = ShadowLog.getLogsForTag(TAG).stream().mapToInt(item -> item.type).toArray();
            assertArrayEquals(c[0] + " " + c[1], (int[]) c[2], types);
        }
    }

    @Test
    public void throwableLogsItsLineAndStackTrace()
    {
        LogUtil.init(TAG, LogUtil.BuildMode.DEBUG, LogUtil.LogType.ERROR, false);
        LogUtil.e(new IllegalStateException("boom"));

        String msg = lastLog();
        // The throwable's text is followed by a newline, and then by its stack frames, each
        // starting with a tab and "at".
        assertTrue(msg, msg.contains(" java.lang.IllegalStateException: boom\n"));
        assertTrue(msg, msg.contains("\tat com.dorviza.android.loggingsdk.util.LogUtilTest.throwableLogsItsLineAndStackTrace"));
    }

    @Test
    public void fileLoggingAppendsEachLineToDatedFile() throws Exception
    {
        initFileLogging();
        LogUtil.i("first");
        LogUtil.e("second");

        File[] files = logFiles(logDir());
        assertEquals(1, files.length);
        // The name is "log", then two digits, three word characters and two digits, an underscore,
        // and a time down to milliseconds, then ".txt".
        assertTrue(files[0].getName(), files[0].getName().matches("log\\d{2}\\w{3}\\d{2}_\\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\.txt"));
        String[] lines = read(files[0]).split("\n", -1);
        // Splitting with a limit of -1 keeps the trailing empty part, so three parts show that
        // both lines, the last one included, end in a newline.
        assertEquals(3, lines.length);
        assertTrue(lines[0].endsWith("] first"));
        assertTrue(lines[1].endsWith("] second"));
        assertEquals("", lines[2]);
    }

    @Test
    public void laterInitAppendsToNewestFile() throws Exception
    {
        initFileLogging();
        LogUtil.i("before");
        LogUtil.closeFileLogging();
        // An empty file dated a minute back is added, so re-init must choose the most recently
        // modified file and leave this one untouched.
        File older = new File(logDir(), "older.txt");
        assertTrue(older.createNewFile());
        assertTrue(older.setLastModified(System.currentTimeMillis() - 60_000));

        initFileLogging();
        LogUtil.i("after");

        File[] files = logFiles(logDir());
        assertEquals(2, files.length);
        String log = read(files[0]);
        assertTrue(log, log.contains("] before\n") && log.contains("] after\n"));
        assertEquals("", read(older));
    }

    @Test
    public void fullFileRollsOverToNewFile() throws Exception
    {
        int maxFileSize = LogUtil.MAX_FILE_SIZE;
        // MAX_FILE_SIZE is static and writable, and is set low enough that the 1024-character line
        // fills the file. The finally block restores it for later tests.
        LogUtil.MAX_FILE_SIZE = 1;
        try
        {
            initFileLogging();
            LogUtil.i("x".repeat(1024));
            // The pause makes sure the second file's millisecond time stamp, and so its name,
            // differs from the first one and sorts after it.
            Thread.sleep(5);
            LogUtil.i("next");
        }
        finally
        {
            LogUtil.MAX_FILE_SIZE = maxFileSize;
        }

        File[] files = logFiles(logDir());
        assertEquals(2, files.length);
        assertTrue(read(files[0]).contains("xxx\n"));
        assertTrue(read(files[1]).endsWith("] next\n"));
    }

    @Test
    public void deletedFileIsSetUpAgain() throws Exception
    {
        initFileLogging();
        LogUtil.i("gone");
        // The file is removed behind LogUtil's back. The next write must create a fresh file
        // holding only the new line.
        assertTrue(logFiles(logDir())[0].delete());

        LogUtil.i("back");

        File[] files = logFiles(logDir());
        assertEquals(1, files.length);
        assertTrue(read(files[0]).endsWith("] back\n"));
    }

    @Test
    public void closeFileLoggingStopsFileWritesOnly() throws Exception
    {
        initFileLogging();
        LogUtil.i("kept");
        LogUtil.closeFileLogging();
        // Once file logging is closed, this line still reaches logcat but not the file.
        LogUtil.i("dropped");

        String log = read(logFiles(logDir())[0]);
        assertTrue(log.endsWith("] kept\n"));
        assertTrue(lastLog().endsWith("] dropped"));
    }

    @Test
    public void cacheFolderHoldsLogsOfContext() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // The last two arguments pass a context and ask for the cache folder, so files go to a
        // tag-named folder under the external cache directory, and no folder is created in
        // external storage.
        LogUtil.init(TAG, LogUtil.BuildMode.DEBUG, LogUtil.LogType.INFO, true, context, true);
        LogUtil.i("cached");

        File[] files = logFiles(new File(context.getExternalCacheDir(), TAG));
        assertTrue(read(files[0]).endsWith("] cached\n"));
        assertFalse(logDir().exists());
    }

    @Test
    public void cacheWithoutContextFallsBackToExternalStorage() throws Exception
    {
        // The cache is asked for but no context is given, so files land in the tag-named folder in
        // external storage.
        LogUtil.init(TAG, LogUtil.BuildMode.DEBUG, LogUtil.LogType.INFO, true, null, true);
        LogUtil.i("fallback");

        assertTrue(read(logFiles(logDir())[0]).endsWith("] fallback\n"));
    }

    @Test
    public void listenerHearsLoggedLinesOnly()
    {
        List<Object> heard = new ArrayList<>();
        LogUtil.init(TAG, LogUtil.BuildMode.DEBUG, LogUtil.LogType.INFO, false);
        // The listener receives the same formatted line that logcat gets. The debug line is
        // filtered out by INFO, so it never reaches the listener.
        LogUtil.setLogTrackingListener(heard::add);
        LogUtil.d("filtered");
        LogUtil.i("heard");

        assertEquals(Arrays.asList(lastLog()), heard);
        assertTrue(lastLog().endsWith("] heard"));
    }

    @Test
    public void errorPostsNotificationOpeningActivity()
    {
        Context context = RuntimeEnvironment.getApplication();
        LogUtil.init(TAG, LogUtil.BuildMode.DEBUG, LogUtil.LogType.ERROR, false);
        // Sets the application context, the activity the notification opens and the small icon for
        // error notifications.
        LogUtil.setNotification(context, Activity.class, android.R.drawable.stat_notify_error);
        LogUtil.e("failed");

        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(TAG, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Exception Occurred", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // From target level 31 the platform refuses a PendingIntent that is neither immutable nor mutable.
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        // The saved intent targets the given activity and carries the logged error line in its
        // "exception" extra.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals(lastLog(), intent.getStringExtra("exception"));
    }

    @Test
    public void errorWithoutSetNotificationPostsNone()
    {
        LogUtil.init(TAG, LogUtil.BuildMode.DEBUG, LogUtil.LogType.ERROR, false);
        LogUtil.e("failed");

        // Reset cleared the notification settings, so an error with no setNotification call posts
        // nothing.
        assertEquals(0, notifications().size());
    }
}
