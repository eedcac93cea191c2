/*
 * Decorates an SLF4J Logger so that, on threads where a shared ThreadLocal flag is true and the
 * wrapped logger has error output enabled, trace, debug, info and warn calls are written at error
 * level with a prefix naming their original level. Each logging method takes one of three routes.
 * If the delegate is a LocationAwareLogger, the call always goes to logWithLocation, which formats
 * the message itself and calls the delegate's log method with this class's name. Otherwise, with
 * the override active, the delegate's matching error method gets a prefixed pattern; failing that,
 * the call is forwarded unchanged at its own level. Level checks below error are widened the same
 * way, so guarded logging code runs while the override is active; error calls are never prefixed
 * and the error checks are not widened.
 */
package com.quanelix.common.utils;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.spi.LocationAwareLogger;

/**
 * Wraps an underlying logger and, while the override is active for the current thread,
 * promotes all messages to be logged as errors (prefixed with their original level).
 * This cannot be used to enable logging, only to promote messages 
 * to the log if the underlying logger has error logging enabled.
 */
class OverrideLogger implements Logger {
	
	/**
	 * Each prefix is prepended to the format pattern before placeholders are filled, so it must
	 * contain no "{}" pair, or it would take the first argument. The four constants share one
	 * shape and differ only in the level name.
	 */
	private static final String TRACE_PREFIX = "|OVERRIDE(trace)| ";
	private static final String DEBUG_PREFIX = "|OVERRIDE(debug)| ";
	private static final String INFO_PREFIX = "|OVERRIDE(info)| ";
	private static final String WARN_PREFIX = "|OVERRIDE(warn)| ";
	
	/** The actual logger supplied to be decorated */
    private final Logger delegate;
    
    /**
     * Holds this wrapper's class name, not the delegate's logger name; getName reads the delegate
     * instead.
     */
    private final String loggerName;
    
    /** 
     * Holds whether the wrapped delegate implements LocationAwareLogger */
    private final boolean locationAware;

    /**
     * Read on every logging call and level check, never cached, so setting or clearing the flag on
     * a thread changes that thread's next call. The thread's value must not be null, because
     * isOverrideActive unboxes it and unboxing a null Boolean throws NullPointerException.
     */
    private final ThreadLocal<Boolean> overrideSetting;

    /**
     * @param logger The logger to decorate
	 * @param overrideSetting A ThreadLocal boolean variable used to control whether the override is
	 * 						active for the current thread. Notice that this is not a closure value,
	 *                      this is a container that is set and then dereferenced at runtime.
     */
    public OverrideLogger(Logger logger, ThreadLocal<Boolean> overrideSetting)
    {
    	// No null check is made; a null logger fails on the first call that reaches the delegate.
    	this.delegate = logger;
    	this.overrideSetting = overrideSetting;
    	// Passed as the fully qualified class argument to the location-aware delegate on every
    	// call: this wrapper's class, so the delegate reports the caller of the wrapper.
    	this.loggerName = OverrideLogger.class.getName();
    	
    	// Decided once here, and a null logger gives false. Every logging method branches on this
    	// flag first, and it is what keeps the cast in logWithLocation valid.
    	this.locationAware = (logger instanceof LocationAwareLogger);
    }

    /**
     * The && short-circuits, so the delegate's isErrorEnabled is asked only on threads whose flag
     * is true. Example: flag true but delegate error output off gives false, so a trace call goes
     * to the delegate at trace level.
     */
    private boolean isOverrideActive() {
    	// The override only counts as active if the delegate allows error logging,
    	// so a change of the delegate's level takes effect immediately.
        return overrideSetting.get() && delegate.isErrorEnabled();
    }

	/**
	 * The name reported is the delegate's, so this wrapper carries the same name as the logger it
	 * wraps.
	 */
	@Override
	public String getName() {
		// This asks the delegate each time.
		return delegate.getName();
	}
    
