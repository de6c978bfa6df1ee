/*
 * Stores a choice between GLES3 and VULKAN and decides which API the next launch forces through
 * command-line flags, falling back when a switch never finishes starting. select writes a
 * SCHEDULED record. The next constructor run promotes it to STARTED before the game starts.
 * confirm, called once a renderer is running, writes the settled preference back with phase NONE.
 * A record still STARTED at construction means the last attempt never confirmed, so the fallback
 * is used and recoveryReason is set to 1. All record changes go through commit, and a load or save
 * failure latches error, which blocks later select and confirm calls.
 */
package com.unity3d.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Persisted render-API preference. Switching to a new API schedules a launch
 * attempt that must be confirmed; an unconfirmed attempt falls back on the next start.
 */
public final class EfzGraphicsApiPreference {
    public static final int GLES3 = 0;
    public static final int VULKAN = 1;

    public static final int OK = 0;
    public static final int UNSUPPORTED = 1;
    public static final int CAPABILITY_UNKNOWN = 2;
    public static final int STORAGE_INVALID = 3;
    public static final int SAVE_FAILED = 4;
    public static final int STARTUP_PENDING = 5;
    public static final int INVALID_REQUEST = 6;

    /**
     * load returns null when nothing is stored, which decode turns into an empty state. save
     * reports failure by returning false or throwing.
     */
    public interface Store {
        @Nullable String load();
        boolean save(@NonNull String record);
    }

    /**
     * availability maps any result other than OK or UNSUPPORTED, and any exception, to
     * CAPABILITY_UNKNOWN.
     */
    public interface Capability {
        int check(int api);
    }

    /**
     * If decoding fails, state stays null and launchTarget stays -1, so preference() returns -1
     * and commandLine returns its argument unchanged.
     */
    public EfzGraphicsApiPreference(@NonNull Store store, @NonNull Capability capability) {
        this.store = store;
        this.capability = capability;
        try {
            state = State.decode(store.load());
        } catch (RuntimeException exception) {
            error = STORAGE_INVALID;
            return;
        }

        launchTarget = state.preference;
        // Example: stored 1|1|4|2|4|1|0 (VULKAN attempt 4 started) is rewritten as
        // 1|0|4|0|0|-1|-1, and this launch forces GLES3.
        if (state.phase == STARTED) {
            launchTarget = state.fallback;
            recoveryReason = 1;
            commit(new State(state.fallback, state.sequence, NONE, 0L, -1, -1));
        } else if (state.phase == SCHEDULED) {
            if (!allowLaunch()) return;
            if (commit(new State(state.preference, state.sequence, STARTED,
                    state.attempt, state.target, state.fallback))) {
                launchAttempt = state.attempt;
                return;
            }
            launchTarget = state.fallback;
        }
        // Rechecks the final target, so a GLES3 target the device does not report as OK is dropped
        // to -1.
        allowLaunch();
    }

    /**
     * reqGlEsVersion holds the major version in the high 16 bits and the minor in the low bits.
     * 0x30002 gives OK, 0x30000 gives UNSUPPORTED, and 0 or negative gives CAPABILITY_UNKNOWN.
     */
    public static int glesCapability(int reqGlEsVersion) {
        if (reqGlEsVersion <= 0) return CAPABILITY_UNKNOWN;
        return reqGlEsVersion >= GLES_3_1_CONFIGURATION ? OK : UNSUPPORTED;
    }

    private int availability(int api) {
        try {
            int result = capability.check(api);
            return result == OK || result == UNSUPPORTED ? result : CAPABILITY_UNKNOWN;
        } catch (RuntimeException exception) {
            return CAPABILITY_UNKNOWN;
        }
    }

    /**
     * Only GLES3 is checked; VULKAN or -1 passes. A failed check keeps its reason in
     * capabilityError and clears launchTarget, so commandLine forces nothing.
     */
    private boolean allowLaunch() {
        if (launchTarget != GLES3) return true;
        int availability = availability(GLES3);
        if (availability == OK) return true;
        capabilityError = availability;
        launchTarget = -1;
        return false;
    }

    /**
     * state changes only after the Store accepts the record. A failure latches SAVE_FAILED, which
     * every later select and confirm returns.
     */
    private boolean commit(State next) {
        try {
            if (store.save(next.encode())) {
                state = next;
                return true;
            }
        } catch (RuntimeException exception) {
            // A throwing store counts as a failed save.
        }
        error = SAVE_FAILED;
        return false;
    }

    /**
     * Refuses while a started attempt is unconfirmed. Choosing the current preference, or the
     * fallback when none is stored, writes nothing. When target equals fallback, it is saved
     * directly with phase NONE and no capability check. Otherwise a SCHEDULED record is written
     * for the next launch. Example: seq 4 with preference GLES3, select(VULKAN, GLES3) saves
     * 1|1|5|1|5|1|0.
     */
    public synchronized int select(int target, int fallback) {
        if (error != OK) return error;
        if (!isApi(target) || !isApi(fallback)) return INVALID_REQUEST;
        if (launchAttempt != 0L && confirmedAttempt != launchAttempt) return STARTUP_PENDING;

        int availability = target == fallback ? OK : availability(target);
        if (availability != OK) return availability;
        if (target == (state.preference == -1 ? fallback : state.preference)) {
            capabilityError = OK;
            return OK;
        }
        // Stops the increment below from wrapping to a negative sequence, which decode would
        // reject.
        if (state.sequence == Long.MAX_VALUE) return INVALID_REQUEST;
        long sequence = state.sequence + 1L;
        State next = target == fallback
                ? new State(target, sequence, NONE, 0L, -1, -1)
                : new State(target, sequence, SCHEDULED, sequence, target, fallback);
        if (!commit(next)) return error;
        capabilityError = OK;
        return OK;
    }

