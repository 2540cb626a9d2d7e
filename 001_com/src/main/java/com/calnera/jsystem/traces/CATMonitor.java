package com.calnera.jsystem.traces;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One of the core classes of CAT. This class is related to logging information
 * through traces.
 *
 */
public class CATMonitor implements CATIMonitor, CATIMonitorConstants {

    /**
     * env variable name to activate legacy traces version of SLF4J
     */
    static final String JSYSTEM_LEGACYTRACES = "JSYSTEM_LEGACYTRACES";
    /**
     * SLF4J logger that will be used by the provided monitor
     */
    private final Logger logger;

    /**
     * Throwable object, used to determine the caller
     */
    private Throwable stackProvider;

    /**
     * Vector of {@link CATIMonitorListener} listening to this monitor
     */
    private Vector subscriber;

    /**
     * Trace name of the monitor
     */
    private String traceName;

    /**
     * If traces are enabled for this monitor
     */
    protected boolean bTrace;

    /**
     * If the program is counting using this monitor
     */
    protected boolean bCounting;

    /**
     * Trace level of this monitor<br>
     * Traces with a level higher than this level will not be displayed
     */
    protected int traceLevel;

    /**
     * Current text indent
     */
    protected int traceIndent;

    /**
     * Trace format<br>
     * Default value is TRACEDATE+TRACENAME
     */
    protected int traceFormat;

    /**
     * List of counters
     */
    protected Hashtable counters;

    /**
     * Shared by all monitors, and SimpleDateFormat is not thread-safe, so formatMessage formats
     * only while holding its lock. The pattern gives bracketed month/day/year, then
     * hours:minutes:seconds:milliseconds.
     */
    private static SimpleDateFormat traceDateFormatter;

    private static String hostName;

    /**
     * One extractor shared by every monitor; it is used only inside formatMessage while filling
     * caller information.
     */
    private static CATMonitorCallerExtract callerExtract;

    // Initialisation statique de la classe
    static
    {
        traceDateFormatter = new SimpleDateFormat("'['MM'/'dd'/'yy HH':'mm':'ss':'SSS']'");

        // Detection of the host name
        String temp;
        // Any failure to resolve the local host, including a native link error, falls back to
        // "Unknown" so class initialisation never fails here.
        try
        {
            temp=InetAddress.getLocalHost().getHostName();
        }
        catch (Exception ex)
        {
            temp="Unknown";
        }
        catch (java.lang.UnsatisfiedLinkError ignore)
        {
            temp="Unknown";
            if (System.getenv("CATBUGMONITOR")!=null)
            {
                // Only reported when CATBUGMONITOR is set
                ignore.printStackTrace();
            }
        }
        catch (Throwable ignore)
        {
            temp="Unknown";
            // Unlike the link error above, any other throwable is always printed.
            ignore.printStackTrace();
        }
        hostName=temp;

        // Working area to decode the name of the caller
        callerExtract=new CATMonitorCallerExtract();
    }

    /**
     * Constructor - CATMonitorManager<br>
     * Cannot be instantiated outside the package
     *
     * @param traceName Trace name, which will be broadcasted to all clients
     */
    protected CATMonitor(String traceName) {
        // Reused Throwable; formatMessage refills its stack on each caller lookup instead of
        // allocating a new one.
        stackProvider = new Throwable();
        subscriber = new Vector();
        traceLevel = 0;
        // Value 5; the same default that CATMonitorManager applies when activating a trace.
        traceFormat = TRACEDATE + TRACENAME;
        counters = new Hashtable();
        // The SLF4J logger carries the trace name, so logback configuration for that name controls
        // the non-legacy output.
        logger = LoggerFactory.getLogger(traceName);
        this.traceName = traceName;
    }

    /**
     * Information
     *
     * @see CATIMonitor#isTracing(int)
     */
    @Override
    public boolean isTracing(int level) {
        // SLF4J TRACE enables every level. The legacy conditions count only when
        // JSYSTEM_LEGACYTRACES is set: active trace, level not above traceLevel, and at least one
        // subscriber.
        boolean b = false;
        if (logger.isTraceEnabled())
            b = true;
        if(System.getenv(JSYSTEM_LEGACYTRACES) != null) {
            if (bTrace && level <= traceLevel && !subscriber.isEmpty())
                b = true;
        }
        return b;
    }

