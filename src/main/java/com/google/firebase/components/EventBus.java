/*
 * Routes each published event to the handlers subscribed under the event's type, and runs each
 * handler through the executor it was subscribed with. Until enablePublishingAndFlushPending is
 * called, publish only appends events to pendingEvents. That call swaps the queue out under the
 * lock and republishes the events in arrival order. After it, publish delivers at once. The
 * instance lock guards handlerMap and pendingEvents, while handing events to executors happens
 * outside the lock.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventBus implements Subscriber, Publisher {
    private final Executor defaultExecutor;
    /**
     * Keyed first by event type, then by handler, so a handler subscribed twice for one type keeps
     * only its latest executor. The inner maps are concurrent so that publish can iterate one
     * outside the lock while subscribe or unsubscribe changes it.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap();

    /**
     * Non-null means publishing is still held back; only enablePublishingAndFlushPending sets it,
     * to null, and nothing sets it back.
     */
    private Queue<Event<?>> pendingEvents = new ArrayDeque();

    EventBus(Executor executor) {
        this.defaultExecutor = executor;

    }

    /**
     * Matching is by the exact class from getType, so handlers subscribed for a supertype are not
     * found. The result is a live view of the inner map rather than a copy, so changes made during
     * delivery may or may not be seen.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        Map map = this.handlerMap.get(event.getType());
        return map == null ? Collections.emptySet() : map.entrySet();
    }

    // Stops queueing and delivers the events queued so far.
    void enablePublishingAndFlushPending() {
        Queue queued = null;
        // Taking the queue and nulling the field in one locked step means a concurrent publish
        // either lands in this queue or is delivered directly, and is not lost. A second call
        // finds null and does nothing.
        synchronized (this) {
            if (this.pendingEvents != null) {
                queued = this.pendingEvents;
                this.pendingEvents = null;
            }
        }

        if (queued != null) {
            Iterator it = queued.iterator();

            while (it.hasNext()) {
                // pendingEvents is now null, so publish sends each queued event straight to
                // delivery, in the order it was queued.
                this.publish((Event<?>) it.next());
            }
        }
    }

    @Override
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);

        synchronized (this) {
            // A queued event reaches the handlers subscribed when the queue is flushed, not those
            // subscribed when it was published.
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }

        Iterator it = this.getHandlers(event).iterator();

        while (it.hasNext()) {
            Map.Entry<EventHandler<Object>, Executor> entry = (Map.Entry) it.next();
            // Each handler gets its own Runnable on its own executor, so the order in which the
            // handlers of one event run depends on the map's iteration order and on the executors.
            entry.getValue().execute(EventDelivery.create(entry, event));
        }

    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        this.subscribe(type, this.defaultExecutor, handler);
    }

    @Override
    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        if (!this.handlerMap.containsKey(type)) {
            this.handlerMap.put(type, new ConcurrentHashMap());
        }

        // The raw cast lets one map hold handlers of all types; publish only gives a handler
        // events whose getType equals the type it subscribed under.
        this.handlerMap.get(type).put((EventHandler<Object>) handler, executor);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.handlerMap.get(type);
        if (handlers != null) {
            // Removing a handler that was never subscribed changes nothing.
            handlers.remove(handler);
        }
    }
}
