package com.bellalia.kiosk.commons.entities.policies;

/**
 * The policies of a multi-kiosk (split) setup; the launcher holds it, nothing fills it here.
 */
public class MultiPolicyData {
}