    /**
     * This is the workhorse of the logger. Note that we have to look up the prefix ourselves because we need to 
     * know the original level when promoting the message to error level.
     */
    private void logWithLocation(Marker marker, String thisFqcn, int logLevel,
    		String format, Object[] argArray, Throwable throwable) {
    
    	// ERROR_INT is excluded so error messages never get a prefix; the error methods pass
    	// ERROR_INT and rely on this check. Format and level are reassigned only as local
    	// parameters, so the caller's values are untouched.
    	if (isOverrideActive() && logLevel != LocationAwareLogger.ERROR_INT) {
    		// override wanted: prefix the message with its original level and log it as an error
    		
    		String prefix = "";
    		// There is no default branch. Callers in this class reach this switch only with
    		// TRACE_INT, DEBUG_INT, INFO_INT or WARN_INT, because ERROR_INT is filtered above. Any
    		// other int would be promoted with an empty prefix.
    		switch (logLevel) {
    			case LocationAwareLogger.TRACE_INT:
    				prefix = TRACE_PREFIX;
    				break;
    				
    			case LocationAwareLogger.DEBUG_INT:
    				prefix = DEBUG_PREFIX;
					break;
    				
    			case LocationAwareLogger.INFO_INT:
    				prefix = INFO_PREFIX;
					break;
		
    			case LocationAwareLogger.WARN_INT:
    				prefix = WARN_PREFIX;
					break;
    		}
    		
    		// The prefix goes on the pattern, not on the formatted result, so placeholders still
    		// line up. Example: debug("x={}", 5) with the override on becomes the pattern
    		// "|OVERRIDE(debug)| x={}", is formatted below to "|OVERRIDE(debug)| x=5" and is
    		// logged at ERROR_INT.
    		format = prefix + format; 
    		logLevel = LocationAwareLogger.ERROR_INT;
    		
    	}

    	// Every call routed here is formatted, at any level, because the delegate's log method
    	// receives a finished message. A null argArray, as from the single-string and Throwable
    	// overloads, leaves the pattern as it is. The original argArray is still passed alongside.
    	// The cast holds because only locationAware branches call this method.
    	final String message = MessageFormatter.arrayFormat(format, argArray).getMessage();
		((LocationAwareLogger)this.delegate).log(marker, thisFqcn, logLevel, message, argArray, throwable);
    }

    // TRACE

    @Override
    public boolean isTraceEnabled() {
        // True whenever the override is active, even if the delegate has trace off. Code guarded
        // by this check then builds its message, and the trace call is promoted to error.
        return isOverrideActive() || delegate.isTraceEnabled();
    }

