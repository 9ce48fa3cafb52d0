package com.lc.ibps.base.core.util.string;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Placeholder search and replace by a regex whose group 1 is the variable name. */
public final class StringFormater {
	private StringFormater() {
	}

	/** Variable (group 1) -> whole placeholder (group 0), for every match in content. */
	public static Map<String, String> transferKeyAndToReplace(String content, String regex) {
		Map<String, String> map = new LinkedHashMap<>();
		// Null content gives an empty map. The regex needs at least one group, else group(1)
		// throws.
		Matcher m = Pattern.compile(regex).matcher(content == null ? "" : content);
		while (m.find()) {
			// A variable seen twice keeps its first position, with the last placeholder text
			// found. Example: "\\$\\{(\\w+)\\}" on "${a}-${b}" gives {a=${a}, b=${b}}.
			map.put(m.group(1), m.group(0));
		}
		return map;
	}

	/** Replaces each placeholder whose variable is a key of valueMap by its value (null -> ""); others stay. */
	public static String replaceByMap(String content, Map<String, String> valueMap, String regex) {
		// Null content stays null, unlike transferKeyAndToReplace, which treats it as "".
		if (content == null) {
			return null;
		}
		Matcher m = Pattern.compile(regex).matcher(content);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// A key mapped to null yields "". A variable missing from valueMap puts its original
			// placeholder back unchanged.
			String v = valueMap.containsKey(m.group(1)) ? valueMap.get(m.group(1)) : m.group(0);
			// quoteReplacement keeps '$' and '\' in values literal instead of reading them as
			// group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v));
		}
		return m.appendTail(sb).toString();
	}
}
