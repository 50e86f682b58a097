package com.tordebex.format;

/**
 * Empty class with no fields or methods.
 */
public class ZipMarker {}
