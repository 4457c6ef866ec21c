// Stand-in: the strategies that the server module uses.
package com.e1c.chassis.app.config.spring.api;

import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

public enum DefaultPropertyAdditivityStrategies implements IPropertyAdditivityStrategy {

	/**
	 * The mapped values win over every value already there for the same keys.
	 */
	OVERWRITE {
		@Override
		public void add(MutablePropertySources sources, PropertySource<?> source) {
			sources.addFirst(source);
		}
	}
}
