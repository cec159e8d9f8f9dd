package com.mivorio.dev842139.app1074727;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ, so that PendingIntents do not replace each other. */
final class IdGenerator
{
    private static final AtomicInteger last = new AtomicInteger();

    static int next()
    {
        return last.incrementAndGet();
    }
}
