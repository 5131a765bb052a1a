package com.briralin.camera.common.utils;

import android.text.TextUtils;
import android.util.Log;

import com.briralin.camera.ui.main.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Logs to logcat and can also append to a daily file on one background thread, so file lines keep
 * the order of the calls.
 */
public class AppLogger {
    private static int pid = android.os.Process.myPid();
    private static int lastThreadId;
    //开辟一个新的单线程执行器
    private static ExecutorService writeExecutor = Executors.newSingleThreadExecutor(new ThreadFactory(){
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable,"WriteLog");//命名新线程名字
        }
    });

    /**
     * 获取调用当前类的类名，不含包名
     * <p/>
     * java stack trace(java堆栈跟踪)
     */
    private static String getCallerClassName() {
        //得到打印日志的类的信息
        String callerClassName = new Exception().getStackTrace()[2].getClassName();
        callerClassName = callerClassName.substring(
                callerClassName.lastIndexOf(".") + 1, callerClassName.length());
        return callerClassName;

    }

    /**
     * 打印调试信息，以调用者类名为标记
     *
     * @param text 文本或格式字符串
     * @param args 动态参数
     */
    public static void logDebug(final String text, final Object... args) {
        final String callerClassName = getCallerClassName();
        logDebugWithTag(callerClassName, text, args);
    }

    /**
     * 打印调试信息
     *
     * @param tag 标记
     * @param text 文本或格式字符串
     * @param args 动态参数
     */
    public static void logDebugWithTag(final String tag,final String text, final Object... args) {

        String logText = text;
        // Formatting happens only when args are given, so text containing '%' with no args is
        // logged unchanged.
        if (args.length > 0) {
            logText = String.format(text, args);
        }
        // Only a null text passed with no args reaches this point; String.format throws on a null
        // format.
        if (logText == null) {
            logText = "";
        }
        Log.d(tag, logText);

    }
    /**
     * 打印调试信息并异步写入日志文件
     *
     * @param tag
     * @param text
     * @param args
     */
    public static void writeLogAsync(final String tag,final String text, final Object... args) {
        String content = text;
        if (args.length > 0) {
            content = String.format(text, args);
        }
        if(content == null){
            content = "";
        }

        // Recorded on the calling thread because the WriteLog thread would report its own id. It is
        // copied into the static field on the WriteLog thread just before the line is written.
        final int threadId =android.os.Process.myTid();
        final String logText = content;
        logDebugWithTag(tag,logText);
        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                lastThreadId = threadId;
                writeToLogFile(tag, logText);
            }
        });
    }

    /**
     * Queues one line for the day's log file without logging it to logcat; it is written on the
     * WriteLog thread in call order, like the lines of writeLogAsync.
     */
    public static void appendToLogFile(final String tag, final String logText) {
        final int threadId = android.os.Process.myTid();
        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                lastThreadId = threadId;
                writeToLogFile(tag, logText);
            }
        });
    }

    private static void writeToLogFile(String tag, String logText) {

        FileOutputStream outputStream = null;


        // The first 10 characters, "yyyy_MM_dd", name the daily file. The trailing spaces separate
        // the time from the pid in each line.
        String ts = (new SimpleDateFormat("yyyy_MM_dd HH:mm:ss    "))
                .format(new Date(System.currentTimeMillis()));

        File rootDir = new File(StoragePaths.logDir);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        String logDirName = StoragePaths.logDir;

        /**
         *  日志文件名随日期变化时，删掉上一个日志文件
         *  */
        String logFileName = logDirName+"Command_"+ts.substring(0,10)+StoragePaths.logFileExtension ;
        String lastLogFileName = ProfilePrefs.getInstance().getString("last_log_file_name");
        // When the date changes, the file named in the previous day's setting is deleted, so only
        // the current day's file is kept.
        if (!TextUtils.equals(logFileName,lastLogFileName)) {
            File deletefile = new File(lastLogFileName);
            deletefile.delete();
            ProfilePrefs.getInstance().putString("last_log_file_name",logFileName);
        }

        String content = ts + pid + "-" + lastThreadId + "  " + tag + "   " + logText+ "\n";
        try {
            // Opened in append mode and closed again for every line.
            outputStream = new FileOutputStream(logFileName, true);
            outputStream.write(content.getBytes());

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }


}
