/*
 * Shared constant values: a port number, short and full service names, and two separately numbered
 * groups of int codes. The two groups reuse the values 1 to 4, so a code only has meaning together
 * with the group it came from.
 */
package org.bellalia.common.consts;

public class CommonConsts {	
	public static final short CONTACT_PORT = 42;
	public static final String STUDENT_SERVICE_NAME = "StudentInterface";
	public static final String TEACHER_SERVICE_NAME = "TeacherInterface";
	public static final String STUDENT_SERVICE_FULL_NAME = "org.radix.asccommon.student";
	public static final String TEACHER_SERVICE_FULL_NAME = "org.radix.asccommon.teacher";
	public static final int CONNECT = 1;
	public static final int DISCONNECT = 2;
	public static final int ADVERTISE = 3;
    public static final int JOIN_SESSION = 4;
    public static final int MESSAGE_PING = 1;
    public static final int MESSAGE_PING_REPLY = 2;
    public static final int MESSAGE_POST_TOAST = 3;
    public static final int MESSAGE_START_PROGRESS_DIALOG = 4;
    public static final int MESSAGE_STOP_PROGRESS_DIALOG = 5;
}
