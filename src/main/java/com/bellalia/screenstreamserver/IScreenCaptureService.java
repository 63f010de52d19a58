/*
 * Defines a Binder IPC interface for controlling a screen capture service: stop, initServer,
 * start, startEx, broadcastVideo and createLogFile. Stub is the receiving side: onTransact maps
 * each transaction code to the matching abstract method after reading its arguments from the
 * incoming Parcel. Proxy is the calling side: each method writes the interface token and its
 * arguments into a Parcel, then makes a blocking transact call. The write order in each Proxy
 * method and the read order in the matching onTransact case must be identical, because a Parcel is
 * read back strictly in sequence.
 */
package com.bellalia.screenstreamserver;

import android.os.RemoteException;

public interface IScreenCaptureService extends android.os.IInterface{


	public abstract class Stub extends android.os.Binder implements com.bellalia.screenstreamserver.IScreenCaptureService{
		/**
		 * Written as the interface token by every Proxy call and checked by enforceInterface on
		 * receipt, so both ends must use the same string.
		 */
		private static final java.lang.String DESCRIPTOR = "com.bellalia.screenstreamserver.IScreenCaptureService";

		/**
		 * Codes are fixed offsets from FIRST_CALL_TRANSACTION. Proxy and Stub both rely on this
		 * numbering, so reordering the constants changes which method a call lands on.
		 */
		static final int TRANSACTION_stop = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_initServer =   (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_startEx =  (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_start =  (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_broadcastVideo =   (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_createLogFile =   (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);


		/**
		 * Cast an IBinder object into an com.bellalia.screenstreamserver.IScreenCaptureService interface,
		 * generating a proxy if needed.
		 */
		public static com.bellalia.screenstreamserver.IScreenCaptureService asInterface(android.os.IBinder obj)
		{
			// A null binder yields null rather than a Proxy wrapping nothing.
			if ((obj==null)) {
				return null;
			}
			// When the binder lives in this process, queryLocalInterface returns the Stub itself
			// and calls go to it directly without parceling. Otherwise a Proxy wraps the remote
			// binder.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof com.bellalia.screenstreamserver.IScreenCaptureService))) {
				return ((com.bellalia.screenstreamserver.IScreenCaptureService)iin);
			}
			return new com.bellalia.screenstreamserver.IScreenCaptureService.Stub.Proxy(obj);
		}

		public Stub()
		{
			// Registering this object under DESCRIPTOR is what lets queryLocalInterface in
			// asInterface find it.
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public android.os.IBinder asBinder()
		{
			return this;
		}

		@Override 
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
			// Answers the framework's descriptor query with DESCRIPTOR.
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_stop:
			{
				// Each case checks the interface token before reading arguments, so a Parcel
				// written for another interface is rejected.
				data.enforceInterface(DESCRIPTOR);
				this.stop();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_initServer:
			{
				data.enforceInterface(DESCRIPTOR);
				this.initServer();
				reply.writeNoException();

				return true;
			}
			case TRANSACTION_startEx:
			{
				data.enforceInterface(DESCRIPTOR);
				
				// These 18 values are read in exactly the order Proxy.startEx writes them. That
				// order does not follow the parameter grouping: videoWidth comes between
				// videoEncoder and audioEncoder, while videoHeight comes after streamDescription.
				int destType=data.readInt();
				String ip=data.readString();
				String userName=data.readString();
				int port=data.readInt();
				String password=data.readString();
				String mountName=data.readString();
				String videoEncoder = data.readString();
				int videoWidth = data.readInt();
				String audioEncoder = data.readString();
				String streamName = data.readString();
				String streamDescription = data.readString();
				int videoHeight = data.readInt();
				int videoFrameRate = data.readInt();
				int videoBitrate = data.readInt();
				int videoQuality = data.readInt();
				int audioBitrate = data.readInt();
				int audioChannels = data.readInt();
				int audioFreq = data.readInt();


				this.startEx(destType,ip,userName, port, password, mountName,
                        videoEncoder,videoWidth,audioEncoder,streamName,streamDescription,
                        videoHeight,videoFrameRate,videoBitrate, videoQuality,
                        audioBitrate, audioChannels, audioFreq);

                reply.writeNoException();
				return true;
			}

			case TRANSACTION_start:
			{
				data.enforceInterface(DESCRIPTOR);
				
				String _description=data.readString();
                // After the description comes a float, then two ints, then the mime string, port,
                // quality and finally the map, mirroring Proxy.start.
                float _dpcmm = data.readFloat();
                int _w = data.readInt();
                int _h = data.readInt();
				String _mimeType=data.readString();
				int _port=data.readInt();
				int _quality=data.readInt();
				// The map was written with writeMap. This class's loader is passed so that any
				// non-framework values in it can be resolved when read.
				java.util.HashMap _params = data.readHashMap(this.getClass().getClassLoader());
				this.start(_description,_dpcmm,_w, _h,  _mimeType,_port, _quality, _params);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_broadcastVideo:
			{
				data.enforceInterface(DESCRIPTOR);
				
				java.util.HashMap _params = data.readHashMap(this.getClass().getClassLoader());
				this.broadcastVideo(_params);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_createLogFile:
			{
				data.enforceInterface(DESCRIPTOR);
				
				String fileName = data.readString();
				// createLogFile is declared without public, but interface members are public, so
				// Stub subclasses must still implement it publicly.
				createLogFile(fileName);
				reply.writeNoException();
				return true;
			}
			
			}
			// Codes not handled above fall through to the Binder default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Each method takes two Parcels from the pool and recycles both in finally, so they are
		 * returned even when transact or readException throws.
		 */
		private static class Proxy implements com.bellalia.screenstreamserver.IScreenCaptureService
		{
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}

			public android.os.IBinder asBinder()
			{
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public void stop() 
					throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes this a two-way call that blocks until the remote onTransact
					// has finished and filled _reply.
					mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
					// readException rethrows an exception recorded by the remote side. After the
					// writeNoException calls in onTransact it returns normally.
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void initServer() 
					throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_initServer, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}



			}

			@Override
			public void startEx(int destType,String ip, String userName, int port, String password, String mountName, 
                    String videoEncoder,int videoWidth, String audioEncoder, String streamName, String streamDescription,
                    int videoHeight, int videoFrameRate, int videoBitrate, int videoQuality,
                    int audioBitrate, int audioChannels, int audioFreq)
					throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);

					// This sequence must stay in step with the reads in the TRANSACTION_startEx
					// case of onTransact. The password string is written into the Parcel like
					// every other field.
					_data.writeInt(destType);
					_data.writeString(ip);
					_data.writeString(userName);
					_data.writeInt(port);
					_data.writeString(password);
					_data.writeString(mountName);
					_data.writeString(videoEncoder);
					_data.writeInt(videoWidth);
					_data.writeString(audioEncoder);
					_data.writeString(streamName);
					_data.writeString(streamDescription);
					_data.writeInt(videoHeight);
					_data.writeInt(videoFrameRate);
					_data.writeInt(videoBitrate);
					_data.writeInt(videoQuality);
                    _data.writeInt(audioBitrate);
                    _data.writeInt(audioChannels);
                    _data.writeInt(audioFreq);


					mRemote.transact(Stub.TRANSACTION_startEx, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			} 

			@Override
            public void start(String description,float dpcmm,int _w,int _h, String mime, int _port, int _quality, java.util.Map params) 
					throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					
					_data.writeString(description);
                    // The float must be written with writeFloat, because the receiving side reads
                    // it with readFloat in this position.
                    _data.writeFloat(dpcmm);
                    _data.writeInt(_w);
                    _data.writeInt(_h);
					_data.writeString(mime);
					_data.writeInt(_port);
					_data.writeInt(_quality);
					// The map's keys and values must be types that Parcel can write, or writeMap
					// throws before transact is reached.
					_data.writeMap(params);
					mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			@Override
			public void broadcastVideo(java.util.Map params) 
					throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The map is the only payload; the receiver reads it back with readHashMap.
					_data.writeMap(params);
					mRemote.transact(Stub.TRANSACTION_broadcastVideo, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void createLogFile(String fileName) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(fileName);
					mRemote.transact(Stub.TRANSACTION_createLogFile, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
					
			}

		}
	}
	
	/**
	 * These are the operations that Stub subclasses implement and that Proxy forwards across the
	 * Binder boundary.
	 */
	void createLogFile(String fileName) throws android.os.RemoteException;

	public void stop() 
			throws android.os.RemoteException;
	public void initServer() 
			throws android.os.RemoteException;
	public void start(String description,float dpcmm,  int w, int h, String mime,int port, int quality, java.util.Map params) 
			throws android.os.RemoteException;
	public void broadcastVideo(java.util.Map params) 
			throws android.os.RemoteException;
	
	
	public void startEx(int destType,String ip, String userName, int port, String password, String mountName, 
            String videoEncoder,int videoWidth, String audioEncoder, String streamName, String streamDescription,
            int videoHeight, int videoFrameRate, int videoBitrate, int videoQuality,
            int audioBitrate, int audioChannels, int audioFreq)
					throws android.os.RemoteException;
			
}
