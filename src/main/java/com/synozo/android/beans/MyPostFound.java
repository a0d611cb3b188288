package com.synozo.android.beans;

import com.renveto.posting.clientapi.beans.response.PostFound;

/**
 * A post read from the bundled sample-post data; it carries the same fields as a post found by
 * the server.
 */
public class MyPostFound extends PostFound {
}
