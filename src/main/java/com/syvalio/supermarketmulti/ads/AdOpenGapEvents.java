/*
 * Records bounded telemetry about ad-page overflow and deferred child recycling, plus receipt-scan
 * and late-abandon counts, and keeps it in one SharedPreferences string so it survives process
 * restarts. observe, rejected and end drive per-instance episodes whose phases become Event rows
 * through record and add, which merges rows of the same kind to stay near MAX_EVENTS. read moves
 * pending rows into an in-flight batch with a fresh id and returns it as JSON, and ack drops that
 * batch once its id is confirmed. All entry points synchronize on the class, and nothing is
 * written until attach has supplied the preferences.
 */
package com.syvalio.supermarketmulti.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.UUID;

/** Small durable telemetry store for measured ad/open advertisement-page gaps. */
final class AdOpenGapEvents {
  private static final String STORE = "ad_open_gap_events_v1";
  private static final String KEY = "pending";
  private static final String OVERFLOW = "ad-page-overflow-gated";
  private static final String DEFERRED = "child-recycle-deferred";
  /**
   * Caps the pending list, the in-flight rows accepted on load, and lateOutcomes.
   */
  private static final int MAX_EVENTS = 32;
  /**
   * Most children tracked at once; observations for further new instances are dropped with a
   * warning.
   */
  private static final int MAX_CHILDREN = 8;
  /**
   * Ended instance ids are remembered so later observe calls for them are ignored; the oldest is
   * evicted first.
   */
  private static final int MAX_DEAD_INSTANCES = 16;
  /**
   * An open episode emits an "ongoing" row once this much time has passed since its last recorded
   * point.
   */
  private static final long SEGMENT_MS = 30_000L;
  private static final ArrayList<Event> pending = new ArrayList<>();
  /**
   * Rows handed out by read and held until ack confirms them; a repeated read returns these same
   * rows.
   */
  private static final ArrayList<Event> inFlight = new ArrayList<>();
  private static final LinkedHashMap<String, Child> children = new LinkedHashMap<>();
  private static final LinkedHashSet<String> deadInstances = new LinkedHashSet<>();
  /**
   * instanceId:retirementToken keys already counted as late abandons, so a repeated report adds
   * nothing.
   */
  private static final LinkedHashSet<String> lateOutcomes = new LinkedHashSet<>();
  private static SharedPreferences preferences;
  private static boolean loaded;
  /**
   * Text last written or loaded; persist skips the write when the new text is identical.
   */
  private static String lastPersisted;
  /**
   * Last episode id issued; it is persisted so ids keep rising across restarts.
   */
  private static long sequence;
  private static String batchId = "";
  private static long createdUtcMs;
  /**
   * Bumped by every add, so observe can persist only when something changed.
   */
  private static long mutations;

  private AdOpenGapEvents() {}

