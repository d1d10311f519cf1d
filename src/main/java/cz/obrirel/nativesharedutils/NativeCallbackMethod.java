package cz.obrirel.nativesharedutils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation marking Android java methods which are called from native shared library.
 * In fact, this is just a trivial marker annotation with runtime retention.
 * 
 * @see NativeCallbackClass
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NativeCallbackMethod 
{

}
