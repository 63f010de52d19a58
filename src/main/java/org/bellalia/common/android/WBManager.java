/*
 * Ties local whiteboard drawing to the class network. After init(ClassControlerBase), it watches
 * every incoming message and applies whiteboard commands to the shared graphics list: new or
 * changed paths, configuration (clear, background image or colour, enable or disable), layer
 * removal, single-layer edits and undo/redo. On the teacher, incoming updates and configs are also
 * cloned and relayed to the selected or all participants except the sender. Outgoing commands go
 * through a one-thread executor, so sends leave in submission order without blocking the caller.
 * Paths from another resolution are scaled to this device's resolution before being added.
 */
package org.bellalia.common.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bellalia.wb.SerializablePathAndroid;
import com.bellalia.wb.WBManagerBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.commands.CommandBase;
import org.bellalia.common.commands.CommandWBConfig;
import org.bellalia.common.commands.CommandWBEditLayer;
import org.bellalia.common.commands.CommandWBRemoveLayers;
import org.bellalia.common.commands.CommandWBUndoRedo;
import org.bellalia.common.commands.CommandWBUpdate;
import org.bellalia.common.model.Repository;
import org.bellalia.common.model.SerializablePath;
import org.bellalia.common.model.SerializablePoint;
import org.bellalia.common.net.UscMessage;

public class WBManager extends WBManagerBase {
	static Logger log = LoggerFactory.getLogger(WBManager.class);

	
	
	private ClassControlerBase classControlerBase;
	private ThreadPoolExecutor threadExecutor;
	
	
	/**
	 * Must be used instead of the bare init(), because init() and the message listener read the
	 * controller set here.
	 */
	public void init(ClassControlerBase classControlerBase) {
		this.classControlerBase = classControlerBase;
		setOwnerID(this.classControlerBase.getID());
		init();
	}
	
