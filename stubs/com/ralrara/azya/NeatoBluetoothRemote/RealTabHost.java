package com.ralrara.azya.NeatoBluetoothRemote;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.TabHost;

/**
 * Host setting, not a stand-in: replaces Robolectric's ShadowTabHost and its tab spec, which keeps tabs in a list of
 * its own, so that Android's real TabHost draws the tab indicators and shows one tab at a time.
 * Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
