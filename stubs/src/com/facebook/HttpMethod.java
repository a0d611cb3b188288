// Stand-in for the Facebook SDK's Graph request method (the Facebook servers are not here).
package com.facebook;

public enum HttpMethod {
    GET
}
