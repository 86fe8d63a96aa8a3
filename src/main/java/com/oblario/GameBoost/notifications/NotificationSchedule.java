/*
 * Keeps a saved list of pending local notifications in one process-wide instance guarded by a
 * static lock. Each entry has a trigger time in Unix seconds, a document name and a JSON payload.
 * getInstance must run first: it builds the instance, fixes the file path under the app's files
 * directory and loads the saved state, and getExistingInstance throws until then. Scheduling,
 * cancelling, allocating an id and firing entries each rewrite the whole JSON file. The service
 * calls fireDueNotifications and getNextTriggerTime to decide what to show and when to wake next.
 */
package com.oblario.GameBoost.notifications;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationSchedule {
	private static final String TAG = "com.oblario.GameBoost." + NotificationSchedule.class.getSimpleName();
	
	private static NotificationSchedule instance = null;
	private static Object lock = new Object();
	
	/**
	 * nextUniqueId numbers the entries that schedule returns and cancel looks up;
	 * nextNotificationId is a separate counter for allocateNotificationId. Both are saved, so ids
	 * keep rising across process restarts.
	 */
	private int nextUniqueId = 0;	// Just an ID to uniquely identify notifications
	private int nextNotificationId = 0;
	
	/**
	 * Orders entries by ascending triggerTime, with equal times comparing as 0, so the sort in
	 * fireDueNotifications delivers the earliest entry first.
	 */
	public static final class ScheduledNotification implements Comparable<ScheduledNotification> {
		public int id;
		public long triggerTime;
		public String documentName;
		public String payload;
	    @Override
	    public int compareTo(ScheduledNotification other) {
	        if (this.triggerTime == other.triggerTime) {
	            return 0;
	        }
	        return this.triggerTime < other.triggerTime ? -1 : 1;
	    }
		
	}
	private ArrayList<ScheduledNotification> schedulings = new ArrayList<ScheduledNotification>();

	private Context context = null;
	private String filePath;

	private NotificationSchedule(Context context) {
		this.context = context;
	}

	/**
	 * Only the first caller's context is kept. Creating the instance, setting the path and loading
	 * all happen inside the lock, so concurrent first calls produce a single instance.
	 */
	public static NotificationSchedule getInstance(Context context) {
		synchronized (lock) {
			if(instance == null) {
				instance = new NotificationSchedule(context);

				String Directory = context.getFilesDir().getAbsolutePath();
				instance.filePath =  Directory + System.getProperty("file.separator") + "WTGameBoostSchedule.dat";
								
				instance.loadFromFile();
			}
		}
		return instance;
	}

	public static NotificationSchedule getExistingInstance() {
		if(instance == null) {
			throw new RuntimeException("NotificationSchedule not initialized properly");
		}
		return instance;
	}
	
	/**
	 * Returns the current counter and then increments it, saving at once so a reload cannot hand
	 * the value out again: on a fresh file the first call returns 0 and persists 1.
	 */
	public final int allocateNotificationId() {
		synchronized (lock) {
			int result = nextNotificationId++;
			saveToFile();

			return result;
		}		
	}
	
	/**
	 * Joins the file's lines with the platform line separator and parses the result as JSON. The
	 * fields are assigned only after every entry has parsed, so a missing file or a bad entry
	 * leaves the current values (counters 0 and an empty list on first load) unchanged.
	 */
	private void loadFromFile() {
		 try{  
			    BufferedReader in = new BufferedReader(
			    		new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
			    String Data = new String();
			    String Temp;
			    boolean FirstLine = true;
			    while ((Temp = in.readLine()) != null) {
			    	if(FirstLine) {
			    		FirstLine = false;
			    	}
			    	else {
			    		Data += System.getProperty("line.separator");
			    	}
			    	Data += Temp;
			    }
			    in.close();
			    
			    JSONObject jo = new JSONObject(Data);

			    ArrayList<ScheduledNotification> _schedulings = new ArrayList<ScheduledNotification>();
			    
			    int _nextUniqueID = jo.getInt("nextID");
			    int _nextNotificationID = jo.getInt("nextNotificationID");
			    JSONArray  schedulingJSONs =  jo.getJSONArray("schedulings");
			    for(int i=0; i<schedulingJSONs.length(); i++) {
			    	JSONObject schedulingJSON = schedulingJSONs.getJSONObject(i);
			    	
			    	ScheduledNotification scheduling = new ScheduledNotification();
			    	scheduling.id = schedulingJSON.getInt("ID");
			    	scheduling.triggerTime = schedulingJSON.getLong("when");
			    	
			    	// old schedule data may not have documentName
			    	scheduling.documentName = "";
			    	// A missing documentName keeps the empty string and the entry still loads; any
			    	// other missing key aborts the whole load.
			    	try { scheduling.documentName = schedulingJSON.getString("documentName"); } catch(JSONException e) {
			    		String msg = "documentName missing; possible due to an old format: " + filePath;
			    	}
			    	
			    	scheduling.payload =  schedulingJSON.getString("payload");
			    	
			    	_schedulings.add(scheduling);
			    }
			    
				nextUniqueId = _nextUniqueID;
				nextNotificationId = _nextNotificationID;
			    schedulings = _schedulings;
		} catch(FileNotFoundException e) {
			String msg = "File not found: " + filePath;
		} catch(Exception e) {
			String msg = "File or JSON error when loading from " + filePath;
		    }
	}
	
	/**
	 * Serializes the counters and all entries into one JSON object and overwrites the file with
	 * it. Any exception is caught, and the in-memory state is kept as it is.
	 */
	private void saveToFile() {
		try{		
			JSONObject jo = new JSONObject();

			jo.put("nextID", nextUniqueId);
			jo.put("nextNotificationID", nextNotificationId);

		    JSONArray schedulingJSONs = new JSONArray();
		    for(int i=0; i<schedulings.size(); i++) {
		    	JSONObject  schedulingJSON = new JSONObject();
		    	schedulingJSON.put("ID", schedulings.get(i).id);
		    	schedulingJSON.put("when", schedulings.get(i).triggerTime);
		    	schedulingJSON.put("documentName", schedulings.get(i).documentName);
		    	schedulingJSON.put("payload", schedulings.get(i).payload);
		    	schedulingJSONs.put(i, schedulingJSON);
		    }
		    jo.put("schedulings", schedulingJSONs);
		    
		    String Data = jo.toString();
		    
		    Writer out = new BufferedWriter(
		    		new OutputStreamWriter(
		    				new FileOutputStream(filePath), "UTF-8"));
		    try {
		    	out.write(Data);
		    } finally {
		    	out.close();
		    }
		} catch(Exception e) {
			String msg = "File or JSON error when saving to " + filePath;
		}	
	}
	
	/**
	 * when is in Unix seconds, the same unit that getNextTriggerTime and fireDueNotifications
	 * derive from the current time.
	 */
	public final int schedule(long when, String documentName, String notificationJSON) {
		ScheduledNotification scheduling = new ScheduledNotification();

		synchronized (lock) {
			// Read before the new entry is added, so the check compares against the previous
			// earliest time. Example: earliest 1000, new entry at 900, 1000 > 900, so the service
			// is started to fire due entries and re-arm its alarm.
			long NextTimeToCheck = getNextTriggerTime();

			scheduling.id = nextUniqueId++;
			scheduling.triggerTime = when;
			scheduling.documentName = documentName;
			scheduling.payload = notificationJSON;
			schedulings.add(scheduling);
			saveToFile();

			if(NextTimeToCheck > scheduling.triggerTime) {
				Intent service = new Intent(context, NotificationService.class);
				context.startService(service);
			}
		}
		
		return scheduling.id;
	}
	
	/**
	 * Removes only the first entry with a matching id and saves; an unknown id changes nothing and
	 * writes nothing.
	 */
	public final void cancel(int scheduledNotificationID) {
		synchronized (lock) {
			int size = schedulings.size();
			for (int i = 0; i < size; i++) {
				if(schedulings.get(i).id == scheduledNotificationID) {
					schedulings.remove(i);
					saveToFile();
					break;
				}
			}
		}
	}

	/**
	 * Starts from now plus 86400 seconds, so an empty schedule yields a time one day ahead and the
	 * result is never later than that. An entry already in the past is returned as is.
	 */
	public final long getNextTriggerTime() {
		long result = (new Date().getTime() / 1000L) + 86400L;	// Check again within 24 hrs at the latest
		
		synchronized (lock) {
			for(int i=0; i<schedulings.size(); i++) {
				if(result > schedulings.get(i).triggerTime) {
					result = schedulings.get(i).triggerTime;
				}
			}
		}
		return result;
	}
	
	/**
	 * Removes every entry whose time has come, but shows only the ones less than 60 seconds late.
	 * With a trigger at 1000, a check at 1059 shows it and a check at 1060 drops it without
	 * showing it.
	 */
	public final void fireDueNotifications(Context context, NotificationService service) {
		long UnixTimeStamp = new Date().getTime() / 1000L;
		ArrayList<ScheduledNotification> notificationsToShow = new ArrayList<ScheduledNotification>();
		boolean schedulingsRemoved = false;
		synchronized (lock) {
			int i = 0;
			// i advances only when nothing is removed, because remove shifts the next entry into
			// slot i.
			while(i<schedulings.size())
				if(UnixTimeStamp >= schedulings.get(i).triggerTime) {
					if (UnixTimeStamp < (schedulings.get(i).triggerTime + 60L)) {
						notificationsToShow.add(schedulings.get(i));
					}
					schedulings.remove(i);
					schedulingsRemoved = true;
				}
				else {
					i++;
				}

			if(schedulingsRemoved) {
				saveToFile();
			}
		}
		// Sorting and delivery happen after the lock is released, so the callbacks run without
		// holding it.
		Collections.sort(notificationsToShow);
		for (int i = 0; i < notificationsToShow.size(); i++) {
			service.onLocalNotificationReceived(context, notificationsToShow.get(i).documentName, notificationsToShow.get(i).payload);
		}
		
	}
}
