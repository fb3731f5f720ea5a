// The start: Android's part (launch AndroidFb, grant INTERNET) done by Robolectric, Unity's part (init,
// then a game's requests) done here, Facebook's servers and login page by the stand-in in stubs/.
// Run it with: mvn -q test -Dtest=Example
package com.rennonex.sj12.samsung;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.facebook.android.FacebookServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class Example {
	@Test
	public void run() throws Exception {
		FacebookServer facebook = new FacebookServer( "100", "Ann", "ann@example.com" ).addFriend( "200", "Bob", true ).addFriend( "300", "Cy", false );
		Application app = RuntimeEnvironment.getApplication();
		shadowOf( app ).grantPermissions( Manifest.permission.INTERNET );
		AndroidFb game = Robolectric.buildActivity( AndroidFb.class, app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() ) ).setup().get();

		game.init( "123456" );
		game.getFriends();
		facebook.login( game, true );
		while ( UnityPlayer.messages.isEmpty() ) // the replayed getFriends answers from its own thread
			Thread.sleep( 10 );
		game.post( "{message:'[name] scored 300', name:'Sj12', link:'http://sj12.example', caption:'High score', description:'A new record',"
				+ " picture:'http://sj12.example/p.png', actionName:'Play', actionLink:'http://sj12.example/play'}" );
		game.recommendApp( "{message:'[name] asks you to play', name:'Sj12', link:'http://sj12.example', caption:'Try it', description:'',"
				+ " picture:'http://sj12.example/p.png', fbid:'300'}" );
		game.getAppFriends();
		game.getUserInfo();
		game.logout();
		while ( UnityPlayer.messages.size() < 6 ) // so does logout
			Thread.sleep( 10 );
		System.out.println( "Feeds on the Facebook stand-in: " + facebook.feeds );
		facebook.stop();
	}
}
