/*
 * Keeps two parallel lists so index i pairs a dictionary with its explanation; adding and removing
 * always change both to keep them aligned.
 */
package app.dictupdate;

import app.dictionary.Dictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个词和各字典给出的解释
 */
public final class WordLine {
	private String word;
	private final List<Dictionary> dictionaries = new ArrayList<Dictionary>();
	private final List<String> explanations = new ArrayList<String>();

	public void setWord(String word) {
		this.word = word;
	}

	public void addExplanation(Dictionary dict, String explanation) {
		dictionaries.add(dict);
		explanations.add(explanation);
	}

	public int size() {
		return dictionaries.size();
	}

	public Dictionary getDictionary(int index) {
		return dictionaries.get(index);
	}

	public void removeDictionary(Dictionary dict) {
		// Only the first occurrence goes when one dictionary was added more than once.
		int index = dictionaries.indexOf(dict);
		if (index >= 0) {
			dictionaries.remove(index);
			explanations.remove(index);
		}
	}
}
