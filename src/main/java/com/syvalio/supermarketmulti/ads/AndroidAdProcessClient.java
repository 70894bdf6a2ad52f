/*
 * Runs an ad session in a separate service process and tracks it from the main process through
 * static slots guarded by LOCK. startInternal checks the input, creates a Client under the lock
 * and posts its bind to the main thread. The Client binds the service, sends its request bundle in
 * a START message, and merges the status bundles that arrive on its ResultReceiver into flags that
 * readState reports as JSON. Timeouts, binder death and cancellation end a client through fail,
 * which marks it terminal and unbinds. A Recovery follows a child process that reported itself not
 * reusable, and new sessions wait briefly for it to finish.
 */
package com.syvalio.supermarketmulti.ads;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;

import java.util.UUID;

import static com.syvalio.supermarketmulti.ads.AndroidAdProcessProtocol.*;

public final class AndroidAdProcessClient {
  /**
   * Guards active, detached, sequence and lateResultGeneration, and each Client's flags, error,
   * nativeCode and childPid writes.
   */
  private static final Object LOCK = new Object();
  /**
   * Binding, Client callbacks, timeouts and Recovery polling are all posted to this main-thread
   * handler, so Client and Recovery fields written outside LOCK change on one thread.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * active is the client that readState, cancel, detach and release address by token. detached
   * holds an earlier client that was moved aside while still non-terminal, so its result is still
   * received; live() accepts either slot.
   */
  private static Client active, detached;
  /**
   * Volatile because diagnostics(), reached from readState on the caller's thread, reads it while
   * the main thread changes it.
   */
  private static volatile Recovery pendingRecycle;
  /**
   * Last token issued. It wraps from Integer.MAX_VALUE back to 1, so tokens stay positive and 0
   * remains the refusal value of start.
   */
  private static int sequence;
  /**
   * Counts late-result notices that match the current client's token and child pid; callers
   * compare two readings to see that a new one arrived.
   */
  private static long lateResultGeneration;

  public static long readLateResultGeneration() {
    synchronized (LOCK) {
      return lateResultGeneration;
    }
  }
  private AndroidAdProcessClient() {}
  /**
   * Attaches diagnostics first so the receiptScan counters reach the attached context, then scans
   * the journal under the app's files directory with the standard retention window and returns its
   * snapshot string. A log line is written only when at least one of the three counters is
   * non-zero.
   */
  public static String readRewardReceipts(Activity host, long nowWallMillis) {
    attachDiagnostics(host);
    AdRewardReceiptJournal journal = new AdRewardReceiptJournal(host.getFilesDir());
    String snapshot = journal.scan(nowWallMillis, AdRewardReceiptJournal.RETENTION_MS);
    AdOpenGapEvents.receiptScan(
        journal.expired, journal.corrupt, journal.ioErrors
    );
    if (journal.expired + journal.corrupt + journal.ioErrors > 0L) {
      Log.i("AdProcess",
          "ad-receipt-scan expired=" + journal.expired
              + " corrupt=" + journal.corrupt
              + " ioErrors=" + journal.ioErrors);
    }
    return snapshot;
  }
  /**
   * Uses a fresh journal over the same directory as readRewardReceipts; the journal's result is
   * returned unchanged.
   */
  public static boolean ackRewardReceipt(
      Activity host, String id, String ownerToken, String rewardToken
  ) {
    return new AdRewardReceiptJournal(host.getFilesDir()).ack(id, ownerToken, rewardToken);
  }
  public static int startWithReceipt(
      Activity host,
      long mediaId,
      String mediaName,
      String encryptedReward,
      long mediaSpaceId,
      String receiptContext
  ) {
    // Refuses with 0 before any client is created when the journal rejects the context; otherwise
    // this behaves like start but the request carries the context under "receiptContext".
    if (!AdRewardReceiptJournal.validContext(receiptContext)) return 0;
    return startInternal(
        host,
        mediaId,
        mediaName,
        encryptedReward,
        mediaSpaceId,
        receiptContext
    );
  }

  public static void attachDiagnostics(Activity host) {
    if (host != null) AdOpenGapEvents.attach(host.getApplicationContext());
  }

  public static String consumeOpenGapEvents() {
    return AdOpenGapEvents.read();
  }

  public static boolean ackOpenGapEvents(String batchId) {
    return AdOpenGapEvents.ack(batchId);
  }

