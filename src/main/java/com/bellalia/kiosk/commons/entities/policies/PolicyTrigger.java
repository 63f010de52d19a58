package com.bellalia.kiosk.commons.entities.policies;

/**
 * What sets a policy off; a policy's triggerId names it.
 */
public class PolicyTrigger {
}
