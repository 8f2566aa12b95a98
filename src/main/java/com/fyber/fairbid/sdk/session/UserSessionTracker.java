/*
 * One session starts when the tracker is created and lasts for the tracker's lifetime; the tracker
 * only forwards counts to it. Counters live in the session and every access locks on the session,
 * so counts from several threads are not lost.
 */
package com.fyber.fairbid.sdk.session;

import com.fyber.fairbid.internal.Constants;

import java.util.EnumMap;
import java.util.Map;

/**
 * Counts what happens in the user's session: auctions, and impressions by ad type.
 */
public class UserSessionTracker {

    private final Session currentSession = new Session(System.currentTimeMillis());

    public Session getCurrentSession() {
        return currentSession;
    }

    public void trackAuction() {
        currentSession.trackAuction();
    }

    public void trackImpression(Constants.AdType adType) {
        currentSession.trackImpression(adType);
    }

    public static class Session {
        public final long startTime;
        private final Map<Constants.AdType, Integer> impressions = new EnumMap<>(Constants.AdType.class);
        private int auctions;

        public Session(long startTime) {
            this.startTime = startTime;
        }

        public synchronized int impressionsFor(Constants.AdType adType) {
            Integer count = impressions.get(adType);
            // Ad types never tracked count as 0, since the EnumMap has no entry for them.
            return count != null ? count : 0;
        }

        public synchronized int getAuctions() {
            return auctions;
        }

        synchronized void trackAuction() {
            auctions++;
        }

        synchronized void trackImpression(Constants.AdType adType) {
            // The read and write happen under one lock, since Java locks are reentrant and the
            // synchronized getter can be called here, so concurrent increments are not lost.
            impressions.put(adType, impressionsFor(adType) + 1);
        }
    }
}
