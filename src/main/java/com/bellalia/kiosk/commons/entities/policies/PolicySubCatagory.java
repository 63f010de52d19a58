package com.bellalia.kiosk.commons.entities.policies;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A part of a policy, stored in the policy's map under the simple name of its class; the JSON
 * names the class so each part comes back as its own type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class PolicySubCatagory {
}