  public static String readRuntimeEnvironment() {
    // Only the model and OS release are read from the device and quoted through AdOpenGapEvents;
    // every other field is fixed.
    return "{\"model\":" + AdOpenGapEvents.quote(Build.MODEL)
        + ",\"osVersion\":" + AdOpenGapEvents.quote(Build.VERSION.RELEASE)
        + ",\"tapPlay\":\"unknown\",\"diagnostic\":false"
        + ",\"mainPid\":-1}";
  }
  public static boolean isEnabled() { return true; }

  /**
   * Starts a session with an empty receipt context.
   */
  public static int start(Activity host, long mediaId, String mediaName,
      String encryptedReward, long mediaSpaceId) {
    return startInternal(host, mediaId, mediaName, encryptedReward, mediaSpaceId, "");
  }

  private static int startInternal(Activity host, long mediaId, String mediaName,
      String encryptedReward, long mediaSpaceId, String receiptContext) {
    // Invalid input returns 0, which can never be a token because tokens start at 1.
    if (host == null || mediaId <= 0 || mediaSpaceId <= 0
        || mediaName == null || encryptedReward == null
        || mediaName.length() > 256 || encryptedReward.isEmpty()
        || encryptedReward.length() > 4096) {
      return 0;
    }
    attachDiagnostics(host);
    Client client;
    synchronized (LOCK) {
      // An existing active client blocks a new start unless its owner detached it. A terminal one
      // is simply dropped; a non-terminal one moves to the detached slot, but only if that slot is
      // empty or already holds it. Example: A is detached but still running and detached is null,
      // so A moves aside and B becomes active; if B is then detached while A is still running, the
      // next start returns 0.
      if (active != null) {
        if ((active.flags & DETACHED_PENDING) == 0) return 0;
        if ((active.flags & TERMINAL) == 0) {
          if (detached != null && detached != active) return 0;
          detached = active;
        }
        active = null;
      }
      sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
      // Construction builds the request and parcels the receiver. If it throws, 0 is returned and
      // active stays null, because any previous client was already moved aside.
      try {
        client = new Client(host, sequence, mediaId, mediaName, encryptedReward,
            mediaSpaceId);
      } catch (RuntimeException ignored) {
        return 0;
      }
      client.request.putString("receiptContext", receiptContext);
      active = client;
    }
    AndroidAdProcessProtocol.log(client.token, "start", 0, 0);
    // The token is returned at once; binding and everything after it happen on the main thread,
    // and callers follow progress through readState.
    MAIN.post(client::bind);
    return client.token;
  }

  /**
   * Only the active slot is compared, so the token of a replaced client, including one now in the
   * detached slot, reads as TERMINAL|FAILED with STALE_TOKEN.
   */
  public static String readState(int token) {
    synchronized (LOCK) {
      if (active == null || active.token != token) {
        return snapshot(token, TERMINAL | FAILED, STALE_TOKEN, 0, 0);
      }
      String base = snapshot(active.token, active.flags, active.error,
          active.nativeCode, active.childPid);
      // The base snapshot holds exactly one closing brace, so this inserts the diagnostics fields
      // just before the end of the object.
      return base.replace("}", active.diagnostics() + "}");
    }
  }

  private static String snapshot(int token, int flags, int error,
      int nativeCode, int childPid) {
    return "{\"token\":" + token + ",\"flags\":" + flags +
        ",\"error\":" + error + ",\"nativeCode\":" + nativeCode +
        ",\"childPid\":" + childPid + "}";
  }

  /**
   * Round-trips the receiver through a Parcel so the bundle carries a plain framework
   * ResultReceiver, whose class the service process can unparcel, instead of this file's anonymous
   * subclass. The copy wraps the same binder, so results sent to it still arrive in the subclass's
   * onReceiveResult.
   */
  private static ResultReceiver frameworkReceiver(ResultReceiver receiver) {
    Parcel parcel = Parcel.obtain();
    try {
      receiver.writeToParcel(parcel, 0);
      parcel.setDataPosition(0);
      return ResultReceiver.CREATOR.createFromParcel(parcel);
    } finally {
      parcel.recycle();
    }
  }

  /**
   * The lookup happens when the posted task runs, so a token that has been replaced or released by
   * then is ignored; fail also sends CANCEL to the service.
   */
  public static void cancel(int token) {
    MAIN.post(() -> {
      Client client = current(token);
      if (client != null) client.fail(CANCELLED);
    });
  }

