/*
 * Reply that adds a single JID string, which maps to the JSON key "jid", to the inherited status
 * and message.
 */
package com.renveto.clientapi.bean;

public class JidResponse extends BaseResponse {

	protected String jid;

	public JidResponse() {
		super();
	}

	public JidResponse(String status, String message) {
		super(status, message);
	}

	public JidResponse(BaseResponse response) {
		super(response);
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}
}
