/*
 * Holds an answer's post id, text and date for sending; there are no getters, so the values cannot
 * be read back from the object.
 */
package com.renveto.posting.clientapi.beans.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.renveto.clientapi.bean.UserRequest;

import java.util.Date;

/**
 * Body of posts/answer. The date goes out as epoch milliseconds.
 */
public class PostAnswerRequest extends UserRequest {

	@JsonProperty("post_id")
	private String postId;

	@JsonProperty("content")
	private String content;

	@JsonProperty("answer_date")
	private Date answerDate;

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setAnswerDate(Date answerDate) {
		this.answerDate = answerDate;
	}
}