  static synchronized void attach(Context context) {
    if (loaded || context == null) return;
    try {
      SharedPreferences candidate = context.getApplicationContext()
          .getSharedPreferences(STORE, Context.MODE_PRIVATE);
      String value = candidate.getString(KEY, "");
      preferences = candidate;
      // Set before parsing, so a malformed store is not read again; rows accepted before a bad row
      // stay in memory, and the catch below only logs.
      loaded = true;
      lastPersisted = value;
      if (value.isEmpty()) return;
      // Format: a header "1|sequence|batchId|createdUtcMs", then L rows for late keys, P and F
      // rows of 11 event fields, and A markers for episodes that were open when last written.
      String[] rows = value.split("\\n");
      String[] header = rows[0].split("\\|", -1);
      if (header.length != 4 || !header[0].equals("1")) throw new IllegalArgumentException();
      // Taking the max keeps ids issued before attach from being reused.
      sequence = Math.max(sequence, number(header[1]));
      batchId = header[2];
      createdUtcMs = number(header[3]);
      if (!batchId.isEmpty() && !batchId.matches("[a-fA-F0-9-]{36}")) {
        throw new IllegalArgumentException();
      }
      for (int index = 1; index < rows.length; ++index) {
        String[] cells = rows[index].split("\\|");
        if (cells[0].equals("L")) {
          if (cells.length != 2 || !cells[1].matches("[a-zA-Z0-9_-]{1,128}:[0-9]+")
              || lateOutcomes.size() >= MAX_EVENTS) {
            throw new IllegalArgumentException();
          }
          lateOutcomes.add(cells[1]);
          continue;
        }
        if (cells[0].equals("A")) {
          if (cells.length != 5 || !eventName(cells[1]) || !downloadName(cells[4])) {
            throw new IllegalArgumentException();
          }
          // An episode still open when the store was written is reported as released with reason
          // process_restart_observed, carrying its accumulated total; its duration is marked
          // unknown.
          Event marker = new Event(cells[1], number(cells[2]), "released", 0L, 0L, 0L, number(cells[3]),
              "process_restart_observed", cells[4], false, false);
          add(marker);
          continue;
        }
        // Twelve cells: the row tag plus the 11 fields written by Event.stored.
        if (cells.length != 12 || !eventName(cells[1]) || !phaseName(cells[3])
            || !safeWord(cells[8]) || !downloadName(cells[9])) throw new IllegalArgumentException();
        Event event = new Event(cells[1], number(cells[2]), cells[3], number(cells[4]),
            number(cells[5]), number(cells[6]), number(cells[7]), cells[8], cells[9],
            Boolean.parseBoolean(cells[10]), Boolean.parseBoolean(cells[11]));
        if (cells[0].equals("P")) {
          add(event);
        } else if (cells[0].equals("F")) {
          if (inFlight.size() >= MAX_EVENTS) throw new IllegalArgumentException();
          inFlight.add(event);
        } else {
          throw new IllegalArgumentException();
        }
      }
      // Rewrites the store in normalized form; restored A markers are now pending rows and are not
      // written as markers again.
      persist();
    } catch (RuntimeException exception) {
      Log.w("AdProcess", "ad-gap-storage-unavailable");
    }
  }

