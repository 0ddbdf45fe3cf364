/*
 * Stand-in for Parse.ly's page metadata (see ParselyTracker): the app passes none.
 */
package com.parsely.parselyandroid;

public class ParselyMetadata {
}