  /**
   * Only marks the active client DETACHED_PENDING; it keeps running, and the next start moves it
   * into the detached slot instead of refusing.
   */
  public static void detach(int token) {
    boolean changed = false;
    synchronized (LOCK) {
      if (active != null && active.token == token) {
        active.flags |= DETACHED_PENDING;
        changed = true;
      }
    }
    if (changed) AndroidAdProcessProtocol.log(token, "owner_detached", 0, 0);
  }

  /**
   * Clearing active under the lock makes the client invisible to readState and no longer live, so
   * its later callbacks return early. The CANCEL message and unbinding then run on the main
   * thread.
   */
  public static void release(int token) {
    Client client;
    synchronized (LOCK) {
      if (active == null || active.token != token) return;
      client = active;
      active = null;
    }
    MAIN.post(() -> {
      AndroidAdProcessProtocol.log(client.token, "release", 0, 0);
      client.sendCancel();
      client.cleanup();
    });
  }

  private static Client current(int token) {
    synchronized (LOCK) {
      return active != null && active.token == token ? active : null;
    }
  }

  private static final class Client implements ServiceConnection {
    final int token;
    /**
     * Random id sent with START, with CANCEL and in the host activity intent, so the other side
     * can match messages to this client.
     */
    final String clientInstance = UUID.randomUUID().toString();
    /**
     * A fresh Binder with no behaviour of its own, handed to the service in the request as
     * clientLifetime.
     */
    final IBinder lifetime = new Binder();
    final Context context;
    /**
     * All three deadlines come from elapsedRealtime at construction, so the wait for a previous
     * Recovery counts against them.
     */
    final long startedAt = SystemClock.elapsedRealtime();
    final long deadline = startedAt + TOTAL_MS;
    final long initDeadline = startedAt + INIT_MS;
    /**
     * Dropped once the host activity is requested, when the live wait expires, or in cleanup.
     */
    Activity activity;
    Recovery recovery;
    Bundle request;
    IBinder binder;
    /**
     * Both hold the same Messenger, but cleanup clears only commands, so a Recovery created with
     * controls can keep messaging the child after this client unbinds.
     */
    Messenger commands, controls;
    /**
     * bound records that bindService succeeded and unbindService is still owed; launched makes the
     * host activity start a one-time attempt.
     */
    boolean bound, launched;
    int flags = STARTED,
        error, nativeCode, childPid;
    /**
     * Holds the first non-empty instance the child reports; a later different value fails the
     * client.
     */
    String childInstance = "";
    /**
     * Volatile because it is written on the main thread and read by diagnostics() on readState's
     * thread.
     */
    volatile Bundle terminalData;
    /**
     * loadDeadline is set only when the child first reports PREPARED; recoveryWaitUntil bounds the
     * wait in waitRecovery.
     */
    long loadDeadline, recoveryWaitUntil;
    AdProcessHealth.Sample mainSample;
    /**
     * -1 means no sample has been captured yet.
     */
    int mapsLeakCount = -1, mapsScanLines = -1, mapsSoCount = -1;
    String surfaceDiagnostics = "{}";
    final Runnable bindTimeout = () -> fail(BIND_TIMEOUT);
    /**
     * The error is chosen when the timer fires: before PREPARED it is an init timeout, afterwards
     * a load timeout.
     */
    final Runnable loadingTimeout = () -> fail(
        (flags & PREPARED) == 0
            ? INIT_TIMEOUT
            : LOAD_TIMEOUT);
    final Runnable totalTimeout = this::expireLiveWait;
    /**
     * Binder death is reported on a binder thread, so the handling is posted to the main thread
     * like every other state change.
     */
    final IBinder.DeathRecipient death = () -> MAIN.post(() -> {
      if (recovery != null) recovery.gone();
      fail(BINDER_DIED);
    });
    final ResultReceiver receiver = new ResultReceiver(MAIN) {
      @Override protected void onReceiveResult(int resultCode, Bundle data) {
        try {
          // Sets a class loader on the bundle before any of its values are read.
          if (data != null) data.setClassLoader(ResultReceiver.class.getClassLoader());
          // A late-result notice is counted only when it names this token and the child pid
          // already recorded, and it is counted even if the client is no longer live. Any runtime
          // exception from malformed data fails the client with PROTOCOL_ERROR.
          if (resultCode == MSG_LATE_RESULT_AVAILABLE) {
            if (data == null || data.getInt("token") != token ||
                data.getInt("childPid") != childPid) return;
            synchronized (LOCK) { lateResultGeneration++; }
            AndroidAdProcessProtocol.log(token, "late_result_available", 0, 0);
          } else receive(data);
        } catch (RuntimeException ignored) { fail(PROTOCOL_ERROR); }
      }
    };