  /**
   * Handles one diagnostics Bundle: counts a late abandon once per retirement token, opens
   * overflow or deferred episodes the first time their flags appear, splits the deferred episode
   * on a download-state change, charges new rejected requests and emits periodic ongoing rows.
   */
  static synchronized void observe(String instanceId, Bundle diagnostics) {
    if (instanceId == null || instanceId.isEmpty() || instanceId.length() > 128 || diagnostics == null) return;
    // Instances already passed to end cannot reopen episodes.
    if (deadInstances.contains(instanceId)) return;
    long before = mutations;
    // Missing Bundle keys read as 0 or false, so an absent retirementToken gives the key "id:0".
    String lateKey = instanceId + ":" + diagnostics.getInt("retirementToken");
    if (diagnostics.getBoolean("lateAbandoned") && lateOutcomes.add(lateKey)) {
      if (lateOutcomes.size() > MAX_EVENTS) lateOutcomes.remove(lateOutcomes.iterator().next());
      // A negative delay clamps to 0; the value fills both duration and total.
      long lateAt = Math.max(0L, diagnostics.getLong("lateDelayMs"));
      add(new Event("ad-late-abandon", 0L, "finished", 1L, 0L,
          lateAt, lateAt, "late_abandon", "not_applicable", false, true));
      if (AndroidAdProcessProtocol.NO_PROGRESS.equals(diagnostics.getString("recycleReason"))) {
        add(new Event("ad-no-progress-recycle", 0L, "finished", 1L, 0L,
            lateAt, lateAt, "no_progress", "not_applicable", false, true));
      }
      persist();
    }
    boolean overflow = diagnostics.getBoolean("pageOverflow");
    boolean deferred = diagnostics.getBoolean("recycleDeferred");
    Child child = children.get(instanceId);
    if (child == null) {
      // A child is created only when a flag is set, so each tracked child has at least one open
      // episode.
      if (!overflow && !deferred) return;
      if (children.size() >= MAX_CHILDREN) {
        Log.w("AdProcess", "ad-gap-active-child-capacity");
        return;
      }
      child = new Child(instanceId);
      children.put(instanceId, child);
    }
    long now = SystemClock.elapsedRealtime();
    // 1 maps to busy, 0 to idle, anything else, including the missing-key default -1, to unknown.
    String download = downloadState(diagnostics.getInt("downloads", -1));
    if (overflow && child.overflow == null) {
      // Later observations keep the first start; enter clamps the reported start into the range 0
      // to now.
      child.overflow = enter(OVERFLOW, diagnostics.getLong("pageOverflowAt", now), now, "not_applicable");
    }
    if (deferred && child.deferred == null) {
      child.deferred = enter(DEFERRED, diagnostics.getLong("deferredAt", now), now, download);
    }
    // Time so far is closed out under the old state before switching, so each duration stays with
    // the state it ran in.
    if (child.deferred != null && !child.deferred.downloadState.equals(download)) {
      record(child.deferred, "ongoing", 0L, 0L, "none", true, now);
      child.deferred.downloadState = download;
    }
    // The Bundle count is cumulative and only its increase is recorded. Example: stored 3,
    // reported 5 gives delta 2 and stored 5; a later report of 1 gives delta 0 and stored stays 5.
    int rejectedTotal = Math.max(0, diagnostics.getInt("recoveryRejectedRequests", 0));
    int rejectedDelta = Math.max(0, rejectedTotal - child.rejected);
    child.rejected = Math.max(child.rejected, rejectedTotal);
    if (rejectedDelta != 0) {
      if (child.overflow != null) record(child.overflow, "rejected", 0L, rejectedDelta, "none", true, now);
      if (child.deferred != null) record(child.deferred, "rejected", 0L, rejectedDelta, "none", true, now);
    }
    segment(child.overflow, now);
    segment(child.deferred, now);
    // The late-abandon persist may already have run; this covers the episode changes after it.
    if (mutations != before) persist();
  }

  /**
   * Counts one rejected request against each open episode of a tracked child; unknown ids are
   * ignored.
   */
  static synchronized void rejected(String instanceId) {
    Child child = children.get(instanceId);
    if (child == null) return;
    long now = SystemClock.elapsedRealtime();
    if (child.overflow != null) record(child.overflow, "rejected", 0L, 1L, "none", true, now);
    if (child.deferred != null) record(child.deferred, "rejected", 0L, 1L, "none", true, now);
    persist();
  }

  /**
   * Each positive count becomes its own finished row, which add merges into an earlier pending row
   * of the same name.
   */
  static synchronized void receiptScan(long expired, long corrupt, long ioErrors) {
    long[] values = {expired, corrupt, ioErrors};
    String[] names = {"ad-receipt-expired", "ad-receipt-corrupt", "ad-receipt-io-error"};
    boolean changed = false;
    for (int index = 0; index < values.length; ++index) {
      if (values[index] <= 0) continue;
      add(new Event(names[index], 0L, "finished", values[index], 0L, 0L, 0L,
          "none", "not_applicable", false, true));
      changed = true;
    }
    if (changed) persist();
  }

  /**
   * Marks the id dead even when no child was tracked, then emits a released row for each open
   * episode of the removed child.
   */
  static synchronized void end(String instanceId, String reason) {
    if (instanceId == null || instanceId.isEmpty() || instanceId.length() > 128) return;
    if (deadInstances.add(instanceId) && deadInstances.size() > MAX_DEAD_INSTANCES) {
      deadInstances.remove(deadInstances.iterator().next());
    }
    Child child = children.remove(instanceId);
    if (child == null) return;
    // Reasons outside the three known values are reported as "unknown".
    String normalized = reason != null && (reason.equals("child_recycled")
        || reason.equals("unknown_deadline_recycle") || reason.equals("child_died"))
        ? reason : "unknown";
    long now = SystemClock.elapsedRealtime();
    if (child.overflow != null) record(child.overflow, "released", 0L, 0L, normalized, true, now);
    if (child.deferred != null) record(child.deferred, "released", 0L, 0L, normalized, true, now);
    persist();
  }

