/*
 * Tracks which object is current among a stack of candidates, with a lock that can hold new
 * requests back. offer picks the topmost item a Matcher accepts, or else a given fallback. resume
 * moves an object to the top and may make it current. remove drops an object and falls back to the
 * new top, and clear resets everything and hands back the requests held while locked.
 */
package com.game.sdk.login;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 后进先出对象栈。
 */
public final class ObjectStack {

    public static final class StackResult {
        public static final int NONE = 0;
        public static final int ATTACHED = 1;
        public static final int REPLACED = 2;
        public static final int RESUMED = 3;
        public static final int REMOVED = 4;
        public static final int REDIRECTED = 5;
        public static final int DEFERRED = 6;
        public static final int BLOCKED = 7;

        public final int code;
        public final Object value;

        StackResult(int code, Object value) {
            this.code = code;
            this.value = value;
        }
    }

    public interface Matcher {
        boolean matches(Object object);
    }

    private static final StackResult NO_OP = new StackResult(StackResult.NONE, null);

    private final List<Object> items = new ArrayList<>();
    private final List<Object> deferred = new ArrayList<>();
    private Object current;
    private boolean suspended;
    private boolean locked;

    public StackResult offer(Object requested, Object fallback, boolean critical, Matcher matcher) {
        Object top = current;
        // A suspended state counts as occupied, so once a locked current has been removed with no
        // items left, every offer is held back until clear runs.
        boolean hadCurrent = top != null || suspended;
        boolean blocked = hadCurrent && locked;
        if (blocked) {
            deferred.add(requested);
            return new StackResult(StackResult.BLOCKED, null);
        }

        Object next = null;
        // Searches newest first and stops at the first match. offer never pushes onto items, and a
        // REDIRECTED result leaves all state unchanged.
        for (int i = items.size() - 1; i >= 0 && next == null; i--) {
            Object candidate = items.get(i);
            if (matcher.matches(candidate)) {
                next = candidate;
            }
        }
        if (next == null && matcher.matches(fallback)) {
            next = fallback;
        }
        if (next == null) {
            return new StackResult(StackResult.REDIRECTED, null);
        }

        boolean replaced = hadCurrent;
        current = next;
        suspended = false;
        locked = critical;
        return new StackResult(replaced ? StackResult.REPLACED : StackResult.ATTACHED, next);
    }

    public StackResult resume(Object requested, boolean active, Matcher matcher) {
        if (!active || requested == null) {
            return NO_OP;
        }

        // 先剔除旧记录，再放到栈顶
        removeItem(requested);
        // Removing first leaves exactly one copy at the top, and that copy stays there even when
        // NO_OP is returned.
        items.add(requested);
        boolean busy = suspended || (current != null && current != requested);
        if (busy && matcher.matches(requested)) {
            current = requested;
            suspended = false;
            return new StackResult(StackResult.RESUMED, requested);
        }
        return NO_OP;
    }

    public StackResult remove(Object closed) {
        removeItem(closed);
        if (closed == null || current != closed) {
            return NO_OP;
        }
        if (!items.isEmpty()) {
            current = items.get(items.size() - 1);
            return NO_OP;
        }

        current = null;
        if (!locked) {
            return new StackResult(StackResult.REMOVED, null);
        }
        // Example: an offer with critical true, followed by removing that object with no items
        // left, returns DEFERRED. The next offer then returns BLOCKED and stores its request, and
        // clear(false) returns that request.
        suspended = true;
        return new StackResult(StackResult.DEFERRED, null);
    }

    public Object current() {
        return current;
    }

    /**
     * Items are kept; only current, the lock, suspension and the deferred list are reset. The
     * deferred list is emptied even when discardDeferred drops its contents.
     */
    public List<Object> clear(boolean discardDeferred) {
        // 重置状态并取出等待中的对象
        current = null;
        suspended = false;
        locked = false;
        if (deferred.isEmpty()) {
            return Collections.emptyList();
        }
        List<Object> drained = discardDeferred
                ? Collections.<Object>emptyList()
                : new ArrayList<Object>(deferred);
        deferred.clear();
        return drained;
    }

    private void removeItem(Object target) {
        // Walks backwards so that removing by index skips no entries, and compares by identity,
        // removing every copy.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) == target) {
                items.remove(i);
            }
        }
    }
}
