/*
 * Callback for LoginCenter.login, called once with success or failure.
 */
package n4;

public interface LoginListener {
    enum LoginResult { Login_Success, Login_Failed }

    void onLoginResult(LoginResult loginResult);
}
