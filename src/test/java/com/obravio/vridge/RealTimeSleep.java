package com.obravio.vridge;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep as on a phone: the thread waits, and Robolectric's clock is not moved on, so
 * loops that sleep between sends (tracking, discovery, connection watching) keep their pace.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealTimeSleep extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
