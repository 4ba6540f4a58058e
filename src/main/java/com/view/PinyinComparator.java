/*
 * Sorts SortModels so "#" follows every letter.
 */
package com.view;

import java.util.Comparator;

/**
 * Orders SortModels by their letter, with "#" last.
 */
public class PinyinComparator implements Comparator<SortModel> {

	@Override
	public int compare(SortModel o1, SortModel o2) {
		String l1 = o1.getSortLetters();
		String l2 = o2.getSortLetters();
		// Letters must be non-null; otherwise "#" goes last and the rest compare as plain strings.
		if (l1.equals(l2))
			return 0;
		if (l1.equals("#"))
			return 1;
		if (l2.equals("#"))
			return -1;
		return l1.compareTo(l2);
	}
}
