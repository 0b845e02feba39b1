package cobalt.blackberry.googleid;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.UUID;

/**
 * Stand-in for Google's account authenticator: like a real one, it issues and stores a new token
 * when none is stored, so that a token asked for again after invalidateAuthToken is a fresh one.
 */
@Implements(AccountManager.class)
public class GoogleAccountShadow extends ShadowAccountManager {

	@Implementation
	@Override
	protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
		String token = peekAuthToken(account, authTokenType);
		if (token == null) {
			token = UUID.randomUUID().toString();
			setAuthToken(account, authTokenType, token);
		}
		return token;
	}
}
