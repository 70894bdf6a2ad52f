/*
 * Lets Unity keep rendering into an offscreen ImageReader while an ad covers the game, driven by
 * an integer token that static callers get from beginAd, poll with adState and close with endAd.
 * Preparation runs on the main thread: capture a return frame, create or reuse the reader, drain
 * stale images on a background HandlerThread, prime Unity onto the reader surface, then commit it
 * with displayChanged once a fresh image arrives, optionally waiting for the host room service
 * before reporting ready under a watchdog. release undoes every step, replays pause or stop calls
 * held back while Unity was kept running, and retries rebinding the game surface. A nested static
 * store records episodes in which an uncommitted prime blocked later ads, persists them to
 * SharedPreferences and hands them out in batches that callers acknowledge by id.
 */
package com.syvalio.supermarketmulti.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.unity3d.player.AdSurfaceRecovery;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayerForActivityOrService;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Keeps Unity rendering into an offscreen ImageReader surface while an ad is
 * shown, then rebinds the original game surface once the ad ends.
 */
public final class AdContinuityPlayer extends UnityPlayerForActivityOrService {
    private static final boolean SURFACE_DIAGNOSTICS = false;
    /**
     * State lives in statics so it outlives any one player; callers reach it only through the
     * synchronized static entry points, which hold the class lock. Events collect in pending,
     * consume moves them to inFlight under a fresh batchId, and ack clears them.
     */
    private static final class SurfaceGateStats {
        private static final int MAX_EVENTS = 32;
        private static final String STORE = "ad_surface_gate_stats_v1";
        private static final String KEY = "pending";
        private static final ArrayList<Event> pending = new ArrayList<>();
        private static final ArrayList<Event> inFlight = new ArrayList<>();
        private static Episode active;
        private static String batchId = "";
        private static long createdUtcMs;
        private static SharedPreferences preferences;
        private static boolean loaded;
        private static long sequence;
        private static String lastPersisted;

