/*
 * Declares an empty public class with no fields or methods.
 */
package com.tordebex.format;

public class ZipMarker {}
