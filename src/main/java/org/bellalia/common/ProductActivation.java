/*
 * Declares no fields or methods.
 */
package org.bellalia.common;

public class ProductActivation {

}
