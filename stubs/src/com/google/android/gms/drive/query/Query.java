// Stand-in for Google Play services' legacy Drive query (see com.google.android.gms.drive.Drive): a Drive v3 "q" text.
package com.google.android.gms.drive.query;

public class Query {
    public final String q;

    Query(String q) {
        this.q = q;
    }

    public static class Builder {
        private final StringBuilder q = new StringBuilder();

        public Builder addFilter(String filter) {
            q.append(q.length() == 0 ? "" : " and ").append(filter);
            return this;
        }

        public Query build() {
            return new Query(q.toString());
        }
    }
}