  /**
   * The accounting point starts at the reported start, so the entered row's duration is time spent
   * before it was observed. Example: startedAt 4000 with now 9000 gives 5000; startedAt 12000 lies
   * in the future, becomes 9000 and gives 0.
   */
  private static Episode enter(String event, long startedAt, long now, String downloads) {
    long start = startedAt >= 0L && startedAt <= now ? startedAt : now;
    Episode episode = new Episode(event, ++sequence, start, downloads);
    record(episode, "entered", 1L, 0L, "none", true, now);
    return episode;
  }

  private static void segment(Episode episode, long now) {
    if (episode == null || now - episode.accounted < SEGMENT_MS) return;
    record(episode, "ongoing", 0L, 0L, "none", true, now);
  }

  /**
   * Charges the time since the episode's last accounting point to this row and moves that point to
   * now. Example: accounted 10000, total 20000, now 42000 yields duration 32000 and total 52000; a
   * negative gap counts as 0.
   */
  private static void record(Episode episode, String phase, long count, long rejectedRequests,
      String reason, boolean durationKnown, long now) {
    long duration = Math.max(0L, now - episode.accounted);
    episode.accounted = now;
    episode.total += duration;
    add(new Event(episode.event, episode.id, phase, count, rejectedRequests, duration,
        episode.total, reason, episode.downloadState, false, durationKnown));
  }

  /**
   * Merges into a pending row with the same episode and kind when one exists. Above MAX_EVENTS it
   * merges the first pair of the same kind, or else the first pair sharing event and phase into a
   * row whose reason and download state are "mixed".
   */
  private static void add(Event candidate) {
    ++mutations;
    for (Event event : pending) {
      // sameKind ignores the episode, so this check keeps separate episodes apart while under the
      // cap.
      if (event.episode != candidate.episode || !event.sameKind(candidate)) continue;
      event.merge(candidate);
      return;
    }
    pending.add(candidate);
    if (pending.size() <= MAX_EVENTS) return;
    for (int left = 0; left < pending.size(); ++left) {
      for (int right = left + 1; right < pending.size(); ++right) {
        if (!pending.get(left).sameKind(pending.get(right))) continue;
        // merge zeroes the episode and sets coalesced when the two episodes differ.
        pending.get(left).merge(pending.remove(right));
        return;
      }
    }
    for (int left = 0; left < pending.size(); ++left) {
      for (int right = left + 1; right < pending.size(); ++right) {
        if (!pending.get(left).event.equals(pending.get(right).event)
            || !pending.get(left).phase.equals(pending.get(right).phase)) continue;
        Event previous = pending.get(left);
        Event current = pending.get(right);
        pending.set(left, new Event(previous.event, 0L, previous.phase,
            previous.count + current.count, previous.rejected + current.rejected,
            previous.duration + current.duration, Math.max(previous.total, current.total),
            "mixed", "mixed", true, previous.known && current.known));
        pending.remove(right);
        return;
      }
    }
  }

  /**
   * Without preferences this returns the empty shape. An unacknowledged batch is returned again;
   * otherwise open episodes are segmented and pending rows move to inFlight under a new UUID and
   * wall-clock time. If the write fails the empty shape is returned while rows stay in inFlight,
   * so the next read retries them.
   */
  static synchronized String read() {
    if (preferences == null) return empty();
    if (!inFlight.isEmpty()) return persist() ? batchJson() : empty();
    long now = SystemClock.elapsedRealtime();
    for (Child child : children.values()) {
      segment(child.overflow, now);
      segment(child.deferred, now);
    }
    // No batch id is issued when nothing is pending.
    if (pending.isEmpty()) return empty();
    inFlight.addAll(pending);
    pending.clear();
    batchId = UUID.randomUUID().toString();
    createdUtcMs = System.currentTimeMillis();
    return persist() ? batchJson() : empty();
  }

