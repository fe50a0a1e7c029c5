/*
 * Helpers for provisioning requests. One builds the XML login body with user, password, device,
 * locale and build details. One turns a refresh setting into a delay in milliseconds. One masks
 * passwords in request or response text before ProvisioningRequest puts it into a request info
 * snapshot. getRefreshTimeInterval returns 0 rather than throwing on input it cannot parse.
 */
package com.lanvino.common.controller.provisioning.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProvisioningUtils {
	private static final String TAG = ProvisioningUtils.class.getSimpleName();

	
	public static String generateProvRequestXml(@NonNull Context context, String username, String password, String spid) {
		// Tablet builds report type android.tablet; every other build reports android.phone.
		String type = Utils.Build.isTabletBuild(context) ? "android.tablet" : "android.phone";
		
		Locale locale = AndroidUtils.getCurrentLocale(context);
		String lang = locale.getLanguage();
		String loc = locale.toString();
		
		StringBuilder xml = new StringBuilder(200);
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");      
        xml.append("<cpc_mobile version=\"1.0\">\n");      
        xml.append(" <login\n");
    	xml.append("   user=\"");
    	// User and device values are HTML-escaped so quotes or ampersands cannot break out of the
    	// attribute. loc and lang are appended exactly as the locale reports them.
    	xml.append(TextUtils.htmlEncode(username));
    	xml.append("\"\n");
    	xml.append("   password=\"");
    	xml.append(TextUtils.htmlEncode(password));		    	
    	xml.append("\"\n");
    	xml.append("   uuid=\"");
    	// Without READ_PHONE_STATE the uuid attribute is still written, but empty, and an error is
    	// logged.
    	if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            xml.append(TextUtils.htmlEncode(Utils.System.getHashedDeviceId(context)));
        } else {
            Log.e(TAG, "generateProvRequestXml - missing READ_PHONE_STATE permission");
        }
    	xml.append("\"\n");      
    	xml.append("   man=\"Android\"\n");      
    	xml.append("   device=\"");
    	xml.append(TextUtils.htmlEncode(android.os.Build.MODEL));
    	xml.append("\"\n");      
    	xml.append("   os=\"");
    	xml.append(TextUtils.htmlEncode(Utils.getDevice(context).getFirmwareVersion()));
    	xml.append("\"\n");      
    	xml.append("   loc=\"");
    	xml.append(loc);
    	xml.append("\"\n");      
    	xml.append("   lang=\"");
    	xml.append(lang);		
    	xml.append("\"\n");      
    	xml.append("   spid=\"");
    	xml.append(TextUtils.htmlEncode(spid));
    	xml.append("\"\n");      
    	xml.append("   build=\"");
    	xml.append(TextUtils.htmlEncode(Utils.Build.getFullVersion(context)));
    	xml.append("\"\n");      
    	xml.append("   type=\"");
    	xml.append(TextUtils.htmlEncode(type));
    	xml.append("\"\n");      
        xml.append(" />\n");
        xml.append("</cpc_mobile>\n");
		
		return xml.toString();
	}
	
	// returns time in milliseconds (interval taken in seconds or in "HH:mm:ss" format)
	public static long getRefreshTimeInterval(String string){
		if(TextUtils.isEmpty(string)){
			return 0;
		}
		
		long interval = 0;
		
		// A value with a colon is a target clock time in HH:mm:ss. The result is the time from now
		// until its next occurrence, found by subtracting field by field with a borrow flag.
		if(string.contains(":")){
			Date date = new Date();
			
			try{
				String timeEn = new SimpleDateFormat("HH:mm:ss").format(date);
				String[] hms_start = timeEn.split(":");
				Integer hoursStart = Integer.parseInt(hms_start[0]);
				Integer minutesStart = Integer.parseInt(hms_start[1]);
				Integer secondsStart = Integer.parseInt(hms_start[2]);
				String[] hms_end = string.split(":");
				Integer hoursEnd = Integer.parseInt(hms_end[0]);
				Integer minutesEnd = Integer.parseInt(hms_end[1]);
				Integer secondsEnd = Integer.parseInt(hms_end[2]);				
				// carry borrowed from the next larger unit
				boolean oneminute = false;				
				// Equal or smaller target seconds wrap through 60 and borrow a minute. Example:
				// now 10:00:00 and target 10:30:15 give 15 s, then 30 min, with no hour change,
				// for 1815 s, returned as 1815000 ms.
				if(secondsStart < secondsEnd){
					interval += secondsEnd - secondsStart;
				}
				else{
					interval += 60 - secondsStart + secondsEnd;
					oneminute = true;
				}
				
				// Equal minutes add nothing unless a second was borrowed. In that case the minutes
				// wrap a full hour less one.
				if(minutesStart.equals(minutesEnd)){
					if(oneminute){
						interval += ((60 - minutesStart + minutesEnd - 1) * 60);
					}
				}
				else if(minutesStart < minutesEnd){
					interval += (minutesEnd - minutesStart - ((oneminute)? 1 : 0)) * 60;
					oneminute = false;
				}
				else{
					interval += (60 - minutesStart + minutesEnd - ((oneminute)? 1 : 0)) * 60;
					oneminute = true;
				}
				
				// Hours wrap through 24 the same way. Example: now and target both 23:00:00 give
				// 60 + 3540 + 82800 = 86400 s, so an equal time means a full day ahead.
				if(hoursStart.equals(hoursEnd)){
					if(oneminute){
						interval += (24 - hoursStart + hoursEnd - 1) * 60 * 60;
					}
				}
				else if (hoursStart < hoursEnd){
					interval += (hoursEnd - hoursStart - ((oneminute)? 1 : 0))* 60 * 60;
				}
				else{
					interval += (24 - hoursStart + hoursEnd - ((oneminute)? 1 : 0))* 60 * 60;
				}
				
				interval *= 1000;
			}catch(Exception e){
				return 0;
			}
		}
		else{
			// in seconds
			try {
				// Without a colon the value is a count of seconds; for example, "90" gives 90000
				// ms. Text that is not an integer gives 0.
				int seconds = Integer.parseInt(string); 
				interval = seconds * 1000; // convert to miliseconds
			}catch (NumberFormatException e) {
				return 0;
			}
		}
		return interval;
		
	}
		
	/*** Starting from value attribute replace every value exploring string with character '*' */
	public static String hidePasswords(String requestData) {
		Log.d(TAG, "hidePasswords [start]");
		
		// parsing method per attribute, eliminates multiattribute password tag
		final Pattern FIELD_TYPE_VALUE_PATTERNS[] = {
			//<field type="http" name="HTTP/1.1/Authorization/password" value="..."/>
			Pattern.compile("\\sname=\".*[Pp]assword.*\"\\s+value=\"(.*?)\""),
			//<field value="..." name="...password"/>
			Pattern.compile("\\svalue=\"(.*?)\"\\s+name=\".*[Pp]assword.*\""),
			// <section name="HTTP/1.1/Authorization" password="...">
			Pattern.compile("\\spassword=\"(.*?)\""),
			// <field type="short" name="webUrl" value="...;password=..." policy="login"/>
			Pattern.compile("\\sname=\"webUrl\"\\s+value=\".*;password=(.*?)\""),
		};
		
		// The patterns run one after another, each over the string the previous ones produced. In
		// each match only capture group 1, the secret itself, is replaced.
		String modifRequest = requestData;		
		for(Pattern pattern:FIELD_TYPE_VALUE_PATTERNS) {			
			Matcher matcher = pattern.matcher(modifRequest);
			while(matcher.find()) {
				// Each secret becomes the same number of asterisks, so the string keeps its
				// length. Positions the matcher finds after a replacement therefore still line up
				// with modifRequest. Example: password="abc" becomes password="***".
				int start = matcher.start(1), end = matcher.end(1);
				modifRequest = modifRequest.substring(0, start) 
								  + Utils.Text.repeatString("*", end-start) + modifRequest.substring(end);
			}
		}				
		
		Log.d(TAG, "hidePasswords [end]");
		return modifRequest;
	}
}
