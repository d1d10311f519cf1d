/*
 * Three plain constants, START, END and VIA, with no behaviour.
 */
package cz.dalretra.pubtran.domain;

public enum StartEndVia
{
	START, END, VIA;
}
