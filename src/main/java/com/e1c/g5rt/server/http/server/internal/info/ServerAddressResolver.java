package com.e1c.g5rt.server.http.server.internal.info;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.gears.concurrent.DefaultThreadFactory;
import com.e1c.chassis.gears.net.NetworkInterfaces;
import com.e1c.g5rt.server.http.server.info.ListenerInfo;
import com.e1c.g5rt.server.http.server.info.ServerInfo;
import com.e1c.g5rt.server.http.server.internal.server.HttpServerManager;
import com.e1c.g5rt.server.http.server.internal.server.HttpsServer;

import inet.ipaddr.HostName;
import inet.ipaddr.IPAddress;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class provides information about the server address and port it is listening on. <br>
 * <br>
 * The resolved address is re-checked periodically, and registered listeners are notified when it changes.
 */
@Component("HttpServer.ServerAddressResolver")
public class ServerAddressResolver implements ServerInfo {
    private static final Logger log = LoggerFactory.getLogger(ServerAddressResolver.class);
    /**
     * The scheduler runs the re-resolution task on a single daemon thread, so periodic checks
     * never overlap and never keep the JVM alive.
     */
    private static final int POOL_SIZE = 1;

    private final ListenerInfo settings;

    private int port;
    private String scheme;
    private volatile InetSocketAddress boundAddress;

    /**
     * Stays null until start() runs; getAddress and addAddressListener throw IllegalStateException
     * before then.
     */
    private final AtomicReference<InetSocketAddress> resolvedAddress = new AtomicReference<>(null);
    private final ScheduledThreadPoolExecutor scheduler =
            new ScheduledThreadPoolExecutor(POOL_SIZE, DefaultThreadFactory.named("ServerAddressResolver").daemon().build());
    /**
     * Copy-on-write, so listeners can be added while the scheduler thread is iterating and
     * notifying them.
     */
    private final List<Consumer<InetSocketAddress>> listeners = new CopyOnWriteArrayList<>();
    private final HttpServerManager server;
    private final HttpsServer httpsServer;

    @Autowired
    ServerAddressResolver(ListenerInfo settings, HttpServerManager server, HttpsServer httpsServer) {
        this.settings = settings;
        this.server = server;
        this.httpsServer = httpsServer;
    }

    /**
     * Activates the component. Resolves the configured address and schedules the periodic re-resolution of the
     * server address.
     */
    @Activate
    @LifecycleGroup("InfrastructureComponents-Init")
    void start() {
        // Must run first: findAddress reads boundAddress, which only resolveAddress sets.
        resolveAddress();

        // Initial invocation to find the starting address
        resolvedAddress.set(findAddress());

        // The first re-check runs one minute after start, then one minute after each check
        // finishes. An exception escaping findAddress would cancel all later runs.
        scheduler.scheduleWithFixedDelay(() -> {
            InetSocketAddress newAddress = findAddress();
            InetSocketAddress previousAddress = resolvedAddress.get();

            // Listeners are notified only when the address really changes. newAddress is never
            // null, because findAddress always returns a value.
            if (newAddress.equals(previousAddress)) {
                return;
            }

            resolvedAddress.set(newAddress);

            log.info("Changed server address from {} to {}.", previousAddress, newAddress);

            // A listener that throws stops the remaining listeners for this change. The new
            // address is already stored, so they are not retried.
            try {
                listeners.forEach(listener -> listener.accept(newAddress));
            } catch (Throwable t) {
                log.error("Cannot notify server address change listeners", t);
            }
        }, 1, 1, TimeUnit.MINUTES);
    }

    /**
     * Deactivates the component. Stops the periodic re-resolution of the server address.
     */
    @Deactivate
    @LifecycleGroup("InfrastructureComponents-Init")
    void stop() {
        // Interrupts an in-flight check. The executor cannot be restarted, so a second start()
        // would be rejected.
        scheduler.shutdownNow();
    }

    @Override
    public void addAddressListener(Consumer<InetSocketAddress> listener) {
        // The listener is called once with the current address before it is registered. A change
        // that happens between these two steps can therefore be missed.
        InetSocketAddress currentAddress = resolvedAddress.get();

        if (currentAddress == null) {
            throw new IllegalStateException("ServerAddressResolver was not initialized");
        }

        // Immediately fire at the caller and then register the listener to be updated in the future
        listener.accept(currentAddress);
        listeners.add(listener);
    }

    @Override
    @Nonnull
    public InetSocketAddress getAddress() {
        InetSocketAddress address = resolvedAddress.get();

        if (address == null) {
            throw new IllegalStateException("ServerAddressResolver was not initialized");
        }

        return address;
    }

    @Nonnull
    @Override
    public String getHost() {
        InetSocketAddress address = getAddress();
        return scheme + "://" + formatHost(address) + ":" + address.getPort();
    }

