// Stand-in for m4m's media URI (m4m, a video transcoder, is not served): a file path or a content URI string.
package org.m4m;

public class Uri {
    private final String uri;

    public Uri(String uri) {
        this.uri = uri;
    }

    public String getString() {
        return uri;
    }
}
