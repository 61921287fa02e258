/*
 * Logs messages to the Android log and to an overridable hook, keeps entries marked as user
 * entries in a shared in-memory buffer, and appends that buffer to a daily text file. A timer
 * deletes old files from the log folder. Creating an instance makes it the target of the static
 * logging calls and replaces any earlier purge timer. FlushToFile writes out the buffered entries
 * and then empties the buffer. APPLICATION_LOGGER_PATH must be non-empty before purging, clearing
 * or flushing does anything.
 */
package solraren.library.debugger;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import solraren.library.utility.TcnFiles;

public class TcnDebugger {

    /**
     * An empty string turns off purging, clearing and flushing, because each of them checks it
     * before touching the disk.
     */
    public static String APPLICATION_LOGGER_PATH = "";
    /**
     * Every TcnDebuggerLog call reaches this hook once an instance exists; it is empty here, so
     * only a subclass override gives it an effect.
     */
    protected void ApplicationLog(String context, String message) {}

    /**
     * Holds the instance constructed last, and only that instance's ApplicationLog receives the
     * static log calls.
     */
    public static TcnDebugger mThis;
    /**
     * Static, so a new instance cancels the previous instance's timer instead of leaving two
     * purges running.
     */
    private static Timer sPurgeTimer;

    public int getPurgeDays() {
        return PurgeDays;
    }

    /**
     * Read only when the constructor schedules the timer, so changing it later does not reschedule
     * the purge.
     */
    public int PurgeInterval = 1;
    /**
     * Read on every purge run, so a change takes effect at the next run.
     */
    public int PurgeDays = 7;

    /**
     * With PurgeInterval 1, the first purge runs 60,000 ms after construction and then repeats
     * every 3,600,000 ms.
     */
    public TcnDebugger(){
        mThis = this;
        Task PurgeTimerTask = new Task("PurgeTimerTask");
        if (sPurgeTimer != null)
            sPurgeTimer.cancel();
        Timer timer = new Timer();
        sPurgeTimer = timer;
        timer.schedule(
                PurgeTimerTask,
                60000,  //60 sec from now first call
                PurgeInterval * 60*60*1000); //then every PurgeInterval hours
    }

    /**
     * Runs on the Timer's background thread and reads the outer instance's PurgeDays each time.
     */
    class Task extends TimerTask {
        private String name;

        public Task(String name) {
            this.name = name;
        }

        @Override
        public void run() {
            if(APPLICATION_LOGGER_PATH.equals(""))
                return;

            int PurgeFileCounter = 0;
            // The count returned for the folder and PurgeDays is logged only when it is positive,
            // and with isUser true, so the purge itself also reaches the file on the next flush.
            PurgeFileCounter = TcnFiles.TcnPurgeFolder(APPLICATION_LOGGER_PATH, PurgeDays);
            if (PurgeFileCounter > 0) {
                TcnDebugger.TcnDebuggerLog("TcnDebugger", "PurgeFileCounter:" + PurgeFileCounter, true);
            }
        }
    }

    /**
     * A synchronized list, because logging can come from any thread, including the timer thread;
     * code that iterates it must hold the list's lock, as FlushToFile does.
     */
    static List<TcnDebuggerItem> TcnDebuggerBuffer = Collections.synchronizedList(new ArrayList<TcnDebuggerItem>());
    /**
     * The context gets the creation time as a prefix, for example "14:03:07:045|Main", so each
     * file line reads time|context|message.
     */
    static public class TcnDebuggerItem {
        String mContext = "";
        String mMessage = "";
        public TcnDebuggerItem(String context, String message) {
            Calendar c = Calendar.getInstance();
            Date currentLocalTime = c.getTime();
            SimpleDateFormat date = new SimpleDateFormat("HH:mm:ss:SSS");
            mContext = date.format(currentLocalTime) + "|"+context;
            mMessage = message;
        }
    }

