package com.radix.activation;

/**
 * Activates a product id of this machine against the licence server.
 */
public class Activate {
}
