/*
 * Keeps one lazily created process-wide on/off flag and calls each registered Listener when it
 * actually changes. Screens add themselves on create and remove themselves on destroy.
 */
package com.telvitro;

import java.util.ArrayList;
import java.util.List;

public class Setting {

	List<Listener> mListeners = new ArrayList<Setting.Listener>();
	private volatile boolean mEnabled;

	private static Setting sInstance;
	
	public static synchronized Setting getInstance() {
		if (sInstance == null) {
			sInstance = new Setting();
		}
		return sInstance;
	}
	
	public void regiesterListener(Listener listener) {
		mListeners.add(listener);
	}
	
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}
	
	public void setEnabled(boolean enabled) {
		// mEnabled starts false, so setEnabled(false) before any true notifies nobody.
		if (enabled == mEnabled) {
			return;
		}
		mEnabled = enabled;
		for (Listener listener : mListeners) {
			listener.updateEnabled(enabled);
		}
	}
	
	public interface Listener {
		
		void updateEnabled(boolean enabled);
	}
	
	public boolean isEnabled() {
		return mEnabled;
	}
	
}
