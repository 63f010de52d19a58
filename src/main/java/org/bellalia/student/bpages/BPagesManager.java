/*
 * Singleton that, once init subscribes it, reacts to teacher page commands from anywhere in the
 * app by launching BPagesMainStudentActivity. An open command starts it with no extras, and a GOTO
 * op starts it with the target page under "currentPage". Both are skipped while a video plays.
 * Other ops are left to the activity's own handler.
 */
package org.bellalia.student.bpages;

import android.os.Bundle;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandBPagesOp;
import org.bellalia.common.commands.CommandBPagesOpen;
import org.bellalia.common.net.UscMessage;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.student.StudentClassControler;

public class BPagesManager {
	static Logger log = LoggerFactory.getLogger(BPagesManager.class);

	public static class Holder {
		static final BPagesManager INSTANCE = new BPagesManager();
	}

	public static BPagesManager get() {
		return Holder.INSTANCE;
	}

	private BPagesManager() {

	}

	public void init() {

		// Each init call adds another observer, so calling it twice handles every message twice.
		StudentClassControler.get().getConnectionManagerBase().getOnMessageArrived().addObserver(new Observer() {

			@Override
			public void update(Observable o, Object arg) {

				try {
					handleMessageArrived((UscMessage) arg);
				} catch (Exception e) {
					log.error("", e);
				}
			}
		});

	}

	/**
	 * Messages of any other type are ignored.
	 */
	protected void handleMessageArrived(UscMessage msg) throws Exception {

		if (msg.getData() instanceof CommandBPagesOpen) {
			handleCommandBPagesOpen((CommandBPagesOpen) msg.getData());
		} else if (msg.getData() instanceof CommandBPagesOp) {
			handleCommandBPagesOp((CommandBPagesOp) msg.getData());
		}

	}

	private void handleCommandBPagesOp(CommandBPagesOp pop) throws Exception {

		if (StudentClassControler.get().getVideoManager().isVideoPlaying()) {
			return; // do not change page while video is playing
		}

		if (pop.op.equalsIgnoreCase("GOTO")) {

			Bundle extras = new Bundle();
			// Example: a GOTO with gotoVal 12 starts the activity with currentPage = 12.
			extras.putInt("currentPage", pop.gotoVal);

			ActivityTools.startActivityFromService(StudentClassControler.get().getAppContext(),
					BPagesMainStudentActivity.class, extras, true);
		}

	}

	private void handleCommandBPagesOpen(CommandBPagesOpen pco) throws Exception {

		if (StudentClassControler.get().getVideoManager().isVideoPlaying()) {
			return; // do not change page while video is playing
		}

		ActivityTools.startActivityFromService(StudentClassControler.get().getAppContext(),
				BPagesMainStudentActivity.class, null, true);

	}
}
