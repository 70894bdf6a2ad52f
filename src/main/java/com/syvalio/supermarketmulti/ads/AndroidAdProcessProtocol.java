/*
 * Collects the integer codes, status strings and millisecond limits used by the ad process, along
 * with a status predicate and two logging helpers that stamp each line with the current process
 * id. Everything is static, and the private constructor prevents instances, so callers only read
 * constants or call the helpers.
 */
package com.syvalio.supermarketmulti.ads;

import android.util.Log;

final class AndroidAdProcessProtocol {
    /**
     * Command codes run from 0 to 5 with no gaps.
     */
    static final int NONE = 0;
    static final int START = 1;
    static final int CANCEL = 2;
    static final int QUERY_RECYCLE = 3;
    static final int SELF_RECYCLE = 4;
    static final int MSG_LATE_RESULT_AVAILABLE = 5;

    static final int STARTED = 1;
    static final int PREPARED = 2;
    static final int SHOWN = 8;
    static final int VERIFIED = 32;
    static final int CLOSED = 16;
    static final int RECEIPT_MISSING = 16;
    static final int REWARD_REJECTED = 17;
    static final int CANCELLED = 12;
    static final int TOTAL_TIMEOUT = 13;
    static final int STALE_TOKEN = 14;
    static final int ACTIVITY_LOST = 15;
    static final int PROTOCOL_ERROR = 19;
    static final int SERVICE_DESTROYED = 20;
    static final int WRONG_PROCESS = 18;
    static final int WEBVIEW_INIT_FAILED = 21;
    static final int RECOVERING = 22;
    static final int CHILD_RECYCLE_DEFERRED = 23;
    static final int START_FAILED = 2;
    static final int BIND_FAILED = 3;
    static final int BIND_TIMEOUT = 4;
    static final int BINDER_DIED = 5;
    static final int BINDING_DIED = 6;
    static final int INIT_FAILED = 7;
    static final int INIT_TIMEOUT = 8;
    static final int LOAD_FAILED = 9;
    static final int LOAD_TIMEOUT = 10;
    static final int SHOW_FAILED = 11;
    static final int FAILED = 256;
    static final int TERMINAL = 128;
    static final int LOADED = 4;
    static final int INVALID_REQUEST = 1;
    static final int REJECTED = 64;
    static final int DETACHED_PENDING = 512;

    static final String INIT_EXCEPTION = "init_exception";
    static final String TLS_HIGH = "tls_high";
    static final String PSS_HIGH = "pss_high";
    static final String UI_BLOCKED = "ui_retirement_blocked";
    static final String NO_PROGRESS = "no_progress";
    static final String INIT_STUCK = "init_timeout";
    static final String WEBVIEW_ERROR = "webview_dir_error";
    static final String ROUND_LIMIT = "round_limit";

    /**
     * Durations are in milliseconds: 60 s for init, 30 s for load, 10 s of grace, and 285 s (4 min
     * 45 s) in total.
     */
    static final long INIT_MS = 60_000L;
    static final long LOAD_MS = 30_000L;
    static final long GRACE_MS = 10_000L;
    static final long TOTAL_MS = 285_000L;

    /**
     * Calls equals on the constant, so a null status yields false; only the five init, WebView, UI
     * and no-progress statuses return true, while TLS_HIGH, PSS_HIGH and ROUND_LIMIT do not.
     */
    static boolean requiresFreshProcess(String status) {
        return INIT_STUCK.equals(status)
                || INIT_EXCEPTION.equals(status)
                || WEBVIEW_ERROR.equals(status)
                || UI_BLOCKED.equals(status)
                || NO_PROGRESS.equals(status);
    }

    /**
     * Writes one info line tagged AdProcess in the form pid, token, stage, error, code.
     */
    static void log(int token, String stage, int error, int code) {
        Log.i("AdProcess", "pid=" + android.os.Process.myPid()
                + " token=" + token + " stage=" + stage + " error=" + error
                + " code=" + code);
    }

    /**
     * Writes the same line as log with elapsed_ms appended and clamped at zero, so an elapsed of
     * -5 is logged as 0.
     */
    static void logInit(int token, String stage, int error, int code, long elapsed) {
        Log.i("AdProcess", "pid=" + android.os.Process.myPid()
                + " token=" + token + " stage=" + stage + " error=" + error
                + " code=" + code + " elapsed_ms=" + Math.max(0L, elapsed));
    }

    private AndroidAdProcessProtocol() {
    }
}