        /**
         * Runs at most once per process, because loaded is set on success. The stored text is a
         * header line of six pipe-separated fields (format tag, sequence, active episode id,
         * active total, batchId, creation time) followed by one line per event tagged P or F. Any
         * malformed value throws and is caught; preferences and loaded are set before parsing, so
         * the store stays attached with whatever was restored up to that point, and the next
         * persist overwrites the stored text.
         */
        static synchronized void attach(Activity activity) {
            if (loaded) return;
            try {
                SharedPreferences stored = activity.getApplicationContext()
                        .getSharedPreferences(STORE, Activity.MODE_PRIVATE);
                String snapshot = stored.getString(KEY, "");
                preferences = stored;
                loaded = true;
                // Seeding lastPersisted lets persist skip a write that would repeat what is
                // already stored.
                lastPersisted = snapshot;
                if (snapshot.isEmpty()) return;
                String[] lines = snapshot.split("\\n");
                // Limit -1 keeps trailing empty fields, so the six-field check counts exactly what
                // was written.
                String[] fields = lines[0].split("\\|", -1);
                if (fields.length != 6 || !fields[0].equals("2")) throw new IllegalArgumentException();
                // Math.max keeps the counter from moving backwards, so new episode ids stay above
                // the restored ones.
                sequence = Math.max(sequence, nonnegative(fields[1]));
                long activeEpisode = nonnegative(fields[2]);
                long activeTotal = nonnegative(fields[3]);
                // batchId is either empty or 36 characters of hex digits and hyphens, the shape
                // UUID.toString produces in consume.
                if (!fields[4].isEmpty() && !fields[4].matches("[a-fA-F0-9-]{36}")) {
                    throw new IllegalArgumentException();
                }
                batchId = fields[4];
                createdUtcMs = nonnegative(fields[5]);
                for (int index = 1; index < lines.length; index++) {
                    String[] event = lines[index].split("\\|");
                    // A line is the P or F tag plus the nine fields that stored writes, giving
                    // ten.
                    if (event.length != 10 || !validPhase(event[2]) || !validReason(event[7])) {
                        throw new IllegalArgumentException();
                    }
                    Event restored = new Event(nonnegative(event[1]), event[2],
                            nonnegative(event[3]), nonnegative(event[4]),
                            nonnegative(event[5]), nonnegative(event[6]),
                            event[7], Boolean.parseBoolean(event[8]), Boolean.parseBoolean(event[9]));
                    // P lines go back through add, so they merge exactly as at runtime; F lines
                    // rebuild the unacknowledged batch, capped at MAX_EVENTS; any other tag
                    // rejects the snapshot.
                    if (event[0].equals("P")) {
                        add(restored);
                    } else if (event[0].equals("F") && inFlight.size() < MAX_EVENTS) {
                        inFlight.add(restored);
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
                if (activeEpisode != 0) {
                    // The elapsed span of an episode cut short by process death is
                    // unknown; report only the stored total.
                    add(new Event(activeEpisode, "released", 0, 0, 0, activeTotal,
                            "process_restart_observed", false, false));
                }
                // The new process has no active episode, so this write stores 0 as the active id
                // and the restart event is not added again on the next launch.
                persist();
            } catch (RuntimeException ignored) {
                Log.w("AdContinuity", "surface-gate-stats-storage-unavailable");
            }
        }

        /**
         * Long.parseLong throws NumberFormatException on bad text; that exception and the explicit
         * throw both land in attach's catch.
         */
        private static long nonnegative(String value) {
            long parsed = Long.parseLong(value);
            if (parsed < 0) throw new IllegalArgumentException();
            return parsed;
        }
        private static boolean validPhase(String value) {
            return value.equals("entered") || value.equals("rejected") || value.equals("ongoing") || value.equals("released");
        }
        private static boolean validReason(String value) {
            return value.equals("none") || value.equals("player_destroyed") || value.equals("process_restart_observed");
        }

        /**
         * Merges first into an event of the same episode, phase and reason; two rejections in
         * episode 5 become one event with count 2. Past MAX_EVENTS it merges the first same-kind
         * pair across episodes. Every phase and reason used here is one of the four phases and
         * three reasons the validators accept, so 33 events always contain such a pair and the
         * list drops back to 32.
         */
        private static void add(Event event) {
            for (Event existing : pending) {
                if (existing.episode == event.episode && existing.sameKind(event)) {
                    existing.merge(event);
                    return;
                }
            }
            pending.add(event);
            if (pending.size() <= MAX_EVENTS) return;
            for (int first = 0; first < pending.size(); first++) {
                for (int second = first + 1; second < pending.size(); second++) {
                    if (pending.get(first).sameKind(pending.get(second))) {
                        pending.get(first).merge(pending.remove(second));
                        return;
                    }
                }
            }
        }

        /**
         * Charges the time since the last accounting mark to the episode and moves the mark
         * forward. Example: entered at 1000 ms and rejected at 1400 ms gives delta 400 and total
         * 400; Math.max clamps a negative difference to 0.
         */
        private static void observe(Episode episode, String phase, long count, long rejected, String reason) {
            long now = SystemClock.elapsedRealtime();
            long delta = Math.max(0, now - episode.accounted);
            episode.accounted = now;
            episode.total += delta;
            add(new Event(episode.id, phase, count, rejected, delta, episode.total, reason, false, true));
        }

        /**
         * Idempotent per player: only the first call creates an episode. Pre-incrementing sequence
         * starts ids at 1, leaving 0 for no active episode and for coalesced events.
         */
        static synchronized void enter(AdContinuityPlayer player) {
            if (player.gateEpisode != null) return;
            Episode episode = new Episode(++sequence, SystemClock.elapsedRealtime());
            player.gateEpisode = episode;
            active = episode;
            observe(episode, "entered", 1, 0, "none");
            persist();
        }

        /**
         * enter runs first so a rejection always has an episode; if one exists already, no second
         * entered event is added.
         */
        static synchronized void reject(AdContinuityPlayer player) {
            enter(player);
            observe(player.gateEpisode, "rejected", 0, 1, "none");
            persist();
        }

        /**
         * The released flag limits this to one released event per episode.
         */
        static synchronized void release(AdContinuityPlayer player) {
            Episode episode = player.gateEpisode;
            if (episode == null || episode.released) return;
            observe(episode, "released", 0, 0, "player_destroyed");
            episode.released = true;
            if (active == episode) active = null;
            persist();
        }

        private static final class Episode {
            final long id;
            final long started;
            /**
             * accounted is the elapsed-realtime mark up to which total already includes time.
             */
            long accounted;
            long total;
            boolean released;
            Episode(long id, long started) {
                this.id = id;
                this.started = started;
                accounted = started;
            }
        }

        /**
         * episode is mutable because merge sets it to 0 when events from different episodes
         * combine; durationKnown is false only for the restart event built in attach.
         */
        private static final class Event {
            long episode;
            final String phase;
            long count;
            long rejected;
            long duration;
            long total;
            final String reason;
            boolean coalesced;
            boolean durationKnown;
            Event(long episode, String phase, long count, long rejected, long duration,
                  long total, String reason, boolean coalesced, boolean durationKnown) {
                this.episode = episode;
                this.phase = phase;
                this.count = count;
                this.rejected = rejected;
                this.duration = duration;
                this.total = total;
                this.reason = reason;
                this.coalesced = coalesced;
                this.durationKnown = durationKnown;
            }
            boolean sameKind(Event other) {
                return phase.equals(other.phase) && reason.equals(other.reason);
            }
            /**
             * Counts, rejections and durations add, total keeps the larger value, and flags
             * combine. Example: episode 3 rejected (count 1, 200 ms) merged with episode 4
             * rejected (count 1, 50 ms) gives episode 0, count 2, 250 ms, coalesced true.
             */
            void merge(Event other) {
                if (episode != other.episode) {
                    episode = 0;
                    coalesced = true;
                }
                count += other.count;
                rejected += other.rejected;
                duration += other.duration;
                total = Math.max(total, other.total);
                coalesced |= other.coalesced;
                durationKnown &= other.durationKnown;
            }
            String json() {
                return "{\"event\":\"surface-double-cancel-gated\",\"episode\":" + episode +
                        ",\"phase\":\"" + phase + "\",\"count\":" + count +
                        ",\"rejectedRequests\":" + rejected + ",\"durationMs\":" + duration +
                        ",\"totalDurationMs\":" + total + ",\"releaseReason\":\"" + reason +
                        "\",\"downloadState\":\"not_applicable\",\"coalesced\":" + coalesced +
                        ",\"durationKnown\":" + durationKnown + "}";
            }
            /**
             * The nine fields in the order attach reads them at indexes 1 to 9 after the P or F
             * tag.
             */
            String stored() {
                return episode + "|" + phase + "|" + count + "|" + rejected + "|" +
                        duration + "|" + total + "|" + reason + "|" + coalesced + "|" + durationKnown;
            }
        }

        /**
         * Rebuilds the whole snapshot on every call and returns true without writing when it
         * equals the last successful write. commit is synchronous, and lastPersisted changes only
         * when it reports success, so a failed write is retried by the next call. Returns false
         * when attach never obtained preferences.
         */
        private static boolean persist() {
            SharedPreferences stored = preferences;
            if (stored == null) return false;
            StringBuilder builder = new StringBuilder("2|");
            builder.append(sequence).append('|')
                    .append(active == null ? 0 : active.id).append('|')
                    .append(active == null ? 0 : active.total).append('|')
                    .append(batchId).append('|')
                    .append(createdUtcMs);
            for (Event event : pending) builder.append("\nP|").append(event.stored());
            for (Event event : inFlight) builder.append("\nF|").append(event.stored());
            String snapshot = builder.toString();
            if (snapshot.equals(lastPersisted)) return true;
            try {
                if (stored.edit().putString(KEY, snapshot).commit()) {
                    lastPersisted = snapshot;
                    return true;
                }
            } catch (RuntimeException ignored) {
            }
            Log.w("AdContinuity", "surface-gate-stats-storage-unavailable");
            return false;
        }

        /**
         * An unacknowledged batch is returned again with the same batchId until ack succeeds.
         * Otherwise an unreleased active episode gets an ongoing event charging its elapsed time,
         * pending moves into a new batch with a random UUID and wall-clock time, and the batch is
         * returned only once it is stored. The empty-batch text is returned when nothing is
         * attached, nothing is pending, or the write fails.
         */
        static synchronized String consume() {
            if (preferences == null) return "{\"batchId\":\"\",\"events\":[]}";
            if (!inFlight.isEmpty()) {
                if (!persist()) return "{\"batchId\":\"\",\"events\":[]}";
                return batchJson();
            }
            if (active != null && !active.released &&
                    SystemClock.elapsedRealtime() > active.accounted) {
                observe(active, "ongoing", 0, 0, "none");
            }
            if (pending.isEmpty()) return "{\"batchId\":\"\",\"events\":[]}";
            inFlight.addAll(pending);
            pending.clear();
            batchId = UUID.randomUUID().toString();
            createdUtcMs = System.currentTimeMillis();
            if (!persist()) return "{\"batchId\":\"\",\"events\":[]}";
            return batchJson();
        }

        private static String batchJson() {
            StringBuilder builder = new StringBuilder();
            builder.append("{\"batchId\":\"").append(batchId)
                    .append("\",\"createdUtcMs\":").append(createdUtcMs)
                    .append(",\"events\":[");
            for (int index = 0; index < inFlight.size(); index++) {
                if (index != 0) builder.append(',');
                builder.append(inFlight.get(index).json());
            }
            return builder.append("]}").toString();
        }

        /**
         * Accepts only the current non-empty batch id. If storing the cleared state fails, the
         * events and id are put back so consume offers the same batch again.
         */
        static synchronized boolean ack(String id) {
            if (id == null || id.isEmpty() || !id.equals(batchId) || inFlight.isEmpty()) {
                return false;
            }
            ArrayList<Event> restore = new ArrayList<>(inFlight);
            inFlight.clear();
            batchId = "";
            if (persist()) return true;
            inFlight.addAll(restore);
            batchId = id;
            return false;
        }
    }
    // Extra first-frame delay for the next preparation; consumed once.
    private int nextDiagnosticFrameDelayMs;
    private static final boolean USE_ISOLATED_ADS = true;
    /**
     * normalSurfaceGeneration changes on every create, change and destroy, so originalSurfaceValid
     * notices any surface event after prepare took its baseline; normalSurfaceEpoch changes only
     * when a surface is created after one was destroyed.
     */
    private final SurfaceHolder.Callback surfaceObserver = new SurfaceHolder.Callback() {
        @Override public void surfaceCreated(SurfaceHolder holder) {
            normalSurfaceGeneration++;
            if (normalSurfaceWasDestroyed) {
                normalSurfaceEpoch++;
                normalSurfaceWasDestroyed = false;
            }
        }
        @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            normalSurfaceGeneration++;
        }
        @Override public void surfaceDestroyed(SurfaceHolder holder) {
            normalSurfaceGeneration++;
            normalSurfaceWasDestroyed = true;
        }
    };

