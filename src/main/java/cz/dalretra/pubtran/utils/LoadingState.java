/*
 * Loading status values: idle by default, loading in progress, or failed.
 */
package cz.dalretra.pubtran.utils;

public enum LoadingState {
    DEFAULT, LOADING, ERROR;
}
