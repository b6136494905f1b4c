package com.valtavo.power.base;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;

/**
 * A server that can be pinged at the address getPingIP gives. The result is kept in pingResult
 * and handed to the callback on the main thread.
 */
public abstract class Pingable {
    private static final int TIMEOUT_MS = 3000;

    public transient Result pingResult;
    private transient boolean pinging;

    protected abstract String getPingIP();

    public interface Callback {
        void onResult(Result result);
    }

    public static class Result {
        final long millis;

        public Result(long millis) {
            this.millis = millis;
        }

        /** 0 to 100: full signal up to 50 ms, none at 1000 ms or when unreachable. */
        public int getSignalLevel() {
            if (millis < 0) return 0;
            return (int) Math.max(0, Math.min(100, 100 - (millis - 50) * 100 / 950));
        }

        public String getLabel() {
            return millis < 0 ? "timeout" : millis + " ms";
        }
    }

    /**
     * Starts one ping unless a result is already there or a ping is under way.
     */
    public void pingIfNeeded(final Callback callback) {
        if (pingResult != null || pinging) return;
        pinging = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long millis;
                try {
                    long start = System.nanoTime();
                    boolean reachable = InetAddress.getByName(getPingIP()).isReachable(TIMEOUT_MS);
                    millis = reachable ? (System.nanoTime() - start) / 1000000 : -1;
                } catch (Exception e) {
                    millis = -1;
                }
                final Result result = new Result(millis);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pingResult = result;
                        pinging = false;
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }
}