    /**
     * The most recently constructed player, cleared by destroy; every static entry point reads it
     * once into a local.
     */
    private static volatile AdContinuityPlayer instance;
    /**
     * Updated only inside synchronized(player) in beginAd; wraps from Integer.MAX_VALUE to 1 so 0
     * is never issued and keeps meaning no ad.
     */
    private static int nextToken;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final AdReturnFrame returnFrame;
    private volatile int token;
    private volatile int state; // 0 preparing, 1 ready, 2 idle/failed, 3 ending
    /**
     * Set true only after primeOffscreen succeeds, so images from before the prime never mark the
     * ad prepared.
     */
    private volatile boolean acceptPreparedFrame;
    /**
     * Elapsed-realtime threshold before which arriving images are drained but ignored.
     */
    private volatile long acceptFramesAfterMs;
    private boolean restoreInputFocus;
    private volatile ImageReader reader;
    private HandlerThread imageDrain;
    private ImageReader retiredReader; // closed only on final destroy
    /**
     * Set when a reader is created while one is already retired; together with unsafeReaderEpoch
     * at or above 0 it makes beginAd and prepareOffscreen refuse new ads.
     */
    private boolean spareUsed;
    private volatile int spareUsedCount;
    private volatile int blockedCount;
    private volatile String surfaceMode = "normal";
    // -1 when no uncommitted prime is guarded; otherwise the normal-surface
    // epoch recorded at the guarded release.
    private volatile int unsafeReaderEpoch = -1;
    /**
     * When true, readiness waits for the host room service and the ready watchdog reports a room
     * timeout.
     */
    private boolean protectRoom;
    private Runnable watchdog;
    private volatile boolean activityPaused;
    private volatile boolean activityStopped;
    private volatile boolean destroyed;
    /**
     * While true, the lifecycle overrides keep pause, stop, resume and start from reaching Unity;
     * release replays a pending pause or stop.
     */
    private boolean keepRunning;
    /**
     * Primed means Unity was pointed at the reader surface; overridden means displayChanged
     * committed it. release treats primed without overridden as the case that needs the reuse
     * guard.
     */
    private boolean surfacePrimed;
    private boolean surfaceOverridden;
    private boolean requestedService;
    private int readerWidth;
    private int readerHeight;
    // Recovery state is accessed on the main thread.
    private int surfaceGeneration;
    private int normalSurfaceGeneration;
    private volatile int normalSurfaceEpoch;
    /**
     * Baseline of normalSurfaceGeneration taken by prepare.
     */
    private int originalSurfaceGeneration;
    private boolean normalSurfaceWasDestroyed;
    private SurfaceGateStats.Episode gateEpisode;
    /**
     * Written by the ready watchdog and read then cleared by consumeRoomTimeout, both under the
     * class lock.
     */
    private static volatile boolean roomTimedOut;

