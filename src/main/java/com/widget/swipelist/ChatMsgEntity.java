package com.widget.swipelist;

/**
 * One message row: sender name, date, text, whether it came in (msgType true), the payload
 * (msgUri) and its status.
 */
public class ChatMsgEntity {
	private String name;
	private String date;
	private String message;
	private boolean msgType;
	private String msgUri;
	private String msgstatus;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean getMsgType() {
		return msgType;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}

	public String getMsgUri() {
		return msgUri;
	}

	public void setMsgUri(String msgUri) {
		this.msgUri = msgUri;
	}

	public String getMsgstatus() {
		return msgstatus;
	}

	public void setMsgstatus(String msgstatus) {
		this.msgstatus = msgstatus;
	}
}
