package org.bellalia.common.tools.android;

/**
 * The hook of a work-profile (Android for Work) build for device admin matters; the plain build
 * sets none.
 */
public interface IAFWHelper {
}