    public static boolean usesIsolatedAds() { return USE_ISOLATED_ADS; }
    /**
     * True only when a live player is neither paused, stopped nor destroyed and its activity
     * window has focus.
     */
    public static boolean isGameForeground() {
        AdContinuityPlayer current = instance;
        return current != null && !current.destroyed && !current.activityPaused &&
                !current.activityStopped && current.activity.hasWindowFocus();
    }
    public static String consumeSurfaceGateEvents() {
        AdContinuityPlayer current = instance;
        // Attaching here lets a read load stored events even if the constructor's attach caught an
        // exception.
        if (current != null) SurfaceGateStats.attach(current.activity);
        return SurfaceGateStats.consume();
    }
    public static boolean ackSurfaceGateEvents(String id) { return SurfaceGateStats.ack(id); }

    public static String readSurfaceDiagnostics() {
        AdContinuityPlayer current = instance;
        if (current == null) return "{\"surface\":\"normal\",\"spareUsedCount\":0,\"blockedCount\":0}";
        // Locking the player reads the three values as one consistent snapshot.
        synchronized (current) {
            return "{\"surface\":\"" + current.surfaceMode + "\","
                    + "\"spareUsedCount\":" + current.spareUsedCount + ","
                    + "\"blockedCount\":" + current.blockedCount + "}";
        }
    }

