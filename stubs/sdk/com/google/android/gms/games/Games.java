// Stand-in for the Play Games entry point (Games): there is never a current player.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
	public static final class Players {
		public static Player getCurrentPlayer(GoogleApiClient apiClient) {
			return null;
		}
	}
}
