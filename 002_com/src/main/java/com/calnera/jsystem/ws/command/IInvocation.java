package com.calnera.jsystem.ws.command;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface holding invocation context information.
 * 
 */
public interface IInvocation
{
	/**
	 * These are the values getMethod() is compared against. ProcessRestCommand accepts only GET.
	 */
	public final static String METHOD_POST = "POST";
	public final static String METHOD_GET = "GET";

	/**
	 * Return the method of this request. 
	 * @return Return the method of this request.
	 */
	public String getMethod();
	
    /**
     * Returns the value of the well known parameter.
     * @param param
     * @return the value of the well known parameter.
     */
    public String getParameter(String param);

	/**
	 * Opens an input stream to perform an action.
	 * @return Opens an input stream to perform an action.
	 */
	public InputStream getInputStream() throws IOException;

	/**
	 * Opens an output stream to obtain the result of an action.
	 * @return Opens an output stream to obtain the result of an action.
	 */
	public OutputStream getOutputStream() throws IOException;
	
	public String getRootUrl();
	
	public void setContentType(String contentType);
	
	/**
	 * These return Object. ProcessRestCommand casts them to HttpServletRequest and
	 * HttpServletResponse.
	 */
	public Object getRequest();
	
	public Object getResponse();
}
