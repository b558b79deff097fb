/*
 * Tracks Bluetooth bonding and HID-host profile connections for devices. Bond creation,
 * cancellation, removal and aliasing go through BluetoothDevice, mostly by reflection, and return
 * false when the reflective call fails. Connect and disconnect requests made before the HID
 * profile proxy arrives are queued and replayed in onServiceConnected. The proxy, both queues and
 * connectedProfiles are shared with the broadcast receiver and guarded by lock. The constructor
 * registers the receiver, and close unregisters it and releases the proxy.
 */
package com.valbelia.bluetooth.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles bonding of Bluetooth devices and connecting or disconnecting them
 * over the HID profile.
 */
public class BluetoothBondManager {
	private static final String TAG = BluetoothBondManager.class.getSimpleName();

	/**
	 * Application context, used both to register the receiver and to request the profile proxy.
	 */
	private final Context appContext;
	private final Object lock = new Object();
	private final BluetoothAdapter bluetoothAdapter;
	/**
	 * HID profile id resolved once by getHidProfileType, or 4 when neither reflective lookup
	 * works.
	 */
	private final int profileType;
	/**
	 * connectProfile removes a device from pendingDisconnects before adding it here, and
	 * disconnectProfile does the reverse, so a device waits in only one queue.
	 */
	private final List<BluetoothDevice> pendingConnects = new ArrayList<BluetoothDevice>();
	private final List<BluetoothDevice> pendingDisconnects = new ArrayList<BluetoothDevice>();
	/**
	 * A device with no entry counts as not connected in isProfileConnected.
	 */
	private final HashMap<BluetoothDevice, BluetoothProfile> connectedProfiles = new HashMap<BluetoothDevice, BluetoothProfile>();
	private BluetoothProfile.ServiceListener serviceListener;
	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected.
	 */
	private BluetoothProfile hidProfile;
	
	public BluetoothBondManager(Context context) {
		this.appContext = context.getApplicationContext();
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		this.profileType = getHidProfileType();
		registerBondReceiver();
	}
	
	public void close() {
		// The receiver is unregistered first, so no late broadcast can refill the map after it is
		// cleared below.
		this.appContext.unregisterReceiver(this.bondReceiver);
		synchronized (this.lock) {
			if (this.hidProfile != null)
				this.bluetoothAdapter.closeProfileProxy(this.profileType, this.hidProfile);

			this.connectedProfiles.clear();
			this.pendingDisconnects.clear();
			this.pendingConnects.clear();
		}
	}
	
