/*
 * Keeps the user's state in the private SharedPreferences file "EntrixPrefs", reached through the
 * static application context. It stores the phone number, the device token, the phone info as Gson
 * JSON, and the time the phone info was last saved. Callers store the phone and token together
 * with saveUserDeviceToken, then the phone info with saveUserPhoneInfo. The readers return null
 * while either step is missing. It also supplies SHA-256 hashing with Base64 output.
 */
package com.branebex.entrix.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.branebex.entrix.EntrixApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class AppSession
{
	private static String TAG="ENTRIXWS";

	/**
	 * Hashes the string's bytes, taken in the platform default charset, with SHA-256, which always
	 * gives 32 bytes.
	 */
	public static byte[] getHash(String password)
	{
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		digest.reset();
		return digest.digest(password.getBytes());
	}

	public static String bin2hex(byte[] data)
	{
		// Base64.DEFAULT output ends in a newline that trim() removes; a 32-byte SHA-256 digest
		// gives 44 characters.
		return Base64.encodeToString(data, Base64.DEFAULT).trim();
	}

	/**
	 * Hashes the phone number followed by a fixed suffix and returns it as Base64, so the same
	 * number always gives the same 44-character value.
	 */
	public static String getVerificacionHash(String telefono)
	{
		return bin2hex(getHash(telefono+"VERIFICATION_SALT_PLACEHOLDER"));
	}
	
	public static class UserInfo
	{
		public String telephone;
		public String deviceToken;
		public CPhoneInfo phoneInfo;
		public long lastUpdated;
	}
	
	/**
	 * Returns null unless both phone and device token are stored; phoneInfo can still be null when
	 * none was saved or it fails to parse. A missing stamp defaults to the current time here,
	 * while getLastUpdate returns 0 for it.
	 */
	public static UserInfo getUserInfo()
	{
		SharedPreferences prefs=EntrixApplication.context.getSharedPreferences("EntrixPrefs",Context.MODE_PRIVATE);
		String telephone=prefs.getString("phone",null);
		
		if(telephone==null)
			return null;
		
		String deviceToken=prefs.getString("deviceToken",null);
		if(deviceToken==null)
			return null;
		
		UserInfo ui=new UserInfo();
		ui.telephone=telephone;
		ui.deviceToken=deviceToken;
		ui.phoneInfo=getUserPhoneInfo();
		ui.lastUpdated=prefs.getLong("lastUpdated",System.currentTimeMillis());
		return ui;
	}
	
	
	/**
	 * A fresh random UUID of 36 characters; nothing is stored until saveUserDeviceToken is called.
	 */
	public static String genUserDeviceToken()
	{
		return UUID.randomUUID().toString();
	}
	
	public static String getUserDeviceToken()
	{
		SharedPreferences prefs=EntrixApplication.context.getSharedPreferences("EntrixPrefs",Context.MODE_PRIVATE);
		if(prefs.contains("deviceToken"))
			return prefs.getString("deviceToken",null);
		return null;
	}
	
	/**
	 * commit() writes synchronously before returning, so a following getUserInfo sees both values
	 * together.
	 */
	public static void saveUserDeviceToken(String telephone,String deviceToken)
	{
		SharedPreferences.Editor editor = EntrixApplication.context.getSharedPreferences("EntrixPrefs",Context.MODE_PRIVATE).edit();
		editor.putString("phone", telephone);
		editor.putString("deviceToken",deviceToken);
		editor.commit();
	}
	
	/**
	 * Saving phone info also stamps lastUpdated, which restarts the age measured by getLastUpdate
	 * and by CDispositivo.getLastUpdate.
	 */
	public static void saveUserPhoneInfo(CPhoneInfo phoneInfo)
	{
		Gson gson = new GsonBuilder().create();
		String jsonPhoneInfo=gson.toJson(phoneInfo);
		
		SharedPreferences.Editor editor = EntrixApplication.context.getSharedPreferences("EntrixPrefs",Context.MODE_PRIVATE).edit();
		editor.putString("phoneInfo",jsonPhoneInfo);
		editor.putLong("lastUpdated",System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Removes every key this class writes, plus "pendingEvents", so getUserInfo returns null
	 * afterwards.
	 */
	public static void resetUserInfo()
	{
		Log.d("ENTRIX","-------------RESETING USER INFO!!!!");
		SharedPreferences.Editor editor = EntrixApplication.context.getSharedPreferences("EntrixPrefs",Context.MODE_PRIVATE).edit();
		editor.remove("phone");
		editor.remove("phoneInfo");
		editor.remove("deviceToken");
		editor.remove("lastUpdated");
		editor.remove("pendingEvents");
		editor.commit();
	}

	public static long getLastUpdate()
	{
		SharedPreferences prefs=EntrixApplication.context.getSharedPreferences("EntrixPrefs",Context.MODE_PRIVATE);
		return prefs.getLong("lastUpdated",0);
	}
	
	/**
	 * A stored device token is required first; a missing key, a null value or any Gson exception
	 * gives null instead of throwing.
	 */
	public static CPhoneInfo getUserPhoneInfo()
	{
		String deviceToken=getUserDeviceToken();
		if(deviceToken==null)
			return null;
		
		SharedPreferences prefs=EntrixApplication.context.getSharedPreferences("EntrixPrefs",Context.MODE_PRIVATE);
		if(prefs.contains("phoneInfo"))
		{
			String jsonPhoneInfo=prefs.getString("phoneInfo",null);
			
			CPhoneInfo phoneInfo=null;
			if(jsonPhoneInfo==null)
				return null;
			try
			{
				Gson gson = new GsonBuilder().create();
				phoneInfo=gson.fromJson(jsonPhoneInfo,CPhoneInfo.class);
			}
			catch(Exception e)
			{
				return null;
			}
			return phoneInfo;
		}
		return null;
	}
	


	/**
	 * With no stamp the default of 0 makes this the full epoch time in milliseconds, so state that
	 * was never saved reads as very old.
	 */
	public static long getTimeFromLastPhoneInfoUpdate()
	{
		SharedPreferences prefs=EntrixApplication.context.getSharedPreferences("EntrixPrefs",Context.MODE_PRIVATE);
		long lastUpdated=prefs.getLong("lastUpdated",0);
		
		long now=System.currentTimeMillis();
		return now-lastUpdated;
	}
}