    public static void prepareGameInput() {
        AdContinuityPlayer current = instance;
        if (current == null) return;
        // Posted to the main thread, where the instance and no-ad-in-progress checks are repeated
        // before warming input.
        current.ui.post(() -> {
            if (current == instance && !current.destroyed && current.token == 0 &&
                    current.activity.hasWindowFocus()) {
                AdInputWarmup.onWelfareOpened(current.activity);
            }
        });
    }

    public static boolean delayNextAdFirstFrameForDiagnostics(int ignoredToken) {
        return false;
    }

    // Reports the room timeout once and clears it.
    public static boolean consumeRoomTimeout() {
        synchronized (AdContinuityPlayer.class) {
            boolean timedOut = roomTimedOut;
            roomTimedOut = false;
            return timedOut;
        }
    }

    public static int beginAd() {
        return beginAd(false);
    }

    /**
     * Returns 0 without starting anything when there is no player, an ad already holds a token, or
     * the reuse guard is active; only the guard case is counted and recorded as a rejection.
     * Otherwise the new token starts in state 0 and preparation is posted to the main thread.
     */
    public static int beginAd(boolean protectRoom) {
        AdContinuityPlayer player = instance;
        if (player == null) return 0;
        synchronized (player) {
            if (player.token != 0) return 0;
            // Once the spare reader was used, a guarded release blocks further
            // ads in this process.
            if (player.unsafeReaderEpoch >= 0 && player.spareUsed) {
                player.surfaceMode = "blocked";
                player.blockedCount++;
                SurfaceGateStats.reject(player);
                Log.w("AdContinuity", "retry-awaiting-new-normal-surface");
                return 0;
            }
            nextToken = nextToken == Integer.MAX_VALUE ? 1 : nextToken + 1;
            player.protectRoom = protectRoom;
            player.token = nextToken;
            player.state = 0;
            player.acceptFramesAfterMs = 0;
            int id = nextToken;
            player.ui.post(() -> player.prepare(id));
            return id;
        }
    }

    /**
     * Any id that is not the current token reads as 2, so a caller holding an ended or replaced
     * token sees idle or failed.
     */
    public static int adState(int id) {
        AdContinuityPlayer player = instance;
        return player == null || id == 0 || player.token != id ? 2 : player.state;
    }

    public static void endAd(int id) {
        AdContinuityPlayer player = instance;
        if (player == null) return;
        synchronized (player) {
            if (id == 0 || player.token != id) return;
            // Mark the token as ending; if Unity is paused, onResume performs
            // the release instead.
            player.state = 3;
            player.ui.post(() -> {
                if (player.token == id && !player.activityPaused && !player.activityStopped) {
                    player.release();
                }
            });
        }
    }

    /**
     * The surface observer and stats store are set up before instance is published, so static
     * callers never see a half-built player.
     */
    public AdContinuityPlayer(Activity activity, IUnityPlayerLifecycleEvents events) {
        super(activity, events);
        this.activity = activity;
        returnFrame = new AdReturnFrame(activity, ui);
        getSurfaceView().getHolder().addCallback(surfaceObserver);
        SurfaceGateStats.attach(activity);
        instance = this;
    }

