package com.mediatek.leprofiles;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.mediatek.leprofiles.anp.AnpGattServerProxy;
import com.mediatek.leprofiles.bas.BasGattClientProxy;
import com.mediatek.leprofiles.bas.BatteryChangeListener;
import com.mediatek.leprofiles.fmppxp.CalibrateListener;
import com.mediatek.leprofiles.fmppxp.FmpGattClientProxy;
import com.mediatek.leprofiles.fmppxp.FmpGattServerProxy;
import com.mediatek.leprofiles.fmppxp.FmpServerAlerter;
import com.mediatek.leprofiles.fmppxp.PxpEventProcessor;
import com.mediatek.leprofiles.fmppxp.PxpGattClientProxy;
import com.mediatek.leprofiles.hr.HRListener;
import com.mediatek.leprofiles.hr.HeartRateClientProxy;
import com.mediatek.leprofiles.pdms.PDMSClientProxy;
import com.mediatek.leprofiles.pdms.PDMSListener;
import com.mediatek.leprofiles.timeformat.TimeFormatProxy;
import com.mediatek.leprofiles.tip.CtsGattServerProxy;

import java.util.ArrayList;

/**
 * This is the main entry for BLE framework. User of this framework can use APIs provided by
 * this class. 
 */
public class LocalBluetoothLEManager {

    private static final String TAG = "[refactorPxp][LocalBluetoothLEManager]";
    /**
     * The singleton is created lazily by the synchronized getInstance. The instance fields
     * themselves are not guarded.
     */
    private static LocalBluetoothLEManager  instance = null;
    private Context                         mContext;
    
    // GATT client
    private PxpGattClientProxy pxpClient = null;
    private FmpGattClientProxy fmpClient = null;  
    
    LeServer fmpServer = null; 
    LeServer ctsServer = null;
    LeServer anpServer = null;
    LeServer timeFormatServer = null;
    
    private BasGattClientProxy basClient = null;
    
    BluetoothStateListener bluetoothStateListener = null;
    
    private Thread  initThread = null;
    
    ArrayList customizedServers = null;
    
    private HeartRateClientProxy heartRateClient = null;

    private PDMSClientProxy pdmsClient = null;
    /**
     * Get the instance of LocalBluetoothLEManager use this method.
     * @return instance of LocalBluetoothLEManager
     */
    public static synchronized LocalBluetoothLEManager getInstance() {
        if (instance == null) {
            instance = new LocalBluetoothLEManager();
        }
        return instance;
    }

