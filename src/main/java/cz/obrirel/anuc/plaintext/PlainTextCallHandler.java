/*
 * Fixes the call handler's response type to PlainTextResponseData, so subclasses choose only the
 * result type T.
 */
package cz.obrirel.anuc.plaintext;

import cz.obrirel.anuc.CallHandler;

public abstract class PlainTextCallHandler<T> extends CallHandler<PlainTextResponseData, T> {
}
