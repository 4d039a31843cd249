/*
 * Defines a fixed set of job states and maps the server's numeric processor state codes onto them.
 * Job polls with getStatus until isExitStatus is true, and only then fetches and caches results.
 * It raises the job's errors when isError is true.
 */
package com.evlalia.proxy;

/**
 * JobStatus defines the status of the job. This is a static type.
 */
public final class JobStatus {

    public static final JobStatus Initial = new JobStatus("Initial");
    public static final JobStatus Running = new JobStatus("Running");
    public static final JobStatus ClientPending = new JobStatus("ClientPending");
    public static final JobStatus Queued = new JobStatus("Queued");
    public static final JobStatus Stopped = new JobStatus("Stopped");
    public static final JobStatus Finished = new JobStatus("Finished");
    public static final JobStatus Error = new JobStatus("Error");
    public static final JobStatus NoServerProcessFound = new JobStatus("NoServerProcessFound");
    public static final JobStatus Unknown = new JobStatus("Unknown");

    private final String name;

    /**
     * The constructor is private, so the nine constants are the only instances, and equals (object
     * identity) works as a comparison.
     */
    private JobStatus(String name) {
        this.name = name;
    }

    /**
     * Names are matched case-sensitively, and any other string, including null, yields Unknown;
     * for example, valueOf("finished") returns Unknown.
     */
    public static JobStatus valueOf(String name) {
        if (Initial.name.equals(name)) {
            return Initial;
        } else if (Running.name.equals(name)) {
            return Running;
        } else if (ClientPending.name.equals(name)) {
            return ClientPending;
        } else if (Queued.name.equals(name)) {
            return Queued;
        } else if (Stopped.name.equals(name)) {
            return Stopped;
        } else if (Finished.name.equals(name)) {
            return Finished;
        } else if (Error.name.equals(name)) {
            return Error;
        } else if (NoServerProcessFound.name.equals(name)) {
            return NoServerProcessFound;
        } else {
            return Unknown;
        }
    }

    /**
     * Is this status an error condition?
     */
    public boolean isError() {
        return equals(Error) || equals(NoServerProcessFound);
    }

    /**
     * Is this status an exit condition?
     */
    public boolean isExitStatus() {
        // All four exit states end polling; the two error states are a subset, so every error is
        // also an exit.
        return
                equals(Error) ||
                        equals(Finished) ||
                        equals(Stopped) ||
                        equals(NoServerProcessFound);
    }

    public String toString() {
        return name;
    }

    /**
     * Maps a processor state code returned by the server to a JobStatus.
     */
    public static JobStatus getRunStatusFromProcessorState(int myStatus) {
        // Codes 0 and 1 both give Initial, 3 and 11 give ClientPending, and 4 and 5 give Stopped.
        // Any unlisted code, such as 9, 10 or a negative number, becomes Unknown, which
        // waitForExitStatus2 rejects on its first read as a job not yet launched.
        switch (myStatus) {
            case 0:
            case 1:
                return JobStatus.Initial;
            case 2:
                return JobStatus.Running;

            case 3:
            case 11:
                return JobStatus.ClientPending;
            case 4:
            case 5:
                return JobStatus.Stopped;
            case 6:
                return JobStatus.Finished;
            case 7:
                return JobStatus.Error;
            case 8:
                return JobStatus.NoServerProcessFound;
            case 12:

                return JobStatus.Queued;
            default:
                return JobStatus.Unknown;
        }
    }
}
