/*
 * Stand-in for the de.ei.commons library, which no package registry serves: the direction of the
 * transfer a log entry belongs to (see MongoDBLogger).
 */
package de.ei.commons.logging;

public enum Direction {
    RECEIVE,
    SEND,
    NONE
}
