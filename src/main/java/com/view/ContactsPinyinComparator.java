package com.view;

/**
 * Orders ContactSortModels by their letter, with "#" last, as PinyinComparator does.
 */
public class ContactsPinyinComparator extends PinyinComparator {
}