  /**
   * Accepts only the outstanding batch id. The batch is cleared before persisting and restored
   * with its id if the write fails, so the same ack can be retried.
   */
  static synchronized boolean ack(String requestedBatchId) {
    if (requestedBatchId == null || requestedBatchId.isEmpty()
        || !requestedBatchId.equals(batchId) || inFlight.isEmpty()) return false;
    ArrayList<Event> previous = new ArrayList<>(inFlight);
    inFlight.clear();
    batchId = "";
    if (persist()) return true;
    inFlight.addAll(previous);
    batchId = requestedBatchId;
    return false;
  }

  /**
   * Same shape as batchJson, with no id and no events.
   */
  private static String empty() {
    return "{\"batchId\":\"\",\"createdUtcMs\":0,\"events\":[]}";
  }

  private static String batchJson() {
    StringBuilder json = new StringBuilder("{\"batchId\":").append(quote(batchId))
        .append(",\"createdUtcMs\":").append(createdUtcMs).append(",\"events\":[");
    for (int index = 0; index < inFlight.size(); ++index) {
      if (index != 0) json.append(',');
      json.append(inFlight.get(index).json());
    }
    return json.append("]}").toString();
  }

  /**
   * Serializes the whole state in the format attach reads and commits it synchronously. Text equal
   * to the last write counts as success without touching storage; a failed or throwing commit
   * logs, returns false and leaves lastPersisted unchanged.
   */
  private static boolean persist() {
    if (preferences == null) return false;
    StringBuilder builder = new StringBuilder("1|").append(sequence).append('|')
        .append(batchId).append('|').append(createdUtcMs);
    for (String outcome : lateOutcomes) {
      builder.append("\nL|").append(outcome);
    }
    for (Event event : pending) {
      builder.append("\nP|").append(event.stored());
    }
    for (Event event : inFlight) {
      builder.append("\nF|").append(event.stored());
    }
    // Open episodes are written as A markers so a restart can report them as released.
    for (Child child : children.values()) {
      if (child.overflow != null) marker(builder, child.overflow);
      if (child.deferred != null) marker(builder, child.deferred);
    }
    String value = builder.toString();
    if (value.equals(lastPersisted)) return true;
    try {
      if (preferences.edit().putString(KEY, value).commit()) {
        lastPersisted = value;
        return true;
      }
    } catch (RuntimeException exception) {
      // Treated like a failed commit below.
    }
    Log.w("AdProcess", "ad-gap-storage-unavailable");
    return false;
  }

  /**
   * Tag, event, id, total and download state make the five cells attach expects.
   */
  private static void marker(StringBuilder builder, Episode episode) {
    builder.append("\nA|").append(episode.event).append('|').append(episode.id)
        .append('|').append(episode.total).append('|').append(episode.downloadState);
  }

  private static boolean eventName(String event) {
    return event.equals(OVERFLOW) || event.equals(DEFERRED)
        || event.equals("ad-receipt-expired") || event.equals("ad-receipt-corrupt")
        || event.equals("ad-receipt-io-error")
        || event.equals("ad-late-abandon") || event.equals("ad-no-progress-recycle");
  }

  private static boolean phaseName(String phase) {
    return phase.equals("entered") || phase.equals("rejected") || phase.equals("ongoing")
        || phase.equals("released") || phase.equals("finished");
  }

  /**
   * A stored reason must be 1 to 40 lowercase letters or underscores.
   */
  private static boolean safeWord(String value) {
    return value.matches("[a-z_]{1,40}");
  }

  /**
   * Long.parseLong throws NumberFormatException on non-numeric text; both failures reach the catch
   * in attach.
   */
  private static long number(String value) {
    long parsed = Long.parseLong(value);
    if (parsed < 0L) throw new IllegalArgumentException();
    return parsed;
  }

