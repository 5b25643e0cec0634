package edu.valdezo.trace.uch.util.socket;

/**
 * The description of a target, kept by its target adapter.
 */
public class TargetDescription {
}
