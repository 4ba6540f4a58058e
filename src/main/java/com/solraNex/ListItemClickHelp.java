/*
 * Callback that adapters call with a row position and a checked or clicked flag.
 */
package com.solraNex;

public interface ListItemClickHelp {
    public void ListonClick(int position, boolean isClick);
}
