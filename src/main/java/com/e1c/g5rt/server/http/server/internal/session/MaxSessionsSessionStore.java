/*
 * An in-memory session store that refuses to save sessions once the stored count reaches a cap.
 * createWebSession wraps each new session so that its save first runs checkSessionLimit, and every
 * other session call passes straight to the wrapped session. The cap is kept in a volatile field
 * and is also handed to the base store.
 */
package com.e1c.g5rt.server.http.server.internal.session;

import com.e1c.annotations.Nonnull;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import org.springframework.web.server.WebSession;
import org.springframework.web.server.session.InMemoryWebSessionStore;

import reactor.core.publisher.Mono;

class MaxSessionsSessionStore
    extends InMemoryWebSessionStore
{
    /**
     * Read by the overridden getMaxSessions. It is 10000 until setMaxSessions is called.
     */
    private volatile int maxSessions = 10000;

    @Nonnull
    @Override
    public Mono<WebSession> createWebSession()
    {
        return super.createWebSession().map(WrappedWebSession::new);
    }

    @Override
    public void setMaxSessions(int maxSessions)
    {
        // Zero is rejected as well as negative values, so the cap is always at least 1.
        if (maxSessions <= 0)
        {
            throw new IllegalArgumentException("maxSessions cannot be negative.");
        }
        super.setMaxSessions(maxSessions);
        this.maxSessions = maxSessions;
    }

    @Override
    public int getMaxSessions()
    {
        return maxSessions;
    }

    /**
     * At or above the cap, expired sessions are purged first and the count is taken again, so
     * expired entries do not block a save. For example, with a cap of 20600, 20600 stored sessions
     * and 5 expired, the purge leaves 20595 and the save proceeds.
     */
    private void checkSessionLimit()
    {
        if (getSessions().size() >= getMaxSessions())
        {
            removeExpiredSessions();

            int sessionsCount = getSessions().size();
            if (sessionsCount >= getMaxSessions())
            {
                throw new IllegalStateException("Max sessions limit reached: " + sessionsCount);
            }
        }
    }

    private final class WrappedWebSession
        implements WebSession
    {
        private final WebSession delegate;

        WrappedWebSession(WebSession delegate)
        {
            this.delegate = delegate;
        }

        @Override
        public Mono<Void> save()
        {
            // The check runs synchronously before the Mono is returned, so the limit error is
            // thrown from save() itself rather than emitted as a signal.
            checkSessionLimit();

            return delegate.save();
        }

        @Override
        public String getId()
        {
            return delegate.getId();
        }

        @Override
        public Map<String, Object> getAttributes()
        {
            return delegate.getAttributes();
        }

        @Override
        public void start()
        {
            delegate.start();
        }

        @Override
        public boolean isStarted()
        {
            return delegate.isStarted();
        }

        @Override
        public Mono<Void> changeSessionId()
        {
            return delegate.changeSessionId();
        }

        @Override
        public Mono<Void> invalidate()
        {
            return delegate.invalidate();
        }

        @Override
        public boolean isExpired()
        {
            return delegate.isExpired();
        }

        @Override
        public Instant getCreationTime()
        {
            return delegate.getCreationTime();
        }

        @Override
        public Instant getLastAccessTime()
        {
            return delegate.getLastAccessTime();
        }

        @Override
        public void setMaxIdleTime(Duration maxIdleTime)
        {
            delegate.setMaxIdleTime(maxIdleTime);
        }

        @Override
        public Duration getMaxIdleTime()
        {
            return delegate.getMaxIdleTime();
        }

        @Override
        public <T> T getAttribute(String name)
        {
            return delegate.getAttribute(name);
        }

        @Override
        public <T> T getRequiredAttribute(String name)
        {
            return delegate.getRequiredAttribute(name);
        }

        @Override
        public <T> T getAttributeOrDefault(String name, T defaultValue)
        {
            return delegate.getAttributeOrDefault(name, defaultValue);
        }
    }
}
