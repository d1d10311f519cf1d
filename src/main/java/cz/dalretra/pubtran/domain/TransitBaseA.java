/*
 * Empty abstract base class with no members; it adds no state or behaviour.
 */
package cz.dalretra.pubtran.domain;

public abstract class TransitBaseA {}
