// Stand-in for Facebook's servers: Facebook is a sign-in service and is not rebuilt. A small HTTP
// server on 127.0.0.1, to which the SDK's Graph and REST addresses are pointed, answers the requests
// that AndroidFb makes on the data its caller gives it; login() plays the login page under Robolectric.
package com.facebook.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FacebookServer {
	private static final Pattern FORM_FIELD = Pattern.compile( "name=\"([^\"]*)\"\r\n\r\n(.*?)\r\n--", Pattern.DOTALL );
	public final JSONObject me;
	public final JSONArray friends = new JSONArray();
	public final List<String> appUsers = new ArrayList<String>();
	/** Every profile's feed, by profile id: the posts' fields as they were received. */
	public final Map<String, JSONArray> feeds = new LinkedHashMap<String, JSONArray>();
	private final HttpServer server;
	private int tokens;

	/** A null email leaves it out of the profile. */
	public FacebookServer( String id, String name, String email ) throws Exception {
		me = new JSONObject().put( "id", id ).put( "name", name ).put( "email", email );
		feeds.put( id, new JSONArray() );
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", this::answer );
		server.start();
		Facebook.GRAPH_BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Facebook.RESTSERVER_URL = Facebook.GRAPH_BASE_URL + "restserver.php";
	}

	public FacebookServer addFriend( String id, String name, boolean usesApp ) throws Exception {
		friends.put( new JSONObject().put( "id", id ).put( "name", name ) );
		feeds.put( id, new JSONArray() );
		if ( usesApp )
			appUsers.add( id );
		return this;
	}

	public void stop() {
		server.stop( 0 );
	}

	private void answer( HttpExchange exchange ) throws IOException {
		String body;
		try {
			Map<String, String> params = new LinkedHashMap<String, String>();
			if ( exchange.getRequestMethod().equals( "POST" ) ) {
				Matcher m = FORM_FIELD.matcher( new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) );
				while ( m.find() )
					params.put( m.group( 1 ), m.group( 2 ) );
			} else {
				for ( String pair : exchange.getRequestURI().getRawQuery().split( "&" ) ) {
					String[] field = pair.split( "=", 2 );
					params.put( URLDecoder.decode( field[0], "UTF-8" ), URLDecoder.decode( field[1], "UTF-8" ) );
				}
			}
			body = answer( exchange.getRequestURI().getPath().substring( 1 ), params );
		} catch ( Exception e ) {
			body = e.toString();
		}
		byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
		exchange.sendResponseHeaders( 200, bytes.length );
		exchange.getResponseBody().write( bytes );
		exchange.close();
	}

	private String answer( String path, Map<String, String> params ) throws Exception {
		if ( path.equals( "restserver.php" ) )
			return params.get( "method" ).equals( "friends.getAppUsers" ) ? "[" + String.join( ",", appUsers ) + "]" : "true";
		String profile = path.split( "/" )[0];
		String id = profile.equals( "me" ) ? me.getString( "id" ) : profile;
		JSONArray feed = feeds.get( id );
		if ( feed == null )
			return new JSONObject().put( "error", new JSONObject().put( "message", "Unknown profile " + id ).put( "type", "OAuthException" ) ).toString();
		if ( path.endsWith( "/feed" ) ) {
			params.keySet().removeAll( List.of( "access_token", "format", "method" ) );
			feed.put( new JSONObject( params ) );
			return new JSONObject().put( "id", id + "_" + feed.length() ).toString();
		}
		return path.endsWith( "/friends" ) ? new JSONObject().put( "data", friends ).toString() : me.toString();
	}

	/**
	 * The login page: takes the login that the SDK started from host, and completes it with a new
	 * token that expires in an hour, as a user who logs in would, or cancels it, as one who backs
	 * out would. LoginActivity's result then goes to host, as Android delivers it.
	 */
	public void login( Activity host, boolean logsIn ) {
		Intent request = shadowOf( host ).getNextStartedActivityForResult().intent;
		ActivityController<LoginActivity> controller = Robolectric.buildActivity( LoginActivity.class, request );
		shadowOf( controller.get() ).setCallingPackage( host.getPackageName() );
		controller.setup();
		shadowOf( Looper.getMainLooper() ).idle();
		WebView page = findPage( ShadowDialog.getLatestDialog().getWindow().getDecorView() );
		shadowOf( page ).getWebViewClient().shouldOverrideUrlLoading( page, logsIn
				? "fbconnect://success#access_token=token" + ++tokens + "&expires_in=3600" : "fbconnect://cancel" );
		shadowOf( Looper.getMainLooper() ).idle();
		ShadowActivity login = shadowOf( controller.get() );
		shadowOf( host ).receiveResult( request, login.getResultCode(), login.getResultIntent() );
		shadowOf( Looper.getMainLooper() ).idle();
	}

	private static WebView findPage( View view ) {
		if ( view instanceof WebView )
			return (WebView) view;
		for ( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup) view ).getChildCount(); i++ ) {
			WebView page = findPage( ( (ViewGroup) view ).getChildAt( i ) );
			if ( page != null )
				return page;
		}
		return null;
	}
}