    /**
     * Initialize the LE Framework with supported bluetooth profiles of your application.
     * @param context the context.
     * @param supportedProfiles bit flags of the ble profiles to initialize.
     */
    public void init(Context context, int supportedProfiles) {
        
        // The context is stored even below API 18, so setCustomizedAlerter still works there.
        // Profiles are created only on API 18 and above. Nothing stops repeated calls, and each
        // call starts another LeInitThread.
        mContext = context;
        
        // Filter unsupported devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            
            Log.d(TAG, "supported profiles = " + supportedProfiles);
            initProfiles(mContext, supportedProfiles);
        }
    }

    private LocalBluetoothLEManager() {
    }


    /**
     * Creates the servers and clients selected by the profile flags.
     * @param context context
     * @param supportedProfiles bit flags of the supported profiles
     */
    private void initProfiles(Context context, int supportedProfiles) {
        
        Log.d(TAG, "[initFwk] mIsFwkInited is false, do init action: " + supportedProfiles);
        
        // Each bit selects one server: 0x2 FmpGattServerProxy, 0x10 CtsGattServerProxy, 0x20
        // AnpGattServerProxy and 0x100 TimeFormatProxy.
        if ((supportedProfiles & 0x2) > 0) {
            
            fmpServer = FmpGattServerProxy.getInstance(context);
        }

        if ((supportedProfiles & 0x10) > 0) {
            
            ctsServer = CtsGattServerProxy.getInstance(context);
        }
        
        if ((supportedProfiles & 0x20) > 0) {
            
            anpServer = AnpGattServerProxy.getInstance(context);
        }
        
        if ((supportedProfiles & 0x100) > 0) {
        
            timeFormatServer = TimeFormatProxy.getInstance(context);
        }
        

        // start the background initialization thread
        initThread  = new LeInitThread(this, context);
        // The servers are assigned before start(), so the thread sees them. The clients below are
        // assigned after start(), so the thread may run before they exist.
        initThread.start();
        
        if ((supportedProfiles & 0x4) > 0) {
        
            pxpClient = PxpGattClientProxy.getInstance(context);
        }


        // The FmP client is created for flag 0x1 or 0x4, so the PxP flag alone also enables
        // findTargetDevice.
        if ((supportedProfiles & 0x1) > 0
                   || (supportedProfiles & 0x4) > 0) {

            fmpClient = FmpGattClientProxy.getInstance();
        }

        if ((supportedProfiles & 0x8) > 0) {

            basClient = BasGattClientProxy.getInstance();
        }

        if ((supportedProfiles & 0x80) > 0) {

            heartRateClient = HeartRateClientProxy.getInstance();
            Log.d(TAG, "[initFwk][Fit] HeartRateClientProxy: " + heartRateClient);
        }

        if ((supportedProfiles & 0x40) > 0) {

            pdmsClient = PDMSClientProxy.getInstance();
            Log.d(TAG, "[initFwk][Fit] PDMSClientProxy: " + pdmsClient);
        }
    }
    
       /**
        * Starts or stops finding the target device and updates the find me status.
        */
    public void findTargetDevice(int mode) {
        // Does nothing unless init created the FmP client. Mode 1 or 2 sets find-me status 2, and
        // any other mode sets 1.
        if (fmpClient != null) {
            fmpClient.findTarget(mode);
            
            if (mode == 2 
                    || mode == 1) {
                PxpFmStatusRegister.getInstance().setFindMeStatus(2);
            } else {
                PxpFmStatusRegister.getInstance().setFindMeStatus(1);
            }
            
            
        }
    }

    /**
     * Stops the remote proximity alert. The device parameter is not used.
     */
    public final void stopRemotePxpAlert(BluetoothDevice device) {
        
        if (pxpClient != null) {
            pxpClient.stopRemoteAlert();
        }
    }

    /**
     * Update PxP parameters use this method. You can also use this API 
     * to update RSSI related parameters. 
     * @param alertEnable true means the alert is enabled.
     * @param lossReconnect true means should try to reconnect automatically.
     * @param maxLossTime link loss time
     * @param disconnectToFmpTime disconnect to FmP time
     * @param supportRssiFilter true means support filter
     * @param rssiSamplePeriodParams sampling period
     * @param rssiFilterSize  average number.
     */
    public void updatePxpParams(boolean alertEnable, boolean lossReconnect,
            int maxLossTime, int disconnectToFmpTime, boolean supportRssiFilter,
            int rssiSamplePeriodParams, int rssiFilterSize) {
        Log.d(TAG, "updatePxpParams + alertEnable = " + alertEnable);
        // These PxP calls do nothing unless flag 0x4 was passed to init on API 18 or above.
        if (pxpClient != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pxpClient.setPxpParameters(alertEnable, lossReconnect, maxLossTime,
                     disconnectToFmpTime, supportRssiFilter,
                    rssiSamplePeriodParams, rssiFilterSize);
        }
    }
    
    
    /**
     * Update the RSSI polisher parameters of the PxP client.
     * @param rssiPolicy RSSI Policy which will be used.
     * @param policyParam the parameter of policy.
     * @param pathLossAdditiveFactor path loss additive factor
     */
    public void setRssiPolisherParameters(int rssiPolicy, int policyParam, float pathLossAdditiveFactor) {
        if (pxpClient != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pxpClient.setRssiPolisherParameters(rssiPolicy, policyParam, pathLossAdditiveFactor);
        }
    }

    /**
     * Set a customer's pxp event processor to PxP client
     * @param processor pxp event processor.
     */
    public void setCustomerPxpEventProcessor(PxpEventProcessor processor) {
        if (pxpClient != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pxpClient.setCustomerPxpEventProcessor(processor);
        }
    }

    public void notifyPxpAlertChanged(int alertType) {
        if (pxpClient != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pxpClient.rangeAlertNotifyUxAndInformRemote(alertType);
        }
    }

    /**
     * Calibrate Alert Threshold of FmP function according RSSI value
     * @param callback : calibrate callback listener
     * @param requestId : app request Id
     */
    public void calibrateAlertThreshold(CalibrateListener callback, long requestId) {
        if (pxpClient != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pxpClient.calibrateAlertThreshold(callback, requestId);
        }
    }

    /**
     * Notify LE Framework the bluetooth status.
     * @param on on or off.
     */
    public void onBluetoothStatusChange(boolean on) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        
        if (on) {
            // With no listener set, status changes are dropped.
            if (bluetoothStateListener != null) {
                bluetoothStateListener.onBluetoothOn();
            }
        } else {
            if (bluetoothStateListener != null) {
                bluetoothStateListener.onBluetoothOff();
            }
        }
    }

    
    /**
     * Register battery level listener.
     * @param listener battery level listener
     */ 
    public void registerBatteryLevelListener(BatteryChangeListener listener) {
        
        // Does nothing unless flag 0x8 was passed to init. The PDMS and heart rate calls likewise
        // need 0x40 and 0x80.
        if (basClient != null) {
            basClient.registerBatteryChangeListener(listener);
        }
    }


    /**
     * Unregister battery level listener.
     */ 
    public void unregisterBatteryLevelListener() {
        
        if (basClient != null) {
            basClient.unregisterBatteryChangeListener();
        }
    }

    /**
     * Register PDMS listener.
     * @param listener PDMS data result listener
     */
    public void registerPDMSListener(PDMSListener listener) {
        Log.d(TAG, "[Fit]registerPDMSListenern: " + listener + " " + pdmsClient);
        if (pdmsClient != null) {
            pdmsClient.registerPDMSListener(listener);
        }
    }

    public void unregisterPDMSListener() {
        if (pdmsClient != null) {
            pdmsClient.unregisterPDMSListener();
        }
    }

    /**
     * Register Heart Rate Measurement listener.
     * @param listener Heart Rate Measurement listener.
     */
    public void registerHRListener(HRListener listener) {
        Log.d(TAG, "[Fit]registerHRListener: " + listener + " " + heartRateClient);
        if (heartRateClient != null) {
            heartRateClient.registerHRListener(listener);
        }
    }

    /**
     * Unregister Heart Rate Measurement listener.
     */
    public void unregisterHRListener() {
        if (heartRateClient != null) {
            heartRateClient.unregisterHRListener();
        }
    }

    
    /**
     * Sets the list of customized LE servers.
     * @param servers list of LE servers
     */    
    public void addCustomizedLeServers(ArrayList servers) {
        
        // Replaces any earlier list and keeps the given reference, so later changes the caller
        // makes to it are visible here.
        this.customizedServers = servers;
    }
    
    /**
     * Sets a customized alerter on the FmP server.
     * @param alerter the alerter to be used by the FmP server.
     */
    public void setCustomizedAlerter(FmpServerAlerter alerter) {
        // Requires init to have been called first so that mContext is set. The FmP server instance
        // is used even when flag 0x2 was not given.
        if (mContext != null && alerter != null) {
            FmpGattServerProxy.getInstance(mContext).setCustomizedAlerter(alerter);
        } else {
            Log.e(TAG, "setCustomizedAlerter failed");
        }
    }
}