    @Nonnull
    @Override
    public String getScheme() {
        return scheme;
    }

    @Nonnull
    @Override
    public String getContextPath() {
        // The server serves from the root path.
        return "";
    }

    @Nonnull
    @Override
    public InetSocketAddress getSocketAddress() {
        InetSocketAddress address = boundAddress;
        if (address == null) {
            throw new IllegalStateException("ServerAddressResolver was not initialized");
        }
        return address;
    }

    @Override
    public int getPort() {
        // Zero until resolveAddress has run.
        return port;
    }

    @Override
    public String getProtocol() {
        return scheme;
    }

    @Nonnull
    private String formatHost(InetSocketAddress address) {
        // getHostString avoids a reverse DNS lookup when the address was given as a literal.
        String hostname = address.getHostString();
        HostName host = new HostName(hostname);
        String addressString = host.toNormalizedString();
        // Keeps the closing bracket of the normalized form. For example, "[fe80::1%eth0]" becomes
        // "[fe80::1]".
        if (host.isAddress(IPAddress.IPVersion.IPV6)) {
            // Strip the IPv6 zone id
            int zoneIndex = addressString.lastIndexOf('%');
            if (zoneIndex >= 0) {
                addressString = addressString.substring(0, zoneIndex) + "]";
            }
        }
        return addressString;
    }

    private void resolveAddress() {
        InetSocketAddress address;
        // A configured remote address takes precedence and implies https. Otherwise the local
        // address is required, and an empty one throws NoSuchElementException.
        Optional<InetSocketAddress> configAddress = settings.getRemoteAddress();
        if (configAddress.isPresent()) {
            address = configAddress.get();
            scheme = "https";
        } else {
            address = settings.getLocalAddress().orElseThrow();
            scheme = "http";
        }
        port = address.getPort();
        boundAddress = address;
    }

    /**
     * Computes the current server address. <br>
     * <br>
     * If the server listens on a wildcard address, the available NICs are examined. This method's result might
     * change over time, since addresses are allowed to change.
     *
     * @return the address that best matches NICs and the configuration
     */
    @Nonnull
    private InetSocketAddress findAddress() {
        // A hostname that is not an IP literal gives a null address and takes the non-wildcard
        // branch.
        IPAddress address = new HostName(boundAddress).asAddress();
        if (address != null && address.isUnspecified()) {
            // - The server is listening on an ALL iface (0.0.0.0) address.
            // - The address should be expanded to a list of specific NICs and
            // the one should be chosen that works best with the configuration.

            List<InetSocketAddress> candidates = NetworkInterfaces
                    .expandWildcardAsStream(boundAddress.getPort())
                    .collect(Collectors.toList());

            log.trace("Expanded wildcard {} to {}", address, candidates);
            // The comparator puts loopback first, so a reachable loopback interface wins. Among
            // non-loopback candidates, the first reachable one in expansion order is used.
            return candidates.stream()
                    .filter(this::canConnect)
                    .min(new LoopbackAddressComparator())
                    .orElseGet(() -> InetSocketAddress.createUnresolved("localhost", getPort()));
        } else {
            // Try to check if the address is really ready to take connections
            if (!canConnect(boundAddress)) {
                log.warn("Server configuration references address {}. "
                        + "An attempt to connect to it was not successful.", describe(boundAddress));
            }
            // The configured address is returned even when the probe fails; only a warning is
            // logged.
            return boundAddress;
        }
    }

    private boolean canConnect(InetSocketAddress address) {
        // Opens and closes a real TCP connection with no timeout, so the call can block for the OS
        // connect timeout.
        try (Socket testConnectionSocket = new Socket(address.getHostString(), address.getPort())) {
            if (log.isDebugEnabled()) {
                log.debug("Test connection to {} was successful", describe(address));
            }
            return true;
        } catch (Exception ce) {
            if (log.isTraceEnabled()) {
                log.trace("Test connection to {} was NOT successful", describe(address), ce);
            }
            return false;
        }
    }

    @Nonnull
    private static String describe(InetSocketAddress address) {
        return "\"" + address.getHostString() + "\" port " + address.getPort();
    }

    /**
     * Orders loopback addresses before all others; addresses of the same kind compare equal.
     * getAddress() must be non-null, so unresolved addresses cannot be passed in.
     */
    private static class LoopbackAddressComparator implements Serializable, Comparator<InetSocketAddress> {

        public int compareLoopback(InetSocketAddress a1, InetSocketAddress a2) {
            if (a1.getAddress().isLoopbackAddress()) {
                return a2.getAddress().isLoopbackAddress() ? 0 : -1;
            }
            if (a2.getAddress().isLoopbackAddress()) {
                return 1;
            }
            return 0;

        }

        @Override
        public int compare(InetSocketAddress a1, InetSocketAddress a2) {
            return compareLoopback(a1, a2);
        }
    }

}
