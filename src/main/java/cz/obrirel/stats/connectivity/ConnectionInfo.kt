/*
 * Pairs a connection type with a network operator string as one immutable value.
 */
package cz.obrirel.stats.connectivity

data class ConnectionInfo(val connectionType: Connectivity.ConnectionType,
                          val operatorId: String)
