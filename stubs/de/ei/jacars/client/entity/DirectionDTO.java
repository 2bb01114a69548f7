/*
 * Stand-in for the archive client library (de.ei.jacars.client), which no package registry serves:
 * the direction of an archived transfer.
 */
package de.ei.jacars.client.entity;

public enum DirectionDTO {
    SEND,
    RECEIVE
}
