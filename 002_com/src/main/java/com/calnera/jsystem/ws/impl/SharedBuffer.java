package com.calnera.jsystem.ws.impl;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.ws.utils.Utils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * This class provides a way to share the production and consumption of data between a thread that use it as a
 * {@link Writer} and another thread that uses it as a {@link Reader}.
 */
public class SharedBuffer extends Writer
{
    /** Buffer used to store data and synchronize. */
    private char[] _buffer;
    /** Index to start reading data. */
    private int _readIndex;
    /** Index to start writing data. */
    private int _writeIndex;
    /** Current state of buffer. */
    private State _state;
    /**
     * If the reader thread interrupts the buffer, this cause is the exception sent to the writer thread to explain why
     * the write method is interrupted.
     */
    private Throwable _interruptCause;

    private CATIMonitor _monitor;

    /**
     * Initiate a new shared buffer with a particular size.
     * 
     * @param bufferSize
     *            The size of this buffer.
     */
    public SharedBuffer(int bufferSize, CATIMonitor monitor)
    {
        super();
        // The size bounds how far the writer can get ahead of the reader. It must be at least 1
        // for write to make progress.
        _buffer = new char[bufferSize];
        _state = State.ACCEPTING;
        _monitor = monitor;
    }

    /**
     * This method gets a new reader that is able to read characters from the internal buffer.
     * 
     * @return A reader that allows to read characters from this buffer.
     */
    public Reader getReader()
    {
        // Every reader returned shares this buffer's single state and indices.
        return new WriterReader();
    }

    /**
     * This method interrupts the writer of the buffer. The producer thread will be awaken and the given cause will be
     * sent to it as an exception to explain why it is interrupted.
     * 
     * @param cause
     *            The cause of the interruption: an exception thrown by the reader.
     */
    public void interrupt(Throwable cause)
    {
        // Unread characters are discarded. A writer blocked in write or close wakes and throws a
        // ConsumerException carrying this cause.
        synchronized(_buffer) {
            _writeIndex = 0;
            _interruptCause = cause;
            _state = State.INTERRUPTED;
            // notify wakes a single waiter, which matches the pairing of one writer thread with
            // one reader thread.
            _buffer.notify();
        }
    }

    /**
     * This methods frees the buffer and awake the producer with a completed action.
     */
    public void release()
    {
        // This wakes a blocked writer so it returns normally, discards unread characters and lets
        // writing start again from index 0.
        synchronized(_buffer)
        {
            _writeIndex = 0;
            _state = State.ACCEPTING;
            _buffer.notify();
        }
    }

    /**
     * Writes a portion of an array of characters.
     * 
     * @param cbuf
     *            Array of characters
     * @param off
     *            Offset from which to start writing characters
     * @param len
     *            Number of characters to write
     * @throws IOException
     *             The writing has been interrupted and the client need to be informed.
     */
    public void write(char[] cbuf, int off, int len)
            throws IOException
    {
        // The writer blocks only when the buffer fills. A tail shorter than the buffer stays there
        // until a later write or close. For example, with size 4, writing 10 characters hands off
        // 4, then 4 more, and leaves 2 with _writeIndex at 2.
        synchronized(_buffer)
        {
            // While the array to copy is not empty.
            while(len > 0)
            {
                // Compute the number of characters to copy.
                int number = len < _buffer.length - _writeIndex ? len : _buffer.length - _writeIndex;
                // Copy characters in buffer.
                System.arraycopy(cbuf, off, _buffer, _writeIndex, number);
                // Increment the offset reader.
                off += number;
                // Decrement the number of copied characters.
                len -= number;
                // Increment the writing index.
                _writeIndex += number;
                // If the buffer is full.
                if(_writeIndex >= _buffer.length)
                {
                    // change the buffer state to be full.
                    _state = State.FULL;
                    // Set the reading index to be at the beginning.
                    _readIndex = 0;

                    // Notify the consumer and wait.
                    _buffer.notify();
                    // Wait while the buffer is in a writing state.
                    while(_state == State.FULL)
                    {
                        // Thread interruption is traced and ignored. Only a reader draining the
                        // buffer, interrupt or release ends this wait, and the loop also absorbs
                        // spurious wakeups.
                        try
                        {
                            _buffer.wait();
                        }
                        catch(InterruptedException e)
                        {
                            if (_monitor.isTracing(1)) {
                                _monitor.traceText(Utils.toString(e));
                            }
                        }
                    }
                    // Only interrupt() moves the state from FULL to INTERRUPTED. After a normal
                    // drain the state is ACCEPTING and copying resumes with _writeIndex at 0.
                    if(_state == State.INTERRUPTED)
                    {
                        // We set the state as if this the buffer is accepting data.
                        // The interrupted state is only for the reader thread.
                        _state = State.ACCEPTING;
                        // Sends the exception of the interruption.
                        Throwable cause = _interruptCause;
                        // The cause is cleared so a later interruption is not reported with a
                        // stale one.
                        _interruptCause = null;
                        throw new ConsumerException(cause);
                    }
                }
            }
        }
    }

