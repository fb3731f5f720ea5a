// Stand-in for Unity's player: Unity is an engine and is not rebuilt. UnitySendMessage stands for
// Unity handing the message to that object's method: it keeps each message, in order, from any
// thread, and prints it.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	public static final List<String> messages = Collections.synchronizedList( new ArrayList<String>() );

	public static void UnitySendMessage( String gameObject, String method, String message ) {
		messages.add( message );
		System.out.println( gameObject + "." + method + ": " + message );
	}
}
