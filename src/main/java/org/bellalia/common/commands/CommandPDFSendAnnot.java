/*
 * Carries annotationsXml text, null unless given to the constructor or setter; the class never
 * reads or checks that text itself.
 */
package org.bellalia.common.commands;

public class CommandPDFSendAnnot extends CommandBase {

	private static final long serialVersionUID = 1L;
	public CommandPDFSendAnnot() {}
	
	String annotationsXml;

	public CommandPDFSendAnnot(String annotationsXml) {
		this.annotationsXml = annotationsXml;
	}

	public String getAnnotationsXml() {
		return annotationsXml;
	}

	public void setAnnotationsXml(String annotationsXml) {
		this.annotationsXml = annotationsXml;
	}
}
