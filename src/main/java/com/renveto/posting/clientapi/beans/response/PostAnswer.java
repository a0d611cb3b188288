package com.renveto.posting.clientapi.beans.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * One answer to a post: who wrote it (the jid's local part), the text and when (epoch milliseconds).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostAnswer implements Serializable {

	@JsonProperty("commenter")
	private String commenter;

	@JsonProperty("content")
	private String content;

	@JsonProperty("answer_date")
	private Date answerDate;

	public String getCommenter() {
		return commenter;
	}

	public void setCommenter(String commenter) {
		this.commenter = commenter;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getAnswerDate() {
		return answerDate;
	}

	public void setAnswerDate(Date answerDate) {
		this.answerDate = answerDate;
	}
}
