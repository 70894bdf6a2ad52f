/*
 * Runs rewarded-video ad requests inside a bound service, one session at a time, with all state
 * kept in static fields and every step run on the main looper. A client sends START, CANCEL,
 * QUERY_RECYCLE or SELF_RECYCLE messages through the Messenger. START creates a Session that
 * initializes the ad SDK, waits for a host activity to attach, then loads and shows the ad,
 * turning its show, close and reward callbacks into flags sent back through the client's
 * ResultReceiver. When a session ends, ActivityPages closes its tracked pages and the session
 * becomes the retiring one. That session reports process health so the client can reuse this
 * process, or the process kills itself when recycling is needed. Timeouts are main-looper
 * runnables that finish removes.
 */
package com.syvalio.supermarketmulti.ads;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

import static com.syvalio.supermarketmulti.ads.AndroidAdProcessProtocol.*;

public final class AndroidAdProcessService extends Service {
    /**
     * Main-looper handler for every timer and for re-posting SDK callbacks, so their effects run
     * on the same thread as the message handler and the service lifecycle calls.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The session serving a request. At most one exists, and START is refused while it is set.
     */
    private static Session active;
    /**
     * The ended session whose pages and health are still reported. It stays until a new START
     * finds it reusable or the process recycles itself.
     */
    private static Session retiring;
    /**
     * SDK init states: PENDING while init runs, READY and ERROR from its callbacks, and TIMED_OUT
     * for a stuck or throwing init. TIMED_OUT is never left again in this process.
     */
    private static final int COLD = 0, PENDING = 1, READY = 2, ERROR = 3,
            TIMED_OUT = 4;
    private static int initState = COLD;
    /**
     * Media id of the first init attempt; later requests with another id are refused as invalid.
     */
    private static long initMediaId;
    /**
     * Bumped for each init attempt so the watchdogs and callbacks of an older attempt can tell
     * they are stale.
     */
    private static int initGeneration;
    /**
     * Counts sessions that got past validation and page tracking setup in this process; it is
     * passed to the resource check that decides recycling.
     */
    private static int rounds;
    /**
     * Whether a client is bound. The service stops itself, or the process recycles, only while
     * this is false.
     */
    private static boolean callerBound;
    private static boolean webViewConfigured;
    /**
     * Non-empty once the process is judged unfit for reuse. recycleReason returns it first, and
     * nothing in this class clears it.
     */
    private static String poisonReason = "";
    /**
     * Random id for this process, sent in every reply. Recycle queries must echo it, so queries
     * carrying an id from another process instance are ignored.
     */
    private static final String INSTANCE = UUID.randomUUID().toString();
    /**
     * Incoming messages are handled on the main looper. A RuntimeException from command fails this
     * service's active session with PROTOCOL_ERROR rather than leaving it half started.
     */
    private final Messenger endpoint =
            new Messenger(new Handler(Looper.getMainLooper()) {
                @Override public void handleMessage(Message message) {
                    try { command(message); }
                    catch (RuntimeException ignored) {
                        if (active != null && active.owner == AndroidAdProcessService.this) active.finish(false, PROTOCOL_ERROR, 0);
                    }
                }
            });

    /**
     * Returns the same fixed text whatever kind is passed.
     */
    public static String observeStall(String stallKind) {
        return "rejected no diagnostic active ad";
    }

    /**
     * Marks a client bound before handing out the Messenger binder. A failed or refused
     * startService is only logged, and the binding still works.
     */
    @Override public IBinder onBind(Intent intent) {
        callerBound = true;
        // Also start the service so it can outlive the binding while a session retires.
        try {
            if (startService(new Intent(this, AndroidAdProcessService.class)) == null) {
                Log.w("AdProcess", "ad-service-observation-lease-unavailable");
            }
        } catch (RuntimeException unavailable) {
            Log.w("AdProcess", "ad-service-observation-lease-unavailable");
        }
        return endpoint.getBinder();
    }
    @Override public boolean onUnbind(Intent intent) {
        callerBound = false;
        // Mark the client lost if its binder has already died.
        Session current = active;
        if (current != null && current.owner == this
                && (current.clientLost || !current.clientLifetime.isBinderAlive())) {
            current.clientDied();
        }
        // After the client leaves, the retiring session pushes fresh health to any receiver it
        // still holds. settleUnbound may then stop the service or recycle the process.
        Session waiting = retiring;
        if (waiting != null) waiting.emitHealth();
        settleUnbound();
        // Returning true makes the system call onRebind for a later client of the still started
        // service, which sets callerBound back; onBind is not called again.
        return true;
    }
    @Override public void onRebind(Intent intent) {
        callerBound = true;
    }
    /**
     * Each start request only re-runs the stop-or-recycle decision. START_NOT_STICKY keeps the
     * system from recreating the service after its process is killed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        settleUnbound();
        return START_NOT_STICKY;
    }

    /**
     * Acts only when nobody is bound and no session is active. A retiring session that needs
     * recycling gets a recycle attempt with no foreground report, so only a download state of 0
     * can kill the process, and the service is not stopped here. In every other case the service
     * stops itself.
     */
    private void settleUnbound() {
        if (!callerBound && active == null) {
            Session waiting = retiring;
            if (waiting != null && !waiting.recycleReason().isEmpty()) {
                waiting.tryRecycle(false, 0L);
                return;
            }
            stopSelf();
        }
    }
    /**
     * If the service is torn down mid-session, the session fails with SERVICE_DESTROYED so its
     * client hears a failure.
     */
    @Override public void onDestroy() {
        Session current = active;
        if (current != null && current.owner == this) {
            current.finish(false, SERVICE_DESTROYED, 0);
        }
        super.onDestroy();
    }