    /**
     * Bumping surfaceGeneration stops recovery retries left over from an earlier release, and the
     * baseline lets later steps detect a surface change during capture. capture continues with
     * prepareOffscreen on success and fails the token through the second callback.
     */
    private void prepare(int id) {
        if (token != id || state != 0) return;
        surfaceGeneration++;
        originalSurfaceGeneration = normalSurfaceGeneration;
        returnFrame.capture(getSurfaceView(), getFrameLayout(), () -> prepareOffscreen(id), () -> {
            if (token == id) {
                state = 2;
                release();
            }
        });
    }

    @SuppressLint("WrongConstant") // PixelFormat.RGBA_8888 is accepted by ImageReader.
    private void prepareOffscreen(int id) {
        if (token != id || state != 0 || destroyed) return;
        try {
            if (activityPaused || activityStopped) throw new IllegalStateException("Not foreground");
            int width = getSurfaceView().getWidth();
            int height = getSurfaceView().getHeight();
            if (width <= 0 || height <= 0) throw new IllegalStateException("Surface not sized");
            if (!originalSurfaceValid()) {
                throw new IllegalStateException("Surface changed during capture");
            }
            if (unsafeReaderEpoch >= 0 && spareUsed) {
                throw new IllegalStateException("Ad reader reuse not yet safe");
            }
            // One reader is reused across ads while the view size stays the same; a size change
            // fails the ad instead of replacing the reader.
            if (reader == null) {
                reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                readerWidth = width;
                readerHeight = height;
                if (imageDrain == null) {
                    imageDrain = new HandlerThread("AdSurfaceDrain");
                    imageDrain.start();
                }
                if (retiredReader != null) {
                    // A reader was already retired, so this one is the spare.
                    spareUsed = true;
                    spareUsedCount++;
                    surfaceMode = "spare";
                    Log.i("AdContinuity", "surface-spare-reader-used");
                }
            } else if (width != readerWidth || height != readerHeight) {
                throw new IllegalStateException("Ad surface dimensions changed");
            }
            // A new preparation reached this point, so the guard from an earlier uncommitted prime
            // is lifted.
            unsafeReaderEpoch = -1;
            ImageReader current = reader;
            int delayMs;
            synchronized (this) {
                delayMs = nextDiagnosticFrameDelayMs;
                nextDiagnosticFrameDelayMs = 0;
            }
            acceptFramesAfterMs = SystemClock.elapsedRealtime() + delayMs;
            // Runs on the drain thread. Each image is acquired and closed at once so the two-image
            // queue never fills; markPrepared is posted only while this same reader is still
            // current and the token is still preparing, primed and past the frame threshold.
            current.setOnImageAvailableListener(active -> {
                try (Image ignored = active.acquireLatestImage()) {
                    if (token == id && state == 0 && acceptPreparedFrame && active == current &&
                            active == reader &&
                            SystemClock.elapsedRealtime() >= acceptFramesAfterMs) {
                        // Drain the consumer immediately, but retain no Image.
                        ui.post(() -> {
                            if (reader == current) markPrepared(id);
                        });
                    }
                } catch (RuntimeException ignored) {
                    // A failure on a reader that is no longer current, or for a token that is no
                    // longer preparing or ready, is ignored.
                    if (reader != current || token != id || (state != 0 && state != 1)) return;
                    state = 2;
                    ui.post(() -> {
                        if (token == id) release();
                    });
                }
            }, new Handler(imageDrain.getLooper()));
            // Cleared after the listener is installed so any image arriving before the prime
            // completes is dropped.
            acceptPreparedFrame = false;
            watchdog = () -> {
                if (token == id) {
                    state = 2;
                    release();
                }
            };
            // Preparation must reach ready within 10 seconds or the token fails and releases.
            ui.postDelayed(watchdog, 10_000);
            new Handler(imageDrain.getLooper()).post(() -> {
                // Drain stale frames; prime only once the queue is empty.
                for (int attempt = 0; attempt < 3; attempt++) {
                    try (Image image = current.acquireLatestImage()) {
                        if (image == null) {
                            ui.post(() -> primeOffscreen(id));
                            return;
                        }
                    } catch (RuntimeException ignored) {
                        break;
                    }
                }
                ui.post(() -> {
                    if (token != id) return;
                    state = 2;
                    release();
                });
            });
        } catch (Exception failed) {
            state = 2;
            release();
            Log.w("AdContinuity", "preparation failed");
        }
    }

