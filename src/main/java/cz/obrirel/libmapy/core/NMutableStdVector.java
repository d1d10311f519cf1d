package cz.obrirel.libmapy.core;

/**
 * Wrapper interface for mutable access to std::vector used over JNI
 */
public interface NMutableStdVector<T> extends NImmutableStdVector<T> {

    /**
     * Appends to the end of the native vector, so size() grows by one.
     */
    void push_back(T t);
}