    /**
     * Dispatches one client message. The class loader is set first so that the ResultReceiver
     * parcelable can be read from the bundle.
     */
    private void command(Message message) {
        Bundle bundle = message.getData();
        bundle.setClassLoader(ResultReceiver.class.getClassLoader());
        int token = bundle.getInt("token");
        // Recycle messages act only on the retiring session, and only when both its token and this
        // process's instance id match. Each one refreshes health. SELF_RECYCLE also posts a
        // recycle attempt that uses the client's report of whether the main app is in the
        // foreground.
        if (message.what == QUERY_RECYCLE || message.what == SELF_RECYCLE) {
            Session waiting = retiring;
            if (waiting == null || waiting.token != token
                    || !INSTANCE.equals(bundle.getString("instance"))) return;
            waiting.emitHealth();
            if (message.what == SELF_RECYCLE) MAIN.post(() ->
                    waiting.tryRecycle(bundle.getBoolean("mainForeground"),
                            bundle.getLong("foregroundAt")));
            return;
        }
        // A cancel is accepted only from the client instance that started the session.
        if (message.what == CANCEL) {
            Session current = active;
            if (current != null && current.token == token && current.clientInstance
                    .equals(bundle.getString("clientInstance"))) {
                current.finish(false, CANCELLED, 0);
            }
            return;
        }
        if (message.what != START) return;
        ResultReceiver receiver = bundle.getParcelable("receiver");
        // With no receiver there is nobody to answer, so requests like this are dropped without a
        // reply.
        if (receiver == null || token <= 0) return;
        String clientInstance = bundle.getString("clientInstance");
        // The client instance must be 1 to 64 characters long, and a lifetime binder must be
        // present for death tracking.
        if (clientInstance == null || clientInstance.isEmpty()
                || clientInstance.length() > 64
                || bundle.getBinder("clientLifetime") == null) {
            reply(receiver, token, TERMINAL | FAILED, INVALID_REQUEST, 0);
            return;
        }
        // A second START while a session runs is refused. RECOVERING means the running session is
        // late, orphaned or belongs to another client instance. PROTOCOL_ERROR means the same
        // client asked twice. DETACHED_PENDING marks a running session that is past its deadline.
        if (active != null) {
            reply(receiver, token, TERMINAL | FAILED | (active.liveWaitExpired ? DETACHED_PENDING : 0),
                    (active.clientLost || active.liveWaitExpired
                                    || !active.clientInstance.equals(clientInstance))
                            ? RECOVERING : PROTOCOL_ERROR, 0);
            return;
        }
        // A retiring session blocks reuse until its UI retirement has completed with no recycle
        // reason. Then its lifecycle callbacks are unregistered and the process is reused.
        // Otherwise the new request's receiver and token take over the retiring session's reports,
        // and the request is refused along with the current health.
        Session waiting = retiring;
        if (waiting != null) {
            String reason = waiting.recycleReason();
            if (waiting.pages.completed && reason.isEmpty()) {
                waiting.receiver = null;
                waiting.pages.dispose();
                retiring = null;
            } else {
                waiting.receiver = receiver;
                waiting.replyToken = token;
                waiting.rejectedRequests++;
                waiting.emitRecoveryFailure();
                return;
            }
        }
        active = new Session(this, token, bundle, receiver);
        active.start(bundle);
    }

    /**
     * Sends a progress bundle tagged with this process's pid and instance id. Runtime failures
     * from send are swallowed so that a reply never breaks its caller.
     */
    private static void reply(ResultReceiver receiver, int token, int flags, int error,
            int nativeCode, long loadDeadline) {
        Bundle bundle = new Bundle();
        bundle.putInt("token", token); bundle.putInt("flags", flags);
        bundle.putInt("error", error); bundle.putInt("nativeCode", nativeCode);
        bundle.putInt("childPid", android.os.Process.myPid());
        bundle.putLong("loadDeadline", loadDeadline); bundle.putString("instance", INSTANCE);
        try { receiver.send(NONE, bundle); } catch (RuntimeException ignored) {}
    }

    private static void reply(ResultReceiver receiver, int token, int flags, int error,
            int nativeCode) { reply(receiver, token, flags, error, nativeCode, 0L); }

    /**
     * Called with the host activity. It must carry the active session's token and client instance.
     * A session past its deadline is still accepted, because withinDeadline turns false only once
     * the session is over. Load begins here if the SDK is already prepared; otherwise prepared
     * starts it later.
     */
    static boolean attach(Activity host, int token) {
        Session current = active;
        if (current == null || current.token != token || !current.clientInstance.equals(host.getIntent()
                .getStringExtra("clientInstance")) || !current.withinDeadline()) return false;
        if ((current.flags & PREPARED) == 0
                && SystemClock.elapsedRealtime() >= current.initDeadline) {
            current.finish(false, INIT_TIMEOUT, 0);
            return false;
        }
        // A second attach, or an attach after load has started, breaks the one-host rule and fails
        // the session.
        if (current.host != null || current.loadStarted) { current.finish(false, PROTOCOL_ERROR, 0); return false; }
        AndroidAdProcessProtocol.log(token, "activity_attached", 0, 0);
        current.host = host; current.pages.remember(host);
        if ((current.flags & PREPARED) != 0) current.load();
        return true;
    }

    /**
     * Only the attached host for this token may cancel.
     */
    static void cancelFromActivity(Activity host, int token){
        Session current=active;
        if(current!=null&&current.token==token&&current.host==host) current.finish(false,
                CANCELLED,0);
    }
    /**
     * Losing the host before the ad closed fails the session with ACTIVITY_LOST. After CLOSED, the
     * host leaving is expected and only clears the reference.
     */
    static void detached(Activity host, int token) {
        Session current = active;
        if (current == null || current.token != token || current.host != host) return;
        current.host = null;
        if ((current.flags & CLOSED) == 0) {
            current.finish(false, ACTIVITY_LOST, 0);
        }
    }

