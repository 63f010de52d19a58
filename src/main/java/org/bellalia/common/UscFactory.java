package org.bellalia.common;

import org.bellalia.common.net.ConnectionManagerBase;
import org.bellalia.common.net.UdpTransport;

public abstract class UscFactory {
	/**
	 * override this method to create instance of the relevant {@link SharedPrefrencesAdapter}
	 * @return create and return a new instance of the relevant {@link SharedPrefrencesAdapter}
	 */
	public abstract SharedPrefrencesAdapter createSharedPrefrencesAdapter() ;

	public abstract UpdaterBase createUpdater(String updateUrl, String updateFolder) throws Exception ;
	
	public abstract   ConnectionManagerBase createTeacherSimpleConnectionManager(
			ClassControlerBase contentloader);

	public abstract UdpTransport createUdpTransport( ConnectionManagerBase clientConnectionManager, int localDiscoveryPort, int searchForServerTimeoutMillis);

	public ClientMetaDataBase createClientMetaDataBase(UserData newUser,String classGroup) {
		return new ClientMetaDataBase(newUser,classGroup);
	}

	public abstract VncManagerBase createVncManager();

	public abstract VideoManagerBase createVideoManager();

	public abstract VideoManagerBase createTeacherVideoManager();

}
