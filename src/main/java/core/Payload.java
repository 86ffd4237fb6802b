package core;

/**
 * A value passed through a PayloadMapper; it carries nothing of its own.
 */
public class Payload {
}
