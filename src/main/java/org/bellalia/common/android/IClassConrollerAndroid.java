/*
 * Android-specific operations of the controller. ClassControllerHelper casts its
 * ClassControlerBase to this type to reach the app context, the activity, the service and
 * preferences.
 */
package org.bellalia.common.android;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.bellalia.wb.WBManagerBase;

public interface IClassConrollerAndroid {

	void setAppContext(Context appContext);

	Context getAppContext();

	Handler getServiceHandler();

	Service getService();

	void setService(Service service);

	void handleCommandLine(Bundle extras);

	void handleTestCommand(Bundle message)
			throws JsonProcessingException;

	SharedPreferences getSharedPreferences();

	Activity getActivity();

	boolean isPlayVersion();

	void exit();

	WBManagerBase getWBManager();

}
