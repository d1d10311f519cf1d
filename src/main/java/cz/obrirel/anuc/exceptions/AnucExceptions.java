package cz.obrirel.anuc.exceptions;

import cz.obrirel.anuc.AnucStruct;

/**
 * Unchecked exceptions of the AnucStruct and AnucArray getters. The null and the missing-key
 * exceptions are siblings, so the default-value getters can catch exactly those two.
 */
public final class AnucExceptions {

    private AnucExceptions() {
    }

    private static String typeOf(Object value) {
        return value == null ? "null" : value.getClass().getName();
    }

    public static class ElementAtIndexNullException extends RuntimeException {

        public ElementAtIndexNullException(int index, String type) {
            super("Element at index " + index + " is null, expected " + type);
        }
    }

    public static class NoElementOfTypeAtIndex extends RuntimeException {

        public NoElementOfTypeAtIndex(int index, Object value, String type) {
            super("Element at index " + index + " is " + typeOf(value) + ", expected " + type);
        }
    }

    public static class MethodNotSupportedException extends RuntimeException {

        public MethodNotSupportedException(String message) {
            super(message);
        }
    }

    public static class NoElementWithName extends RuntimeException {

        private final String mKey;
        private final transient AnucStruct mStruct;

        public NoElementWithName(String key, AnucStruct struct) {
            mKey = key;
            mStruct = struct;
        }

        /**
         * Built on demand: the default-value getters throw and catch this for every missing key,
         * and printing the whole struct each time would be costly.
         */
        @Override
        public String getMessage() {
            return "No element with name " + mKey + " in " + mStruct;
        }
    }

    public static class ElementWithKeyNullException extends RuntimeException {

        public ElementWithKeyNullException(String key, String type) {
            super("Element with name " + key + " is null, expected " + type);
        }
    }

    public static class NoElementOfTypeWithName extends RuntimeException {

        public NoElementOfTypeWithName(String key, Object value, String type) {
            super("Element with name " + key + " is " + typeOf(value) + ", expected " + type);
        }
    }
}
