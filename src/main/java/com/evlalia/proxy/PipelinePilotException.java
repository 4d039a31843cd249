package com.evlalia.proxy;

/**
 * Represents a Pipeline Pilot exception.
 * <P>
 * The PipelinePilotException class represents standard non-run errors encountered by 
 * the <code>PipelinePilotServer</code>, <code>Job</code>, <code>ComponentDatabase</code> and <code>RemoteFileManager</code>.
 * when using Java SDK.
 * <UL>
 * <LI>{@link #getRunErrors()}
 * </UL>
 *
 * @see JobStatus
 */
public class PipelinePilotException 
extends Exception 
{
//=========================================================
	private static final long serialVersionUID = -1l;

	/**
	 * Run error messages, null if there are none.
	 */
	private String[] runErrors = null;

	public PipelinePilotException()
    {
		super("PipelinePilotException");
    }

	/**
	 * 
	 * @param msg The exception message
	 */
	public PipelinePilotException(String msg)
    {
		// The cause is set to null here, so initCause cannot attach one later.
		super(msg, null);
    }

	/**
	 * 
	 * @param msg The exception message
	 * @param runErrors Run errors (if any)
	 */
	public PipelinePilotException(String msg, String[] runErrors)
    {
		this(msg);
		// runErrors stays null for every constructor except this one.
		this.runErrors = runErrors;
    }

	/**
	 * 
	 * @param msg The exception message
	 * @param e The nested exception
	 */
	public PipelinePilotException(String msg, Exception e)
    {
		super(msg, e);
    }

//=========================================================

	/**
	 * Get the error messages from the server.
  	 * @return Error messages from job run.
	 */
	public String[] getRunErrors() {
		return runErrors;
	}
//=========================================================

	/**
	 * Method to handle an exception.
	 * Rethrows a PipelinePilotException as is, otherwise wraps the exception.
	 * @param e The exception to handle
	 * @param msg The message of the exception
	 * @throws PipelinePilotException
	 */
	static void handleException(Exception e, String msg) 
	throws PipelinePilotException 
	{
		// A PipelinePilotException is rethrown unchanged, keeping its message and run errors. In
		// that case msg is ignored.
		if (e instanceof PipelinePilotException) {
			throw (PipelinePilotException)e;
		}
		// This method never returns normally, so code after a call to it runs only if no exception
		// was passed.
		throw new PipelinePilotException(msg, e);
	}
}