    /**
     * Pauses, stops or a surface change since capture fail the token before Unity is redirected.
     * setRunWithoutFocus and keepRunning let Unity keep rendering while the ad holds focus.
     */
    private void primeOffscreen(int id) {
        if (token != id || state != 0 || destroyed) return;
        if (activityPaused || activityStopped || !originalSurfaceValid()) {
            state = 2;
            release();
            return;
        }
        try {
            setRunWithoutFocus(true);
            keepRunning = true;
            surfacePrimed = true;
            AdSurfaceRecovery.prime(this, reader.getSurface());
            // prime may outlast the token, so it is rechecked before frames are accepted.
            if (token != id || state != 0) {
                release();
                return;
            }
            acceptPreparedFrame = true;
            Log.i("AdContinuity", "offscreen-primed-view-retained");
        } catch (RuntimeException failed) {
            state = 2;
            release();
        }
    }

    private boolean originalSurfaceValid() {
        Surface surface = getSurfaceView().getHolder().getSurface();
        // Valid only if the game surface exists, is valid, and no surface event happened since
        // prepare took its baseline.
        return surface != null && surface.isValid() && normalSurfaceGeneration == originalSurfaceGeneration;
    }

    /**
     * surfaceOverridden is set before displayChanged so that, if the call throws or returns false,
     * release still detaches the reader surface.
     */
    private void markPrepared(int id) {
        if (token != id || state != 0) return;
        if (!surfaceOverridden) {
            if (!surfacePrimed || activityPaused || activityStopped || !originalSurfaceValid()) {
                state = 2;
                release();
                return;
            }
            try {
                surfaceOverridden = true;
                if (!displayChanged(0, reader.getSurface())) {
                    throw new IllegalStateException("Surface rejected");
                }
                Log.i("AdContinuity", "offscreen-view-committed");
            } catch (RuntimeException failed) {
                state = 2;
                release();
                return;
            }
            if (token != id || state != 0) {
                // The token ended while committing; detach immediately.
                release();
                return;
            }
        }
        // Without room protection the ad is ready at once; otherwise the host service is requested
        // once per preparation and readiness waits for hostServiceResult with this token.
        if (!protectRoom) {
            finishPreparation(id);
            return;
        }
        if (requestedService) return;
        requestedService = true;
        try {
            HostAdRoomService.request(activity, id);
        } catch (RuntimeException ignored) {
            // Report the failure through the same result path as the service.
            hostServiceResult(id, false);
        }
    }

    /**
     * True only while this token is still preparing and a service request is outstanding.
     */
    static boolean awaitingHostService(int id) {
        AdContinuityPlayer player = instance;
        return player != null && player.token == id && player.state == 0 &&
                player.requestedService;
    }

    /**
     * Ignores late or duplicate results; a negative result releases the token, and release sets
     * state 2.
     */
    static void hostServiceResult(int id, boolean ready) {
        if (!awaitingHostService(id)) return;
        AdContinuityPlayer player = instance;
        if (!ready) {
            Log.w("AdContinuity", "host-room-service-unavailable");
            player.release();
            return;
        }
        player.finishPreparation(id);
    }

    /**
     * Swaps the 10-second preparation watchdog for a 300-second limit on how long the ready ad may
     * run.
     */
    private synchronized void finishPreparation(int id) {
        if (token != id || state != 0) return;
        if (watchdog != null) ui.removeCallbacks(watchdog);
        state = 1;
        watchdog = () -> {
            if (token == id) {
                // Publish the room timeout before release() clears the token.
                if (protectRoom) {
                    synchronized (AdContinuityPlayer.class) {
                        roomTimedOut = true;
                    }
                }
                state = 2;
                release();
            }
        };
        ui.postDelayed(watchdog, 300_000);
        Log.i("AdContinuity", "prepared-first-frame");
    }

