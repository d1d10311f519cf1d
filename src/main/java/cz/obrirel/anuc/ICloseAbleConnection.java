package cz.obrirel.anuc;

/**
 * Something holding a stream of a running request that another thread may close to cancel it.
 */
public interface ICloseAbleConnection {

    void close();
}
