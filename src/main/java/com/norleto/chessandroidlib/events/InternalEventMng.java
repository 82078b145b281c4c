/*
 * Keeps one shared set of listeners and hands each event to every listener in turn, either on the
 * caller's thread or later through an Android Handler. The constructor registers the instance, so
 * building a new one replaces what getInstance returns, and the earlier instance's listeners no
 * longer receive events through it.
 */
package com.norleto.chessandroidlib.events;

import android.os.Handler;

import com.norleto.chessandroidlib.facade.IProcessEvent;

import java.util.HashSet;
import java.util.Set;

public class InternalEventMng {
    /**
     * Every method locks on this set. Because it is a HashSet, the dispatch order is unspecified
     * and a listener added twice is kept once.
     */
    private Set<IProcessEvent> set = new HashSet<>();
    private static InternalEventMng internalEventMng;

    public static InternalEventMng getInstance() {
        if (internalEventMng==null) new InternalEventMng();
        return internalEventMng;
    }

    public InternalEventMng() {
        internalEventMng = this;
    }

    public void addDelegator(IProcessEvent delegator) {
        synchronized (set) {
            if (delegator != null && !set.contains(delegator)) {
                set.add(delegator);
            }
        }
    }

    public void removeDelegator(IProcessEvent delegator) {
        synchronized (set) {
            if (delegator != null && set.contains(delegator)) {
                set.remove(delegator);
            }
        }
    }

    public void propagada(InternalEvent.EventType eventType) {
        propagada(eventType, null);
    }

    public void propagada(InternalEvent.EventType eventType, Object obj) {
        propagada(new InternalEvent(eventType, obj));
    }

    /**
     * Exceptions from one listener are printed, and the others still run. Listeners must not add
     * or remove delegators during dispatch, because changing the set mid-iteration throws out of
     * the loop.
     */
    public void propagada(InternalEvent event) {
        if (event!=null) {
            synchronized (set) {
                for(IProcessEvent delegator : set) {
                    try {
                        delegator.processEvent(event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the caller must be on a thread that
     * has one; the event is delivered on that thread after delay milliseconds.
     */
    public void propagada(final InternalEvent.EventType eventType, final Object obj, final int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                propagada(eventType, obj);
            }
        }, delay);
    }

    public void removeAllDelegators() {
        synchronized (set) {
            set.clear();
        }
    }
}
