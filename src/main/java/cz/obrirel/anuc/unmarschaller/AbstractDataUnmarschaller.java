package cz.obrirel.anuc.unmarschaller;

import android.util.Log;

import cz.obrirel.anuc.ICloseAbleConnection;
import cz.obrirel.anuc.ResponseData;
import cz.obrirel.anuc.exceptions.AnucCancelException;
import cz.obrirel.anuc.exceptions.AnucException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * All necessary work for the data unmarshalling is done by this class children.
 * 
 *
 */
public abstract class AbstractDataUnmarschaller implements ICloseAbleConnection {

	private boolean mCanceled;
	private volatile InputStream mInputStream;


	/**
	 * Returns an empty string for a null stream. Each chunk of up to 1024 bytes is decoded on its
	 * own with the platform default charset. An IOException, such as a body cut off, reaches the
	 * caller.
	 */
	public static String binaryFromInputStream(InputStream is) throws IOException{
		if(is==null){
			return "";
		}

		StringBuilder sb=new StringBuilder();
		byte[]buff=new byte[1024];

		int len;
		while(-1!=(len=is.read(buff))){
			sb.append(new String(buff,0,len));
		}
		is.close();

		return sb.toString();
	}

	/**
	 * Returns an empty string for a null stream. An IOException, such as a body cut off, reaches
	 * the caller. The stream is closed only when the end is reached.
	 */
	public static String stringFromInputStream(InputStream is) throws IOException{
		if(is==null){
			return "";
		}

		// bytes are decoded at once so multi-byte characters split between reads stay intact
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		byte[]buff=new byte[1024];

		int len;
		while(-1!=(len=is.read(buff))){
			out.write(buff,0,len);
		}
		is.close();

		return new String(out.toByteArray());
	}

	/**
	 * Marks this unmarshaller as canceled.
	 */
	public synchronized void cancel(){
		mCanceled=true;
	}
	
	/**
	 * Closes the input stream currently being unmarshalled, may be called
	 * from a different thread than the unmarshaller is working on.
	 */
	@Override
	public final void close() {
		// The field is copied to a local so a concurrent reset to null in doUnmarschallData cannot
		// land between the check and the close.
		InputStream inputStream=mInputStream;
		if(inputStream!=null){
			try {
				inputStream.close();
			} catch (IOException e) {
				Log.w("ConnectionWrapper","Error while canceling connection wrapper: "+e);
			}
		}
		
	}

	public final ResponseData doUnmarschallData(InputStream data,String contentType) throws AnucException, IOException{
		// Published so that close() from another thread can break a blocking read.
		mInputStream=data;
		try{
			return unmarschallData(data, contentType);
		}catch (AnucException e) {
			throw e;
		}catch (IOException e) {
			// After cancel(), a read that fails because close() shut the stream is reported as a
			// cancellation, not as an IO error.
			if(isCanceled()){
				throw new AnucCancelException("Request canceled while data unmarschalling", e);
			}
			throw e;
		}finally{
			// Cleared so a later close() does not touch a stream that is no longer being read.
			mInputStream=null;
		}
		
	}

	/**
	 * @return true if cancel() has been called
	 */
	public synchronized boolean isCanceled() {
		return mCanceled;
	}
	/**
	 * Data unmarshalling should be done in this method. If unmarshalling may be canceled - isCanceled() should be checked
	 * often and then all IOExceptions should be ignored.  
	 * @return parsed response data
	 * @throws AnucException 
	 * @throws IOException 
	 */
	public abstract ResponseData unmarschallData(InputStream data, String contentType) throws AnucException, IOException;
	
	/**
	 * Control if this unmarshaller can be used
	 * @return true if request can process incomming data
	 */
	public boolean checkContentType(String contentType){
		return true;
	}
	
	public boolean checkHttpStatus(int status,String contentType){
		return true;
	}

	/**
	 * Set special server request properties
	 */
	public void fillRequestHeaders(Map<String, String> headers,Map<String,String> params){

	}

	/**
	 * Control server response headers
	 * @param headers
	 */
	public boolean checkResponseHeaders(Map<String,List<String>> headers,Map<String,String> params){
		return true;
	}
	
}
