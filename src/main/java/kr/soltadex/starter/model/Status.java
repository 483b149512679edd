package kr.soltadex.starter.model;

/**
 * Outcome of a call.
 */
public enum Status {
    SUCCESS, FAILED
}
