/*
 * Maps each request to a web session by the first segment of its path. Registered apps get a
 * cookie resolver and a descriptor keyed by base path, and all apps share one in-memory store.
 * getSession reuses the session named by the app's cookie or creates one while under the limit; a
 * before-commit hook then writes or expires the cookie and saves the session. The store enforces a
 * cap 3% above the limit at save time, and hitting it turns the response into a 503. Linked lookup
 * gathers sessions of different apps that share a linked attribute value.
 */
package com.e1c.g5rt.server.http.server.internal.session;

import static com.e1c.g5rt.server.http.server.internal.session.IMessageList.Messages;

import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.config.IConfiguratorFactory;
import com.e1c.chassis.gears.time.Deadline;
import com.e1c.g5rt.server.config.ServerConfig;
import com.e1c.g5rt.server.http.server.internal.webapps.WebAppRegistry;
import com.e1c.g5rt.server.http.server.linkedsessions.LinkedSessionLookup;
import com.e1c.g5rt.server.http.server.webapps.WebAppConfig;
import com.e1c.g5rt.server.http.server.webapps.WebAppSessionCounter;
import com.e1c.g5rt.server.http.server.webapps.WebAppStartEvent;
import com.e1c.g5rt.server.instance.lifecycle.LifecycleLog;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.MessageSupplierException;
import com.e1c.g5rt.server.webflux.support.failures.exceptions.SessionLimitException;
import com.e1c.g5rt.server.webflux.support.proxy.WebAppPathProxy;
import com.google.common.base.Preconditions;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.PathContainer;
import org.springframework.http.server.RequestPath;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;
import org.springframework.web.server.session.InMemoryWebSessionStore;
import org.springframework.web.server.session.WebSessionManager;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Имплементация {@link WebSessionManager}, для управления несколькими приложеняими и их сессиями.
 *
 * @see CookieSessionIdResolver
 * @see InMemoryWebSessionStore
 */
