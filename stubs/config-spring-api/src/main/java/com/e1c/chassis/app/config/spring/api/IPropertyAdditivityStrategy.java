// Stand-in: how a mapped property source joins those already in the environment.
package com.e1c.chassis.app.config.spring.api;

import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

public interface IPropertyAdditivityStrategy {

	void add(MutablePropertySources sources, PropertySource<?> source);
}
