package com.solraNex;

import com.view.SortModel;

/**
 * A contact in the picker: a SortModel that can be ticked.
 */
public class ContactSortModel extends SortModel {
	private boolean checkbox;

	public boolean isCheckbox() {
		return checkbox;
	}

	public void setCheckbox(boolean checkbox) {
		this.checkbox = checkbox;
	}
}