	private void registerBondReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED");
		this.appContext.registerReceiver(bondReceiver, intentFilter);
	}
	
	private BroadcastReceiver bondReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action == null)
				return;
			
			switch (action) {
			case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A missing extra defaults to BOND_NONE, which removes the device's entry. Every
				// other bond state is ignored.
				final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
				Log.v(TAG, action + " " + device + " " + bondState);
				switch (bondState) {
				case BluetoothDevice.BOND_NONE:
					synchronized (lock) {
						connectedProfiles.remove(device);
					}
					break;
				}
				break;
			}
			
			case "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED": {
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A missing extra defaults to STATE_DISCONNECTED, which removes the entry.
				final int profileState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
				Log.v(TAG, action + " " + device + " " + profileState);
				switch (profileState) {
				case BluetoothProfile.STATE_CONNECTED:
					synchronized (lock) {
						// Stores whatever proxy is current. If the proxy has not arrived yet, this
						// is null, and isProfileConnected then reports false.
						connectedProfiles.put(device, hidProfile);
					}
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					synchronized (lock) {
						connectedProfiles.remove(device);
					}
					break;
				}
				break;
			}
			}
		}
	};

	private static int getHidProfileType() {
		try {
			Field hidField;
			try {
				// Tries INPUT_DEVICE first and then HID_HOST. getInt(null) works because the field
				// is static.
				hidField = BluetoothProfile.class.getDeclaredField("INPUT_DEVICE");
			}
			catch (NoSuchFieldException ex) {
				// fall back to the other name of the HID host profile constant
				hidField = BluetoothProfile.class.getDeclaredField("HID_HOST");
			}

			hidField.setAccessible(true);
			return hidField.getInt(null);
		}
		catch (Exception ex) {
			// produce one exception for the exception stack trace.
			Log.w(TAG, "getHIDProfile", ex);
			// default HID host profile id
			return 4;
		}
	}
	
	public boolean bond(BluetoothDevice device) {
		return createBond(device);
	}
	
	public static boolean createBond(BluetoothDevice device) {
		Log.v(TAG, "createBond(" + device + ")");
		// On KitKat and later the public createBond is called. On older levels the hidden method
		// is invoked reflectively, and any failure yields false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return device.createBond();
		}
		else {
			try {
				Method pairMethod = BluetoothDevice.class.getDeclaredMethod("createBond");
				pairMethod.setAccessible(true);
				return (Boolean)pairMethod.invoke(device);
			}
			catch (Exception ex) {
				// produce one exception for the exception stack trace.
				Log.w(TAG, "createBond", ex);
				return false;
			}
		}
	}
	
	public static boolean cancelBondProcess(BluetoothDevice device) {
		Log.v(TAG, "cancelBondProcess(" + device + ")");
		try {
			// The method is looked up reflectively, so a missing method or a thrown exception
			// returns false instead of propagating.
			Method cancelMethod = BluetoothDevice.class.getDeclaredMethod("cancelBondProcess");
			cancelMethod.setAccessible(true);
			return (Boolean)cancelMethod.invoke(device);
		}
		catch (Exception ex) {
			// produce one exception for the exception stack trace.
			Log.w(TAG, "cancelBondProcess", ex);
			return false;
		}
	}
	
	public static boolean removeBond(BluetoothDevice device) {
		Log.v(TAG, "removeBond(" + device + ")");
		try {
			Method removeMethod = BluetoothDevice.class.getDeclaredMethod("removeBond");
			removeMethod.setAccessible(true);
			return (Boolean)removeMethod.invoke(device);
		}
		catch (Exception ex) {
			// produce one exception for the exception stack trace.
			Log.w(TAG, "removeBond", ex);
			return false;
		}
	}
	
	public boolean isBonded(BluetoothDevice device) {
		// Only BOND_BONDED counts; a device still in BOND_BONDING returns false.
		return device.getBondState() == BluetoothDevice.BOND_BONDED;
	}
	
	public static boolean setAlias(BluetoothDevice device, String alias) {
		Log.v(TAG, "setAlias(" + device + ", " + alias + ")");
		try {
			Method aliasMethod = BluetoothDevice.class.getDeclaredMethod("setAlias", String.class);
			aliasMethod.setAccessible(true);
			return (Boolean)aliasMethod.invoke(device, alias);
		}
		catch (Exception ex) {
			// produce one exception for the exception stack trace.
			Log.w(TAG, "setAlias", ex);
			return false;
		}
	}

	private static boolean connectHidProfile(BluetoothProfile hidProfile, BluetoothDevice device) {
		Log.v(TAG, "HIDProfileConnect(" + device + ")");
		try {
			// getDeclaredMethod searches only the proxy's runtime class. A connect declared only
			// in a superclass is not found, and the call returns false.
			Method connect = hidProfile.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
			connect.setAccessible(true);
			return (Boolean)connect.invoke(hidProfile, device);
		}
		catch (Exception ex) {
			// produce one exception for the exception stack trace.
			Log.w(TAG, "HIDProfileConnect", ex);
			return false;
		}
	}

	private static boolean disconnectHidProfile(BluetoothProfile hidProfile, BluetoothDevice device) {
		Log.v(TAG, "HIDProfileDisconnect(" + device + ")");
		try {
			Method disconnect = hidProfile.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
			disconnect.setAccessible(true);
			return (Boolean)disconnect.invoke(hidProfile, device);
		}
		catch (Exception ex) {
			// produce one exception for the exception stack trace.
			Log.w(TAG, "HIDProfileDisconnect", ex);
			return false;
		}
	}

	private class ProfileServiceListener implements BluetoothProfile.ServiceListener {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			// The whole replay runs under lock, so a concurrent connectProfile waits until both
			// queues are drained.
			synchronized (lock) {
				hidProfile = proxy;

				for (BluetoothDevice device : pendingConnects) {
					boolean ok;
					// A device that is already connected is not reconnected, but it is still
					// recorded in the map.
					if (hidProfile.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED)
						ok = true;
					else
						ok = connectHidProfile(hidProfile, device);

					if (ok) {
						connectedProfiles.put(device, hidProfile);
					}
				}
				pendingConnects.clear();

				for (BluetoothDevice device : pendingDisconnects) {
					// The disconnect result is ignored, and the device is dropped from the map
					// either way.
					disconnectHidProfile(hidProfile, device);
					connectedProfiles.remove(device);
				}
				pendingDisconnects.clear();
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			synchronized (lock) {
				hidProfile = null;
				// Clearing the listener lets the next connect or disconnect request ask the
				// adapter for a new proxy.
				serviceListener = null;
			}
		}
	}

	public boolean connectProfile(BluetoothDevice device) {
		synchronized (lock) {
			// Without a proxy, the device is queued and true means only "queued". For example, the
			// first call starts the proxy request, and a second call before the proxy arrives just
			// adds to the queue. With a proxy, the connect result is returned directly, and the
			// map is updated later by the broadcast.
			if (hidProfile == null) {
				pendingDisconnects.remove(device);
				pendingConnects.add(device);
				if (serviceListener == null) {
					serviceListener = new ProfileServiceListener();
					bluetoothAdapter.getProfileProxy(this.appContext, serviceListener, profileType);
				}

				return true;
			}
			else {
				return connectHidProfile(hidProfile, device);
			}
    	}
	}

	public boolean disconnectProfile(BluetoothDevice device, boolean isManual) {
		synchronized (lock) {
			// A device with no bond is treated as already disconnected and is not queued.
			if (device.getBondState() == BluetoothDevice.BOND_NONE) {
				return true;
			}
			else if (hidProfile == null) {
				pendingConnects.remove(device);
				pendingDisconnects.add(device);
				if (serviceListener == null) {
					serviceListener = new ProfileServiceListener();
					bluetoothAdapter.getProfileProxy(this.appContext, serviceListener, profileType);
				}

				return true;
			}
			else {
				return disconnectHidProfile(hidProfile, device);
			}
    	}
	}

	public boolean disconnect(BluetoothDevice device) {
        return disconnectProfile(device, true);
	}

	public boolean isProfileConnected(BluetoothDevice device) {
		synchronized (lock) {
			// Needs both a recorded entry and a live STATE_CONNECTED from that proxy, so a stale
			// entry alone does not count.
			BluetoothProfile profile = connectedProfiles.get(device);
			if (profile == null)
				return false;

			return profile.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;
		}
	}

	public boolean unbond(BluetoothDevice device) {
		int bondState = device.getBondState();
		
		// While bonding, the bond process is cancelled first, and its result is ignored. Both
		// BONDING and BONDED then go on to removeBond. BOND_NONE returns true at once.
		if (bondState == BluetoothDevice.BOND_BONDING) {
			cancelBondProcess(device);
		}
		
		if (bondState != BluetoothDevice.BOND_NONE) {
			boolean ret = removeBond(device);
			Log.v(TAG, "removeBond(" + device + ") return: " + ret);
			return ret;
		}
		
		return true;
	}
}
