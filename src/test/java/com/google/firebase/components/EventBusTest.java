/*
 * Checks that EventBus holds published events until enablePublishingAndFlushPending, then delivers
 * each event only to the handlers of its type, through each handler's own executor or the bus's
 * default one, and that unsubscribe stops delivery.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class EventBusTest {

    @Test
    public void queuedEventsWaitForStartThenGoToTheHandlersOfTheirTypeOnTheirExecutors() {
        List<String> delivered = new ArrayList<>();
        List<String> ran = new ArrayList<>();
        // Both executors record their name and then run the task at once, so delivery is
        // synchronous and the asserts can follow each call directly.
        Executor busExecutor = command -> { ran.add("bus"); command.run(); };
        Executor ownExecutor = command -> { ran.add("own"); command.run(); };
        EventHandler<String> first = event -> delivered.add("first " + event.getPayload());
        EventHandler<String> second = event -> delivered.add("second " + event.getPayload());
        EventHandler<Integer> numbers = event -> delivered.add("number " + event.getPayload());

        EventBus bus = new EventBus(busExecutor);
        bus.subscribe(String.class, first);
        bus.subscribe(String.class, ownExecutor, second);
        bus.subscribe(Integer.class, numbers);
        bus.publish(new Event<>(String.class, "queued"));
        assertEquals(List.of(), delivered);

        bus.enablePublishingAndFlushPending();
        // Sorted, because the order in which the two String handlers run follows the inner map's
        // iteration order, which the test does not fix.
        assertEquals(List.of("first queued", "second queued"), delivered.stream().sorted().toList());
        assertEquals(List.of("bus", "own"), ran.stream().sorted().toList());

        delivered.clear();
        bus.unsubscribe(String.class, first);
        bus.publish(new Event<>(Integer.class, 7));
        bus.publish(new Event<>(String.class, "at once"));
        // Unsorted here: each event now has a single handler, so the delivery order equals the
        // publish order.
        assertEquals(List.of("number 7", "second at once"), delivered);
    }
}
