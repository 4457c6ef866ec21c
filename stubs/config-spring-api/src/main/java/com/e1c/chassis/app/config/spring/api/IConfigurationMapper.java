// Stand-in: found with java.util.ServiceLoader; the host adds what it maps to the Spring environment.
package com.e1c.chassis.app.config.spring.api;

import java.util.List;

public interface IConfigurationMapper {

	List<MappedConfiguration> map(IConfigurationReader source);

	IPropertyAdditivityStrategy additivity();
}
