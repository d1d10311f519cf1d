/*
 * Three states of a load: default, in progress and failed.
 */
package app.util;

public enum LoadState {
    DEFAULT, LOADING, ERROR
}
