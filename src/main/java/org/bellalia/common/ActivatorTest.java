/*
 * Empty test class for the activator; it declares no tests yet.
 */
package org.bellalia.common;

public class ActivatorTest {
}
