package cz.obrirel.anuc;

/**
 * Base of everything an unmarschaller returns. Each subclass carries its own public final data
 * field.
 */
public abstract class ResponseData {
}
