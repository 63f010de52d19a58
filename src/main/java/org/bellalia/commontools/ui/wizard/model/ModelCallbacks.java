package org.bellalia.commontools.ui.wizard.model;

/**
 * What a wizard's pages report to: the wizard that holds them.
 */
public interface ModelCallbacks {
}