    /**
     * Runs on the caller's thread inside LOCK; the request bundle carries the ids, this process's
     * pid, both deadlines and the parcel-copied receiver.
     */
    Client(Activity host, int token, long mediaId, String mediaName,
        String reward, long mediaSpaceId) {
      activity = host;
      context = host.getApplicationContext();
      this.token = token;
      request = new Bundle();
      request.putInt("token", token);
      request.putLong("mediaId", mediaId);
      request.putString("clientInstance", clientInstance);
      request.putBinder("clientLifetime", lifetime);
      request.putString("mediaName", mediaName);
      request.putString("mediaKey", reward);
      request.putLong("spaceId", mediaSpaceId);
      request.putInt("originPid", Process.myPid());
      request.putLong("deadline", deadline);
      request.putParcelable("receiver", frameworkReceiver(receiver));
      request.putLong("initDeadline", initDeadline);
    }

    /**
     * A client stops being live once it is terminal or is in neither slot, for example after
     * release or after being dropped by a later start.
     */
    boolean live() {
      synchronized (LOCK) {
        return (active == this || detached == this) &&
            (flags & TERMINAL) == 0;
      }
    }

    /**
     * At the total deadline the client is not failed. It is marked DETACHED_PENDING so a new start
     * may move it aside, the total timer stops, and it stays bound to receive the remote result.
     */
    void expireLiveWait() {
      if (!live()) return;
      synchronized (LOCK) {
        flags |= DETACHED_PENDING;
      }
      MAIN.removeCallbacks(totalTimeout);
      AndroidAdProcessProtocol.log(token, "detached_pending", 0, 0);
      // The Activity is no longer needed; the remote result is still awaited.
      activity = null;
    }

    void bind() {
      // A previous Recovery gets up to 1.5 s, checked every 100 ms, before this client gives up.
      recoveryWaitUntil = SystemClock.elapsedRealtime() + 1_500;
      waitRecovery();
    }

    void waitRecovery() {
      if (!live()) return;
      Recovery previous = pendingRecycle;
      // While the previous child is alive, its status is queried on each pass. After the window
      // closes, the error is CHILD_RECYCLE_DEFERRED when it reported any downloads count other
      // than 0, including the unknown -1, and RECOVERING only when it reported 0. A dead previous
      // child is retired and binding proceeds.
      if (previous != null && !previous.dead()) {
        previous.requestStatus();
        if (SystemClock.elapsedRealtime() >= recoveryWaitUntil) {
          previous.rejected();
          fail(previous.downloads != 0
              ? CHILD_RECYCLE_DEFERRED
              : RECOVERING);
          return;
        }
        MAIN.postDelayed(this::waitRecovery, 100);
        return;
      }
      if (previous != null) previous.gone();
      bindNow();
    }

    void bindNow() {
      // A client released or failed during the recovery wait only releases its resources here.
      if (!live()) {
        cleanup();
        return;
      }
      if (SystemClock.elapsedRealtime() >= initDeadline) {
        fail(INIT_TIMEOUT);
        return;
      }
      // Delays are measured from startedAt, so time spent waiting shrinks them. Example: after a
      // 1.2 s recovery wait, the bind timeout is posted with 8.8 s left.
      MAIN.postDelayed(totalTimeout, Math.max(0, deadline - SystemClock.elapsedRealtime()));
      MAIN.postDelayed(loadingTimeout,
          Math.max(0, initDeadline - SystemClock.elapsedRealtime()));
      MAIN.postDelayed(bindTimeout, Math.max(0,
          startedAt + 10_000
              - SystemClock.elapsedRealtime()));
      try {
        Intent intent = new Intent().setClassName(context,
            "com.syvalio.supermarketmulti.ads.AndroidAdProcessService");
        // BIND_AUTO_CREATE starts the service if needed. A false return leaves bound false, so
        // cleanup will not try to unbind.
        bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        if (!bound) fail(BIND_FAILED);
      } catch (RuntimeException ignored) {
        fail(BIND_FAILED);
      }
    }

