package cz.obrirel.libmapy.core;

/**
 * Wrapper interface for read only access to std::vector received over JNI
 *
 * @see NMutableStdVector
 */
public interface NImmutableStdVector<T> {

    /**
     * Valid indices run from 0 to size() - 1.
     */
    T at(int index);

    int size();
}
