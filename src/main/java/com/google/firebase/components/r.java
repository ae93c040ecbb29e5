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

class r implements Subscriber, Publisher {
    private final Executor c;
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> a = new HashMap();

    private Queue<Event<?>> b = new ArrayDeque();

    r(Executor executors) {
        this.c = executors;

    }

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> b(Event<?> event) {
        Map map = (Map) this.a.get(event.getType());
        return map == null ? Collections.emptySet() : map.entrySet();
    }

    // Stops queueing and delivers the events queued so far.
    void a() {
        Queue pendingEvents = null;
        synchronized (this) {
            if (this.b != null) {
                pendingEvents = this.b;
                this.b = null;
            }
        }

        if (pendingEvents != null) {
            Iterator it = pendingEvents.iterator();

            while (it.hasNext()) {
                this.publish((Event<?>) it.next());
            }
        }
    }

    @Override
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);

        synchronized (this) {
            if (this.b != null) {
                this.b.add(event);
                return;
            }
        }

        Iterator it = this.b(event).iterator();

        while (it.hasNext()) {
            Map.Entry<EventHandler<Object>, Executor> entry = (Map.Entry) it.next();
            ((Executor) entry.getValue()).execute(q.a(entry, event));
        }

    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        this.subscribe(type, this.c, handler);
    }

    @Override
    public synchronized <T> void subscribe(Class<T> type, Executor executors, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executors);
        if (!this.a.containsKey(type)) {
            this.a.put(type, new ConcurrentHashMap());
        }

        ConcurrentHashMap<EventHandler<Object>, Executor> concurrentHashMap = this.a.get(type);
        concurrentHashMap.put((EventHandler<Object>) handler, executors);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.a.get(type);
        if (handlers != null) {
            handlers.remove(handler);
        }
    }
}
