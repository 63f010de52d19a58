package org.bellalia.student;

/**
 * What the student service tells the screen bound to it: the teacher connection and the progress
 * of what the teacher sends.
 */
public interface IStudentCallBack {

	void studentConnected(String teacherId);

	void studentDisconnected();

	void bytesReceiveProgress(long total, long progress);

	void fileReceiveProgress(String path, long total, long progress);

	void fileRecieveAlreadyExists(String studentId, String path, long size);

	void fileRecieveStudentStart(String studentId, String path, long size);

	void fileRecieveStudentDone(String studentId, String path, long size);

	void sharedWebCallBack(String contentJson, String hidenResponse);
}
