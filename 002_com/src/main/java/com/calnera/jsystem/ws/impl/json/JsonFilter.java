/*
 * Servlet filter that lets JSON clients use an XML service. Before the chain runs, a POST body is
 * replaced by its XML form: MTOM multipart bodies go through MultiPartInputStream, and other
 * bodies not sent as text/xml go through BadgerFishProcessor. The downstream response is captured
 * in memory and converted back afterwards. Any failure is printed and rethrown as a
 * ServletException.
 */
package com.calnera.jsystem.ws.impl.json;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter which converts JSON to XML before passing the request to the
 * next filter in the chain. Response is converted from XML to JSON.
 */
public class JsonFilter implements Filter {

	private static CATIMonitor _monitor = CATMonitorManager
			.get("webservices");

	/**
	 * Each helper below traces its text only when the monitor reports tracing at the matching
	 * level.
	 */
	public static final int LOG_ERROR = 1;
	public static final int LOG_INFO = 2;
	public static final int LOG_DEBUG = 3;

	public static void error(String text) {
		if (_monitor.isTracing(LOG_ERROR)) {
			_monitor.traceText(text);
		}
	}

	public static void info(String text) {
		if (_monitor.isTracing(LOG_INFO)) {
			_monitor.traceText(text);
		}
	}

	public static void debug(String text) {
		if (_monitor.isTracing(LOG_DEBUG)) {
			_monitor.traceText(text);
		}
	}

	public void init(FilterConfig config) throws ServletException {
		// nothing to do
	}

	public void destroy() {
		// nothing to do
	}

	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		info("doFilter(" + request.getServletPath() + ")");
		try {
			if ("POST".equals(request.getMethod())) {
				// A body without a content type is taken as JSON.
				String contentType = request.getContentType();
				// A missing content type is parsed as an empty value, so it fails both checks
				// below and is handled as JSON.
				Map m=HttpHeader.parse(HttpHeader.CONTENT_TYPE, contentType != null ? contentType : "");
				// MTOM needs the main value multipart/related and type application/xop+xml; the
				// parts are then translated as they are read, and the original content type is
				// kept.
				if (HttpHeader.CONTENT_TYPE_MULTIPART.equals(m.get(HttpHeader.HEADER_VALUE)) &&
						HttpHeader.CONTENT_TYPE_XOP.equals(m.get(HttpHeader.FIELD_TYPE))) {
					/// MTOM request detected
					debug("mtom request: "+m);
					request = new JsonRequestWrapper(request, new MultiPartInputStream(request
							.getInputStream(), m, true), contentType);
				} else {
					// Bodies already sent as text/xml pass unchanged, and anything else is
					// converted fully in memory.
					if (contentType == null || !contentType.startsWith(HttpHeader.CONTENT_TYPE_XML)) {
						/// Normal JSON content
						debug("json request: "+m);
						request = new JsonRequestWrapper(request, new ByteArrayInputStream(
								BadgerFishProcessor.processJsonInput(
										request.getInputStream()).toByteArray()),
								"text/xml");
					}
				}
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			chain.doFilter(request,
					new JsonResponseWrapper((HttpServletResponse) servletResponse, baos));
			// The content type set downstream decides how the captured bytes are converted.
			Map m=HttpHeader.parse(HttpHeader.CONTENT_TYPE, servletResponse.getContentType());
			if (HttpHeader.CONTENT_TYPE_MULTIPART.equals(m.get(HttpHeader.HEADER_VALUE)) &&
					HttpHeader.CONTENT_TYPE_XOP.equals(m.get(HttpHeader.FIELD_TYPE))) {
				/// MTOM response detected
				debug("mtom response: "+m);
				servletResponse.setContentType(servletResponse.getContentType());
				InputStream in=new MultiPartInputStream(new ByteArrayInputStream(baos.toByteArray()), m, false);
				byte[] buffer=new byte[2048];
				int n;
				while ((n=in.read(buffer))!=-1) {
					servletResponse.getOutputStream().write(buffer, 0, n);
				}
			} else {
				debug("json response: "+m);
				// Non-MTOM responses are always labelled UTF-8 JSON.
				servletResponse.setContentType(HttpHeader.CONTENT_TYPE_JSON + "; charset=UTF-8");
				BadgerFishWriter.write(new ByteArrayInputStream(baos.toByteArray()),
						servletResponse.getWriter());
			}
		} catch (Throwable t) {
			t.printStackTrace();
			throw new ServletException(t);
		}
	}
}