    @Override public void onServiceConnected(ComponentName name, IBinder service) {
      if (!live()) { cleanup(); return; }
      // Rechecks the 10 s bind limit because the connection can arrive at the deadline before the
      // posted bindTimeout has run.
      if (SystemClock.elapsedRealtime() >=
          startedAt + 10_000) {
        fail(BIND_TIMEOUT);
        return;
      }
      MAIN.removeCallbacks(bindTimeout);
      AndroidAdProcessProtocol.log(token, "service_connected", 0, 0);
      binder = service;
      commands = controls = new Messenger(service);
      try {
        service.linkToDeath(death, 0);
        Message message = Message.obtain(null, START);
        message.setData(request);
        commands.send(message);
        // The request is sent only once, so the bundle and its receiver copy are released after
        // the send.
        request = null;
      } catch (RemoteException | RuntimeException ignored) {
        fail(BINDER_DIED);
      }
    }

    /**
     * Losing the connection retires any Recovery (recording the end reason) before the client
     * fails.
     */
    @Override public void onServiceDisconnected(ComponentName name) {
      if (recovery != null) recovery.gone();
      fail(BINDER_DIED);
    }

    @Override public void onBindingDied(ComponentName name) {
      if (recovery != null) recovery.gone();
      fail(BINDING_DIED);
    }

    @Override public void onNullBinding(ComponentName name) {
      fail(BIND_FAILED);
    }

    /**
     * The checks run in order: token, then a child pid that is positive, not this process and
     * unchanged, then a stable instance id. A terminal bundle that carries "reusable" is stored
     * and, when not reusable, passed to a Recovery created once for this client. This runs even
     * when the client is no longer live, so a late terminal report still starts recycle tracking.
     */
    void receive(Bundle data) {
      if (data == null || data.getInt("token") != token) return;
      int value = data.getInt("flags");
      int pid = data.getInt("childPid");
      if (pid == Process.myPid() || pid <= 0 || (childPid > 0 && childPid != pid)) {
        fail(WRONG_PROCESS);
        return;
      }
      String instance = data.getString("instance");
      if (instance != null && !instance.isEmpty()) {
        if (!childInstance.isEmpty() && !childInstance.equals(instance)) {
          fail(PROTOCOL_ERROR);
          return;
        }
        childInstance = instance;
      }
      boolean recycleState = (value & TERMINAL) != 0;
      if (recycleState && data.containsKey("reusable")) {
        terminalData = data;
        AdOpenGapEvents.observe(instance, data);
        if (!data.getBoolean("reusable")) {
          if (recovery == null) recovery = new Recovery(this, controls, pid, data);
          recovery.accept(data);
        }
      }
      if (!live()) {
        return;
      }
      // Of bits 0x10 to 0x100, exactly TERMINAL, VERIFIED and CLOSED are set.
      // Without that pattern, a message arriving after the total deadline detaches the wait but is
      // still processed below.
      boolean finishedWithReward = (value & 0x1f0) == (TERMINAL | VERIFIED | CLOSED);
      if (SystemClock.elapsedRealtime() >= deadline && !finishedWithReward) {
        expireLiveWait();
      }
      // Before PREPARED the init deadline applies, afterwards the load deadline; a non-terminal
      // message past the limit without LOADED fails the client.
      long limit = (flags & PREPARED) == 0
          ? initDeadline : loadDeadline;
      if (!recycleState && (flags & LOADED) == 0
          && SystemClock.elapsedRealtime() >= limit) {
        fail((flags & PREPARED) == 0
            ? INIT_TIMEOUT
            : LOAD_TIMEOUT);
        return;
      }
      if (!recycleState && (value & PREPARED) != 0
          && (flags & PREPARED) == 0) {
        // On the first PREPARED report, the load deadline is the earliest of the total deadline,
        // the child's positive deadline and now plus LOAD_MS. A missing or non-positive child
        // deadline is a protocol error. The loading timer is rescheduled, and PREPARED is merged
        // below before it can fire, so it reports LOAD_TIMEOUT.
        long childDeadline = data.getLong("loadDeadline");
        if (childDeadline <= 0) {
          fail(PROTOCOL_ERROR);
          return;
        }
        loadDeadline = Math.min(deadline,
            Math.min(childDeadline,
                SystemClock.elapsedRealtime() + LOAD_MS));
        if (SystemClock.elapsedRealtime() >= loadDeadline) {
          fail(LOAD_TIMEOUT);
          return;
        }
        MAIN.removeCallbacks(loadingTimeout);
        MAIN.postDelayed(loadingTimeout,
            Math.max(0, loadDeadline - SystemClock.elapsedRealtime()));
      }
      if (recycleState) captureDiagnostics();
      // Flags accumulate across messages, while error and nativeCode take each message's values (0
      // when absent). FAILED or REJECTED clears VERIFIED so such a result never reads as verified.
      synchronized (LOCK) {
        flags |= value;
        childPid = pid;
        if ((flags & (FAILED | REJECTED)) != 0) {
          flags &= ~VERIFIED;
        }
        error = data.getInt("error");
        nativeCode = data.getInt("nativeCode");
      }
      if ((flags & LOADED) != 0) {
        MAIN.removeCallbacks(loadingTimeout);
      }
      // A terminal report captures diagnostics before unbinding, frees the detached slot and then
      // drives the Recovery at once. The client stays in active, so readState keeps reporting its
      // final state until a new start replaces it.
      if ((flags & TERMINAL) != 0) {
        captureDiagnostics();
        AndroidAdProcessProtocol.log(token, "terminal_received", error, nativeCode);
        synchronized (LOCK) {
          if (detached == this) detached = null;
        }
        cleanup();
        if (recovery != null) recovery.pump();
        return;
      }
      // The host activity is requested on the first STARTED report unless the child already
      // closed. launched is set before the attempt, so a failure is not retried; a missing or
      // finishing activity fails with START_FAILED.
      if ((value & STARTED) != 0 &&
          (flags & CLOSED) == 0 && !launched) {
        launched = true;
        try {
          if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            fail(START_FAILED);
            return;
          }
          activity.startActivity(new Intent()
              .setClassName(activity,
                  "com.syvalio.supermarketmulti.ads.AndroidAdHostActivity")
              .putExtra("token", token).putExtra("clientInstance", clientInstance));
          AndroidAdProcessProtocol.log(token, "activity_requested", 0, 0);
          activity = null;
        } catch (RuntimeException ignored) {
          fail(START_FAILED);
        }
      }
    }