    /**
     * Do nothing. It's not usefull for shared buffer to flush.
     * 
     * @throws IOException
     */
    public void flush()
            throws IOException
    {
        // Does nothing.
    }

    /**
     * Closes the shared buffer and gives the signal the end of the stream. All the data are flushed.
     * 
     * @throws IOException
     *             If there is an error.
     */
    public void close()
            throws IOException
    {
        // This hands the partial buffer, characters 0 to _writeIndex, to the reader. It then
        // blocks until the reader has drained it, or until interrupt or release is called, so with
        // no reader attached it never returns.
        synchronized(_buffer)
        {
            // change the state to be at the end of stream.
            _state = State.END;
            // Set the reading index to be a the beginning.
            _readIndex = 0;
            // Notify the consumer and wait.
            _buffer.notify();
            // Wait while the buffer is in a writing state.
            while(_state == State.END)
            {
                try
                {
                    _buffer.wait();
                }
                catch(InterruptedException e)
                {
                    if (_monitor.isTracing(1)) {
                        _monitor.traceText(Utils.toString(e));
                    }
                }
            }
        
            // An interrupting reader makes close throw just as write does, rather than return
            // normally.
            if(_state == State.INTERRUPTED)
            {
                // We set the state as if this the buffer is accepting data.
                // The interrupted state is only for the reader thread.
                _state = State.ACCEPTING;
                // Sends the exception of the interruption.
                Throwable cause = _interruptCause;
                _interruptCause = null;
                throw new ConsumerException(cause);
            }
        }
    }

