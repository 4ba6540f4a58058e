package com.view.cycleviewpager.bean;

/**
 * One banner: the address of its image.
 */
public class ADInfo {
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
