package com.elvezo.momolandtopsong;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new int on every call, for request codes that must not collide.
 */
final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        return nextId.getAndIncrement();
    }
}