    /**
     * The shared buffer reader that reads characters from the internal buffer.
     */
    class WriterReader
            extends Reader
    {
        /**
         * Do nothing because it's not necessary to release anything write to a buffer.
         * 
         * @throws IOException
         */
        public void close()
                throws IOException
        {
            // Does nothing.
        }

        /**
         * Read characters from the internal buffer. The read method is blocking until the writing is finished.
         */
        public int read(char[] cbuf, int off, int len)
                throws IOException
        {
            // Lock the internal buffer.
            synchronized(_buffer)
            {
                // If the state of the buffer is at the end, so there is nothing to read in this buffer.
                if(_state == State.DONE)
                {
                    // Return the number of read bytes, -1 because reading has been finished and you must not continue
                    // reading in this buffer.
                    return -1;
                }
                // The number of read bytes.
                int nbread = 0;
                // While there is bytes to read.
                while(len > 0)
                {
                    // First wait: Wait while there is no data to read in the buffer.
                    while(_state != State.FULL && _state != State.END)
                    {
                        // The reader goes on only once the writer has published a full buffer or
                        // closed.
                        try
                        {
                            // Wait to be awaken by the producer thread.
                            _buffer.wait();
                        }
                        catch(InterruptedException e)
                        {
                            // Interruption is only traced and the wait resumes, so the reader
                            // stays blocked until the writer acts.
                            if (_monitor.isTracing(1)) {
                                _monitor.traceText(Utils.toString(e));
                            }
                        }
                    }
                    // The number of chars to read in this buffer.
                    int localAmmountToRead = len < _writeIndex - _readIndex ? len : _writeIndex - _readIndex;
                    // Read characters into user array.
                    System.arraycopy(_buffer, _readIndex, cbuf, off, localAmmountToRead);
                    // Log the text only if the trace level is enabled.
                    if (_monitor.isTracing(1)) {
                        // At trace level 1 the whole stream passes through the monitor as it is
                        // consumed.
                        _monitor.traceText(new String(_buffer, _readIndex, localAmmountToRead));
                    }
                    // Increase the total of read bytes.
                    nbread += localAmmountToRead;
                    // The new character to read offset.
                    off += localAmmountToRead;
                    // The length of character remain to read.
                    len -= localAmmountToRead;
                    // The new read index into the buffer.
                    _readIndex += localAmmountToRead;
                    // Test if we need to change state of the buffer or not.
                    if(_writeIndex - _readIndex == 0)
                    {
                        // If there is no data more to read then change the state of the buffer.
                        if(_state != State.FULL)
                        {
                            // If there is no more data to write and the buffer is empty.
                            // Change the state to be at the end of buffer (like an end of stream).
                            _state = State.DONE;
                            // At end of stream the read stops with what it has so far, and the
                            // next call sees DONE and returns -1. Otherwise the outer loop waits
                            // for the next chunk, so a read returns early only at end of stream.
                            // For example, with a buffer of 4, a read of 6 takes 4, lets the
                            // writer refill, then takes 2.
                            break;
                        }
                        else
                        {
                            // Set the writing index to be a the beginning.
                            _writeIndex = 0;
                            // We can continue writing into the buffer.
                            _state = State.ACCEPTING;
                            // Awake the producer thread that might have wait to continue.
                            _buffer.notify();
                        }
                    }
                }
                // Return the number of read characters.
                return nbread;
            }
        }
    }

    /**
     * This class characterizes internal state of the {@link SharedBuffer} to know if that it can read from the buffer (full state) or if it can
     * write to the buffer (accepting state).
     */
    static class State
        implements Comparable
    {
        /** The accepting state to write into the buffer. */
        public final static State ACCEPTING = new State("Accepting", 0);

        /** The full state that means that the buffer is full and data can be read. */
        public final static State FULL = new State("Full", 1);

        /** The end state that means that we are at the end of stream and the writer is waiting for flush. */
        public final static State END = new State("End", 2);

        /** The done state that means that we are at the end of stream and done, no more data can be read. */
        public final static State DONE = new State("Done", 3);

        /** The interrupted state that means that the writer was interrupted by the reader. */
        public final static State INTERRUPTED = new State("Interrupted", 4);

        /** The name of this state. */
        private String _name;

        private int _intValue;

        /**
         * The constructor to create the different kind of private state.
         * 
         * @param name
         *            The name of state to be created.
         */
        private State(String name, int intValue)
        {
            _name = name;
            _intValue = intValue;
        }

        /**
         * Gets the name of this state.
         * 
         * @return The name of this state.
         */
        public String getName()
        {
            return _name;
        }

        public int getIntValue()
        {
            return _intValue;
        }

        /**
         * Compare to see if two state are identical.
         * 
         * @param object
         *            The second state to compare with.
         * @return True if the two state are the same.
         */
        public boolean equals(Object object)
        {
            // The constructor is private, so only the five constants exist and name equality
            // agrees with the == checks in the buffer.
            if(object instanceof State)
            {
                return _name.equals(((State)object)._name);
            }
            return false;
        }

        /**
         * Gets the hashcode of this state.
         * 
         * @return The hashcode.
         */
        public int hashCode()
        {
            return _name.hashCode();
        }

        /**
         * Gets the string representation of this state.
         * 
         * @return The name of the state.
         */
        public String toString()
        {
            return _name;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(Object arg0)
        {
            State state2 = (State)arg0;
            // States are ordered by name, not by _intValue: Accepting, Done, End, Full,
            // Interrupted.
            return getName().compareTo(state2.getName());
        }
    }
}
