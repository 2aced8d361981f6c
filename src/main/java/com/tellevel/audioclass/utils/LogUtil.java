/*
 * Static logging helper that sends messages to Android logcat under one fixed tag and also appends
 * them to a file on external storage. Each level method is switched by a compile-time boolean.
 * When its level is on, it puts the calling thread's name in front of the sub-tag, logs to logcat,
 * then calls write. On first use, write opens the file through init. init opens the stream only
 * while external storage is mounted. If the stream is missing or has reported an error, write
 * clears the initialized flag so that a later call tries init again.
 */
package com.tellevel.audioclass.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

public class LogUtil {
	
	/**
	 * These flags are constants, so only the e methods produce output; d, i and w do nothing until
	 * their flag is set to true.
	 */
	public static final boolean DEBUG = false;
    public static final boolean INFO = false;

    public static final boolean WARN = false;
    public static final boolean ERROR = true;

    private static final String LOG_TAG_STRING = "AUDIO";

    public static void d(String subTag, String msg) {
        if (DEBUG) {
            // The thread name is added so that entries from different threads can be told apart;
            // on the main thread, sub-tag "Player" becomes "main:Player" and logcat shows
            // "main:Player : msg".
            subTag = Thread.currentThread().getName() + ':' + subTag;
            Log.d(LOG_TAG_STRING, subTag + " : " + msg);
            write("D", subTag, msg, null);
        }
    }

    public static void d(String subTag, String msg, Throwable t) {
        if (DEBUG) {
            subTag = Thread.currentThread().getName() + ':' + subTag;
            Log.d(LOG_TAG_STRING, subTag + " : " + msg, t);
            write("D", subTag, msg, t);
        }
    }

    public static void i(String subTag, String msg) {
        if (INFO) {
            subTag = Thread.currentThread().getName() + ':' + subTag;
            Log.i(LOG_TAG_STRING, subTag + " : " + msg);
            write("I", subTag, msg, null);
        }
    }

    public static void i(String subTag, String msg, Throwable t) {
        if (INFO) {
            subTag = Thread.currentThread().getName() + ':' + subTag;
            Log.i(LOG_TAG_STRING, subTag + " : " + msg, t);
            write("I", subTag, msg, t);
        }
    }

    public static void w(String subTag, String msg) {
        if (WARN) {
            subTag = Thread.currentThread().getName() + ':' + subTag;
            Log.w(LOG_TAG_STRING, subTag + " : " + msg);
            write("W", subTag, msg, null);
        }
    }

    public static void w(String subTag, String msg, Throwable t) {
        if (WARN) {
            subTag = Thread.currentThread().getName() + ':' + subTag;
            Log.w(LOG_TAG_STRING, subTag + " : " + msg, t);
            write("W", subTag, msg, t);
        }
    }

    public static void e(String subTag, String msg) {
        if (ERROR) {
            subTag = Thread.currentThread().getName() + ':' + subTag;
            Log.e(LOG_TAG_STRING, subTag + " : " + msg);
            write("E", subTag, msg, null);
        }
    }

    public static void e(String subTag, String msg, Throwable t) {
        if (ERROR) {
            subTag = Thread.currentThread().getName() + ':' + subTag;
            Log.e(LOG_TAG_STRING, subTag + " : " + msg, t);
            write("E", subTag, msg, t);
        }
    }

    /**
     * Not reached unless a level is enabled; opens the file lazily rather than when the class
     * loads.
     */
    private static void write(String level, String tag, String message, Throwable t) {

        if (!initialized) {
            init();
        }

        // checkError flushes the stream and returns true once any write has failed; in that case,
        // or when storage was not mounted, this entry is dropped and the next call retries init.
        if (logStream != null && !logStream.checkError()) {
            Date now = new Date();

            // now is passed twice because each %t conversion consumes its own argument, giving a
            // line such as "[date time][E][main:Player]msg".
            logStream.printf(LOG_ENTRY_FORMAT, now, now, level, tag, message);
            logStream.println();

            if (t != null) {
                t.printStackTrace(logStream);
                logStream.println();
            }
        } else {
            initialized = false;
        }
    }
    
    /**
     * Synchronized and rechecks the flag, so two threads calling at once open only one stream; on
     * failure the flag stays false and the error goes only to logcat.
     */
    public static synchronized void init() {
        if (!LogUtil.initialized) {
            try {
                File root = getSDRootFile();
                if (root != null) {
                    File file = new File(root, LOG_FILE_NAME);
                    // Has no effect if the file already exists; the stream below opens in append
                    // mode with auto-flush, so earlier entries are kept.
                    file.createNewFile();
                    Log.d(LOG_TAG_STRING, TAG + " : Log to file : " + file);
                    // Closes the old stream before replacing it, as happens after write has reset
                    // the flag because of a stream error.
                    if (logStream != null) {
                        logStream.close();
                    }
                    logStream = new PrintStream(new FileOutputStream(file, true), true);
                    LogUtil.initialized = true;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG_STRING, "init log stream failed", e);
            }
        }
    }
    
    /**
     * Check if sd card is present or not
     *
     * @return <code>true</code> if sd card is present, <code>false</code>
     * otherwise.
     */
    public static boolean isSdCardAvailable() {
        // Only a read-write mount counts; a read-only or removed card returns false and disables
        // file logging.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Get the root directory of sdcard if sd card is present. Otherwise
     * <code>null</code> will be returned.
     * @return the root directory of sdcard if sd card is present, or
     * <code>null</code> if not.
     */
    public static File getSDRootFile() {
        return isSdCardAvailable() ? Environment.getExternalStorageDirectory() : null;
    }

    /**
     * %tF prints the date as year-month-day and %tT the 24-hour time; level and tag are bracketed
     * and the message follows directly.
     */
    static final String LOG_ENTRY_FORMAT = "[%tF %tT][%s][%s]%s";

    static final String LOG_FILE_NAME = "audio_class.log";

    static final int LOG_LEVEL_DEBUG = 2;

    static final int LOG_LEVEL_INFO = 4;

    static final int LOG_LEVEL_WARN = 8;

    static final int LOG_LEVEL_ERROR = 16;

    // The minimum log levels for log-cat and log file
    static final int LOGCAT_LEVEL = LOG_LEVEL_ERROR;

    static final int FILE_LOG_LEVEL = LOG_LEVEL_ERROR;
    
    static final String TAG = LogUtil.class.getSimpleName();
    
    /**
     * Shared by all callers and replaced only inside init.
     */
    static PrintStream logStream;
    
    static boolean initialized = false;

    /**
     * Runs only when an instance of LogUtil is collected, and it closes the static stream that
     * every caller shares.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (logStream != null) {
            logStream.close();
        }
    }

}
