/*
 * Connects a Unity game to the Facebook Android SDK. Unity calls the public methods, and each one
 * reports back through unitySendMessage as a semicolon-separated string. init must run first: it
 * builds the Facebook object and restores a saved token and expiry. Each request passes through
 * CheckAuthorization first. Without a valid session, it stores its own name and arguments in the
 * static follow-up fields and opens a login dialog. MyDialogListener then saves the new token and
 * replays the stored call.
 */
package com.rennonex.sj12.samsung;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidFb extends UnityPlayerActivity {
	/**
	 * These permissions are asked for by each login dialog that startAuthorize opens.
	 */
	private static final String[] Permissions = {"email", "publish_stream" };
	
	/**
	 * Every result and error reaches Unity's "Main" object here. Clearing the follow-up fields
	 * after any message means a stored call is replayed at most once. A replayed call that sends
	 * its own result has already cleared them before executeFollowUpMethod does.
	 */
	static void unitySendMessage( String message ) {
		UnityPlayer.UnitySendMessage("Main", "CallbackJni", message);
		mFollowUpArgs = null;
		mFollowUpMethod = null;
	}
	
	//holds a reference to the current activity
	public static Activity CurrentActivity;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Kept so the logout thread and the UI-thread login runnable can hand the activity to the
		// SDK.
		CurrentActivity = this;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult( requestCode, resultCode, data );
		// The SDK needs this result to finish a login started by authorize(). Before init() there is
		// no login to finish.
		if ( mFacebook != null )
			mFacebook.authorizeCallback( requestCode, resultCode, data );
	}
	
	/**
	 * This stays null until init runs, and CheckAuthorization reports "general;error" in that
	 * case.
	 */
	private Facebook mFacebook;
	/**
	 * The session is kept here under "access_token" and "access_expires", so a later init can
	 * restore it without a new login.
	 */
	private SharedPreferences mPrefs;
	
	public void init( String appId ) {
		Log.d("AndroidFb", "init: Facebook app id: " + appId );
		mFacebook = new Facebook( appId );
		mPrefs = getPreferences( MODE_PRIVATE );
		String access_token = mPrefs.getString( "access_token", null );
		if ( access_token != null ) {
			Log.d("AndroidFb", "init: setting access token" );
			mFacebook.setAccessToken( access_token );
		}
		// An expiry of 0 is read as "not stored", so the SDK's own expiry is left unchanged.
		long expires = mPrefs.getLong( "access_expires", 0 );
		if ( expires != 0 ) {
			Log.d("AndroidFb", "init: setting access expires" );
			mFacebook.setAccessExpires( expires );
		}
	}
	
	public void post( String postData ) {
		// Null or empty input only writes a log line, and Unity gets no callback at all.
		if ( postData == null || postData.length() <= 0 ) {
			Log.d("AndroidFb", "post: empty message" );
			return;
		}
		// A false result means either an error was already sent, or a login was started that will
		// call post again with the same postData.
		if ( !CheckAuthorization( "post", postData ) )
			return;
		
		try {
			// The profile is fetched so that "[name]" in the message can be replaced. For example,
			// "[name] scored 10" becomes "Sam scored 10" for a user named Sam.
			JSONObject jsonMe = Util.parseJson( mFacebook.request("me") );
			
			JSONObject jsonPost = Util.parseJson( postData );
			// getString throws if a key is absent, so postData must carry all eight keys, even
			// empty ones. A missing key ends in "general;error".
			String postMessage = jsonPost.getString( "message" ).replace( "[name]", jsonMe.getString("name") );
			String name = jsonPost.getString( "name" );
			String link = jsonPost.getString( "link" );
			String caption = jsonPost.getString( "caption" );
			String description = jsonPost.getString( "description" );
			String picture = jsonPost.getString( "picture" );
			String actionName = jsonPost.getString( "actionName" );
			String actionLink = jsonPost.getString( "actionLink" );
			
			Bundle params = new Bundle();
			params.putString( "message", postMessage );
			params.putString( "name", name );
			params.putString( "link", link );
			params.putString( "caption", caption );
			params.putString( "description", description );
			params.putString( "picture", picture );
			// The action is added only when both its name and link are non-empty. It is sent as a
			// one-element JSON array text.
			if ( actionName.length() > 0 && actionLink.length() > 0 )
				params.putString( "actions", "[{\"link\":\"" + actionLink + "\", \"name\":\"" + actionName + "\"}]" );
		
			String r = mFacebook.request( "me/feed", params, "POST" );
			
			// A null, empty or "false" response counts as a failure, even though no exception was
			// thrown.
			if ( r != null && !r.equals( "" ) && !r.equals( "false" ) ) {				
				unitySendMessage( "post" );
			} else {
				Log.e("AndroidFb", "post: error - blank response" );
				unitySendMessage( "general;facebook-error" );
			}
		} catch ( FacebookError e) {
			Log.e("AndroidFb", "post: " + e.toString() );
			unitySendMessage( "general;facebook-error" );
		} catch ( Exception e ) {
			Log.e("AndroidFb", "post: " + e.toString() );
			unitySendMessage( "general;error" );
		}
	}
	
	public void recommendApp( String postData ) {
		if ( postData == null || postData.length() <= 0 ) {
			Log.d("AndroidFb", "recommendApp: empty message" );
			return;
		}
		if ( !CheckAuthorization( "recommendApp", postData ) )
			return;
		
		try {
			JSONObject jsonMe = Util.parseJson( mFacebook.request("me") );
			
			JSONObject json = Util.parseJson( postData );
			String postMessage = json.getString( "message" ).replace( "[name]", jsonMe.getString("name") );
			String name = json.getString( "name" );
			String link = json.getString( "link" );
			String caption = json.getString( "caption" );
			String description = json.getString( "description" );
			String picture = json.getString( "picture" );
			// fbid names the target profile, so the post goes to that feed and not the user's own.
			String fbid = json.getString( "fbid" );
			
			Bundle params = new Bundle();
			params.putString( "message", postMessage );
			params.putString( "name", name );
			params.putString( "link", link );
			params.putString( "caption", caption );
			params.putString( "description", description );
			params.putString( "picture", picture );
		
			String r = mFacebook.request( fbid + "/feed", params, "POST" );
			
			if ( r != null && !r.equals( "" ) && !r.equals( "false" ) ) {				
				unitySendMessage( "recommendApp" );
			} else {
				Log.e("AndroidFb", "recommendApp: error - blank response" );
				unitySendMessage( "general;facebook-error" );
			}
		} catch ( FacebookError e) {
			Log.e("AndroidFb", "recommendApp: " + e.toString() );
			unitySendMessage( "general;facebook-error" );
		} catch ( Exception e ) {
			Log.e("AndroidFb", "recommendApp: " + e.toString() );
			unitySendMessage( "general;error" );
		}
	}
	
	public void getFriends() {
		if ( !CheckAuthorization( "getFriends" ) )
			return;
		
		try {
			JSONObject json = Util.parseJson( mFacebook.request("me/friends") );
			String r = "";
			JSONArray friends = json.getJSONArray( "data" );
			// Pairs are flattened as id;name, with no separator after the last pair. Two friends
			// (1, A) and (2, B) give "getFriends;1;A;2;B", and no friends gives "getFriends;".
			for(int i = 0; i < friends.length(); i++) {
				r += friends.getJSONObject( i ).getString( "id" ) + ";" + friends.getJSONObject( i ).getString( "name" ) + ( i < friends.length()-1 ? ";" : "" );
			}
			unitySendMessage( "getFriends;" + r );
		} catch ( FacebookError e) {
			Log.e("AndroidFb", "getFriends: " + e.toString() );
			unitySendMessage( "general;facebook-error" );
		} catch ( Exception e ) {
			Log.e("AndroidFb", "getFriends: " + e.toString() );
			unitySendMessage( "general;error" );
		}
	}
	
	public void getAppFriends() {
		if ( !CheckAuthorization( "getAppFriends" ) )
			return;
		
		try {
			Bundle params = new Bundle();
			// This asks for the friends who use this app, through the SDK's request(Bundle)
			// overload.
			params.putString( "method", "friends.getAppUsers" );
			String r = mFacebook.request( params );
			// The response is array text such as "[11,22]". Commas become semicolons and the first
			// and last characters are cut off, giving "getAppFriends;11;22". Only the generic
			// catch exists here, so every failure reports "general;error".
			r = r.replaceAll( ",", ";" );
			r = r.substring( 1, r.length()-1 );
			
			unitySendMessage( "getAppFriends;" + r );
		} catch ( Exception e ) {
			Log.e("AndroidFb", "getAppFriends: " + e.toString() );
			unitySendMessage( "general;error" );
		}
	}
	
	public void getUserInfo() {
		if ( !CheckAuthorization( "getUserInfo" ) )
			return;
		
		try {
			JSONObject json = Util.parseJson( mFacebook.request("me") );
			
			// If the profile has no email field, getString throws and Unity gets "general;error".
			unitySendMessage( "getUserInfo;" + json.getString("id") + ";" + json.getString("name") + ";" + json.getString("email") );
		} catch ( FacebookError e) {
			Log.e("AndroidFb", "getUserInfo: " + e.toString() );
			unitySendMessage( "general;facebook-error" );
		} catch ( Exception e ) {
			Log.e("AndroidFb", "getUserInfo: " + e.toString() );
			unitySendMessage( "general;error" );
		}
	}
	
	public void logout() {
		// Logging out waits on the network, so it runs on its own thread. The saved session is
		// removed with it. Without a valid session, logout is reported at once.
		if ( mFacebook.isSessionValid() ) {
			new Thread(new Runnable() {
				public void run() {
					try {
						mFacebook.logout( CurrentActivity );
						mPrefs.edit().remove( "access_token" ).remove( "access_expires" ).commit();
						Log.d("AndroidFb", "logout" );
						unitySendMessage( "logout" );
					} catch ( Exception e ) {
						Log.e("AndroidFb", "logout-error: " + e.toString() );
						unitySendMessage( "general;error" );
					}
				}
			}).start();
		} else {
			unitySendMessage( "logout" );
		}
	}
	
	private boolean CheckAuthorization( String callerMethodName ) {
		// Callers without arguments store "" as the follow-up arguments.
		return CheckAuthorization( callerMethodName, "" );
	}
	
	/**
	 * This returns true only when the session is valid. A false result has already either reported
	 * an error or started a login that will rerun the caller.
	 */
	private boolean CheckAuthorization( String callerMethodName, String args ) {
		boolean r = false;
		if ( mFacebook == null ) {
			Log.e("AndroidFb", callerMethodName + ": fb-object is null" );
			unitySendMessage( "general;error" );
		} else if ( mFacebook.isSessionValid() ) {
			Log.d("AndroidFb", callerMethodName + ": session is valid" );
			r = true;
		} else {
			Log.d("AndroidFb", callerMethodName + ": session is not valid" );
			startAuthorize( callerMethodName, args );
		}
		return r;
	}

	private void startAuthorize( String followUpMethod, String followUpArgs ) {
		// The follow-up is stored before the dialog opens, so that MyDialogListener can find it
		// when the login finishes.
		mFollowUpMethod = followUpMethod;
		mFollowUpArgs = followUpArgs;
		if ( !mFacebook.isSessionValid() ) {
			Log.d("AndroidFb", "startAuthorize" );
			// authorize shows a dialog, so it is posted to the UI thread. Request methods may be
			// running on another thread.
			runOnUiThread(new Runnable() {
				public void run() {
					mFacebook.authorize( CurrentActivity, Permissions, Facebook.FORCE_DIALOG_AUTH, new MyDialogListener() );
				}
			});
		} else {
			Log.d("AndroidFb", "startAuthorize: session is valid" );
			if ( mFollowUpMethod == null ) {
				unitySendMessage( "startAuthorize;facebook.authorize.onComplete" );
			} else {
				executeFollowUpMethod( mFollowUpMethod, mFollowUpArgs );
			}
		}
	}
	
	private static String mFollowUpMethod;
	private static String mFollowUpArgs;
	/**
	 * Names that match none of the branches run nothing. The stored fields are cleared either way.
	 */
	private void executeFollowUpMethod( String callerMethod, String args ) {
		if ( callerMethod == "post" )
			post( args );
		else if ( callerMethod == "recommendApp" )
			recommendApp( args );
		else if ( callerMethod == "getFriends" )
			getFriends();
		else if ( callerMethod == "getAppFriends" )
			getAppFriends();
		else if ( callerMethod == "getUserInfo" )
			getUserInfo();
		
		mFollowUpMethod = null;
		mFollowUpArgs = null;
	}

	/**
	 * A new listener is made for each authorize call. It is the only path by which a finished
	 * login reaches Unity.
	 */
	private class MyDialogListener implements Facebook.DialogListener {
		public void onComplete( Bundle values ) {
			// The token is saved before any follow-up runs, so a restart followed by init keeps
			// the session.
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString( "access_token", mFacebook.getAccessToken() );
			editor.putLong( "access_expires", mFacebook.getAccessExpires() );
			editor.commit();
			Log.d("AndroidFb", "facebook.authorize.onComplete");
			if ( mFollowUpMethod == null ) {
				unitySendMessage( "startAuthorize;facebook.authorize.onComplete" );
			} else {
				// The login ends on the UI thread; the follow-up's requests wait on the network, so
				// they run on their own thread.
				new Thread(new Runnable() {
					public void run() {
						executeFollowUpMethod( mFollowUpMethod, mFollowUpArgs );
					}
				}).start();
			}
		}

		/**
		 * After an error or a cancel nothing is replayed, and the message sent to Unity also
		 * clears the stored call.
		 */
		public void onFacebookError( FacebookError error) {
			Log.d( "AndroidFb", "facebook.authorize.onFacebookError: " + error );
			unitySendMessage( "general;facebook-error" );
		}

		public void onError( DialogError e ) {
			Log.d( "AndroidFb", "facebook.authorize.onError: " + e );
			unitySendMessage( "general;error" );
		}

		public void onCancel() {
			Log.d("AndroidFb", "facebook.authorize.onCancel");
			// Cancel gets its own message, so Unity can tell a user cancel apart from an error.
			unitySendMessage( "startAuthorize;facebook.authorize.onCancel" );
		}
	}
}
