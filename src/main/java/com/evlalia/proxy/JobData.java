/*
 * Immutable holder for job statistics from the runner; its arrays are stored as passed, not
 * copied. Job.getStatusMessage checks the first entry of both output-count arrays for a marker and
 * then returns the first component ID.
 */
package com.evlalia.proxy;

/**
 * JobData holds the job statistics returned by the runner.
 */
class JobData {

    private final int[] m_numOutsTrue;
    private final int[] m_numOutsFalse;
    private final String[] m_componentIDs;

    JobData(int[] new_numOutsTrue, int[] new_numOutsFalse, String[] new_componentIDs) {
        m_numOutsTrue = new_numOutsTrue;
        m_numOutsFalse = new_numOutsFalse;
        m_componentIDs = new_componentIDs;
    }

    int[] getNumOutsTrue() {
        return m_numOutsTrue;
    }

    int[] getNumOutsFalse() {
        return m_numOutsFalse;
    }

    String[] getComponentIDs() {
        return m_componentIDs;
    }
}
