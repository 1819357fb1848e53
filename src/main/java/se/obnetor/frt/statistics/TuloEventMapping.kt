/*
 * Declares TuloEventMapping as an empty class with no members, state or behaviour.
 */
package se.obnetor.frt.statistics

class TuloEventMapping
