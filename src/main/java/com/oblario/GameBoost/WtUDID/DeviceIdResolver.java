package com.oblario.GameBoost.WtUDID;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import com.oblario.GameBoost.GameBoostAndroidPlatform;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Process-wide singleton that settles on one device id. It tries ANDROID_ID first, then the id
 * stored under "wtudidDevice", then a vote among services that answer "org.wtudid.GETUDID", and
 * finally a random id. It is its own ServiceConnection, so it binds those services one at a time.
 */
public final class DeviceIdResolver implements ServiceConnection {
    private static DeviceIdResolver instance = null;

    private final Random random;
    private List<ResolveInfo> candidateServices;
    private final SharedPreferences prefs;
    private final Context context;
    private Map<String, Integer> serviceIdCounts;
    private DeviceIdCallback callback = null;
    private static String deviceId = null;
    private boolean advertisingIdSent = false;
    private static boolean deviceIdResolved = false;
    
    // Orders device ids by how many services reported them, most frequent first
    final class ServiceCountComparator implements Comparator<String> {
        @Override
        public int compare(String a, String b) {
            // A TreeMap built with this comparator treats ids whose counts compare equal as one
            // key, so only one of them survives. firstKey() is then an id with the highest count.
            if (serviceIdCounts.get(a) < serviceIdCounts.get(b)) {
                return 1;
            } else if (serviceIdCounts.get(a) == serviceIdCounts.get(b)) {
                return 0;
            } else {
                return -1;
            }
        }    	
    }
    
    private DeviceIdResolver(Context context, DeviceIdCallback callback) {
    	this.callback = callback;
        this.prefs = context.getSharedPreferences("WtUDID_prefs", Context.MODE_PRIVATE);
        this.context = context;
        this.random = new Random();
        this.serviceIdCounts = new HashMap<String, Integer>();
    }

    /**
     * The callback is kept only from the first call. Later calls reuse the instance but run
     * resolution again. When services are bound, the id is settled later, from onServiceConnected,
     * not before this method returns.
     */
    public static void initialize(Context context, DeviceIdCallback callback) {
    	if(DeviceIdResolver.instance == null) {
    		DeviceIdResolver.instance = new DeviceIdResolver(context, callback);
    	}
    	// getAndroidId also clears the static deviceId when it rejects the value, so the stored
    	// preference is tried next.
    	deviceId = DeviceIdResolver.instance.getAndroidId();
    	if(deviceId == null) {
    		deviceId = DeviceIdResolver.instance.prefs.getString("wtudidDevice", null);
    	}
    	if(deviceId != null) {
    		deviceIdResolved = true;
    		// Send the advertising id
    		DeviceIdResolver.instance.reportAdvertisingId();
    	}
    	else {
            // Retrieve a list of the services 
            DeviceIdResolver.instance.candidateServices = DeviceIdResolver.instance.context.getPackageManager().queryIntentServices(new Intent("org.wtudid.GETUDID"), 0);
            
            String msg = DeviceIdResolver.instance.candidateServices.size() + " services match WtUDID";
            
            if (DeviceIdResolver.instance.candidateServices != null && DeviceIdResolver.instance.candidateServices.size() > 0) {
                // if we have services to consider, bind to the first one
                DeviceIdResolver.instance.bindNextService();
            } else {
                // no services present, generate own openUDID
                deviceId = DeviceIdResolver.instance.generateDeviceId();
                msg = "WtUDID: " + deviceId;
                deviceIdResolved = true;
                DeviceIdResolver.instance.savePreference("wtudidDevice", deviceId);
                // Send the advertising id
                DeviceIdResolver.instance.reportAdvertisingId();
            }
    	}
    }

    
    /**
     * commit() writes synchronously, so the id is stored before reportAdvertisingId runs.
     */
    private void savePreference(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        Parcel data = null;
        Parcel reply = null;
        try {
            data = Parcel.obtain();
            // The request carries a random int. A reply is counted only when its leading int
            // equals the int read back from the request parcel, and only then is the string after
            // it read.
            data.writeInt(random.nextInt());
            reply = Parcel.obtain();
            service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            data.setDataPosition(0);
            if (data.readInt() == reply.readInt()) {
                String _openUDID = reply.readString();
                if (_openUDID != null) {
                    String msg = "Received " + _openUDID;

                    // save the count for this openUDID
                    if (serviceIdCounts.containsKey(_openUDID)) {
                        serviceIdCounts.put(_openUDID, serviceIdCounts.get(_openUDID) + 1);
                    } else {
                        serviceIdCounts.put(_openUDID, 1);
                    }
                }
            }
        } catch (RemoteException e) {
            String msg = "RemoteException: " + e.getMessage();
        } finally {
            // release the parcels again
            if (reply != null) {
                reply.recycle();
            }
            if (data != null) {
                data.recycle();
            }
        }
        // unbind the service again
        context.unbindService(this);

        // let's check if we have more services to consider
        bindNextService();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) { }

