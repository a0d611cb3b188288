/*
 * Empty class marked deprecated; it declares no fields or methods.
 */
package com.synozo.android.db;

@Deprecated
public class ContentValueMapper {
}
