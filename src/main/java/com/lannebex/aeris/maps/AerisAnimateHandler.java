/*
 * Animates a list of map image frames in an ImageView by posting delayed messages to itself. start
 * schedules the first message, and each message with arg1 0 advances the index, shows that frame
 * and schedules the next one. stop shows the latest frame whose timestamp has passed and removes
 * pending messages. The step methods and setCurrentIndex move the same shared index by hand, and
 * the index wraps at both ends. Every shown frame is also reported to the optional title and step
 * delegates.
 */
package com.lannebex.aeris.maps;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.lannebex.aeris.maps.interfaces.AerisTileDisplayDelegate;
import com.lannebex.aeris.maps.interfaces.AerisTileStepDelegate;
import com.lannebex.aeris.tiles.AerisAmpAnimationInfo;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class AerisAnimateHandler extends Handler {

	/**
	 * The timed messages and the manual step methods share this index.
	 */
	private int currentIndex = 0;
	private WeakReference<ImageView> imageView;
	private List<AerisAmpAnimationInfo> m_ampImageList;
	/**
	 * Delay in milliseconds between frames; start replaces it.
	 */
	private int rate = 500;
	private AerisTileDisplayDelegate tileDelegate;
	private AerisTileStepDelegate stepDelegate;

	public AerisAnimateHandler(List<AerisAmpAnimationInfo> ampImageList, ImageView imageview) {
		m_ampImageList = ampImageList;
		this.imageView = new WeakReference<ImageView>(imageview);
	}

	public void setTitleDisplayDelegate(AerisTileDisplayDelegate delegate){
		tileDelegate = delegate;
	}
	
	public void setStepDelegate(AerisTileStepDelegate delegate){
		stepDelegate = delegate;
	}
	
	public void start(int rate) {
		this.rate = rate;
		currentIndex = 0;
		imageView.get().setVisibility(View.VISIBLE);
		// The first shown frame is index 1, not 0, because getCurrent advances the index before
		// reading it.
		sendMessageDelayed(Message.obtain(this, 1001, 0, 0), rate);
	}

	private void continueAnim() {
		int setRate = rate;
		// On the last frame the engine's end-frame time is added to the delay, so the final image
		// stays up longer before the index wraps to 0.
		if (currentIndex == (m_ampImageList.size() - 1)){
			setRate += AerisMapsEngine.getInstance(imageView.get().getContext()).getEndFrameTimeMillis();
		}
		imageView.get().setVisibility(View.VISIBLE);
		sendMessageDelayed(Message.obtain(this, 1001, 0, 0), setRate);
	}

	public void stop() {
		// Starting from the first frame, the loop keeps each frame whose timestamp in seconds is
		// before now and breaks at the first later one. It relies on ascending time order, and if
		// no frame is past, the first frame is shown.
		AerisAmpAnimationInfo possCurrent = m_ampImageList.get(0);
		long time = System.currentTimeMillis() / 1000;
		for (AerisAmpAnimationInfo info : m_ampImageList) {
			if (info.getTimeStamp() < time) possCurrent = info;
			else break;
		}
		displayAnimationTile(possCurrent);
		removeMessages(1001);
	}
	
	public void recycle() {
		ImageView view = imageView.get();
		if (view != null) {
			view.setVisibility(View.GONE);
		}
		m_ampImageList.clear();
	}

	public void stepForward() {
		stepIndexForward();
		displayAnimationTile(m_ampImageList.get(currentIndex));
	}
	
	public void stepBackwards() {
		stepIndexBackwards();
		displayAnimationTile(m_ampImageList.get(currentIndex));
	}
	
	public void setCurrentIndex(int currentIndex){
		this.currentIndex = currentIndex;
		displayAnimationTile(m_ampImageList.get(this.currentIndex));
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		AerisAmpAnimationInfo info = getCurrent();
		if (msg.arg1 == 0) {
			displayAnimationTile(info);
			continueAnim();
			return;
		} else if (msg.arg1 == 1) {
			stop();
			return;
		}
	}

	private AerisAmpAnimationInfo getCurrent() {
		stepIndexForward();
		return m_ampImageList.get(currentIndex);
	}
	
	private void stepIndexBackwards() {
		if (currentIndex == 0) currentIndex = m_ampImageList.size() - 1;
		else currentIndex--;
	}

	private void stepIndexForward() {
		// With three frames, index 2 wraps to 0.
		if (currentIndex == (m_ampImageList.size() - 1)) currentIndex = 0;
		else currentIndex++;
	}
	
	private void displayAnimationTile(AerisAmpAnimationInfo info){
		imageView.get().setImageBitmap(info.getBitmap());
		// Timestamps are in seconds, so they are multiplied by 1000 for Date. The title passed is
		// always empty.
		if (tileDelegate != null) tileDelegate.setTitleAndTime("", new Date(info.getTimeStamp() * 1000L));
		// The step delegate gets the current index and the last index, so ten frames give a range
		// of 0 to 9.
		if (stepDelegate != null) stepDelegate.displayAnimationStep(currentIndex, m_ampImageList.size() - 1);
	}
}