    /**
     * Only adds to the buffer; nothing goes to the Android log or the hook.
     */
    public static void TcnDebuggerLogAddList(String context, String message) {
        TcnDebuggerBuffer.add(new TcnDebugger.TcnDebuggerItem(context, message));
    }

    /**
     * Log.d always runs; the hook runs only after some instance has been constructed.
     */
    public static void TcnDebuggerLog(String context, String message) {
        if(mThis != null)
            mThis.ApplicationLog(context, message);
        Log.d(context, message);
    }

    public static void TcnDebuggerLog(String context, String message, boolean isUser) {
        TcnDebuggerLog(context, message);
        if(isUser)
            TcnDebuggerBuffer.add(new TcnDebugger.TcnDebuggerItem(context, message));
    }

    public static void TcnDebuggerLogStack(String context, String message, boolean isUser) {
        // Frame 0 is this method itself, so frame 1 is the caller; a call from Foo.bar with
        // ("x","5") logs under the tag "Foo->bar" with the message "x [5]".
        StackTraceElement[] st = new Throwable().getStackTrace();
        String mContext = st[1].getClassName() + "->" + st[1].getMethodName();
        TcnDebuggerLog(mContext, context+" ["+message+"]");
        if(isUser)
            TcnDebuggerBuffer.add(new TcnDebugger.TcnDebuggerItem(mContext, context+" ["+message+"]"));
    }
    public static void TcnDebuggerLogStack(String context, Integer value, boolean isUser) {
        StackTraceElement[] st = new Throwable().getStackTrace();
        String mContext = st[1].getClassName() + "->" + st[1].getMethodName();
        // String.valueOf on a null Integer gives "null", so the message becomes "x [null]" instead
        // of throwing.
        String message = String.valueOf(value);
        TcnDebuggerLog(mContext, context+" ["+message+"]");
        if(isUser)
            TcnDebuggerBuffer.add(new TcnDebugger.TcnDebuggerItem(mContext, context+" ["+message+"]"));
    }

    /**
     * Deletes only plain files and leaves subfolders alone; listFiles returns null when the path
     * is not a readable directory.
     */
    public static void TcnDebuggerClearFiles() {
        if(APPLICATION_LOGGER_PATH.equals(""))
            return;

        File directory = new File(APPLICATION_LOGGER_PATH);
        File[] directoryFiles = directory.listFiles();
        if(directoryFiles == null)
            return;

        for(File tipFile : directoryFiles) {
            if(!tipFile.isDirectory()) {
                tipFile.delete();
            }
        }
    }
    /**
     * Appends to "<yyyy-MM-dd>-<mDeviceType>-TcnDebugger.txt", so each flush on the same day adds
     * to that day's file for the device type.
     */
    public void FlushToFile(String mDeviceType) {
        if(APPLICATION_LOGGER_PATH.equals(""))
            return;

        if(TcnDebuggerBuffer.size() == 0)
            return;

        Calendar c = Calendar.getInstance();
        Date currentLocalTime = c.getTime();
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        String localTime = date.format(currentLocalTime);

        File Dir = new File(APPLICATION_LOGGER_PATH);
        // The result of mkdirs is not checked; if the folder cannot be made, opening the file
        // fails with FileNotFoundException and the method returns.
        Dir.mkdirs();
        OutputStreamWriter out = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(new File(APPLICATION_LOGGER_PATH, localTime +"-"+ mDeviceType + "-TcnDebugger.txt"), true));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if(out == null)
            return;
        try
        {
            // Holding the list's lock across the write loop and the clear makes other threads'
            // adds wait, so nothing is added between writing and clearing and then lost; if append
            // throws, the clear is skipped and the whole buffer, including lines already written,
            // stays for the next flush.
            synchronized (TcnDebuggerBuffer) {
                for (TcnDebuggerItem item : TcnDebuggerBuffer) {
                    out.append(item.mContext + "|" + item.mMessage + "\n");
                }
                TcnDebuggerBuffer.clear();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        try {
            // Closing flushes the writer's buffered characters to the file.
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
