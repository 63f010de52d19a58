/*
 * Declares an empty class with no fields or methods.
 */
package org.bellalia.common.ui;

public class IThumbnailsWebView {
}
