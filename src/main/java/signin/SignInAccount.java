package signin;

/**
 * A signed-in account.
 */
public final class SignInAccount {
}
