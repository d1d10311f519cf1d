/*
 * JavaCPP binding to the native account class that holds an account name and a user id. The
 * constructor allocates the native object, and both getters read the values back from it.
 */
package cz.obrirel.mapapp.account;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * JNI wrapper for CAccount.
 */
@Name("MapApp::Account::CAccount")
@Platform(include = "MapApplication/Account/CAccount.h", library="mapcontrol_jni")
public class NAccount extends Pointer {
	
	public NAccount(String accountName, int userId) {
		allocate(accountName, userId);
	}
	
	private native void allocate(String accountName, int userId);
	public native @StdString String getAccountName();
	public native int getUserId();

}
