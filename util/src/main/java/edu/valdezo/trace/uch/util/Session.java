package edu.valdezo.trace.uch.util;

/**
 * A session opened on a target; a target adapter keeps it under a socket name.
 */
public class Session {
}
