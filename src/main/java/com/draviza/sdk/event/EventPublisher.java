/*
 * Keeps a synchronized list of receivers and delivers each published code by reflection to their
 * matching annotated methods on the main thread. publish runs delivery at once on the main thread
 * and otherwise posts it there. deliver copies the list, walks each receiver's class and
 * superclasses, and invokes every method whose Subscribe event equals the code.
 */
package com.draviza.sdk.event;

import android.os.Handler;
import android.os.Looper;

import com.draviza.sdk.log.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers SDK events on the main thread to the @Subscribe(event = code) methods of every attached
 * receiver. A method gets as many of the event's arguments as it declares parameters.
 */
public class EventPublisher {
    private static final EventPublisher INSTANCE = new EventPublisher();

    private final List<BaseReceiver> receivers = new ArrayList<>();

    public static EventPublisher instance() {
        return INSTANCE;
    }

    synchronized void attach(BaseReceiver receiver) {
        // Attaching the same receiver twice keeps a single entry, so it gets each event once.
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    synchronized void detach(BaseReceiver receiver) {
        receivers.remove(receiver);
    }

    public void publish(final int code, final Object... args) {
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                // A null varargs array is treated as no arguments.
                deliver(code, args == null ? new Object[0] : args);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            new Handler(Looper.getMainLooper()).post(delivery);
        }
    }

    private void deliver(int code, Object[] args) {
        List<BaseReceiver> targets;
        synchronized (this) {
            // Iterating over a copy lets a handler attach or detach receivers during delivery
            // without changing the list being walked.
            targets = new ArrayList<>(receivers);
        }
        for (BaseReceiver receiver : targets) {
            for (Class<?> c = receiver.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    Subscribe subscribe = method.getAnnotation(Subscribe.class);
                    if (subscribe == null || subscribe.event() != code) {
                        continue;
                    }
                    Object[] params = new Object[method.getParameterTypes().length];
                    // Arguments are matched by position: extra ones are dropped and missing ones
                    // stay null. For example, publish(101) to a method with two parameters passes
                    // (null, null).
                    System.arraycopy(args, 0, params, 0, Math.min(args.length, params.length));
                    try {
                        method.setAccessible(true);
                        method.invoke(receiver, params);
                    } catch (Exception e) {
                        // A failing handler is only logged, and delivery goes on to the remaining
                        // methods and receivers.
                        Logger.info("event " + code + " failed in " + method.getName() + ": " + e.getCause());
                    }
                }
            }
        }
    }
}