    @Override
    public void trace(String msg) {
        // Every trace, debug, info and warn overload follows this shape. A location-aware delegate
        // always goes through logWithLocation, which decides promotion itself. Otherwise the
        // override is checked here and the prefixed pattern goes to delegate.error, where the
        // delegate fills the placeholders; failing that, the call passes through at its own level.
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.TRACE_INT, msg, null, null);
        } else if (isOverrideActive()) {
            delegate.error(TRACE_PREFIX + msg);
        } else {
            delegate.trace(msg);
        }
    }

    @Override
    public void trace(String msg, Object arg) {
        if (locationAware) {
            // The single argument is wrapped in a one-element array because logWithLocation takes
            // the Object[] form that MessageFormatter.arrayFormat expects.
            logWithLocation(null, loggerName, LocationAwareLogger.TRACE_INT, msg, new Object[] {arg}, null);
        } else if (isOverrideActive()) {
            delegate.error(TRACE_PREFIX + msg, arg);
        } else {
            delegate.trace(msg, arg);
        }
    }

    @Override
    public void trace(String msg, Object arg, Object arg1) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.TRACE_INT, msg, new Object[] {arg, arg1}, null);
        } else if (isOverrideActive()) {
            delegate.error(TRACE_PREFIX + msg, arg, arg1);
        } else {
            delegate.trace(msg, arg, arg1);
        }
    }

    @Override
    public void trace(String msg, Object... args) {
        if (locationAware) {
            // The varargs array is passed on as it is, with no copy made here.
            logWithLocation(null, loggerName, LocationAwareLogger.TRACE_INT, msg, args, null);
        } else if (isOverrideActive()) {
            // args is passed as the varargs array of delegate.error, so its elements become the
            // placeholder values rather than one array value.
            delegate.error(TRACE_PREFIX + msg, args);
        } else {
            delegate.trace(msg, args);
        }
    }

    @Override
    public void trace(String msg, Throwable throwable) {
        if (locationAware) {
            // Throwable overloads pass a null argument array and give the throwable separately to
            // the delegate's log call, so the pattern is not filled with arguments.
            logWithLocation(null, loggerName, LocationAwareLogger.TRACE_INT, msg, null, throwable);
        } else if (isOverrideActive()) {
            delegate.error(TRACE_PREFIX + msg, throwable);
        } else {
            delegate.trace(msg, throwable);
        }
    }

    @Override
    public boolean isTraceEnabled(Marker marker) {
        // The marker is used only in the delegate's own check; the override ignores markers.
        return isOverrideActive() || delegate.isTraceEnabled(marker);
    }

    @Override
    public void trace(Marker marker, String msg) {
        if (locationAware) {
            // Marker overloads take the same three routes and carry the marker into log or error.
            logWithLocation(marker, loggerName, LocationAwareLogger.TRACE_INT, msg, null, null);
        } else if (isOverrideActive()) {
            delegate.error(marker, TRACE_PREFIX + msg);
        } else {
            delegate.trace(marker, msg);
        }
    }

    @Override
    public void trace(Marker marker, String msg, Object arg) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.TRACE_INT, msg, new Object[] {arg}, null);
        } else if (isOverrideActive()) {
            delegate.error(marker, TRACE_PREFIX + msg, arg);
        } else {
            delegate.trace(marker, msg, arg);
        }
    }

    @Override
    public void trace(Marker marker, String msg, Object arg, Object arg1) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.TRACE_INT, msg, new Object[] {arg, arg1}, null);
        } else if (isOverrideActive()) {
            delegate.error(marker, TRACE_PREFIX + msg, arg, arg1);
        } else {
            delegate.trace(marker, msg, arg, arg1);
        }
    }

    @Override
    public void trace(Marker marker, String msg, Object... args) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.TRACE_INT, msg, args, null);
        } else if (isOverrideActive()) {
            delegate.error(marker, TRACE_PREFIX + msg, args);
        } else {
            delegate.trace(marker, msg, args);
        }
    }

    @Override
    public void trace(Marker marker, String msg, Throwable throwable) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.TRACE_INT, msg, null, throwable);
        } else if (isOverrideActive()) {
            delegate.error(marker, TRACE_PREFIX + msg, throwable);
        } else {
            delegate.trace(marker, msg, throwable);
        }
    }

    // DEBUG

    @Override
    public boolean isDebugEnabled() {
        // This is widened like isTraceEnabled: with the override on, a delegate set to info still
        // reports true here.
        return isOverrideActive() || delegate.isDebugEnabled();
    }

    @Override
    public void debug(String msg) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.DEBUG_INT, msg, null, null);
        } else if (isOverrideActive()) {
            delegate.error(DEBUG_PREFIX + msg);
        } else {
            delegate.debug(msg);
        }
    }

    @Override
    public void debug(String msg, Object arg) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.DEBUG_INT, msg, new Object[] {arg}, null);
        } else if (isOverrideActive()) {
            delegate.error(DEBUG_PREFIX + msg, arg);
        } else {
            delegate.debug(msg, arg);
        }
    }

    @Override
    public void debug(String msg, Object arg, Object arg1) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.DEBUG_INT, msg, new Object[] {arg, arg1}, null);
        } else if (isOverrideActive()) {
            delegate.error(DEBUG_PREFIX + msg, arg, arg1);
        } else {
            delegate.debug(msg, arg, arg1);
        }
    }

    @Override
    public void debug(String msg, Object... args) {
        if (locationAware) {
            // On this route the pattern is formatted in logWithLocation and the level may change
            // to ERROR_INT, so the delegate's debug method is never called for a location-aware
            // delegate.
            logWithLocation(null, loggerName, LocationAwareLogger.DEBUG_INT, msg, args, null);
        } else if (isOverrideActive()) {
            delegate.error(DEBUG_PREFIX + msg, args);
        } else {
            delegate.debug(msg, args);
        }
    }

    @Override
    public void debug(String msg, Throwable throwable) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.DEBUG_INT, msg, null, throwable);
        } else if (isOverrideActive()) {
            // The throwable stays the last argument of delegate.error, so the delegate treats it
            // as an exception rather than a placeholder value.
            delegate.error(DEBUG_PREFIX + msg, throwable);
        } else {
            delegate.debug(msg, throwable);
        }
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        // The override is checked first; the delegate's marker check runs only when the override
        // is off.
        return isOverrideActive() || delegate.isDebugEnabled(marker);
    }

    @Override
    public void debug(Marker marker, String msg) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.DEBUG_INT, msg, null, null);
        } else if (isOverrideActive()) {
            delegate.error(marker, DEBUG_PREFIX + msg);
        } else {
            delegate.debug(marker, msg);
        }
    }

    @Override
    public void debug(Marker marker, String msg, Object arg) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.DEBUG_INT, msg, new Object[] {arg}, null);
        } else if (isOverrideActive()) {
            delegate.error(marker, DEBUG_PREFIX + msg, arg);
        } else {
            delegate.debug(marker, msg, arg);
        }
    }

    @Override
    public void debug(Marker marker, String msg, Object arg, Object arg1) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.DEBUG_INT, msg, new Object[] {arg, arg1}, null);
        } else if (isOverrideActive()) {
            delegate.error(marker, DEBUG_PREFIX + msg, arg, arg1);
        } else {
            delegate.debug(marker, msg, arg, arg1);
        }
    }

    @Override
    public void debug(Marker marker, String msg, Object... args) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.DEBUG_INT, msg, args, null);
        } else if (isOverrideActive()) {
            delegate.error(marker, DEBUG_PREFIX + msg, args);
        } else {
            delegate.debug(marker, msg, args);
        }
    }

    @Override
    public void debug(Marker marker, String msg, Throwable throwable) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.DEBUG_INT, msg, null, throwable);
        } else if (isOverrideActive()) {
            delegate.error(marker, DEBUG_PREFIX + msg, throwable);
        } else {
            delegate.debug(marker, msg, throwable);
        }
    }

    // INFO

    @Override
    public boolean isInfoEnabled() {
        // Returns true if the override is active or the delegate has info on. Because ||
        // short-circuits, the delegate is not asked while the override is active.
        return isOverrideActive() || delegate.isInfoEnabled();
    }

    @Override
    public void info(String msg) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.INFO_INT, msg, null, null);
        } else if (isOverrideActive()) {
            // The delegate sees an ordinary error call, so its own error setting, already checked
            // in isOverrideActive, decides the output.
            delegate.error(INFO_PREFIX + msg);
        } else {
            delegate.info(msg);
        }
    }

    @Override
    public void info(String msg, Object arg) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.INFO_INT, msg, new Object[] {arg}, null);
        } else if (isOverrideActive()) {
            delegate.error(INFO_PREFIX + msg, arg);
        } else {
            delegate.info(msg, arg);
        }
    }

    @Override
    public void info(String msg, Object arg, Object arg1) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.INFO_INT, msg, new Object[] {arg, arg1}, null);
        } else if (isOverrideActive()) {
            delegate.error(INFO_PREFIX + msg, arg, arg1);
        } else {
            delegate.info(msg, arg, arg1);
        }
    }

    @Override
    public void info(String msg, Object... args) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.INFO_INT, msg, args, null);
        } else if (isOverrideActive()) {
            delegate.error(INFO_PREFIX + msg, args);
        } else {
            delegate.info(msg, args);
        }
    }

    @Override
    public void info(String msg, Throwable throwable) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.INFO_INT, msg, null, throwable);
        } else if (isOverrideActive()) {
            // The prefixed pattern has no placeholders here, so the delegate prints it unchanged
            // with the throwable.
            delegate.error(INFO_PREFIX + msg, throwable);
        } else {
            delegate.info(msg, throwable);
        }
    }

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return isOverrideActive() || delegate.isInfoEnabled(marker);
    }

    @Override
    public void info(Marker marker, String msg) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.INFO_INT, msg, null, null);
        } else if (isOverrideActive()) {
            delegate.error(marker, INFO_PREFIX + msg);
        } else {
            delegate.info(marker, msg);
        }
    }

    @Override
    public void info(Marker marker, String msg, Object arg) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.INFO_INT, msg, new Object[] {arg}, null);
        } else if (isOverrideActive()) {
            delegate.error(marker, INFO_PREFIX + msg, arg);
        } else {
            delegate.info(marker, msg, arg);
        }
    }

    @Override
    public void info(Marker marker, String msg, Object arg, Object arg1) {
        if (locationAware) {
            // The two arguments become a two-element array, and logWithLocation fills them into
            // the pattern in order.
            logWithLocation(marker, loggerName, LocationAwareLogger.INFO_INT, msg, new Object[] {arg, arg1}, null);
        } else if (isOverrideActive()) {
            delegate.error(marker, INFO_PREFIX + msg, arg, arg1);
        } else {
            delegate.info(marker, msg, arg, arg1);
        }
    }

    @Override
    public void info(Marker marker, String msg, Object... args) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.INFO_INT, msg, args, null);
        } else if (isOverrideActive()) {
            delegate.error(marker, INFO_PREFIX + msg, args);
        } else {
            delegate.info(marker, msg, args);
        }
    }

    @Override
    public void info(Marker marker, String msg, Throwable throwable) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.INFO_INT, msg, null, throwable);
        } else if (isOverrideActive()) {
            delegate.error(marker, INFO_PREFIX + msg, throwable);
        } else {
            delegate.info(marker, msg, throwable);
        }
    }

    // WARN

    @Override
    public boolean isWarnEnabled() {
        // This is widened like the lower levels, so a delegate limited to error still reports warn
        // enabled while the override is active.
        return isOverrideActive() || delegate.isWarnEnabled();
    }

    @Override
    public void warn(String msg) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.WARN_INT, msg, null, null);
        } else if (isOverrideActive()) {
            delegate.error(WARN_PREFIX + msg);
        } else {
            delegate.warn(msg);
        }
    }

    @Override
    public void warn(String msg, Object arg) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.WARN_INT, msg, new Object[] {arg}, null);
        } else if (isOverrideActive()) {
            delegate.error(WARN_PREFIX + msg, arg);
        } else {
            delegate.warn(msg, arg);
        }
    }

    /**
     * Declaration order has no effect: Java picks the fixed two-argument overload for calls with
     * exactly two Object arguments and this varargs form otherwise.
     */
    @Override
    public void warn(String msg, Object... args) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.WARN_INT, msg, args, null);
        } else if (isOverrideActive()) {
            delegate.error(WARN_PREFIX + msg, args);
        } else {
            delegate.warn(msg, args);
        }
    }

    @Override
    public void warn(String msg, Object arg, Object arg1) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.WARN_INT, msg, new Object[] {arg, arg1}, null);
        } else if (isOverrideActive()) {
            delegate.error(WARN_PREFIX + msg, arg, arg1);
        } else {
            delegate.warn(msg, arg, arg1);
        }
    }

    @Override
    public void warn(String msg, Throwable throwable) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.WARN_INT, msg, null, throwable);
        } else if (isOverrideActive()) {
            delegate.error(WARN_PREFIX + msg, throwable);
        } else {
            delegate.warn(msg, throwable);
        }
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        // The override is checked first and the marker goes only to the delegate's check.
        return isOverrideActive() || delegate.isWarnEnabled(marker);
    }

    @Override
    public void warn(Marker marker, String msg) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.WARN_INT, msg, null, null);
        } else if (isOverrideActive()) {
            delegate.error(marker, WARN_PREFIX + msg);
        } else {
            delegate.warn(marker, msg);
        }
    }

    @Override
    public void warn(Marker marker, String msg, Object arg) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.WARN_INT, msg, new Object[] {arg}, null);
        } else if (isOverrideActive()) {
            delegate.error(marker, WARN_PREFIX + msg, arg);
        } else {
            delegate.warn(marker, msg, arg);
        }
    }

    @Override
    public void warn(Marker marker, String msg, Object arg, Object arg1) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.WARN_INT, msg, new Object[] {arg, arg1}, null);
        } else if (isOverrideActive()) {
            delegate.error(marker, WARN_PREFIX + msg, arg, arg1);
        } else {
            delegate.warn(marker, msg, arg, arg1);
        }
    }

    @Override
    public void warn(Marker marker, String msg, Object... args) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.WARN_INT, msg, args, null);
        } else if (isOverrideActive()) {
            delegate.error(marker, WARN_PREFIX + msg, args);
        } else {
            delegate.warn(marker, msg, args);
        }
    }

    @Override
    public void warn(Marker marker, String msg, Throwable throwable) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.WARN_INT, msg, null, throwable);
        } else if (isOverrideActive()) {
            // The prefix goes on the pattern, and the marker and throwable go through unchanged to
            // delegate.error.
            delegate.error(marker, WARN_PREFIX + msg, throwable);
        } else {
            delegate.warn(marker, msg, throwable);
        }
    }

    // ERROR

    @Override
    public boolean isErrorEnabled() {
        // Not widened by the override, which can promote messages only when the delegate already
        // has error on.
        return delegate.isErrorEnabled();
    }

    @Override
    public void error(String msg) {
        if (locationAware) {
            // ERROR_INT makes logWithLocation skip promotion, so the message gets no prefix. It is
            // still formatted there and passed with this class's name.
            logWithLocation(null, loggerName, LocationAwareLogger.ERROR_INT, msg, null, null);
        } else {
            // No override check is needed here because the call is already at error level.
            delegate.error(msg);
        }
    }

    @Override
    public void error(String msg, Object arg) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.ERROR_INT, msg, new Object[] {arg}, null);
        } else {
            delegate.error(msg, arg);
        }
    }

    @Override
    public void error(String msg, Object arg, Object arg1) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.ERROR_INT, msg, new Object[] {arg, arg1}, null);
        } else {
            delegate.error(msg, arg, arg1);
        }
    }

    @Override
    public void error(String msg, Object... args) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.ERROR_INT, msg, args, null);
        } else {
            delegate.error(msg, args);
        }
    }

    @Override
    public void error(String msg, Throwable throwable) {
        if (locationAware) {
            logWithLocation(null, loggerName, LocationAwareLogger.ERROR_INT, msg, null, throwable);
        } else {
            delegate.error(msg, throwable);
        }
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        // The marker check is the delegate's alone, with no override involved.
        return delegate.isErrorEnabled(marker);
    }

    @Override
    public void error(Marker marker, String msg) {
        if (locationAware) {
            // Marker error calls use the same ERROR_INT route, so the marker reaches log without a
            // prefix being added.
            logWithLocation(marker, loggerName, LocationAwareLogger.ERROR_INT, msg, null, null);
        } else {
            delegate.error(marker, msg);
        }
    }

    @Override
    public void error(Marker marker, String msg, Object arg) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.ERROR_INT, msg, new Object[] {arg}, null);
        } else {
            delegate.error(marker, msg, arg);
        }
    }

    @Override
    public void error(Marker marker, String msg, Object arg, Object arg1) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.ERROR_INT, msg, new Object[] {arg, arg1}, null);
        } else {
            delegate.error(marker, msg, arg, arg1);
        }
    }

    @Override
    public void error(Marker marker, String msg, Object... args) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.ERROR_INT, msg, args, null);
        } else {
            delegate.error(marker, msg, args);
        }
    }

    @Override
    public void error(Marker marker, String msg, Throwable throwable) {
        if (locationAware) {
            logWithLocation(marker, loggerName, LocationAwareLogger.ERROR_INT, msg, null, throwable);
        } else {
            // The throwable goes straight to the delegate's error method, and the delegate applies
            // its own marker handling.
            delegate.error(marker, msg, throwable);
        }
    }
}
