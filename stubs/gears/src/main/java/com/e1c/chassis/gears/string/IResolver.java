// Stand-in: replaces ${name} variables in a text.
package com.e1c.chassis.gears.string;

import java.util.Map;

public interface IResolver {
	/**
	 * @return the text with every ${name} that the variables hold replaced by its value; other
	 *         ${name} stay as they are
	 */
	String resolve(String text, Map<String, String> variables);
}