    /**
     * Errors from the SDK's destroy, including linkage errors, are swallowed because the ad is
     * being dropped anyway.
     */
    private static void destroy(DirichletRewardVideoAd ad) {
        if (ad == null) return;
        try { ad.destroy(); }
        catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * Logs the recycle reason, who triggered it, a fresh health sample and the policy used. The
     * policy is unknown_deadline when the unknown-download path allowed the recycle, and
     * observed_idle otherwise.
     */
    private static void logRecycle(Session session, String by) {
        AdProcessHealth.Sample sample = AdProcessHealth.sample();
        Log.i("AdProcess", "ad-child-recycle reason=" + session.recycleReason() + " pid="
                + android.os.Process.myPid() + " rounds=" + rounds + " tls=" + sample.tls
                + " pss=" + sample.pss + " by=" + by + " policy="
                + (session.unknownDeadlineRecycle ? "unknown_deadline" : "observed_idle"));
    }

    /**
     * Runs SDK init one attempt at a time per process and answers the session from the cached
     * state. A different mediaId after the first attempt is invalid. READY prepares at once,
     * TIMED_OUT fails, and PENDING waits for the callback, which prepares whichever session is
     * active by then. COLD and ERROR fall through to a new attempt, so a failed init is retried by
     * the next request.
     */
    private static void initialize(Session session, Bundle bundle) {
        long mediaId = bundle.getLong("mediaId");
        int state = initState;
        if (state != COLD && initMediaId != mediaId) {
            session.finish(false, INVALID_REQUEST, 0); return;
        }
        if (state == READY) { session.prepared(); return; }
        if (state == TIMED_OUT) { session.finish(false, INIT_TIMEOUT, 0); return; }
        if (state == PENDING) return;
        initState = PENDING;
        initMediaId = mediaId;
        AndroidAdProcessProtocol.log(session.token, "sdk_init_started", 0, 0);
        int initiatingToken = session.token;
        long initStartedAt = SystemClock.elapsedRealtime();
        int generation = ++initGeneration;
        // Only the init attempt of this generation may time out.
        Runnable watchdog = () -> {
            // On expiry the watchdog poisons the process. Because TIMED_OUT is never left, later
            // requests fail at once. It then fails the active session, or refreshes the retiring
            // session's health.
            if (initState != PENDING || generation != initGeneration) return;
            initState = TIMED_OUT;
            poisonReason = INIT_STUCK;
            AndroidAdProcessProtocol.logInit(initiatingToken, "sdk_init_timeout", INIT_TIMEOUT, 0,
                    SystemClock.elapsedRealtime() - initStartedAt);
            Session current = active;
            if (current != null) { current.finish(false, INIT_TIMEOUT, 0); return; }
            Session waiting = retiring;
            if (waiting != null) waiting.emitHealth();
        };
        MAIN.postDelayed(watchdog, INIT_MS);
        try {
            // The WebView data directory suffix can be set only once per process and before any
            // WebView is created, so it is applied on the first init only. On Android P and later
            // it keeps this process's WebView data in its own directory.
            if (!webViewConfigured) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) WebView.setDataDirectorySuffix("rewarded_ads");
                webViewConfigured = true;
            }
        } catch (RuntimeException failure) {
            poisonReason = WEBVIEW_ERROR;
            initState = TIMED_OUT;
            MAIN.removeCallbacks(watchdog);
            session.finish(false, WEBVIEW_INIT_FAILED, 0);
            return;
        }
        // The media name and key are removed from the bundle in finally, whether init succeeds or
        // throws.
        try {
            DirichletAdConfig config = new DirichletAdConfig.Builder().withMediaId(mediaId)
                    .withMediaName(bundle.getString("mediaName"))
                    .withMediaKey(bundle.getString("mediaKey")).enableDebug(false).shakeEnabled(false)
                    .withInitTimeoutMs(45000).withConfigTimeoutMs(20000).withBiddingTimeoutMs(5000)
                    .withWaterfallTimeoutMs(20000).withAdNetworkTimeoutMs(10000)
                    .withCustomController(MediationPrivacyController.configured()).build();
            Context context = session.owner.getApplicationContext();
            // Init callbacks may arrive on another thread. Each posts to the main looper and acts
            // only if this attempt's generation is still pending, so a callback after the watchdog
            // fired is ignored.
            DirichletSdk.init(context, config, new DirichletSdk.InitListener() {
                @Override public void onInitSuccess() {
                    AndroidAdProcessProtocol.logInit(initiatingToken, "sdk_init_callback_success", 0, 0,
                            SystemClock.elapsedRealtime() - initStartedAt);
                    MAIN.post(() -> {
                        if (initState != PENDING || generation != initGeneration) return;
                        initState = READY;
                        MAIN.removeCallbacks(watchdog);
                        if (active != null) active.prepared();
                    });
                }
                @Override public void onInitFail(int code, String message) {
                    AndroidAdProcessProtocol.logInit(initiatingToken, "sdk_init_callback_failure", INIT_FAILED, code,
                            SystemClock.elapsedRealtime() - initStartedAt);
                    MAIN.post(() -> {
                        if (initState != PENDING || generation != initGeneration) return;
                        initState = ERROR;
                        MAIN.removeCallbacks(watchdog);
                        if (active != null) active.finish(false, INIT_FAILED, code);
                    });
                }
            });
        } catch (RuntimeException | LinkageError failure) {
            // A throwing init is treated like a stuck one: the process is poisoned and the state
            // becomes TIMED_OUT.
            poisonReason = INIT_EXCEPTION;
            initState = TIMED_OUT;
            MAIN.removeCallbacks(watchdog);
            session.finish(false, INIT_FAILED, 0);
        } finally {
            bundle.remove("mediaName");
            bundle.remove("mediaKey");
        }
    }

    /**
     * Holds one request from START to retirement. Flags accumulate STARTED, PREPARED, LOADED,
     * SHOWN, CLOSED, VERIFIED or REJECTED, FAILED, DETACHED_PENDING and TERMINAL, and emit reports
     * the current set. finish ends the live phase, and retired adds TERMINAL once the pages are
     * gone.
     */
    private static final class Session {
        final AndroidAdProcessService owner;
        /**
         * receiver and replyToken can be replaced by a later refused START, so reports reach the
         * newest client. token stays this session's own id.
         */
        final int token; final long spaceId; ResultReceiver receiver;
        final String clientInstance; final IBinder clientLifetime;
        final String receiptContext; final ActivityPages pages;
        final long deadline; final long initDeadline; long loadDeadline;
        /**
         * Binder death is reported on a binder thread, so it is posted to the main looper.
         */
        final IBinder.DeathRecipient clientDeath =
                () -> MAIN.post(this::clientDied);
        boolean clientLost; boolean deathLinked;
        Activity host; DirichletRewardVideoAd ad; DirichletRewardVideoAd retiredAd;
        boolean loadStarted; boolean closedByHost;
        int flags = STARTED; int nativeCode;
        int terminalReason;
        int rejectedRequests;
        AdProcessHealth.Sample terminalHealth;
        boolean liveWaitExpired, ending;
        long stallAt; String stallKind="";
        void stallEvent(String phase,String result){
            if(stallKind.isEmpty())return;
            Log.i("AdProcess",(stallKind.equals("tapad-install-prompt")
                    ?"ad-stall-install-prompt":"ad-csj-blank-page")+" token="+
                    token+" childPid="+android.os.Process.myPid()+" phase="+phase+" source="+
                    (stallKind.equals("tapad-install-prompt")?"tapad":"csj")+
                    " creative=unknown observation=qa duration_ms="+Math.max(0L,
                    SystemClock.elapsedRealtime()-stallAt)+" result="+result);
        }
        /**
         * deferredAt is the time a needed recycle was first held back by downloads, and stays -1
         * until then. lastDownloadState keeps the last observed download state.
         */
        long deferredAt=-1L; int lastDownloadState=-2;
        boolean unknownDeadlineRecycle; boolean selfRecycleApproved;
        long lateDelayMs;
        long closedAt; int replyToken;
        TapAdRewardReceipt receipt;
        /**
         * Written from SDK callback threads and read by the no-progress check on the main thread.
         */
        volatile long lastSdkCallbackAt = SystemClock.elapsedRealtime();
        // Idle limit for a hidden late session, and the recheck interval.
        static final long NO_PROGRESS_MS = 600_000L, RECHECK_MS = 30_000L;
        /**
         * Fires at the session deadline. It does not fail the session; it only marks it late.
         */
        final Runnable hardTimeout = this::expireLiveWait;
        final long loadWaitMs = LOAD_MS,
                closeGraceMs = GRACE_MS;
        final Runnable noProgress = this::checkNoProgress;
        /**
         * At the init deadline, a still-pending SDK init is treated as stuck, which poisons the
         * process. The session fails either way.
         */
        final Runnable initWaitTimeout = () -> { if (initState == PENDING) {
            initState = TIMED_OUT; poisonReason = INIT_STUCK; }
            finish(false, INIT_TIMEOUT, 0); };
        final Runnable loadTimeout = () -> finish(false,
                LOAD_TIMEOUT, 0);
        /**
         * Runs when the close grace period ends, to settle a closed ad that never got a reward
         * verdict.
         */
        final Runnable grace = () -> settle(true);

        Session(AndroidAdProcessService owner, int token, Bundle bundle,
                ResultReceiver receiver) {
            this.owner = owner; this.token = token;
            spaceId = bundle.getLong("spaceId"); this.receiver = receiver;
            clientInstance = bundle.getString("clientInstance");
            clientLifetime = bundle.getBinder("clientLifetime");
            receiptContext = bundle.getString("receiptContext");
            replyToken = token;
            pages = new ActivityPages(this);
            // Client deadlines are elapsedRealtime values, capped by this process's own limits.
            // For example, a client asking for now plus 120,000 ms when TOTAL_MS is shorter gets
            // now plus TOTAL_MS.
            long requestedDeadline = bundle.getLong("deadline");
            long requestedInit = bundle.getLong("initDeadline");
            deadline = Math.min(requestedDeadline,
                    SystemClock.elapsedRealtime() + TOTAL_MS);
            initDeadline = Math.min(requestedInit,
                    SystemClock.elapsedRealtime()
                            + INIT_MS);
        }

        /**
         * True only while this is the active session and finish has not begun.
         */
        boolean live() {
            return active == this && !ending
                    && (flags & TERMINAL) == 0;
        }

        /**
         * Drops the receiver so no more replies go to the dead client. The session itself keeps
         * running.
         */
        void clientDied() {
            if (clientLost) return;
            clientLost = true; receiver = null;
            AndroidAdProcessProtocol.log(token, "client_binder_died", 0, 0);
        }

        void unlinkClient() {
            if (!deathLinked) return; deathLinked = false;
            try { clientLifetime.unlinkToDeath(clientDeath, 0); }
            catch (RuntimeException ignored) {}
        }

        /**
         * Despite the name, this returns true past the deadline as long as the session is still
         * live. Crossing the deadline only marks the wait as expired, which can end the session if
         * it has been idle and hidden long enough.
         */
        boolean withinDeadline() {
            if (!live()) return false;
            if (SystemClock.elapsedRealtime() < deadline) return true;
            expireLiveWait(); return live();
        }

        /**
         * At the deadline the client stops waiting, but the ad may still finish. The session stays
         * live, reports DETACHED_PENDING once, and starts idle checks so that a hidden, silent
         * session is eventually ended.
         */
        void expireLiveWait() {
            if (!live() || liveWaitExpired) return;
            liveWaitExpired = true;
            flags |= DETACHED_PENDING;
            MAIN.removeCallbacks(hardTimeout);
            AndroidAdProcessProtocol.log(token, "live_wait_expired", 0, 0);
            emit(0);
            checkNoProgress();
        }

        /**
         * Runs only for late sessions. It ends the session once no page is visible and no SDK
         * callback has come for NO_PROGRESS_MS; otherwise it rechecks when the limit could next be
         * reached. For example, idle 590,000 ms gives a 10,000 ms delay, and idle 100,000 ms gives
         * 30,000 ms. Idle past the limit with a page still visible rechecks every 30,000 ms.
         */
        void checkNoProgress() {
            MAIN.removeCallbacks(noProgress);
            if (!live() || !liveWaitExpired) return;
            long idle = Math.max(0L,
                    SystemClock.elapsedRealtime() - lastSdkCallbackAt);
            if (pages.notVisible() && idle >= NO_PROGRESS_MS) {
                poisonReason = NO_PROGRESS;
                Log.i("AdProcess", "ad-no-progress-recycle token=" + token
                        + " idle_ms=" + idle);
                finish(false, TOTAL_TIMEOUT, 0);
                return;
            }
            MAIN.postDelayed(noProgress,
                    idle < NO_PROGRESS_MS
                            ? Math.max(1L, Math.min(RECHECK_MS,
                            NO_PROGRESS_MS - idle)) : RECHECK_MS);
        }

        /**
         * Before TERMINAL this sends progress with the error code; after TERMINAL it sends the
         * full health report.
         */
        void emit(int error) {
            int f = flags;
            if ((f & TERMINAL) != 0) {
                emitHealth(); return;
            }
            ResultReceiver r = receiver;
            if (r != null) reply(r, replyToken, f, error, nativeCode, loadDeadline);
        }

        /**
         * Empty means the process may be reused. A poison reason wins first. A completed
         * retirement with pages left poisons the process as UI_BLOCKED. Otherwise the resource
         * check decides, using the terminal health sample (or a fresh one) and the session count.
         */
        String recycleReason() {
            if (!poisonReason.isEmpty()) return poisonReason;
            if (pages.completed && !pages.clean()) {
                poisonReason = UI_BLOCKED;
                return poisonReason;
            }
            return AdProcessHealth.resourceReason(terminalHealth != null
                    ? terminalHealth : AdProcessHealth.sample(), rounds);
        }

        void emitHealth() { emitFinal(flags, terminalReason); }

        /**
         * Kills this process only when this is the retiring session, no session is active, no
         * client is bound, no page is visible, retirement has completed and a recycle is needed. A
         * download state of 0 allows the kill at once. A state of -1 needs a deferral of at least
         * 600,000 ms plus a main-app foreground report no older than 1,000 ms. For example,
         * foregroundAt 5,000,000 with now 5,000,600 is fresh; with now 5,001,200 it is not.
         */
        void tryRecycle(boolean mainForeground, long foregroundAt) {
            if (retiring != this || active != null || callerBound
                    || !pages.notVisible() || !pages.completed
                    || recycleReason().isEmpty()) return;
            int downloads = observeDownloads();
            long now = SystemClock.elapsedRealtime();
            boolean fresh = mainForeground && foregroundAt <= now
                    && now - foregroundAt <= 1000L;
            boolean converged = downloads == -1
                    && deferredAt >= 0L && now - deferredAt
                    >= 600_000L && fresh;
            // The final report is sent before the kill, so the client receives the recycle reason
            // and counters.
            if (downloads == 0 || converged) {
                unknownDeadlineRecycle = converged;
                selfRecycleApproved = true;
                emitFinal(flags, terminalReason, downloads);
                logRecycle(this, "self");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        int observeDownloads() {
            int state = AdProcessHealth.downloads(owner);
            // Remember when a needed recycle was first held back by downloads.
            if (!recycleReason().isEmpty() && state != 0
                    && deferredAt < 0L) deferredAt = SystemClock.elapsedRealtime();
            lastDownloadState = state;
            return state;
        }
        void emitRecoveryFailure() {
            // Answer the new request with the retiring session's health.
            emitFinal(TERMINAL | FAILED,
                    observeDownloads() != 0
                    ? CHILD_RECYCLE_DEFERRED
                    : RECOVERING);
        }
        void emitFinal(int f, int error) { emitFinal(f, error, observeDownloads()); }
        /**
         * Builds the terminal report: flags and reason, the reuse verdict, page state, download
         * counters and a health sample. Nothing is sent without a receiver or without TERMINAL in
         * f. The token key carries the newest requester's token, while retirementToken names this
         * session.
         */
        void emitFinal(int f, int error, int downloads) {
            ResultReceiver r = receiver;
            if (r == null || (f & TERMINAL) == 0) return;
            AdProcessHealth.Sample health = terminalHealth != null
                    ? terminalHealth : AdProcessHealth.sample();
            Bundle bundle = new Bundle();
            bundle.putInt("token", replyToken); bundle.putInt("retirementToken", token);
            bundle.putInt("flags", f); bundle.putInt("error", error);
            bundle.putInt("nativeCode", nativeCode);
            bundle.putInt("childPid", android.os.Process.myPid());
            bundle.putLong("loadDeadline", loadDeadline);
            bundle.putBoolean("late", liveWaitExpired);
            bundle.putBoolean("lateAbandoned", liveWaitExpired
                    && (flags & FAILED) != 0);
            bundle.putLong("lateDelayMs", lateDelayMs);
            bundle.putBoolean("closedByHost", closedByHost);
            bundle.putString("instance", INSTANCE);
            bundle.putString("startStamp", AdProcessHealth.startStamp(android.os.Process.myPid()));
            String reason = recycleReason();
            bundle.putBoolean("reusable", reason.isEmpty());
            bundle.putString("recycleReason", reason);
            bundle.putBoolean("pagesDestroyed", pages.clean());
            bundle.putBoolean("pagesNotVisible", pages.notVisible());
            bundle.putBoolean("retirementComplete", pages.completed);
            bundle.putBoolean("unbound", !callerBound);
            bundle.putInt("downloads", downloads); bundle.putInt("rounds", rounds);
            bundle.putLong("deferredAt", deferredAt);
            // Set when recycling is needed but the download state is not 0.
            bundle.putBoolean("recycleDeferred", !reason.isEmpty()
                    && downloads != 0);
            bundle.putInt("recoveryRejectedRequests", rejectedRequests);
            bundle.putBoolean("unknownDeadlineRecycle", unknownDeadlineRecycle);
            bundle.putBoolean("selfRecycleApproved", selfRecycleApproved);
            bundle.putBoolean("pageOverflow", pages.overflow);
            bundle.putLong("pageOverflowAt", pages.overflowAt);
            bundle.putLong("downloadIdleSamples", AdProcessHealth.downloadIdleSamples);
            bundle.putLong("downloadBusySamples", AdProcessHealth.downloadBusySamples);
            bundle.putLong("downloadUnknownSamples", AdProcessHealth.downloadUnknownSamples);
            bundle.putInt("tlsChild", health.tls);
            bundle.putInt("pssChildKb", health.pss);
            bundle.putInt("threadsChild", health.threads);
            try { r.send(NONE, bundle); } catch (RuntimeException ignored) {}
        }
        /**
         * Called when page retirement completes. It adds TERMINAL once, freezes the health sample
         * and poisons the process if pages remain. It then moves the session from active to
         * retiring, so the next START is judged against it.
         */
        void retired() {
            if (active != this && retiring != this) return;
            if ((flags & TERMINAL) == 0) {
                flags |= TERMINAL;
                terminalHealth = AdProcessHealth.sample();
                if (!pages.clean() && poisonReason.isEmpty()) {
                    poisonReason = UI_BLOCKED;
                }
            }
            if (active == this) active = null; unlinkClient(); retiring = this;
            emitHealth(); owner.settleUnbound();
        }

        /**
         * The death link comes first so a dead client cancels the session at once. Same-process
         * and field checks follow, then the lifecycle callbacks so pages can be tracked. Only
         * after all of these do the timers and SDK init start, and rounds counts only requests
         * that reach that point.
         */
        void start(Bundle bundle) {
            try { clientLifetime.linkToDeath(clientDeath, 0); deathLinked = true; }
            catch (RemoteException | RuntimeException lost) {
                clientDied(); finish(false, CANCELLED, 0);
                return;
            }
            if (bundle.getInt("originPid") == android.os.Process.myPid()) {
                finish(false, WRONG_PROCESS, 0); return;
            }
            if (spaceId <= 0L || bundle.getLong("mediaId") <= 0L
                    || deadline <= SystemClock.elapsedRealtime()
                    || !AdRewardReceiptJournal.validContext(receiptContext)) {
                finish(false, INVALID_REQUEST, 0); return;
            }
            if (!pages.install()) {
                finish(false, START_FAILED, 0); return;
            }
            rounds++;
            MAIN.postDelayed(hardTimeout, Math.max(0L,
                    deadline - SystemClock.elapsedRealtime()));
            AndroidAdProcessProtocol.log(token, "request_received", 0, 0);
            if (SystemClock.elapsedRealtime() >= initDeadline) {
                finish(false, INIT_TIMEOUT, 0); return;
            }
            MAIN.postDelayed(initWaitTimeout, Math.max(0L,
                    initDeadline - SystemClock.elapsedRealtime()));
            emit(0);
            initialize(this, bundle);
        }
        /**
         * Gives the load phase its own deadline: the earlier of the session deadline and now plus
         * LOAD_MS. A short session therefore keeps its own end. Load starts here only if a host
         * has already attached.
         */
        void prepared() {
            if (!withinDeadline() || (flags & PREPARED) != 0) return;
            if (SystemClock.elapsedRealtime() >= initDeadline) {
                finish(false, INIT_TIMEOUT, 0); return;
            }
            MAIN.removeCallbacks(initWaitTimeout);
            flags |= PREPARED;
            loadDeadline = Math.min(deadline,
                    SystemClock.elapsedRealtime() + loadWaitMs);
            MAIN.postDelayed(loadTimeout, Math.max(0L,
                    loadDeadline - SystemClock.elapsedRealtime()));
            AndroidAdProcessProtocol.log(token, "prepared", 0, 0);
            emit(0);
            if (host != null) load();
        }

        /**
         * Needs both PREPARED and an attached host, so whichever of prepared and attach comes
         * second starts the load. loadStarted makes it run only once.
         */
        void load() {
            if (!withinDeadline() || loadStarted || host == null
                    || (flags & PREPARED) == 0) return;
            if (SystemClock.elapsedRealtime() >= loadDeadline) {
                finish(false, LOAD_TIMEOUT, 0); return;
            }
            loadStarted = true;
            AndroidAdProcessProtocol.log(token, "sdk_load_started", 0, 0);
            try {
                DirichletAdManager.get().createAdNative(host)
                        .loadRewardVideoAd(new DirichletAdRequest.Builder().withSpaceId(spaceId)
                                .withRewardName("广告券").withRewardAmount(1).build(),
                                new DirichletAdNative.RewardVideoAdListener() {
                                    // SDK callbacks only stamp the time on their own thread and
                                    // post the rest of the work to the main looper.
                                    @Override public void onRewardVideoAdLoad(
                                            DirichletRewardVideoAd loaded) {
                                        callback("onRewardVideoAdLoad", true, 0, 0);
                                        MAIN.post(() -> loaded(loaded));
                                    }
                                    @Override public void onError(int code, String message) {
                                        callback("onError", false, 0, code);
                                        MAIN.post(() -> {
                                            // Errors after the session ended are ignored.
                                            if (live()) finish(false, LOAD_FAILED, code);
                                        });
                                    }
                                });
            } catch (RuntimeException | LinkageError unavailable) {
                finish(false, LOAD_FAILED, 0); return;
            }
        }

        /**
         * Ads that arrive after the session ended, as duplicates or after the load deadline are
         * destroyed here. The ad is stored before the validity checks, so a failure below lets
         * finish move it to retiredAd and destroy it.
         */
        void loaded(DirichletRewardVideoAd loaded) {
            if (!withinDeadline()) { destroy(loaded); return; }
            if (ad != null) { if (ad != loaded) destroy(loaded); return; }
            if (SystemClock.elapsedRealtime() >= loadDeadline) {
                destroy(loaded);
                finish(false, LOAD_TIMEOUT, 0);
                return;
            }
            ad = loaded;
            try {
                if (loaded == null || !loaded.isValid() || host == null
                        || host.isFinishing()) {
                    finish(false, LOAD_FAILED, 0); return;
                }
                MAIN.removeCallbacks(loadTimeout);
                flags |= LOADED;
                AndroidAdProcessProtocol.log(token, "sdk_loaded", 0, 0);
                // The receipt is attached before showing, so the close and settle steps can check
                // whether it was rejected or can be recovered.
                receipt = TapAdRewardReceipt.attach(ad);
                ad.setRewardAdInteractionListener(
                        new DirichletRewardVideoAd.RewardAdInteractionListener() {
                            @Override public void onAdShow() {
                                callback("onAdShow", true, 0, 0);
                                MAIN.post(() -> {
                                    if (!live()) return;
                                    flags |= SHOWN;
                                    AndroidAdProcessProtocol.log(token, "sdk_shown", 0, 0);
                                    emit(0);
                                });
                            }
                            @Override public void onAdClick() {
                                callback("onAdClick", true, 0, 0);
                            }
                            @Override public void onAdClose() {
                                // Read on the SDK thread before posting, so a close caused by this
                                // code finishing pages is told apart from one the SDK raises on
                                // its own.
                                boolean hostInitiated=pages.hostCloseIssued();
                                callback("onAdClose", true, 0, 0);
                                MAIN.post(() -> closed(hostInitiated));
                            }
                            @Override public void onRewardVerify(boolean rewarded,
                                    int amount, String name, int code, String message) {
                                callback("onRewardVerify", rewarded, amount, code);
                                MAIN.post(() -> verified(rewarded, code));
                            }
                        });
                emit(0); AndroidAdProcessProtocol.log(token, "sdk_show_dispatched", 0, 0);
                ad.showRewardVideoAd(host);
            } catch (RuntimeException | LinkageError failure) {
                finish(false, SHOW_FAILED, 0);
            }
        }

        /**
         * A rejection is sticky: once REJECTED is set, VERIFIED is cleared and a later positive
         * verdict cannot restore it. If the ad has already closed, the verdict settles the session
         * now.
         */
        void verified(boolean rewarded, int nativeCode) {
            if (!withinDeadline()) return;
            this.nativeCode = nativeCode;
            if (rewarded && nativeCode == 0
                    && (receipt == null || !receipt.wasRejected())) {
                if ((flags & REJECTED) == 0) {
                    flags |= VERIFIED;
                }
            } else {
                flags |= REJECTED;
            }
            if ((flags & REJECTED) != 0) {
                flags &= ~VERIFIED;
            }
            AndroidAdProcessProtocol.log(token, (flags
                            & REJECTED) != 0
                    ? "reward_rejected" : "reward_verified", 0, nativeCode);
            emit(0); if ((flags & CLOSED) != 0) settle(false);
        }
        /**
         * Only stamps the time of the latest SDK callback, which checkNoProgress measures idleness
         * from.
         */
        void callback(String type, boolean success, int detail, int code) {
            lastSdkCallbackAt = SystemClock.elapsedRealtime();
        }

        /**
         * Convenience form that reads the host-close mark at call time.
         */
        void closed() { closed(pages.hostCloseIssued()); }

        /**
         * A close caused by the host finishing pages is only recorded. Otherwise the first close
         * sets CLOSED, finishes the host page and starts the grace timer. It then tries to settle,
         * in case the verdict arrived first.
         */
        void closed(boolean hostInitiated) {
            if(hostInitiated){
                closedByHost=true;
                AndroidAdProcessProtocol.log(token,"closed_by_host_ignored",0,0);
                return;
            }
            if (!withinDeadline() || (flags&CLOSED)!=0) return;
            if(receipt != null && receipt.wasRejected()) flags = (flags
                    | REJECTED)
                    & ~VERIFIED;
            flags |= CLOSED;
            closedAt = SystemClock.elapsedRealtime();
            AndroidAdProcessProtocol.log(token, "sdk_closed", 0, 0); emit(0);
            Activity owned = host; host = null;
            if (owned != null) pages.close(owned);
            MAIN.postDelayed(grace, closeGraceMs); settle(false);
        }

        /**
         * Decides the outcome once the ad is closed. Rejected fails with REWARD_REJECTED, and
         * verified succeeds. With neither, the grace timer's run either recovers from the receipt
         * or fails with RECEIPT_MISSING; before that it waits.
         */
        void settle(boolean graceElapsed) {
            if (!withinDeadline() || (flags & CLOSED) == 0) return;
            if(receipt != null && receipt.wasRejected()) flags|=REJECTED;
            if ((flags&REJECTED)!=0) {
                flags &= ~VERIFIED;
                finish(false,REWARD_REJECTED,nativeCode);
            }
            else if((flags&VERIFIED)!=0) finish(true,0,nativeCode);
            else if(graceElapsed && SystemClock.elapsedRealtime()-closedAt >= closeGraceMs) {
                if(receipt != null && receipt.canRecover()) {
                    flags|=VERIFIED;
                    AndroidAdProcessProtocol.log(token,"tap_receipt_recovered",0,0);
                    finish(true,0,0);
                }
                else finish(false,RECEIPT_MISSING,nativeCode);
            }
        }

        /**
         * Acts only on the first call. Failure clears VERIFIED. Success writes the receipt to the
         * journal, and for a late session also tells a still-present client that the result is in
         * the journal. Timers are then cancelled and the ad becomes retiredAd. Owned pages are
         * closed, and page retirement begins, which later calls retired.
         */
        void finish(boolean success, int reason, int nativeCode) {
            if (!live()) return;
            ending = true;
            if(!success) flags = (flags | FAILED) & ~VERIFIED;
            this.nativeCode = nativeCode; terminalReason = reason;
            // For a late session, how long after its deadline it ended; 0 otherwise.
            lateDelayMs = liveWaitExpired
                    ? Math.max(0L, SystemClock.elapsedRealtime() - deadline) : 0L;
            stallEvent("finished",success?"Verified":"Failed_"+reason);
            if (success) {
                // The journal record stores the final flags with TERMINAL added and
                // DETACHED_PENDING removed.
                boolean persisted=new AdRewardReceiptJournal(owner.getFilesDir())
                        .persist(receiptContext,spaceId,System.currentTimeMillis(),
                                (flags|TERMINAL)&~DETACHED_PENDING,
                                liveWaitExpired,lateDelayMs);
                Log.i("AdProcess","ad-receipt-persist saved="+persisted
                        +" clientLost="+clientLost);
                if(persisted && liveWaitExpired && receiver!=null){
                    Bundle acknowledgement=new Bundle();
                    acknowledgement.putInt("token",replyToken);
                    acknowledgement.putInt("childPid",android.os.Process.myPid());
                    acknowledgement.putString("instance",INSTANCE);
                    try{receiver.send(MSG_LATE_RESULT_AVAILABLE,
                            acknowledgement);}catch(RuntimeException ignored){}
                }
            }
            if(liveWaitExpired)Log.i("AdProcess",
                    (success?"ad-late-result":"ad-late-abandon")+" token="+token+
                            " delay_ms="+lateDelayMs+" reason="+reason);
            AndroidAdProcessProtocol.log(token, "terminal", reason, nativeCode);
            MAIN.removeCallbacks(hardTimeout); MAIN.removeCallbacks(initWaitTimeout);
            MAIN.removeCallbacks(loadTimeout);
            MAIN.removeCallbacks(grace); MAIN.removeCallbacks(noProgress);
            retiredAd = ad;
            ad = null;
            receipt=null;
            Activity owned = host; host = null;
            pages.terminal = true; pages.closeOwned();
            if (owned != null) pages.close(owned);
            destroyRetiredAdIfHidden();
            emit(reason); pages.retire();
        }
        /**
         * Waits until no tracked page is visible, and is retried on each stop and destroy. The
         * host-close mark is set first, so the close callback that destroying the ad may raise is
         * ignored.
         */
        void destroyRetiredAdIfHidden() {
            if (retiredAd == null || !pages.notVisible()) return;
            DirichletRewardVideoAd current = retiredAd; retiredAd = null;
            pages.recordHostClose(null);
            destroy(current);
        }
    }

    /**
     * Tracks this session's pages through application-wide lifecycle callbacks. A page counts if
     * it is the host activity carrying this session's token, or an activity the SDK inventory
     * claims. owned holds pages that exist, and visible holds those started but not yet stopped.
     * Weak references do not keep activities alive. After finish, retirement waits for every owned
     * page to be destroyed, settling after QUIET_MS of quiet, or gives up at RETIRE_MS.
     */
    private static final class ActivityPages
            implements Application.ActivityLifecycleCallbacks {
        static final long QUIET_MS = 200L, RETIRE_MS = 4_000L;
        // Upper bound on tracked pages; overflow ends the session and blocks reuse.
        static final int MAX_PAGES = 32;
        final ArrayList<WeakReference<Activity>> owned = new ArrayList<>();
        final ArrayList<WeakReference<Activity>> visible = new ArrayList<>();
        final Session session; Application application; boolean completed;
        boolean overflow; long overflowAt = -1L;
        boolean terminal; long retireDeadline;
        /**
         * Pages finished by this code and the time of the last such close. hostCloseAt is volatile
         * because SDK threads read it through hostCloseIssued.
         */
        final ArrayList<WeakReference<Activity>>hostClosedPages=new ArrayList<>();
        volatile long hostCloseAt=-1L;
        final Runnable quiet = () -> complete(false);
        final Runnable deadline = () -> complete(true);
        ActivityPages(Session session) { this.session = session; }
        boolean hostCloseIssued(){return hostCloseAt>=0L;}
        void recordHostClose(Activity page){
            if(page!=null)hostClosedPages.add(new WeakReference<>(page));
            hostCloseAt=SystemClock.elapsedRealtime();
            AndroidAdProcessProtocol.log(session.token,"host_close_issued",0,0);
        }
        /**
         * Returns false when the application context is not an Application or registration throws;
         * start then fails the session.
         */
        boolean install() {
            if (!(session.owner.getApplicationContext() instanceof Application)) return false;
            application=(Application)session.owner.getApplicationContext();
            try { application.registerActivityLifecycleCallbacks(this); }
            catch (RuntimeException failure) { application = null; return false; }
            return true;
        }
        /**
         * A host activity counts only when it carries this session's token extra; other pages
         * count when the SDK inventory claims their class.
         */
        boolean target(Activity activity) {
            String page=activity.getClass().getName();
            if(page.equals(AndroidAdHostActivity.class.getName()))
                return activity.getIntent().getIntExtra("token",0)==session.token;
            return AdSdkInventory.ownsActivity(page);
        }

        void dispose() {
            if (application != null) application.unregisterActivityLifecycleCallbacks(this);
            application = null;
        }
        boolean contains(ArrayList<WeakReference<Activity>> pages, Activity page) {
            for (WeakReference<Activity> reference : pages)
                if (reference.get() == page) return true;
            return false;
        }
        void remove(ArrayList<WeakReference<Activity>> pages, Activity page) {
            for (int i = pages.size() - 1; i >= 0; i--) if (pages.get(i).get() == page) pages.remove(i);
        }
        /**
         * Overflow is never reset and makes both checks false, so an overflowed session cannot be
         * reused and cannot recycle itself.
         */
        boolean clean() { return owned.isEmpty()&&!overflow; }
        boolean notVisible() { return visible.isEmpty()&&!overflow; }
        /**
         * Ignores duplicate pages, and pages that arrive while the session is neither active nor
         * retiring. A new page cancels any pending quiet completion. Past MAX_PAGES the page is
         * closed and the session fails. A page arriving after finish is closed at once.
         */
        void remember(Activity page) {
            if ((active != session && retiring != session) || contains(owned, page)) return;
            MAIN.removeCallbacks(quiet);
            if (owned.size() >= MAX_PAGES) {
                if (!overflow) overflowAt=SystemClock.elapsedRealtime();
                overflow = true;
                close(page); session.finish(false,PROTOCOL_ERROR,0);
                if (completed) session.emitHealth(); return;
            }
            owned.add(new WeakReference<>(page));
            visible.add(new WeakReference<>(page));
            if (terminal) close(page);
            if (completed) session.emitHealth();
        }
        /**
         * Skips pages already finishing or destroyed. An SDK page is finished only when it is
         * owned and not visible, so a showing ad is left alone. The close is recorded first, so
         * the callback it triggers counts as host-initiated.
         */
        void close(Activity page) {
            if (page == null || page.isDestroyed() || page.isFinishing()) return;
            String pageClass=page.getClass().getName();
            // SDK pages are closed only once they are owned and no longer visible.
            if(AdSdkInventory.ownsActivity(pageClass)
                    &&(!contains(owned,page)||contains(visible,page)))return;
            recordHostClose(page);
            try { page.finish(); }
            catch (RuntimeException finishFailure) {
                AndroidAdProcessProtocol.log(session.token, "ui_finish_failed",
                        ACTIVITY_LOST, 0);
            }
        }
        /**
         * Closes each tracked page that is still alive, newest first, working on a copy of the
         * list.
         */
        void closeOwned() {
            ArrayList<WeakReference<Activity>> snapshot = new ArrayList<>(owned);
            for (int index = snapshot.size() - 1; index >= 0; index--)
                close(snapshot.get(index).get());
        }
        /**
         * Starts retirement once. With no registered callbacks nothing can be tracked, so
         * retirement completes at once. Otherwise a hard deadline RETIRE_MS ahead is set and the
         * quiet wait is tried.
         */
        void retire() {
            if (completed || retireDeadline != 0L) return;
            if (application == null) { complete(true); return; }
            retireDeadline = SystemClock.elapsedRealtime() + RETIRE_MS;
            MAIN.postDelayed(deadline, RETIRE_MS); scheduleQuiet();
        }
        /**
         * Acts only after finish, once retirement has started and no owned page remains. The quiet
         * delay is QUIET_MS but never runs past the retire deadline; for example, 150 ms left
         * before the deadline gives a 150 ms delay.
         */
        void scheduleQuiet() {
            if (completed || !terminal || retireDeadline == 0L || !clean()) return;
            MAIN.removeCallbacks(quiet);
            MAIN.postDelayed(quiet, Math.min(QUIET_MS, Math.max(0L,
                    retireDeadline - SystemClock.elapsedRealtime())));
        }
        /**
         * The quiet path completes only when clean. The deadline path completes regardless, closes
         * leftover pages and logs the block. Either way the session becomes retiring through
         * retired.
         */
        void complete(boolean expired) {
            if (completed || (!expired && !clean())) return;
            completed = true;
            MAIN.removeCallbacks(quiet); MAIN.removeCallbacks(deadline);
            if (!clean()) closeOwned();
            detachIfClean();
            AndroidAdProcessProtocol.log(session.token,
                    clean()?"ui_retired":"ui_retirement_blocked",
                    clean()?0:ACTIVITY_LOST,0);
            session.retired();
        }
        void detachIfClean() {}
        /**
         * New pages are taken while this session is active, or while it is retiring and no other
         * session is active.
         */
        @Override public void onActivityCreated(Activity page, Bundle saved) {
            if ((active == session || (active == null && retiring == session))
                    && target(page)) remember(page);
        }
        /**
         * Started and resumed both mark an owned page visible. After retirement, health is re-sent
         * so the client sees the page reappear.
         */
        @Override public void onActivityStarted(Activity page) {
            if (contains(owned, page) && !contains(visible, page)) {
                visible.add(new WeakReference<>(page)); if (completed) session.emitHealth();
            }
        }
        @Override public void onActivityResumed(Activity page) { onActivityStarted(page); }
        @Override public void onActivityPaused(Activity page) {}
        /**
         * A stopped page is no longer visible. That may let a finished session close the page,
         * destroy the retired ad or end a late idle session.
         */
        @Override public void onActivityStopped(Activity page) {
            remove(visible, page);
            if (terminal && contains(owned, page)) close(page);
            session.destroyRetiredAdIfHidden();
            if (session.liveWaitExpired) session.checkNoProgress();
            if (completed) session.emitHealth();
        }
        @Override public void onActivitySaveInstanceState(Activity page, Bundle state) {}
        /**
         * Once the last owned page is destroyed, the quiet timer can start.
         */
        @Override public void onActivityDestroyed(Activity page) {
            remove(owned, page); remove(visible, page);
            session.destroyRetiredAdIfHidden();
            scheduleQuiet(); detachIfClean(); if (completed) session.emitHealth();
        }
    }
}
