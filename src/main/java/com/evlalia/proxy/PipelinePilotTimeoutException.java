package com.evlalia.proxy;

/**
 * Thrown when a job has not reached an exit status within the time a caller allowed for it.
 */
public class PipelinePilotTimeoutException 
extends PipelinePilotException 
{
	private static final long serialVersionUID = -2l;

	/**
	 * 
	 * @param msg The exception message
	 */
	public PipelinePilotTimeoutException(String msg)
    {
		super(msg);
    }
}