@Component(value = "webSessionManager")
public class MultiAppSessionManager
    implements LinkedSessionLookup,
    WebAppSessionCounter,
    WebSessionManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MultiAppSessionManager.class);
    /**
     * Holds the first path segment of the app the session was saved under; getSessions uses it to
     * find that app's descriptor.
     */
    private static final String WEB_APP_NAME_ATTRIBUTE = "webAppName";

    @SuppressWarnings({ "NullAway.Init", "UserNameNotCentralized" })
    @Autowired
    private WebAppRegistry webAppRegistry;

    @SuppressWarnings({ "NullAway.Init", "UserNameNotCentralized" })
    @Autowired
    private AppliedWebAppPathExtractor appliedPathExtractor;

    @SuppressWarnings({ "NullAway.Init", "UserNameNotCentralized" })
    @Autowired
    private SystemWebAppPathExtractor systemPathExtractor;

    @SuppressWarnings({ "NullAway.Init", "UserNameNotCentralized" })
    @Autowired
    private EmbeddedWebAppPathExtractor embeddedPathExtractor;

    @SuppressWarnings({ "NullAway.Init", "UserNameNotCentralized" })
    @Autowired
    private WebAppPathProxy pathProxy;

    @SuppressWarnings({ "NullAway.Init", "UserNameNotCentralized" })
    @Autowired
    private IConfiguratorFactory configuratorFactory;

    /**
     * Creation limit checked by getSession. It is replaced from server config in initialize or by
     * setCount, and is volatile so request threads see the change.
     */
    private volatile int sessionsLimit = 20000;

    @Activate
    @LifecycleGroup("Applications-Serve")
    void initialize()
    {
        LifecycleLog.LOGGER.debug("Web session manager will be initialized.");

        IConfigurator<ServerConfig> configurator = this.configuratorFactory.getConfigurator("server",
            ServerConfig.class);
        ServerConfig config = configurator.getConfig();
        this.sessionsLimit = config.getWebSessionsLimit();
        LifecycleLog.LOGGER.debug("Web session manager config has been read. Simultaneous sessions limit is {}",
            this.sessionsLimit);
        sessionStore.setMaxSessions(scaleLimit(this.sessionsLimit));
    }

    private final InMemoryWebSessionStore sessionStore
        = new MaxSessionsSessionStore();

    /**
     * Both maps are keyed by base path but looked up by the first path segment, so an app is found
     * only when the two are equal.
     */
    private final ConcurrentHashMap<String, CookieSessionIdResolver> cookieResolversByApp
        = new ConcurrentHashMap<>(4);
    private final ConcurrentHashMap<String, WebAppConfig> webAppDescriptors
        = new ConcurrentHashMap<>(4);

    private final ThrottledLogger throttledLogger = new ThrottledLogger();

    public MultiAppSessionManager()
    {
        sessionStore.setMaxSessions(scaleLimit(20000));
    }

    /**
     * Apps with cookies disabled get no resolver. Every request to them then gets a fresh session
     * that syncSessionCookie never saves.
     */
    @EventListener
    public void onWebAppRegistered(WebAppStartEvent event)
    {
        WebAppConfig descriptor = webAppRegistry.getWebAppByName(event.getWebAppName());
        if (!descriptor.isCookieEnabled())
        {
            return;
        }
        CookieSessionIdResolver resolver = new CookieSessionIdResolver(
            descriptor.getCookieName(),
            descriptor.getCookieMaxAge(),
            selectPathExtractor(descriptor),
            this.pathProxy
        );
        Preconditions.checkState(!cookieResolversByApp.containsKey(descriptor.getBasePath()),
            "appSessionIdResolvers cannot have multiple resolvers for same app detector.");
        cookieResolversByApp.put(descriptor.getBasePath(), resolver);
        Preconditions.checkState(!webAppDescriptors.containsKey(descriptor.getBasePath()),
            "webAppDescriptors cannot have multiple descriptors for same app detector.");
        webAppDescriptors.put(descriptor.getBasePath(), descriptor);
    }

    private WebAppPathExtractor selectPathExtractor(WebAppConfig config)
    {
        switch (config.getAppType())
        {
            case SYSTEM:
                return systemPathExtractor;
            case APPLIED:
                return appliedPathExtractor;
            case EMBEDDED:
                return embeddedPathExtractor;
            default:
                throw new IllegalArgumentException("Unknown WebAppType.");
        }
    }

    @Override
    public Mono<WebSession> getSession(ServerWebExchange exchange)
    {
        // defer reads the store size at subscription time. An existing session is reused
        // regardless of the limit; a new one is created only while the stored count does not
        // exceed sessionsLimit.
        return Mono.defer(() -> findExistingSession(exchange)
            .switchIfEmpty(sessionStore.getSessions().size() <= this.sessionsLimit
                ? sessionStore.createWebSession()
                : Mono.error(new SessionLimitException(Messages::tooManySessions)))
            .doOnError(throttledLogger::warnOnce)
            .doOnNext(session ->
            {
                applyIdleTime(session, extractAppName(exchange.getRequest().getPath()));
                // Cookie sync and save run just before commit, after the handler has had its
                // chance to start the session. A save that fails on the store's cap is swallowed
                // and replaced by a 503 with headers and cookies cleared; other errors propagate.
                exchange.getResponse().beforeCommit(() -> syncSessionCookie(exchange, session)
                    .doOnError(throttledLogger::warnOnce)
                    .onErrorResume(this::isSessionLimitReached, error ->
                    {
                        exchange.getResponse().setStatusCode(HttpStatus.SERVICE_UNAVAILABLE);
                        exchange.getResponse().getHeaders().clear();
                        exchange.getResponse().getCookies().clear();
                        return Mono.empty();
                    }));
            }));
    }

    /**
     * Returns the session plus every stored session linked to it. An unknown id gives an empty
     * map, and a session with no linked value gives only itself. For example, session A of app x
     * with user=42 and session B of app y with login=42 both come back for A's id.
     */
    @Override
    public Map<String, WebSession> getSessions(String sessionId)
    {
        Preconditions.checkState(sessionId != null, "sessionId must not be null");
        WebSession session = sessionStore.getSessions().get(sessionId);
        if (session == null)
        {
            return Collections.emptyMap();
        }
        String webAppName = session.getAttribute(WEB_APP_NAME_ATTRIBUTE);
        Preconditions.checkState(webAppName != null,
            String.format("attribute \"%s\" must be set", WEB_APP_NAME_ATTRIBUTE));
        String linkedAttribute = webAppDescriptors.get(webAppName).getLinkedAttribute();
        Object value = session.getAttribute(linkedAttribute);
        if (value == null)
        {
            return Collections.singletonMap(sessionId, session);
        }
        return sessionStore.getSessions().values()
            .stream()
            .filter(ws ->
            {
                // Each candidate is compared through the linked attribute of its own app; a
                // candidate whose app names no linked attribute is not linked.
                String name = Objects.requireNonNull(ws.<String>getAttribute(WEB_APP_NAME_ATTRIBUTE));
                String attribute = webAppDescriptors.get(name).getLinkedAttribute();
                return attribute != null && Objects.equals(value, ws.getAttribute(attribute));
            })
            .collect(Collectors.toMap(WebSession::getId, ws -> ws));
    }

    @Override
    public int getCount()
    {
        // This is the configured limit, not the number of stored sessions.
        return this.sessionsLimit;
    }

    @Override
    public void setCount(int limit)
    {
        // Applies the new limit to the field read by getSession, to the store's scaled cap, and to
        // the server config written back through the configurator.
        if (limit <= 0)
        {
            throw new IllegalArgumentException("limit can't be less than 1.");
        }
        this.sessionsLimit = limit;
        sessionStore.setMaxSessions(scaleLimit(limit));
        IConfigurator<ServerConfig> configurator = this.configuratorFactory.getConfigurator("server",
                ServerConfig.class);
        ServerConfig config = configurator.getConfig();
        config.setWebSessionsLimit(limit);
        configurator.setConfig(config);
    }

    private int scaleLimit(int exact)
    {
        // The store cap is 3% above the limit, which leaves headroom between the creation check
        // and the save-time check. For example, 20000 gives 20600, and 10 gives 10 after
        // truncation. Values beyond int range saturate at Integer.MAX_VALUE.
        return (int) (exact * 1.03);
    }

    private boolean isSessionLimitReached(Throwable thr)
    {
        // Recognizes the cap error of MaxSessionsSessionStore by its message prefix, so the two
        // strings must stay in step.
        return thr instanceof IllegalStateException
            && thr.getMessage() != null
            && thr.getMessage().contains("Max sessions limit reached: ");
    }

    private Mono<WebSession> findExistingSession(ServerWebExchange exchange)
    {
        CookieSessionIdResolver resolver
            = findResolver(extractAppName(exchange.getRequest().getPath()));
        if (resolver == null)
        {
            return Mono.empty();
        }
        // Tries each cookie id in order and returns the first session the store still holds;
        // unknown ids fall through to the next one.
        return Flux.fromIterable(resolver.resolveSessionIds(exchange))
            .concatMap(sessionStore::retrieveSession)
            .next();
    }

    @Nullable
    private CookieSessionIdResolver findResolver(@Nullable String appName)
    {
        if (appName == null)
        {
            return null;
        }
        return cookieResolversByApp.get(appName);
    }

    @Nullable
    private String extractAppName(RequestPath path)
    {
        // Elements alternate separators and segments, so "/app/x" is [/, app, /, x] and yields
        // "app", while "/" has one element and yields null.
        if (path.elements().size() < 2)
        {
            return null;
        }
        for (final PathContainer.Element el : path.elements())
        {
            if ("/".equals(el.value()))
            {
                continue;
            }
            return el.value();
        }
        throw new IllegalArgumentException("Unsupported path structure");
    }

    private Mono<Void> syncSessionCookie(ServerWebExchange exchange, WebSession session)
    {
        String appName = extractAppName(exchange.getRequest().getPath());
        CookieSessionIdResolver resolver = findResolver(appName);
        List<String> cookieSessionIds = resolver == null
            ? Collections.emptyList()
            : resolver.resolveSessionIds(exchange);
        // Only a started, unexpired session is written to the cookie and saved. Otherwise, any
        // cookie the client sent is expired, and resolver is non-null there because ids come only
        // from a resolver.
        if (resolver != null && session.isStarted() && !session.isExpired())
        {
            Preconditions.checkState(resolver != null, "resolver must not be null");
            if (cookieSessionIds.size() > 1)
            {
                return Mono.error(new MessageSupplierException(() ->
                    Messages.moreThenOneSessionIdInCookie(resolver.getCookieName(), cookieSessionIds.toString())));
            }
            // Set-Cookie is sent only when the client lacks the cookie or holds a different id,
            // for example after a new session was created.
            if (cookieSessionIds.isEmpty() || !session.getId().equals(cookieSessionIds.get(0)))
            {
                resolver.setSessionId(exchange, session.getId());
            }
            if (!session.getAttributes().containsKey(WEB_APP_NAME_ATTRIBUTE))
            {
                session.getAttributes().put(WEB_APP_NAME_ATTRIBUTE, appName);
            }
            // defer turns the exception thrown synchronously by the wrapped save into an error
            // signal, which getSession's onErrorResume can catch.
            return Mono.defer(session::save);
        }
        if (!cookieSessionIds.isEmpty())
        {
            resolver.expireSession(exchange);
        }
        return Mono.empty();
    }


    private void applyIdleTime(WebSession session, @Nullable String appName)
    {
        if (appName == null)
        {
            return;
        }
        WebAppConfig descriptor = webAppDescriptors.get(appName);
        if (descriptor == null)
        {
            return;
        }
        session.setMaxIdleTime(descriptor.getMaxIdleTime());
    }

    private static final class ThrottledLogger
    {
        private static final Duration WARN_INTERVAL = Duration.ofMinutes(1);

        private final AtomicReference<Deadline> lastWarningDeadline = new AtomicReference<>();

        /**
         * Logs the fixed too-many-sessions text at most once per minute, whatever the throwable.
         * compareAndSet lets only one caller replace an absent or missed deadline, and the rest
         * skip.
         */
        void warnOnce(Throwable thr)
        {
            Deadline deadline = lastWarningDeadline.get();
            if ((deadline == null || deadline.isMissed())
                && lastWarningDeadline.compareAndSet(deadline, Deadline.newTimeoutInstance(WARN_INTERVAL)))
            {
                LOGGER.warn(Messages.tooManySessions());
            }
        }
    }
}
