package com.hcl.launch.zos.build;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The words of an SCL text in the order they were parsed, each with a description of how it was
 * quoted ("Outside Quote", "Single Quotes", "Double Quotes" or "Multi Line"). hasNext moves to the
 * next word; getSclAttrValue and getSclAttrDesc read the current one.
 */
public class SclInfo {

	private final static Logger log = Logger.getLogger(SclInfo.class);

	private static final String MULTI_LINE = "Multi Line";

	private List<String> values = new ArrayList<String>();

	private List<String> descriptions = new ArrayList<String>();

	/**
	 * Starts before word 0: the first hasNext moves to it, and the getters fail until hasNext has
	 * returned true.
	 */
	private int current = -1;

	/**
	 * A "Multi Line" word is the first part of a quoted value that goes on on the next line, so
	 * the word after it is joined to it and gives the value its description.
	 */
	public void addParsedWord(String word, String description) {
		int last = values.size() - 1;
		// A run of "Multi Line" words keeps joining, since the joined word stays "Multi Line"
		// until a word of another kind ends it.
		if (last >= 0 && MULTI_LINE.equals(descriptions.get(last))) {
			values.set(last, values.get(last) + word);
			descriptions.set(last, description);
		} else {
			values.add(word);
			descriptions.add(description);
		}
	}

	public void printElements() {
		for (int i = 0; i < values.size(); i++) {
			log.debug("[" + descriptions.get(i) + "] " + values.get(i));
		}
	}

	public boolean hasNext() {
		return ++current < values.size();
	}

	public String getSclAttrValue() {
		return values.get(current);
	}

	public String getSclAttrDesc() {
		return descriptions.get(current);
	}
}
