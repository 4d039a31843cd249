package com.evlalia.proxy;

import java.util.Map;

/**
 * JobResult contains and allows retrieval of the results from a Job run.
 * <p/>
 * A global result from a protocol or component run is accessed by passing the result name to getWebExportResult or getWebExportResultArray.
 * It also contains methods to retrieve output file values based on the original input values.
 */
public class JobResult {

    /**
     * The map is stored as given. Job passes its live parameter map, so setInputValue calls made
     * before reset() change what getOutputFileValue sees.
     */
    private final Map originalInput;
    private final Map globalResults;

    private final String runDir;

    /**
     * Creates a JobResult
     *
     * @param originalInput Map of inputs for this job (for use in getOutputFileValue).
     * @param globalResults Map of global results for this job. Associates global result names with output values.
     * @param jobRunDir     URL of the run directory for this job; can be null.
     */
    JobResult(Map originalInput,
              Map globalResults,
              String jobRunDir) {

        this.originalInput = originalInput;
        this.globalResults = globalResults;

        this.runDir = jobRunDir;

    }


    /**
     * Returns a Map of result names to values.
     * For a protocol, this consists of the values of the global results.
     *
     * @return Map.
     */
    public Map getGlobalResultsMap() {
        return this.globalResults;
    }


    /**
     * Returns the full paths to the result files.
     * Convenience method for getWebExportResultArray("ResultFiles").
     *
     * @return The list of files from a job result, or null if the property is not present.
     */
    public String[] getResultFiles() {
        return getWebExportResultArray("ResultFiles");
    }


    /**
     * Returns the full path of an output file.
     * The string contains the runDirectory to help avoid collisions when running multiple simultaneous jobs
     *
     * @param name The name of the web port.
     * @return The first file name value for a job result, or null if the property is not present.
     */
    public String getOutputFileValue(String name) {

        // This is the same literal that Job.setOutputFile writes.
        String token = "$(RunDirectory)";

        String[] values = (String[]) originalInput.get(name);

        if (values != null && values.length > 0) {
            String value = values[0]; // just use first value for now

            int start = value.indexOf(token);
            // Only the first occurrence is replaced. For example, "$(RunDirectory)/a.sdf" with
            // runDir "T/42" gives "T/42/a.sdf". A null runDir leaves the token in place.
            if (runDir != null && start >= 0) {
                value = new StringBuffer(value).replace(start, start + token.length(), runDir).toString();
            }
            return value;
        }

        return null;
    }

    /**
     * Returns a string array that contains the value of the named export result for a component-based job.
     * This means a result created in a web export, or a global result.
     * Sometimes web exports will return a single value,
     * in which case some convenience is gained by using getWebExportResult instead.
     *
     * @param name The name of the export result. Possible values are typically the names of component results.
     * @return The property array if present, or null if the property is not present or cannot be returned as an array.
     */
    public String[] getWebExportResultArray(String name) {

        Object o = globalResults.get(name);

        // Values of any other type yield null, as does a missing name.
        if (o instanceof String[]) {
            return (String[]) o;
        } else if (o instanceof String) {
            return new String[]{(String) o};
        }

        return null;
    }


    /**
     * Returns a single string that contains the value of the named export result for a component-based job.
     * This means a result created in a web export, or a global result.
     *
     * @param name The name of the export result. Possible values are typically names of component results.
     * @return the first export result value if found, or null if not found or empty.
     */
    public String getWebExportResult(String name) {

        String[] sa = getWebExportResultArray(name);
        // An empty array also yields null.
        return (sa != null && sa.length > 0) ? sa[0] : null;

    }


}
