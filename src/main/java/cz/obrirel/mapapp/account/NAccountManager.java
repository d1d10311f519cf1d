/*
 * JavaCPP binding to the native Android account manager. The constructor passes this object to
 * native allocate as a raw reference. Token reads and writes are delegated to the
 * IAccountTokenManager given at construction. setAccount both stores the account and pushes it to
 * the native side.
 */
package cz.obrirel.mapapp.account;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Raw;

/**
 * JNI wrapper for CAndroidAccountManager.
 */
@Name("MapApp::Account::CAndroidAccountManager")
@Platform(include = "MapApplication/Account/Android/CAndroidAccountManager.h", library="mapcontrol_jni")
public class NAccountManager extends Pointer {

    public interface IAccountTokenManager {
        public void setAuthToken(String accountName, String auth);
        public String getAuthToken(String accountName);
    }

	private NAccount mAccount;
	private IAccountTokenManager mTokenManager;
	
	
	/**
	 * Constructor needs instance of object that implements IAccountTokenManager
	 */
	public NAccountManager(IAccountTokenManager tokenManager) {
		// Assigned before allocate, so the token manager is already set once the native object
		// holds this reference.
		mTokenManager = tokenManager;
		allocate(this);
	}

    public void setAccount(NAccount account) {
		// Keeping the wrapper in a field keeps it reachable for as long as this manager is.
		mAccount = account;
		setActiveAccount(account);
	}
	
	/**
	 * A null token manager passed to the constructor makes this throw NullPointerException.
	 */
	public String getAccountToken(String accountName) {
		return mTokenManager.getAuthToken(accountName);
	}

	public void setAccountToken(String accountName, String accountAuth) {
		mTokenManager.setAuthToken(accountName, accountAuth);
	}
	
	private native void allocate(@Raw Object tokenManager);
	private native void setActiveAccount(NAccount account);

    public native void setUserAgent(String userAgent);
    public native void setSid(String sid);

}