    // Returns the ANDROID_ID, or null if it is missing or known to be unreliable
    private String getAndroidId() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Rejects null, one fixed value and any id shorter than 15 characters. In those cases
        // deviceId is cleared as well.
        if (androidId == null || androidId.equals("9774d56d682e549c") || androidId.length() < 15) {
            deviceId = null;
            return null;
        }
        return androidId;
    }

    private String generateDeviceId() {
        // Gets the OpenUUDID based on the current device configuration
    	deviceId = getAndroidId();

        if (deviceId == null) {
            // we could not get the android id, generate our very own UDID
            SecureRandom random = new SecureRandom();
            // 64 random bits in hex without padding, so the id is at most 16 characters and can be
            // shorter.
            deviceId = new BigInteger(64, random).toString(16);
        }

        // Whatever is generated is persisted, so the next initialize() finds it in the
        // preferences.
        savePreference("wtudidDevice", deviceId);
        return deviceId;
    }
    
    private void reportAdvertisingId() {
    	String advertisingId = null;
    	
    	// Reports at most once per instance, and only if a callback was given; the callback is
    	// only tested for null. The id is null unless resolution has finished.
    	if (callback != null && !advertisingIdSent) {
    		if (deviceIdResolved) {
        		advertisingId = deviceId;
        		String msg = "Advertiser ID retrieved: "+advertisingId;
    		} 
    		GameBoostAndroidPlatform.SetAdvertisingID(advertisingId);
    		advertisingIdSent = true;
    	}
    }

    private void bindNextService() {
        // Services that throw SecurityException or fail to bind are dropped and the next is tried.
        // After the first successful bind call the method returns, and the remaining services are
        // tried from onServiceConnected.
        while (candidateServices.size() > 0) {
            String msg = "Trying service " + candidateServices.get(0).loadLabel(context.getPackageManager());
            // get the service info
            ServiceInfo servInfo = candidateServices.get(0).serviceInfo;
            // prepare the intent with the new action & binder package name
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(servInfo.applicationInfo.packageName, servInfo.name));
            // remove the service now from the list
            candidateServices.remove(0);
            // bind to the service...
            try {
                if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                    continue;
                }
            } catch (SecurityException e) {
                // possible SecurityException here from OS because the
                // service was not defined as exported; try the next one
                continue;
            }
            return;
        }

        // if we get here, there are no other services to try, finalize!

        // now we sort our map
        if (!serviceIdCounts.isEmpty()) {
            TreeMap<String, Integer> sortedServiceCounts = new TreeMap<String, Integer>(new ServiceCountComparator());
            sortedServiceCounts.putAll(serviceIdCounts);
            DeviceIdResolver.deviceId = sortedServiceCounts.firstKey();
        }
        
        // if service counts is empty, or if the most used or persisted OpenUDID
        // is null, let's generate a new one...

        if (DeviceIdResolver.deviceId ==null) {
            // let's create a new OpenUDID on our own if we couldn't get one
        	DeviceIdResolver.deviceId = generateDeviceId();
        }
        
        String msg = "WtUDID: " + DeviceIdResolver.deviceId;
        savePreference("wtudidDevice", DeviceIdResolver.deviceId);
        deviceIdResolved = true;
        // Send the advertising id
        reportAdvertisingId();
    }
}