	@Override
	public void init() {
		super.init();
		// Only the teacher starts with the whiteboard enabled; other devices wait for a WB_ENABLED
		// config.
		if (classControlerBase.isTeacher())
			wbEnabled = true;

		// One thread with an unbounded queue means sends run one at a time, in the order they were
		// submitted.
		threadExecutor = new ThreadPoolExecutor(1, 1, 20L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		classControlerBase.getConnectionManagerBase().getOnMessageArrived().addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				UscMessage message = (UscMessage) data;
			
				// the teacher relays whiteboard updates to the other participants
				if (classControlerBase.isTeacher() && (message.getData() instanceof CommandWBUpdate || message.getData() instanceof CommandWBConfig)) {
					// The command is deep-copied through serialization, so the relayed object is
					// separate from the one handled locally below.
					CommandBase command = (CommandBase) SerializationUtils.clone((Serializable) message.getData());
					ArrayList<String> to = Repository.get().getSelectedOrAll();
					// The sender is removed so its own update is not sent back to it.
					to.remove(message.getFrom());
					send(to, command);

				}
				
				if (message.getData() instanceof CommandWBRemoveLayers ) {
					handleCommandWBRemoveLayers((CommandWBRemoveLayers)message.getData());
		        } else if (message.getData() instanceof CommandWBUpdate) {
					handleUpdate(message);
					// Observers of updated are notified only after the new paths are in graphics.
					updated.notifyObservers();
				} else if (message.getData() instanceof CommandWBConfig) {
					handleConfig(message);
				} else if (message.getData() instanceof CommandWBUndoRedo) {
		        	handleCommandWBUndoRedo(message);
		        } else if (message.getData() instanceof CommandWBEditLayer) {
		        	handleCommandWBEditLayer(message);
		        }

			}

			private void handleConfig(UscMessage message) {
				CommandWBConfig commandWBConfig = (CommandWBConfig) message.getData();

				// Actions are compared case-insensitively; unknown actions change nothing.
				if (commandWBConfig.getAction().equalsIgnoreCase("CLEAR")) {
					clean();
				} else if (commandWBConfig.getAction().equalsIgnoreCase("BACKIMAGE")) {

					byte[] b = commandWBConfig.getBitmapBytes();
					// The background arrives as encoded image bytes, decoded into a Bitmap before
					// onBackChanged observers are notified.
					Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
					setBackBitmap(bmp);
					onBackChanged.notifyObservers();
				} else if (commandWBConfig.getAction().equalsIgnoreCase("BACKCOLOR")) {
					setBackColor(commandWBConfig.getBackColor());
					onBackChanged.notifyObservers();
				}else if (commandWBConfig.getAction().equalsIgnoreCase("WB_ENABLED")) {
					wbEnabled = true;
				}else if (commandWBConfig.getAction().equalsIgnoreCase("WB_DISABLED")) {
					wbEnabled = false;
				}
			}

			
			private void handleUpdate(UscMessage message) {
				CommandWBUpdate commandWBUpdate = (CommandWBUpdate) message.getData();
				ArrayList<SerializablePathAndroid> temp = new ArrayList<SerializablePathAndroid>();
				for (SerializablePath serializablePath : commandWBUpdate.getPaths()) {
					
					// A path flagged updated replaces the earlier layer with the same owner and
					// serial, so the old one is removed first.
					if (serializablePath.updated) {
						removeLayer(serializablePath);
					}
					
					SerializablePathAndroid serializablePathAndroid = new SerializablePathAndroid(serializablePath);

					
					serializablePathAndroid.srcResolution = commandWBUpdate.getSrcResolution(); 
					temp.add(serializablePathAndroid);
				}
				// An update with no paths clears the whole board.
				if (temp.size() == 0) {
					clean();
				} else {
					if (myResolution != null) {
						// scale the sender's coordinates to the local resolution
						SerializablePoint srcResolution = commandWBUpdate.getSrcResolution();
						// Each axis scalar is the local size divided by the sender's size, so
						// coordinates keep their relative position on the board.
						float xScalar = myResolution.getX() / srcResolution.getX();
						float yScalar = myResolution.getY() / srcResolution.getY();
						// The whole batch is added while holding the graphics lock.
						synchronized (graphics) {
							for (SerializablePathAndroid serializablePathAndroid : temp) {
								serializablePathAndroid.updatePath(xScalar, yScalar);

								
								addGraphic(serializablePathAndroid);
							}
						}
					} else {
						
						// With no local resolution known yet, paths are added unscaled.
						synchronized (graphics) {
							for (SerializablePathAndroid serializablePathAndroid : temp) {
								addGraphic(serializablePathAndroid);
							}
						}
					}
				}
				
			}

		});
	}
	private void handleCommandWBRemoveLayers(CommandWBRemoveLayers commandWBRemoveLayers) {
		for (SerializablePath serializablePath : commandWBRemoveLayers.getPaths()) {
			// Each listed layer is removed without its own reset; paths are reset once for the
			// whole batch, and clear is set to 4 as in the other removal paths.
			removeLayer(serializablePath, false);
		}
		resetPaths();
		clear = 4;
		
		
		
	}
	protected void handleCommandWBEditLayer(UscMessage data) {
		CommandWBEditLayer commandWBEditLayer = (CommandWBEditLayer) data.getData();
		// Finds the first graphic with the edited layer's owner and serial, removes it and returns
		// at once, so iteration never continues over the modified list.
		for (SerializablePathAndroid graphic : graphics) {
			if (graphic.is(commandWBEditLayer.getOwnerID(), commandWBEditLayer.getSerialNum())) {
				
				graphics.remove(graphic);
				resetPaths();
				clear = 4;
				return;
			}
		}
	}
	
	
	/**
	 * This overload resets paths after the removal.
	 */
	public void removeLayer(SerializablePath serializablePath) {
		removeLayer(serializablePath, true);
	}
	
	
	

	/**
	 * Only the first match is removed. With doResetPaths false, the caller must call resetPaths
	 * itself, as handleCommandWBRemoveLayers does.
	 */
	public void removeLayer(SerializablePath serializablePath, boolean doResetPaths) {
		for (SerializablePathAndroid graphic : graphics) {
			if (graphic.is(serializablePath.ownerID, serializablePath.serial)) {
				
				graphics.remove(graphic);
				if (doResetPaths){
					resetPaths();
					clear = 4;
				}
				return;
			}
		}
	}

	protected void handleCommandWBUndoRedo(UscMessage data) {
		// The command's flag chooses between undoing and redoing the last operation.
		if (((CommandWBUndoRedo) data.getData()).isUndoOp()) {
			undoLast();
		} else {
			redoLast();
		}
	}

	public void send(final ArrayList<String> to, final CommandBase commandBase) {
		// The send runs on the executor thread; failures are logged there and never reach the
		// caller.
		threadExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					if (classControlerBase.isTeacher())
						classControlerBase.sendSync(to, commandBase);
					else
						classControlerBase.sendSync(to, commandBase);
				} catch (Exception e) {
					log.error("", e);
				}
			}
		});
	}
	
	@Override
	public void applyGraphic(SerializablePathAndroid serializablePath) {
		super.applyGraphic(serializablePath);
		// After the base applies the graphic, the path is wrapped in an update that carries this
		// device's resolution, so receivers can rescale it.
		CommandWBUpdate commandWBUpdate = new CommandWBUpdate();
		commandWBUpdate.getPaths().add(serializablePath.getPath());
		commandWBUpdate.setSrcResolution(myResolution);
		
		wbFragment.update(commandWBUpdate);
	}
	
	
	@Override
	public void doLayerEdit(SerializablePathAndroid graphic) {
		super.doLayerEdit(graphic);
			// After the local edit, the layer's owner and serial go to the selected or all
			// participants, whose handleCommandWBEditLayer removes the matching layer.
			CommandWBEditLayer commandEditLayer = new CommandWBEditLayer(graphic.getShape().serializablePath.ownerID,
					graphic.getShape().serializablePath.serial);
			send(Repository.get().getSelectedOrAll(), commandEditLayer);
		
	}
	 
	

}
