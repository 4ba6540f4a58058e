package com.solraNex;

/**
 * A contact in the picker: name, phone number, the letter the list groups it under, and whether
 * it is ticked.
 */
public class ContactSortModel {
	private String name;
	private String usernumber;
	private String sortLetters;
	private boolean checkbox;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUsernumber() {
		return usernumber;
	}

	public void setUsernumber(String usernumber) {
		this.usernumber = usernumber;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public boolean isCheckbox() {
		return checkbox;
	}

	public void setCheckbox(boolean checkbox) {
		this.checkbox = checkbox;
	}
}