    /**
     * Returns early once the client is not live, so only the first terminal reason is kept. CANCEL
     * is sent before cleanup because cleanup clears commands.
     */
    void fail(int nextError) {
      if (!live()) return;
      captureDiagnostics();
      synchronized (LOCK) {
        flags |= TERMINAL | FAILED;
        flags &= ~VERIFIED;
        error = nextError;
      }
      AndroidAdProcessProtocol.log(token, "failed", nextError, nativeCode);
      synchronized (LOCK) {
        if (detached == this) detached = null;
      }
      sendCancel();
      cleanup();
    }

    void captureDiagnostics() {
      // Samples only once per client, so the first capture, at failure or at the terminal report,
      // is what readState shows.
      if (mainSample != null) return;
      mainSample = AdProcessHealth.sample();
      mapsLeakCount = AdProcessHealth.auditMain(context);
      mapsScanLines = AdProcessHealth.mapsScanLines;
      mapsSoCount = AdProcessHealth.mapsSoCount;
      surfaceDiagnostics = AdContinuityPlayer.readSurfaceDiagnostics();
    }

    /**
     * Returns a fragment starting with a comma for insertion into the snapshot. recycleReason
     * passes only if it is lowercase letters and underscores, else "unknown", so it sits between
     * quotes without escaping. reusable reads true while no terminal data exists, and missing
     * samples report -1.
     */
    String diagnostics() {
      Bundle data = terminalData;
      AdProcessHealth.Sample sample = mainSample;
      String reason = data == null ? "" : data.getString("recycleReason");
      if (reason == null || !reason.matches("[a-z_]*")) reason = "unknown";
      return ",\"diagnostic\":false,\"reusable\":" +
          (data == null || data.getBoolean("reusable"))
          + ",\"recycleReason\":\"" + reason
          + "\",\"mainPid\":" + Process.myPid()
          + ",\"rounds\":" + (data == null ? 0 : data.getInt("rounds"))
          + ",\"tlsMain\":" + (sample == null ? -1 : sample.tls)
          + ",\"pssMainKb\":" + (sample == null ? -1 : sample.pss)
          + ",\"threadsMain\":" + (sample == null ? -1 : sample.threads)
          + ",\"tlsChild\":" + (data == null ? -1 : data.getInt("tlsChild", -1))
          + ",\"pssChildKb\":" + (data == null ? -1 : data.getInt("pssChildKb", -1))
          + ",\"threadsChild\":" + (data == null ? -1 : data.getInt("threadsChild", -1))
          + ",\"mapsLeakCount\":" + mapsLeakCount
          + ",\"mapsScanLines\":" + mapsScanLines
          + ",\"mapsSoCount\":" + mapsSoCount
          + ",\"downloadIdleSamples\":"
          + (data == null ? 0 : data.getLong("downloadIdleSamples"))
          + ",\"downloadBusySamples\":"
          + (data == null ? 0 : data.getLong("downloadBusySamples"))
          + ",\"downloadUnknownSamples\":"
          + (data == null ? 0 : data.getLong("downloadUnknownSamples"))
          + ",\"failReason\":\""
          + (error == CHILD_RECYCLE_DEFERRED
              ? "child_recycle_deferred"
              : error == RECOVERING
              ? "child_recovering" : "")
          + "\",\"pendingRecycle\":"
          + (pendingRecycle != null)
          + ",\"surfaceDiagnostics\":" + surfaceDiagnostics;
    }

