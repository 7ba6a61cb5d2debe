// Part of the stand-in for Multiverse-Core (not Multiverse-Core): the outcome of an operation, success or its failure.
package org.mvplugins.multiverse.core.utils;

public final class Attempt {
    private static final Attempt SUCCESS = new Attempt(null);
    private final Exception failure;

    private Attempt(Exception failure) { this.failure = failure; }

    public static Attempt success() { return SUCCESS; }

    public static Attempt failure(Exception failure) { return new Attempt(failure); }

    public boolean isSuccess() { return failure == null; }

    public boolean isFailure() { return failure != null; }

    public Exception getCause() { return failure; }
}