    /**
     * Indentation
     * <br>Keywords: logger, monitor, indent
     * @see CATIMonitor#traceIndent()
     */
    @Override
    public synchronized void traceIndent() {
        // Not bounded here; formatMessage caps the printed spaces at MAXINDENT.
        traceIndent++;
    }

    /**
     * Indentation
     *
     * @see CATIMonitor#traceUnindent()
     */
    @Override
    public synchronized void traceUnindent() {
        // May go negative if unbalanced; a negative indent prints no spaces.
        traceIndent--;
    }

    /** {@inheritDoc CATIMonitor} from logger */
    @Override
    public void traceEntry(String methodName, Object[] arguments) {
        // Continues when SLF4J DEBUG is on, or when legacy tracing is active with a subscriber.
        if (!logger.isDebugEnabled()) {
            if (!bTrace || subscriber.isEmpty())
                return;
        }
        String message;
        if (arguments == null)
            message = null;
        else {
            // Arguments {"a", 3} give "param 0=a,param 1=3"; null arguments give a null message.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < arguments.length; i++) {
                sb.append(PARAM);
                sb.append(i);
                sb.append('=');
                sb.append(arguments[i]);
                if (i < arguments.length - 1)
                    sb.append(',');
            }
            message = sb.toString();

        }
        if (System.getenv(JSYSTEM_LEGACYTRACES) != null) {
            // Depth 3 counts the stack lines that the caller extractor receives. Every trace
            // method passes the same value, so calling formatMessage through another helper would
            // report a different frame.
            formatMessage(ENTERING, methodName, message, 3);
        }
        logger.debug("{} {} {}", ENTERING, methodName, message);
    }

    /**
     * Traces
     *
     * @see CATIMonitor#traceExit(String, Object)
     */
    @Override
    public void traceExit(String methodName, Object returnValue) {

        if (!logger.isDebugEnabled()) {
            if (!bTrace || subscriber.isEmpty())
                return;
        }
        String message;
        if (returnValue == null)
            message = null;
        else {
            StringBuffer sb = new StringBuffer();
            sb.append(RETURNVALUE);
            sb.append(returnValue);
            message = sb.toString();

        }
        if (System.getenv(JSYSTEM_LEGACYTRACES) != null) {
            formatMessage(EXITING, methodName, message, 3);
        }
        logger.debug("{} {} {}", EXITING, methodName, message);

    }

    /**
     * Traces
     *
     * @see CATIMonitor#traceException(String, Throwable)
     */
    @Override
    public void traceException(String className, Throwable exception) {
        // Always logged at ERROR through SLF4J, whatever bTrace is; forwarding to listeners needs
        // JSYSTEM_LEGACYTRACES.
        logger.error(className, exception);
        if(System.getenv(JSYSTEM_LEGACYTRACES) != null) {
            if (!bTrace || subscriber.isEmpty())
                return;
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The full multi-line stack trace becomes the third word of one trace line.
            exception.printStackTrace(pw);
            formatMessage(EXCEPTION, className, sw.toString(), 3);
        }
    }

    /**
     * Traces
     *
     * @see CATIMonitor#traceText(String)
     */
    @Override
    public void traceText(String text) {
        logger.debug(text);
        // Here the legacy path is gated only by bTrace and subscribers, not by
        // JSYSTEM_LEGACYTRACES.
        if (!bTrace || subscriber.isEmpty())
            return;
        formatMessage(null, text, null, 3);
    }

    /**
     * Traces
     *
     * @see CATIMonitor#traceObject(String, Object)
     */
    @Override
    public void traceObject(String label, Object object) {
        // toString is called on every invocation, even when DEBUG is off.
        logger.debug("{} {}", OBJECTDUMP, (object == null ? "null" : object.toString()));
        if (!bTrace || subscriber.isEmpty())
            return;
        formatMessage(OBJECTDUMP, object == null ? "null" : object.toString(),
                null, 3);
    }

    /**
     * Counters
     *
     * @param name Name of the counter
     */
    public void counterIncrement(String name) {
        if (!bCounting)
            return;

    }

    /**
     * Counters
     *
     * @param name Name of the counter
     */
    public void counterSetValue(String name, int value) {
        if (!bCounting)
            return;

        // Does the counter already exist?
        CATMonitorCounter counter = (CATMonitorCounter) counters.get(name);

        // The first value recorded under a name creates its counter.
        if (counter == null) {
            counter = new CATMonitorCounter();
            counters.put(name, counter);
        }

        counter.setValue(value);
    }

    /**
     * Counters
     *
     * @param name Name of the counter
     */
    public void counterSetValue(String name, double value) {
        if (!bCounting)
            return;
    }

    /**
     * Counters
     *
     * @param name Name of the counter
     */
    public void counterReset(String name) {
        if (!bCounting)
            return;

    }

    /**
     * Format a trace message
     *
     * @param firstWord  First word, containning ENTERING, EXITING, for example
     * @param secondWord Second word. Here, it is a method name in most cases.
     * @param thirdWord  If below first and second word ? Not a problem. It will be
     *                   added properly, even if separated by carriage return.
     * @param depth      Depth of the stack to look at for the name of the caller
     */
    private void formatMessage(String firstWord, String secondWord,
                               String thirdWord, int depth) {
        // No formatting work is done without a subscriber.
        if (subscriber.size() > 0) {
            StringBuilder sb = new StringBuilder(256);

            // First item is the trace marker
            sb.append(TRACEMARKER);

            // If initial option, adds name of host
            if ((traceFormat & TRACEHOST) != 0) {
                sb.append(hostName);
                sb.append(' ');
            }

            // If initial option, adds the date string
            if ((traceFormat & TRACEDATE) != 0) {
                synchronized (traceDateFormatter) {
                    sb.append(traceDateFormatter.format(new Date()));
                }
                sb.append(' ');
            }

            // If initial option, adds thread name
            if ((traceFormat & TRACETHREAD) != 0) {
                sb.append(Thread.currentThread().getName());
                sb.append(' ');
            }

            // If initial option, adds the monitor name
            if ((traceFormat & TRACENAME) != 0) {
                sb.append(traceName);
                sb.append(' ');
            }

            // Called from
            if ((traceFormat & TRACECALLER) != 0) {
                // Extract the caller from the current stack
                synchronized (callerExtract) {
                    // The stack is refilled here so that it reflects the current call, not the one
                    // made when the monitor was constructed.
                    stackProvider.fillInStackTrace();
                    callerExtract.setDepth(depth);
                    stackProvider.printStackTrace(callerExtract);
                    sb.append(callerExtract.getValue());
                }
                sb.append(' ');
            }

            // Indent line
            int numberOfSpaces = Math.min(traceIndent, MAXINDENT);
            for (int i = 0; i < numberOfSpaces; i++)
                sb.append(' ');

            // Adds the three elements of the line
            if (firstWord != null) {
                sb.append(firstWord);
                sb.append(' ');
            }
            if (secondWord != null) {
                sb.append(secondWord);
                sb.append(' ');
            }
            if (thirdWord != null) {
                sb.append(thirdWord);
                sb.append(' ');
            }

            // Sends the message
            for (Enumeration en = subscriber.elements(); en.hasMoreElements(); ) {
                CATMonitorManager.writeMessage(
                        (CATIMonitorListener) en.nextElement(), sb.toString());
            }
        }
    }

    /**
     * Add a listener in the monitor
     * <br>
     * Subcribers will receive all the traces
     *
     * @param listener (must not be <code>null</code>)
     */
    protected synchronized void addListener(CATIMonitorListener listener) {
        // Duplicates are ignored, so each listener gets a line only once per monitor.
        if (!subscriber.contains(listener))
            subscriber.addElement(listener);
    }

    /**
     * Remove a listener
     *
     * @param listener Listener to removeListener
     */
    protected synchronized void removeListener(CATIMonitorListener listener) {
        if (subscriber.contains(listener))
            subscriber.removeElement(listener);
    }
}
