package com.renveto.posting.clientapi.beans.response;

import com.renveto.clientapi.bean.BaseResponse;

/**
 * Reply to posts/answer: status and message only.
 */
public class PostAnswerResponse extends BaseResponse {
}
