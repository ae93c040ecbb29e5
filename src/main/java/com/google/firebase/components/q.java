package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;

final class q implements Runnable {
    private final Event c;
    private final Map.Entry b;

    private q(Map.Entry entry, Event event) {
        this.b = entry;
        this.c = event;
    }

    public static Runnable a(Map.Entry entry, Event event) {
        return new q(entry, event);
    }

    @Override
    public void run() {
        ((EventHandler) this.b.getKey()).handle(this.c);
    }
}