  private static String downloadState(int value) {
    return value == 1 ? "busy" : value == 0 ? "idle" : "unknown";
  }

  private static boolean downloadName(String value) {
    return value.equals("busy") || value.equals("idle") || value.equals("unknown")
        || value.equals("not_applicable") || value.equals("mixed");
  }

  static String quote(String value) {
    if (value == null) return "\"\"";
    StringBuilder quoted = new StringBuilder("\"");
    for (int index = 0; index < value.length(); ++index) {
      char character = value.charAt(index);
      if (character == '"' || character == '\\') {
        quoted.append('\\').append(character);
      } else if (character < 0x20 || Character.isSurrogate(character)) {
        String hex = Integer.toHexString(character);
        quoted.append("\\u");
        for (int missing = hex.length(); missing < 4; ++missing) quoted.append('0');
        quoted.append(hex);
      } else {
        quoted.append(character);
      }
    }
    return quoted.append('"').toString();
  }

  /**
   * One continuous overflow or deferred spell; accounted is the elapsedRealtime of its last
   * recorded row, and total holds the milliseconds charged so far.
   */
  private static final class Episode {
    final long id;
    final String event;
    String downloadState;
    long accounted;
    long total;

    Episode(String event, long id, long accounted, String downloadState) {
      this.event = event;
      this.id = id;
      this.accounted = accounted;
      this.downloadState = downloadState;
    }
  }

  /**
   * Holds the open episodes of one instance; rejected is the highest cumulative rejected count
   * seen.
   */
  private static final class Child {
    final String instance;
    Episode overflow;
    Episode deferred;
    int rejected;

    Child(String instance) {
      this.instance = instance;
    }
  }

  /**
   * One telemetry row. Episode 0 marks rows with no episode or rows merged across episodes;
   * coalesced marks merged rows; known is false when any merged part lacked a measured duration.
   */
  private static final class Event {
    final String event;
    final String phase;
    final String reason;
    final String downloads;
    long episode;
    long count;
    long rejected;
    long duration;
    long total;
    boolean coalesced;
    boolean known;

    Event(String event, long episode, String phase, long count, long rejected,
        long duration, long total, String reason, String downloads,
        boolean coalesced, boolean known) {
      this.event = event;
      this.episode = episode;
      this.phase = phase;
      this.count = count;
      this.rejected = rejected;
      this.duration = duration;
      this.total = total;
      this.reason = reason;
      this.downloads = downloads;
      this.coalesced = coalesced;
      this.known = known;
    }

    /**
     * The episode is left out so the cap handling in add can merge across episodes.
     */
    boolean sameKind(Event other) {
      return event.equals(other.event) && phase.equals(other.phase)
          && reason.equals(other.reason) && downloads.equals(other.downloads);
    }

    void merge(Event other) {
      if (episode != other.episode) {
        episode = 0L;
        coalesced = true;
      }
      count += other.count;
      rejected += other.rejected;
      duration += other.duration;
      // Counts and durations add up, but total is a running figure, so the larger one is kept.
      total = Math.max(total, other.total);
      coalesced |= other.coalesced;
      known &= other.known;
    }

    String json() {
      return "{\"event\":" + quote(event) + ",\"episode\":" + episode + ",\"phase\":"
          + quote(phase) + ",\"count\":" + count + ",\"rejectedRequests\":" + rejected
          + ",\"durationMs\":" + duration + ",\"totalDurationMs\":" + total
          + ",\"releaseReason\":" + quote(reason) + ",\"downloadState\":" + quote(downloads)
          + ",\"coalesced\":" + coalesced + ",\"durationKnown\":" + known + "}";
    }

    /**
     * Eleven pipe-separated fields in the order attach parses them; booleans appear as true or
     * false for Boolean.parseBoolean.
     */
    String stored() {
      return event + "|" + episode + "|" + phase + "|" + count + "|" + rejected
          + "|" + duration + "|" + total + "|" + reason + "|" + downloads
          + "|" + coalesced + "|" + known;
    }
  }
}
