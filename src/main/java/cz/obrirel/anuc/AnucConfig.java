/*
 * Holds the settings a request runs with: three timeouts, attempt count, keep-alive, chunked
 * sending, buffer size and redirect following. The no-argument constructor fills in defaults.
 * Plain getters and setters change them with no range checks. The copy constructor gives a request
 * its own separate set of values.
 */
package cz.obrirel.anuc;

public class AnucConfig {

    /**
     * Fields are package-private, so classes in this package can read them directly instead of
     * through the getters.
     */
    int mConnectionTimeout;

    int mReadTimeout;

    int mWriteTimeout;

    int mAttempts;

    boolean mKeepAlive;

    boolean mUseChunkedData;

    /**
     * Has no getter or setter, so code outside this package keeps the 8192 default or the value
     * copied from another config.
     */
    int mBufferSize;

    boolean mFollowRedirects;

    public AnucConfig() {
        mConnectionTimeout = 10000;
        mReadTimeout = 10000;
        mWriteTimeout = 10000;
        mAttempts = 3;
        mKeepAlive = false;
        mUseChunkedData = false;
        mBufferSize = 8192;
        mFollowRedirects = true;
    }

    public int getAttemptCount() {
        return mAttempts;
    }

    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public boolean getFollowRedirects() {
        return mFollowRedirects;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public int getWriteTimeout() {
        return mWriteTimeout;
    }

    public boolean isKeepAlive() {
        return mKeepAlive;
    }

    /**
     * Stored as given; zero or negative counts are not rejected here.
     */
    public void setAttemptCount(int attemptCount) {
        mAttempts = attemptCount;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }

    public void setFollowRedirects(boolean followRedirects) {
        mFollowRedirects = followRedirects;
    }

    public void setKeepAlive(boolean keepAlive) {
        mKeepAlive = keepAlive;
    }

    public void setReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    public void setUseChunkedData(boolean useChunckedData) {
        mUseChunkedData = useChunckedData;
    }

    public void setWriteTimeout(int writeTimeout) {
        mWriteTimeout = writeTimeout;
    }

    public boolean useChunkedData() {
        return mUseChunkedData;
    }

    /**
     * Copies all eight fields one by one, so a field added to this class must also be added here,
     * or copies silently get Java's 0 or false default for it.
     */
    public AnucConfig(AnucConfig originalConfig) {
        mConnectionTimeout = originalConfig.mConnectionTimeout;
        mReadTimeout = originalConfig.mReadTimeout;
        mWriteTimeout = originalConfig.mWriteTimeout;
        mAttempts = originalConfig.mAttempts;
        mKeepAlive = originalConfig.mKeepAlive;
        mUseChunkedData = originalConfig.mUseChunkedData;
        mBufferSize = originalConfig.mBufferSize;
        mFollowRedirects = originalConfig.mFollowRedirects;
    }
}
