package com.rennonex.sj12.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.android.FacebookServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class AndroidFbTest {
	/**
	 * The %s slots are actionName and actionLink; '[name]' in message comes back on the feed as
	 * the user's name, so "Ann won".
	 */
	private static final String POST = "{message:'[name] won', name:'n', link:'l', caption:'c', description:'d', picture:'p', actionName:'%s', actionLink:'%s'}";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Intent launcher = app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() );
	private FacebookServer facebook;
	private AndroidFb game;

	@Before
	public void launch() throws Exception {
		// The list is static and outlives each test, so it is cleared before anything can add to
		// it.
		UnityPlayer.messages.clear();
		// Each server binds a new port and points the SDK's addresses at it, so no request reaches
		// an earlier test's server.
		facebook = new FacebookServer( "100", "Ann", "ann@example.com" );
		shadowOf( app ).grantPermissions( Manifest.permission.INTERNET );
		game = launchGame();
	}

	@After
	public void stop() {
		facebook.stop();
	}

	private AndroidFb launchGame() {
		return Robolectric.buildActivity( AndroidFb.class, launcher ).setup().get();
	}

	/** A session saved by an earlier launch, expiring at the given time. */
	private void initWithSavedSession( long expires ) {
		// commit() writes at once, so the saved session is in place before init runs; the expiry
		// is in milliseconds, like System.currentTimeMillis().
		game.getPreferences( Activity.MODE_PRIVATE ).edit().putString( "access_token", "saved" ).putLong( "access_expires", expires ).commit();
		game.init( "123" );
	}

	private void initLoggedIn() {
		initWithSavedSession( System.currentTimeMillis() + 3600000 );
	}

	/** Waits for the answers that a login's follow-up or a logout sends from its own thread. */
	private static void awaitMessages( int count ) throws InterruptedException {
		// Gives up after 500 waits of 10 ms, about 5 s, without failing; the assertion that
		// follows then reports what is missing.
		for ( int i = 0; i < 500 && UnityPlayer.messages.size() < count; i++ )
			Thread.sleep( 10 );
	}

	private static void assertMessages( String... messages ) {
		assertEquals( List.of( messages ), UnityPlayer.messages );
	}

	@Test
	public void androidLaunchesTheGameAsCurrentActivity() {
		assertEquals( AndroidFb.class.getName(), launcher.getComponent().getClassName() );
		assertSame( game, AndroidFb.CurrentActivity );
	}

	@Test
	public void loginReplaysTheRequestAndSavesTheSessionForTheNextLaunch() throws Exception {
		game.init( "123" );
		game.getUserInfo();
		assertMessages();
		// The replayed request answers from its own thread, not from the UI thread that ends the login.
		synchronized ( UnityPlayer.messages ) {
			facebook.login( game, true );
			assertMessages();
		}
		awaitMessages( 1 );
		assertMessages( "getUserInfo;100;Ann;ann@example.com" );
		SharedPreferences prefs = game.getPreferences( Activity.MODE_PRIVATE );
		assertEquals( "token1", prefs.getString( "access_token", null ) );
		// The saved expiry is about one hour from now, with 60 s allowed for the clock moving.
		assertEquals( System.currentTimeMillis() + 3600000, prefs.getLong( "access_expires", 0 ), 60000 );

		game = launchGame();
		game.init( "123" );
		game.getUserInfo();
		assertMessages( "getUserInfo;100;Ann;ann@example.com", "getUserInfo;100;Ann;ann@example.com" );
		// The saved session served the new launch, so no login was started.
		assertNull( shadowOf( game ).getNextStartedActivityForResult() );
	}

	@Test
	public void anExpiredSavedSessionNeedsALogin() {
		initWithSavedSession( System.currentTimeMillis() - 1000 );
		game.getFriends();
		assertMessages();
		// An expired session gets no answer; a login is started instead.
		assertNotNull( shadowOf( game ).getNextStartedActivityForResult() );
	}

	@Test
	public void cancelledLoginAndRequestBeforeInitAnswer() {
		game.getFriends();
		// Before init the request fails at once; after init, a cancelled login is reported and the
		// waiting getFriends gets no answer.
		assertMessages( "general;error" );
		game.init( "123" );
		game.getFriends();
		facebook.login( game, false );
		assertMessages( "general;error", "startAuthorize;facebook.authorize.onCancel" );
	}

	@Test
	public void postGoesToTheUsersFeedWithNameAndActions() throws Exception {
		initLoggedIn();
		game.post( String.format( POST, "Play", "http://play" ) );
		assertMessages( "post" );
		JSONObject post = facebook.feeds.get( "100" ).getJSONObject( 0 );
		assertEquals( "Ann won", post.getString( "message" ) );
		assertEquals( "[{\"link\":\"http://play\", \"name\":\"Play\"}]", post.getString( "actions" ) );
	}

	@Test
	public void postRules() throws Exception {
		initLoggedIn();
		game.post( "" );
		game.post( "{message:'m'}" );
		game.post( String.format( POST, "Play", "" ) );
		game.post( String.format( POST, "", "http://play" ) );
		// The last two calls each post, without actions, because one action field is empty; the
		// first two give one error and one call with no answer.
		assertMessages( "general;error", "post", "post" );
		assertFalse( facebook.feeds.get( "100" ).getJSONObject( 0 ).has( "actions" ) );
		assertFalse( facebook.feeds.get( "100" ).getJSONObject( 1 ).has( "actions" ) );

		facebook.feeds.remove( "100" );
		game.post( String.format( POST, "Play", "http://play" ) );
		assertEquals( "general;facebook-error", UnityPlayer.messages.get( 3 ) );
	}

	@Test
	public void recommendAppPostsToTheFriendsFeed() throws Exception {
		facebook.addFriend( "300", "Cy", false );
		initLoggedIn();
		game.recommendApp( "{message:'[name] asks', name:'n', link:'l', caption:'c', description:'d', picture:'p', fbid:'300'}" );
		assertMessages( "recommendApp" );
		assertEquals( "Ann asks", facebook.feeds.get( "300" ).getJSONObject( 0 ).getString( "message" ) );
		// Only the friend's feed gets the post; Ann's own stays empty.
		assertEquals( 0, facebook.feeds.get( "100" ).length() );
	}

	@Test
	public void getFriendsListsIdsAndNames() throws Exception {
		initLoggedIn();
		game.getFriends();
		facebook.addFriend( "200", "Bob", true ).addFriend( "300", "Cy", false );
		game.getFriends();
		// The friends are read again on each call; with none the message keeps its trailing
		// separator.
		assertMessages( "getFriends;", "getFriends;200;Bob;300;Cy" );
	}

	@Test
	public void getAppFriendsListsFriendsWhoPlay() throws Exception {
		facebook.addFriend( "200", "Bob", true ).addFriend( "300", "Cy", false ).addFriend( "400", "Di", true );
		initLoggedIn();
		game.getAppFriends();
		// Only the friends marked as app users are listed, in the order they were added.
		assertMessages( "getAppFriends;200;400" );
	}

	@Test
	public void getUserInfoNeedsTheEmail() {
		initLoggedIn();
		game.getUserInfo();
		// Once the profile has no email, the same request answers general;error.
		facebook.me.remove( "email" );
		game.getUserInfo();
		assertMessages( "getUserInfo;100;Ann;ann@example.com", "general;error" );
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		game.init( "123" );
		// Without a session, logout answers at once; with one, it answers from another thread, so
		// the test waits for it below.
		game.logout();
		assertMessages( "logout" );

		initLoggedIn();
		game.logout();
		awaitMessages( 2 );
		game.getUserInfo();
		assertMessages( "logout", "logout" );
		assertNotNull( shadowOf( game ).getNextStartedActivityForResult() );

		game = launchGame();
		game.init( "123" );
		// The relaunch finds no usable session, so the logout also cleared what was saved.
		game.getUserInfo();
		assertMessages( "logout", "logout" );
		assertNotNull( shadowOf( game ).getNextStartedActivityForResult() );
	}
}
