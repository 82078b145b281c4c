// Stand-in for the Play Games Player: a type only, since the Games stand-in hands none out.
package com.google.android.gms.games;

public interface Player {
	String getPlayerId();

	String getDisplayName();
}
