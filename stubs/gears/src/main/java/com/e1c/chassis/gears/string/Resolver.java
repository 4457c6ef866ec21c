// Stand-in: the default IResolver.
package com.e1c.chassis.gears.string;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Resolver implements IResolver {

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

	@Override
	public String resolve(String text, Map<String, String> variables) {
		return VARIABLE.matcher(text).replaceAll(match ->
				Matcher.quoteReplacement(variables.getOrDefault(match.group(1), match.group())));
	}
}
