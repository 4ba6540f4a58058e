package com.view;

import com.solraNex.ContactSortModel;

import java.util.Comparator;

/**
 * Orders ContactSortModels by their letter, with "#" last, as PinyinComparator does.
 */
public class ContactsPinyinComparator implements Comparator<ContactSortModel> {

	@Override
	public int compare(ContactSortModel o1, ContactSortModel o2) {
		return PinyinComparator.compareLetters(o1.getSortLetters(), o2.getSortLetters());
	}
}
