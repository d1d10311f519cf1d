/*
 * Fixes the call handler's response type to JsonResponseData, so subclasses choose only the result
 * type T.
 */
package cz.obrirel.anuc.json;

import cz.obrirel.anuc.CallHandler;

public abstract class JsonCallHandler<T> extends CallHandler<JsonResponseData, T> {
}