    /**
     * attempt must be the id that startupAttempt returned for this process. Repeating a confirmed
     * attempt returns OK without writing. If rendererApi differs from the scheduled target, the
     * running API is saved as the preference and recoveryReason becomes 2.
     */
    public synchronized int confirm(long attempt, int rendererApi) {
        if (error != OK) return error;
        if (!isApi(rendererApi) || attempt <= 0L || attempt != launchAttempt) {
            return INVALID_REQUEST;
        }
        if (confirmedAttempt == attempt) return OK;
        if (state.phase != STARTED || state.attempt != attempt) return INVALID_REQUEST;
        boolean fallbackUsed = rendererApi != state.target;
        State next = new State(rendererApi, state.sequence, NONE, 0L, -1, -1);
        if (!commit(next)) return error;
        confirmedAttempt = attempt;
        launchTarget = rendererApi;
        if (fallbackUsed) recoveryReason = 2;
        return OK;
    }

    public synchronized int preference() {
        return state == null ? -1 : state.preference;
    }

    public synchronized int error() { return error != OK ? error : capabilityError; }
    public synchronized int recoveryReason() { return recoveryReason; }
    /**
     * Returns the attempt that still needs confirm, or 0 when there is none or it was confirmed.
     */
    public synchronized long startupAttempt() {
        return confirmedAttempt == launchAttempt ? 0L : launchAttempt;
    }

    /**
     * Removes existing -force-vulkan or -force-gles* tokens, case-insensitively and only as whole
     * words, then appends the flag for launchTarget. Example: "-batch -force-gles30" with VULKAN
     * becomes "-batch -force-vulkan", and null with GLES3 becomes "-force-gles31".
     */
    public synchronized String commandLine(@Nullable String original) {
        if (!isApi(launchTarget)) return original;
        String base = original == null ? "" : original.replaceAll(
                "(?i)(?<!\\S)-force-(?:vulkan|gles(?:20|30|31aep|31|32)?)(?!\\S)", "").trim();
        String force = launchTarget == VULKAN ? "-force-vulkan" : "-force-gles31";
        return base.isEmpty() ? force : base + " " + force;
    }

    public static boolean isApi(int api) { return api == GLES3 || api == VULKAN; }

    private static final int NONE = 0;
    private static final int SCHEDULED = 1;
    private static final int STARTED = 2;
    private static final int GLES_3_1_CONFIGURATION = 0x30001;

    private final Store store;
    private final Capability capability;
    /**
     * error latches storage failures for the object's lifetime. capabilityError is cleared by a
     * successful select, and error() reports error first.
     */
    private State state; private int error; private int capabilityError;
    private int launchTarget = -1; private int recoveryReason;
    /**
     * launchAttempt is set only in the constructor; confirmedAttempt equals it once confirm
     * succeeds.
     */
    private long launchAttempt, confirmedAttempt;

    /**
     * Phase NONE always carries attempt 0 and target and fallback -1; other phases carry attempt
     * equal to sequence and preference equal to target.
     */
    private static final class State {
        final int preference; final long sequence; final int phase;
        final long attempt; final int target, fallback;

        State(int preference, long sequence, int phase,
              long attempt, int target, int fallback) {
            this.preference = preference; this.sequence = sequence; this.phase = phase;
            this.attempt = attempt; this.target = target; this.fallback = fallback;
        }

        /** Record format: version|preference|sequence|phase|attempt|target|fallback. */
        @NonNull String encode() {
            return "1|" + preference + "|" + sequence + "|" + phase +
                    "|" + attempt + "|" + target + "|" + fallback;
        }

        /**
         * Input must re-encode to exactly the same text, which rejects leading zeros or a plus
         * sign that parseInt would accept. A throw here becomes STORAGE_INVALID in the
         * constructor.
         */
        @NonNull static State decode(@Nullable String record) {
            if (record == null) return new State(-1, 0L, NONE, 0L, -1, -1);
            // A limit of -1 keeps trailing empty fields, so a record ending in "|" fails the count
            // instead of being shortened.
            String[] parts = record.split("\\|", -1);
            if (parts.length != 7 || !"1".equals(parts[0])) {
                throw new IllegalArgumentException("Invalid graphics API record version");
            }
            State parsed = new State(Integer.parseInt(parts[1]), Long.parseLong(parts[2]),
                    Integer.parseInt(parts[3]), Long.parseLong(parts[4]),
                    Integer.parseInt(parts[5]), Integer.parseInt(parts[6]));
            boolean ranges = (parsed.preference == -1 || isApi(parsed.preference))
                    && parsed.sequence >= 0L;
            boolean phase = parsed.phase == NONE
                    ? parsed.attempt == 0L && parsed.target == -1 && parsed.fallback == -1
                    : (parsed.phase == SCHEDULED || parsed.phase == STARTED)
                    && parsed.attempt > 0L && parsed.attempt == parsed.sequence
                    && isApi(parsed.target) && isApi(parsed.fallback)
                    && parsed.preference == parsed.target && parsed.target != parsed.fallback;
            if (!ranges | !phase | !parsed.encode().equals(record)) {
                throw new IllegalArgumentException("Invalid graphics API record");
            }
            return parsed;
        }
    }
}
