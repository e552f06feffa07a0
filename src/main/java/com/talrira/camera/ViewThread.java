package com.talrira.camera;

/**
 * The view's redraw loop: asks for the next redraw once the last one was drawn.
 */
public class ViewThread extends Thread {

	UserView mView;
	volatile boolean mRunning = true;

	ViewThread(UserView view) {
		mView = view;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (mRunning) {
			if (mView.mUIUpdateDrawn) {
				mView.mUIUpdateDrawn = false;
				mView.postInvalidate();
			}
			try {
				sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	void stopRunning() {
		mRunning = false;
		interrupt();
	}
}