    /**
     * Steps run in order: guard an uncommitted prime, stop the host service while token is still
     * set, cancel the watchdog, replay held-back pause or stop, restore the game surface, and
     * clear the token last under the lock so beginAd cannot issue a new token midway.
     */
    private void release() {
        acceptPreparedFrame = false;
        if (surfacePrimed && !surfaceOverridden) {
            // Primed but never committed: guard against reuse until a later
            // preparation and retire the reader.
            unsafeReaderEpoch = normalSurfaceEpoch;
            // The first uncommitted prime moves the reader aside so the next preparation builds a
            // spare; a second one after the spare was used marks the surface blocked and opens a
            // stats episode.
            if (retiredReader == null) {
                retiredReader = reader;
                reader = null;
            } else if (spareUsed) {
                surfaceMode = "blocked";
                SurfaceGateStats.enter(this);
            }
            Log.w("AdContinuity", "uncommitted-prime-retry-guarded");
        }
        stopHostService();
        if (watchdog != null) ui.removeCallbacks(watchdog);
        watchdog = null;
        boolean wasKeptRunning = keepRunning;
        keepRunning = false;
        // Pause or stop calls that arrived while Unity was kept running are delivered now.
        if (wasKeptRunning && activityPaused) super.onPause();
        if (wasKeptRunning && activityStopped) super.onStop();
        // Nothing was committed, so no game frame needs to be awaited and the captured frame is
        // dropped.
        if (!surfaceOverridden) returnFrame.clear();
        restoreSurface();
        synchronized (this) {
            token = 0;
            state = 2;
        }
        Log.i("AdContinuity", "released");
    }

    private void stopHostService() {
        // HostAdRoomService.stop receives the current token, so this must run before release
        // clears it.
        if (!requestedService) return;
        requestedService = false;
        HostAdRoomService.stop(activity, token);
    }

    // Detaches the offscreen surface and starts rebinding the original one.
    private void restoreSurface() {
        if (!surfaceOverridden && !surfacePrimed) return;
        Log.i("AdContinuity", "surface-detach-begin");
        // Only a committed surface is detached; a primed-only surface just has its flags cleared.
        if (surfaceOverridden) displayChanged(0, null);
        surfaceOverridden = false;
        surfacePrimed = false;
        restoreInputFocus = true;
        recoverSurface(++surfaceGeneration, 0);
    }

    /**
     * Retries every 50 ms for attempts 0 to 40, 41 tries over about 2 seconds, then drops the
     * return frame. A pause, stop, destroy, newer generation or a new commit ends the loop early.
     */
    private void recoverSurface(int generation, int attempt) {
        if (destroyed || generation != surfaceGeneration || surfaceOverridden) return;
        if (activityPaused || activityStopped) {
            returnFrame.clear();
            return;
        }
        if (AdSurfaceRecovery.rebind(this, activity.hasWindowFocus())) {
            returnFrame.waitForGameFrame(getSurfaceView());
            Log.i("AdContinuity", "surface-rebound");
            return;
        }
        if (attempt < 40) {
            ui.postDelayed(() -> recoverSurface(generation, attempt + 1), 50);
            return;
        }
        returnFrame.clear();
        Log.w("AdContinuity", "surface-not-ready");
    }

    /**
     * While keepRunning is true these overrides record the state but do not forward it to Unity.
     */
    @Override public void onPause() { activityPaused = true; if (!keepRunning) super.onPause(); }
    @Override public void onStop() { activityStopped = true; if (!keepRunning) super.onStop(); }
    @Override public void onResume() {
        activityPaused = false;
        // Finish a close that was deferred while paused.
        if (!activityStopped && state == 3) {
            release();
        }
        if (!keepRunning) super.onResume();
    }
    @Override public void onStart() { activityStopped = false; if (!keepRunning) super.onStart(); }

    /**
     * Focus is moved back to the game view once per restore, and only after the reader surface is
     * detached.
     */
    @Override public void windowFocusChanged(boolean hasFocus) {
        super.windowFocusChanged(hasFocus);
        if (!hasFocus || !restoreInputFocus || surfaceOverridden || destroyed) return;
        // Return input focus to the game surface after the ad surface is released.
        restoreInputFocus = false;
        getSurfaceView().requestFocus();
    }

    /**
     * Marking destroyed and bumping surfaceGeneration stop pending recovery before release runs;
     * the readers and drain thread are closed in finally so they are freed even if super.destroy
     * throws.
     */
    @Override public void destroy() {
        destroyed = true;
        getSurfaceView().getHolder().removeCallback(surfaceObserver);
        returnFrame.clear();
        surfaceGeneration++;
        if (instance == this) instance = null;
        release();
        SurfaceGateStats.release(this);
        try {
            super.destroy();
        } finally {
            if (reader != null) {
                reader.close();
                reader = null;
            }
            if (retiredReader != null) {
                retiredReader.close();
                retiredReader = null;
            }
            if (imageDrain != null) {
                imageDrain.quitSafely();
                imageDrain = null;
            }
        }
    }
}
