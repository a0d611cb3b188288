/*
 * A class with no fields or methods.
 */
package com.synozo.android.xmppservice;

public class XmppServiceUtils {

}
