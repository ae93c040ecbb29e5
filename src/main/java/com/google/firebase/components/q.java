package com.google.firebase.components;

import java.util.Map;

final class q implements Runnable {
    private final c.a.b.f.a_2 c;
    private final Map.Entry b;

    private q(Map.Entry entry, c.a.b.f.a_2 event) {
        this.b = entry;
        this.c = event;
    }

    public static Runnable a(Map.Entry entry, c.a.b.f.a_2 event) {
        return new q(entry, event);
    }

    @Override
    public void run() {
        ((c.a.b.f.b_2) this.b.getKey()).a(this.c);
    }
}
