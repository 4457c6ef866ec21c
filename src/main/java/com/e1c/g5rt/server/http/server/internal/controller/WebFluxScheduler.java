/*
 * Runs Reactor work for the WebFlux controllers on a fixed pool of non-daemon threads and carries
 * the caller's operation context onto the pool threads. The pool size comes from the "server"
 * configuration. The lifecycle framework calls startScheduler to build the underlying scheduler
 * and stopScheduler to dispose of it. schedule and createWorker delegate to that scheduler, so
 * startScheduler (or setScheduler in tests) must run before either is called. Each task captures
 * the current context string when it is submitted, installs it on the pool thread before running,
 * and clears it afterwards.
 */
package com.e1c.g5rt.server.http.server.internal.controller;

import static com.e1c.g5rt.server.instance.lifecycle.LifecycleLogHolder.log;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.config.IConfiguratorFactory;
import com.e1c.chassis.gears.concurrent.DefaultThreadFactory;
import com.e1c.g5rt.server.config.ServerConfig;
import com.e1c.g5rt.server.operations.OperationContext;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

import reactor.core.Disposable;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * Implementation of scheduler for WebFlux HTTP controllers.
 * <p>
 * Tasks are run on a fixed thread pool. Both this scheduler and its workers pass the
 * {@link OperationContext} of the scheduling thread to the scheduled tasks.
 */
@Component("HttpServer.WebFluxScheduler")
@Primary
public class WebFluxScheduler implements Scheduler {

	private final IConfiguratorFactory configuratorFactory;
	private final OperationContext operationContext;
	/**
	 * Set by startScheduler or setScheduler, not by the constructor, so it stays null until one of
	 * them has run.
	 */
	private Scheduler scheduler;

	@Autowired
	public WebFluxScheduler(IConfiguratorFactory configuratorFactory,
											 OperationContext operationContext) {
		this.configuratorFactory = configuratorFactory;
		this.operationContext = operationContext;
	}

	/**
	 * Initializes the lifecycle of the scheduler.
	 */
	@Activate
	@LifecycleGroup("InfrastructureComponents-Init")
	void startScheduler() {
		log.debug("The webflux scheduler will be initialized.");
		IConfigurator<ServerConfig> cfg = configuratorFactory.getConfigurator(
				"server",
				ServerConfig.class);
		ServerConfig config = cfg.getConfig();
		log.debug("Configuration has been read.");
		int endpointWorkerThreadsCount = config.getActiveEndpointWorkerThreadsCount();
		// The pool is fixed: with a configured count of 8, at most 8 tasks run at once and later
		// submissions wait in the executor queue. Non-daemon threads keep the JVM alive until
		// stopScheduler disposes of the scheduler.
		scheduler = Schedulers.fromExecutorService(Executors.newFixedThreadPool(endpointWorkerThreadsCount,
				DefaultThreadFactory.named("webflux-worker")
						.nonDaemon()
						.logUncaughtExceptions(WebFluxScheduler.class.getName())
						.deferInterruption()
						.build()));
		log.debug("The webflux scheduled has been initialized with a fixed thread pool (up to {} threads).",
				endpointWorkerThreadsCount);
	}

	@Deactivate
	@LifecycleGroup("InfrastructureComponents-Init")
	void stopScheduler() {
		scheduler.dispose();
		log.debug("The webflux scheduler has been disposed.");
	}

	@Override
	@Nonnull
	public Disposable schedule(Runnable runnable) {
		// Read on the submitting thread, because the task body runs later on a pool thread whose
		// own context has nothing to do with the caller.
		String context = operationContext.getCurrentContext();
		return scheduler.schedule(() -> {
			operationContext.setCurrentContext(context);
			try {
				runnable.run();
			} finally {
				// Cleared in finally so that a task that throws still leaves the pooled thread
				// with no context for the next task it runs.
				operationContext.setCurrentContext(null);
			}
		});
	}

	@Override
	@Nonnull
	public Worker createWorker() {
		Worker worker = scheduler.createWorker();
		// Wraps the underlying worker so that tasks submitted through it get the same context
		// capture and reset as schedule.
		return new Worker() {
			@Override
			public Disposable schedule(Runnable runnable) {
				// Captured per task, at the moment of each submission, not once when the worker
				// was created.
				String context = operationContext.getCurrentContext();
				return worker.schedule(() -> {
					operationContext.setCurrentContext(context);
					try {
						runnable.run();
					} finally {
						operationContext.setCurrentContext(null);
					}
				});
			}

			@Override
			public void dispose() {
				// Disposing of the wrapper disposes of the wrapped worker it owns.
				worker.dispose();
			}
		};
	}

	/**
	 * Lets tests inject a scheduler without going through the lifecycle and the configuration.
	 */
	@VisibleForTesting
	void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

}
