package com.renveto.clientapi;

import com.renveto.clientapi.bean.Response;

/**
 * Callback passed to every RenvetoAPI call. It receives the decoded reply.
 */
public interface RenvetoResponseHandler {

	public void onResponseComplete(Response response);
}
