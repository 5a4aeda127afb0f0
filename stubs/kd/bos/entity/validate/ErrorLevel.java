package kd.bos.entity.validate;

/**
 * Stand-in for the host platform's level of a validation message.
 */
public enum ErrorLevel {
    Info, Warning, Error, FatalError
}
