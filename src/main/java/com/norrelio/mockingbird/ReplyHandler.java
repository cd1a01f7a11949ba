/*
 * Tracks pending requests by integer cookie, each bound to a Callback that is invoked once with
 * either a result Message through finish or an error through cancel. add registers a callback and,
 * when asked, posts a timeout Runnable on the given Handler that cancels the entry with a
 * "timeout" exception. finish, cancel and cancelAll remove entries and drop any pending timeout
 * before calling back. All methods share mEntries and mLastCookie.
 */
package com.norrelio.mockingbird;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReplyHandler {
    private static final boolean DEBUG = BuildConfig.DEBUG;
    private static final String TAG = "ReplyHandler";
    private final HashMap<Integer, Entry> mEntries;
    private final Handler mHandler;
    private int mLastCookie;

    public static class Callback {
        public void onFinish(Message result) {
        }

        public void onCancel(Throwable e) {
        }
    }

    private static class Entry {
        public final int cookie;
        public final Callback callback;
        public Runnable timeoutHandler = null;

        Entry(int cookie, Callback callback) {
            this.cookie = cookie;
            this.callback = callback;
        }
    }

    ReplyHandler(Handler handler) {
        this.mHandler = handler;
        this.mEntries = new HashMap<>();
        this.mLastCookie = 0;
    }

    /**
     * Cookies start at 1 and step up from the last one issued, skipping any still pending: after
     * issuing 3 while 4 is still pending, the next cookie is 5.
     */
    private Entry addNewEntry(Callback callback) {
        int cookie = this.mLastCookie;
        // Pick the next cookie value not currently in use
        do {
            cookie++;
        } while (this.mEntries.containsKey(cookie));
        this.mLastCookie = cookie;
        Entry entry = new Entry(cookie, callback);
        this.mEntries.put(cookie, entry);
        return entry;
    }

    /**
     * Dropping the timeout matters because cookies can be reissued, and a stale timeout would
     * otherwise cancel a newer entry with the same cookie.
     */
    private void cleanup(Entry entry) {
        if (entry.timeoutHandler != null) {
            this.mHandler.removeCallbacks(entry.timeoutHandler);
            entry.timeoutHandler = null;
        }
    }

    public int add(Callback callback, long timeoutMilliSeconds) {
        final Entry entry = addNewEntry(callback);
        // A negative timeout means the entry never times out; zero posts the timeout to run on the
        // handler's next turn.
        if (timeoutMilliSeconds >= 0) {
            entry.timeoutHandler = new Runnable() {
                @Override
                public void run() {
                    ReplyHandler.this.cancel(entry.cookie, new Exception("timeout"));
                }
            };
            this.mHandler.postDelayed(entry.timeoutHandler, timeoutMilliSeconds);
        }
        return entry.cookie;
    }

    public int add(Callback callback) {
        return add(callback, -1L);
    }

    public boolean finish(int cookie, Message arg) {
        boolean found = false;
        // Removing before calling back makes a repeated finish or cancel for the same cookie
        // return false, so each callback runs once.
        Entry entry = this.mEntries.remove(cookie);
        if (entry != null) {
            cleanup(entry);
            entry.callback.onFinish(arg);
            found = true;
        }
        return found;
    }

    public boolean cancel(int cookie, Throwable error) {
        boolean found = false;
        Entry entry = this.mEntries.remove(cookie);
        if (entry != null) {
            cleanup(entry);
            entry.callback.onCancel(error);
            found = true;
        }
        return found;
    }

    public boolean cancel(int cookie) {
        return cancel(cookie, new Exception("canceled"));
    }

    public void cancelAll(Throwable error) {
        // Every pending entry gets the same error, with its timeout removed first.
        Iterator<Map.Entry<Integer, Entry>> it = this.mEntries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Entry> pair = it.next();
            Entry entry = pair.getValue();
            if (entry != null) {
                cleanup(entry);
                entry.callback.onCancel(error);
            }
        }
        this.mEntries.clear();
    }

    public void cancelAll() {
        cancelAll(new Exception("canceled"));
    }
}
