package com.bellalia.kiosk.commons.entities.policies;

/**
 * A part of a policy, stored in the policy's map under the simple name of its class; the JSON
 * names the class so each part comes back as its own type.
 */
public abstract class PolicySubCatagory {
}