    void sendCancel() {
      // Does nothing before the connection or after cleanup; send failures are ignored because the
      // client is ending anyway.
      if (commands == null) return;
      try {
        Message message = Message.obtain(null, CANCEL);
        Bundle data = new Bundle();
        data.putInt("token", token);
        data.putString("clientInstance", clientInstance);
        message.setData(data);
        commands.send(message);
      } catch (RemoteException | RuntimeException ignored) {}
    }

    /**
     * Can be called repeatedly: timers and the death link are removed each time, and unbindService
     * runs only while bound is set. controls and recovery are left in place for the Recovery.
     */
    void cleanup() {
      MAIN.removeCallbacks(bindTimeout);
      MAIN.removeCallbacks(loadingTimeout);
      MAIN.removeCallbacks(totalTimeout);
      if (binder != null) {
        try { binder.unlinkToDeath(death, 0); }
        catch (RuntimeException ignored) {}
      }
      binder = null;
      commands = null;
      request = null;
      activity = null;
      if (bound) {
        bound = false;
        try { context.unbindService(this); }
        catch (RuntimeException ignored) {}
        AndroidAdProcessProtocol.log(token, "unbound", 0, 0);
      }
    }
  }

  /**
   * Follows a child process that reported itself not reusable. While any client is bound it
   * queries status every second; once the child reports retirement complete, unbound, not visible
   * and downloads allowing it, it asks the child to recycle itself. It ends when the child dies or
   * its pid changes owner.
   */
  private static final class Recovery {
    final Client owner;
    final Messenger endpoint;
    /**
     * retirementToken falls back to the owner's token when the child sends none.
     */
    final int pid, retirementToken;
    /**
     * The child's start stamp lets dead() detect a pid that now belongs to a different process.
     */
    final String instance, stamp;
    String reason;
    boolean pagesDestroyed, notVisible, complete, unbound;
    boolean unknownDeadlineRecycle, selfRecycleApproved, killSent;
    int downloads = -1, tls = -1, pss = -1, rounds;
    /**
     * deferredAt is -1 when the child sent none; receivedAt is when the last report was accepted.
     */
    long deferredAt = -1, receivedAt;
    boolean queued, finished;
    /**
     * Clears queued before pumping so pump can schedule the next poll.
     */
    final Runnable poll = () -> { queued = false; pump(); };

    Recovery(Client owner, Messenger endpoint, int pid, Bundle data) {
      this.owner = owner;
      this.endpoint = endpoint;
      this.pid = pid;
      this.retirementToken = data.getInt("retirementToken", owner.token);
      instance = data.getString("instance");
      stamp = data.getString("startStamp");
    }

    /**
     * A missing endpoint never counts as dead. A dead binder does; otherwise two differing
     * non-empty start stamps for the pid mean the original process is gone.
     */
    boolean dead() {
      if (endpoint == null) return false;
      try { if (!endpoint.getBinder().isBinderAlive()) return true; }
      catch (RuntimeException ignored) {}
      String authority = AdProcessHealth.startStamp(pid);
      AdProcessHealth.processPresent(owner.context, pid);
      return stamp != null && !stamp.isEmpty() && !authority.isEmpty() &&
          !stamp.equals(authority);
    }

    /**
     * Records the end reason: unknown_deadline_recycle needs both self-recycle flags,
     * child_recycled only approval, anything else is child_died.
     */
    void gone() {
      AdOpenGapEvents.end(instance, selfRecycleApproved && unknownDeadlineRecycle ?
          "unknown_deadline_recycle" : selfRecycleApproved ? "child_recycled" : "child_died");
      retirePoller();
    }

    void retirePoller() {
      finished = true;
      MAIN.removeCallbacks(poll);
      queued = false;
      // Clears pendingRecycle only when it still points here, leaving a newer Recovery in place.
      if (pendingRecycle == this) pendingRecycle = null;
    }

    void accept(Bundle data) {
      // Reports for another instance, reports arriving after retirement, and reports with no
      // recycle reason leave the fields unchanged.
      if (finished ||
          instance == null || !instance.equals(data.getString("instance"))) return;
      reason = data.getString("recycleReason");
      if (reason == null || reason.isEmpty()) return;
      pagesDestroyed = data.getBoolean("pagesDestroyed");
      notVisible = data.getBoolean("pagesNotVisible");
      complete = data.getBoolean("retirementComplete");
      unbound = data.getBoolean("unbound");
      downloads = data.getInt("downloads", -1);
      rounds = data.getInt("rounds");
      deferredAt = data.containsKey("deferredAt")
          ? data.getLong("deferredAt") : -1;
      unknownDeadlineRecycle = data.getBoolean("unknownDeadlineRecycle");
      selfRecycleApproved = data.getBoolean("selfRecycleApproved");
      tls = data.getInt("tlsChild", -1);
      pss = data.getInt("pssChildKb", -1);
      receivedAt = SystemClock.elapsedRealtime();
      Recovery old = pendingRecycle;
      // An older Recovery for the same pid, retirement token and instance is retired so only one
      // polls that child.
      if (old != null && old != this && old.pid == pid &&
          old.retirementToken == retirementToken &&
          instance.equals(old.instance)) {
        old.retirePoller();
      }
      // Takes the shared slot unless a Recovery of a different client already holds it.
      if (pendingRecycle == null || pendingRecycle == this ||
          pendingRecycle.owner == owner) {
        pendingRecycle = this;
      }
      queue(1);
    }

    void queue(long delayMillis) {
      // At most one poll is posted at a time, and none after retirement.
      if (!queued && !finished) {
        queued = true;
        MAIN.postDelayed(poll, delayMillis);
      }
    }

    void requestStatus() {
      send(QUERY_RECYCLE);
    }

    void rejected() {
      AdOpenGapEvents.rejected(instance);
    }

    /**
     * Messages carry the retirement token plus whether the game is in the foreground. A failed
     * send retires this Recovery only if the child has died.
     */
    void send(int what) {
      if (endpoint == null || finished || instance == null) return;
      try {
        Bundle data = new Bundle();
        data.putInt("token", retirementToken);
        data.putString("instance", instance);
        data.putBoolean("mainForeground", AdContinuityPlayer.isGameForeground());
        data.putLong("foregroundAt", SystemClock.elapsedRealtime());
        Message message = Message.obtain(null, what);
        message.setData(data);
        endpoint.send(message);
      } catch (RemoteException | RuntimeException ignored) {
        if (dead()) gone();
      }
    }

    void pump() {
      // Cancels any posted poll first, so a direct call from receive does not leave two polls
      // scheduled.
      if (queued) { MAIN.removeCallbacks(poll); queued = false; }
      if (finished || pendingRecycle != this) return;
      if (dead()) { gone(); return; }
      // Keep polling while either the owner or another active client holds a binding.
      boolean ownerBound = owner.bound;
      // Reads active outside LOCK; any bound client keeps the child in use, so it is only queried
      // again later.
      boolean staleActive = active != null && active != owner && active.bound;
      if (ownerBound || staleActive) { queue(1_000); return; }
      // Zero downloads allows closing; an unknown count does so only once the deferral is at least
      // 600,000 ms old. Example: deferredAt five minutes ago with downloads -1 keeps polling.
      boolean closeAllowed = downloads == 0 ||
          (downloads == -1 && deferredAt >= 0 &&
              SystemClock.elapsedRealtime() - deferredAt >= 600_000);
      // Acts only on a report at most 1 s old. The first time it sends SELF_RECYCLE and checks
      // again after 500 ms; later passes resend it and then also query status.
      if (complete && unbound && notVisible && closeAllowed &&
          SystemClock.elapsedRealtime() - receivedAt <= 1_000) {
        if (!killSent) {
          killSent = true;
          send(SELF_RECYCLE);
          queue(500);
          return;
        } else send(SELF_RECYCLE);
      }
      requestStatus();
      queue(1_000);
    }
  }
}
