package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class r implements c.a.b.f.d_2, c.a.b.f.c_2 {
    private final Executor c;
    private final Map<Class<?>, ConcurrentHashMap<c.a.b.f.b_2<Object>, Executor>> a = new HashMap();

    private Queue<c.a.b.f.a_2<?>> b = new ArrayDeque();

    r(Executor executors) {
        this.c = executors;

    }

    private synchronized Set<Map.Entry<c.a.b.f.b_2<Object>, Executor>> b(c.a.b.f.a_2<?> event) {
        Map map = (Map) this.a.get(event.b());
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
                this.a((c.a.b.f.a_2<?>) it.next());
            }
        }
    }

    public void a(c.a.b.f.a_2<?> event) {
        u.a(event);

        synchronized (this) {
            if (this.b != null) {
                this.b.add(event);
                return;
            }
        }

        Iterator it = this.b(event).iterator();

        while (it.hasNext()) {
            Map.Entry<c.a.b.f.b_2<Object>, Executor> entry = (Map.Entry) it.next();
            ((Executor) entry.getValue()).execute(q.a(entry, event));
        }

    }

    @Override
    public <T> void a(Class<T> type, c.a.b.f.b_2<? super T> handler) {
        this.a(type, this.c, handler);
    }

    @Override
    public synchronized <T> void a(Class<T> type, Executor executors, c.a.b.f.b_2<? super T> handler) {
        u.a(type);
        u.a(handler);
        u.a(executors);
        if (!this.a.containsKey(type)) {
            this.a.put(type, new ConcurrentHashMap());
        }

        ConcurrentHashMap<c.a.b.f.b_2<Object>, Executor> concurrentHashMap = this.a.get(type);
        concurrentHashMap.put((c.a.b.f.b_2<Object>) handler, executors);
    }
}
