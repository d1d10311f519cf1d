package cz.obrirel.anuc.file;

import cz.obrirel.anuc.CallHandler;

/**
 * Handler calls for saving data to disk with FileSaveUnmarshaller. Possible ResponseData is
 * FileResponseData.
 *
 * @see FileResponseData
 * @see FileSaveUnmarschaller
 */
public abstract class FileSaveCallHandler<T> extends CallHandler<FileResponseData, T> {

}
