// Stand-in: calls the Activate methods of the started application's beans group by group, each
// group in bean dependency order, and on close the Deactivate methods of every bean reached, in
// reverse.
package com.e1c.chassis.app.lifecycle;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

public class LifecycleHost {

	private static final Logger log = LoggerFactory.getLogger(LifecycleHost.class);
	static final List<String> GROUPS = List.of("InfrastructureComponents-Init", "Applications-Serve");

	private final ConfigurableListableBeanFactory beanFactory;
	private final Deque<Runnable> deactivations = new ArrayDeque<>();

	LifecycleHost(ConfigurableListableBeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	/**
	 * Runs before the application is ready. A bean whose activation fails is still deactivated.
	 */
	@EventListener(ApplicationStartedEvent.class)
	public synchronized void activate() {
		List<String> order = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (String name : beanFactory.getSingletonNames()) {
			addInDependencyOrder(name, seen, order);
		}
		for (String group : GROUPS) {
			for (String name : order) {
				Object bean = beanFactory.getSingleton(name);
				deactivations.push(() -> invoke(bean, Deactivate.class, group));
				invoke(bean, Activate.class, group);
			}
		}
	}

	@EventListener(ContextClosedEvent.class)
	public synchronized void deactivate() {
		while (!deactivations.isEmpty()) {
			try {
				deactivations.pop().run();
			} catch (RuntimeException e) {
				log.error("Deactivation failed", e);
			}
		}
	}

	private void addInDependencyOrder(String name, Set<String> seen, List<String> order) {
		if (seen.add(name)) {
			for (String dependency : beanFactory.getDependenciesForBean(name)) {
				addInDependencyOrder(dependency, seen, order);
			}
			if (beanFactory.containsSingleton(name)) {
				order.add(name);
			}
		}
	}

	private static void invoke(Object bean, Class<? extends Annotation> step, String group) {
		for (Method method : ReflectionUtils.getUniqueDeclaredMethods(ClassUtils.getUserClass(bean))) {
			LifecycleGroup methodGroup = method.getAnnotation(LifecycleGroup.class);
			if (method.isAnnotationPresent(step) && methodGroup != null && methodGroup.value().equals(group)) {
				ReflectionUtils.makeAccessible(method);
				ReflectionUtils.invokeMethod(method, bean);
			}
		}
	}
}
