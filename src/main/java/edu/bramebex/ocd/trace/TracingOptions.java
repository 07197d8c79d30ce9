/*
 * Holds the tracing settings, each bound to a named option through args4j annotations: the trace
 * mode, which callee visibilities and field accesses to trace, constructor tracing, debug output,
 * and comma-separated glob lists for tracing and instrumentation. The static helpers decide, from
 * fixed tables, which classes are never touched and which method calls are never traced. The
 * instance filters compare a name against the include list and then the exclude list. For these
 * comparisons, names are first passed through ASMUtil.toJavaTypeName.
 */
package edu.bramebex.ocd.trace;

import edu.bramebex.ocd.util.StringUtils;
import edu.bramebex.ocd.util.WildcardMatcher;

import org.kohsuke.args4j.Option;

public class TracingOptions {

    public static enum TraceMode {
        CALLER, CALLER_CHAINS, CALLEE, FIELDS
    }
    @Option(name = "trace.mode")
    public TraceMode TRACE_MODE = TraceMode.CALLEE;
    @Option(name = "trace.callee.skippure")
    public boolean TRACE_CALLEE_SKIPPURE = false; // skip calles that don't modify any state
    @Option(name = "trace.callee.purityheuristics")
    public boolean TRACE_CALLEE_PURITY_HEURISTICS = false;
    @Option(name = "trace.callee.public")
    public boolean TRACE_CALLEE_PUBLIC = true;
    @Option(name = "trace.callee.protected")
    public boolean TRACE_CALLEE_PROTECTED = false;
    @Option(name = "trace.callee.default")
    public boolean TRACE_CALLEE_DEFAULT = false;
    @Option(name = "trace.callee.private")
    public boolean TRACE_CALLEE_PRIVATE = false;
    @Option(name = "trace.fields.sepaccess")
    public boolean TRACE_FIELDS_SEP_ACC = true;
    @Option(name = "trace.fields.reads")
    public boolean TRACE_FIELDS_READS = true;
    @Option(name = "trace.fields.writes")
    public boolean TRACE_FIELDS_WRITES = true;
    @Option(name = "trace.constructors")
    public boolean TRACE_CONSTRUCTORS = false;
    @Option(name = "trace.debug")
    public boolean DEBUG = false;
    @Option(name = "trace.autoinclude")
    public boolean TRACE_AUTO_INCLUDE = false; // automatically determine application classes, and never instrument a library
                                               // (third-party)
    @Option(name = "trace.include", usage = "comma-delimited list of glob patterns to include as tracing targets.")
    public String TRACE_INCLUDE = "*";
    @Option(name = "trace.exclude", usage = "comma-delimited list of glob patterns to exclude as tracing targets.")
    public String TRACE_EXCLUDE = "";
    @Option(name = "instrument.include", usage = "comma-delimited list of glob patterns to include in instrumention (usually "
            + "this is equivalent to tracing sources)")
    public String INSTRUMENT_INCLUDE = "*";
    @Option(name = "instrument.exclude", usage = "comma-delimited list of glob patterns to exclude in instrumention (usually "
            + "this is equivalent to tracing sources)")
    public String INSTRUMENT_EXCLUDE = "";

    /** Separator of the patterns in a filter list. */
    private final static String TRACE_FILTER_DELIM = ",";
    
    /**
     * These are slash-separated internal-name prefixes, so they are tested against the raw owner
     * or class name by StringUtils.startsWithOneOf. The tracer's own package is listed here, so
     * its code is never traced.
     */
    private static final String[] PERMANENT_IGNORE_LIST = {
            "sun/",
            "com/sun/",
            "org/omg/",
            "edu/bramebex/",
            "java/lang/",
    };
    
    /**
     * Each entry pairs a method name with its JVM descriptor, and isBannedCall needs both to
     * match. An overload such as equals with a different parameter type, or wait with another
     * descriptor, is therefore still traceable.
     */
    private static final String[][] BANNED_CALLS = {
            {"wait", "(J)V"},
            {"wait", "(JI)V"},
            {"wait", "()V"},
            {"hashCode", "()I"},
            {"getClass", "()Ljava/lang/Class;"},
            {"equals", "(Ljava/lang/Object;)Z"},
            {"toString", "()Ljava/lang/String;"},
            {"notify", "()V"},
            {"notifyAll", "()V"},
        };
    
    /**
     * Checked only by canInstrument, together with the permanent list, so these prefixes block
     * instrumentation but not tracing of calls into them.
     */
    private static final String[] NO_INSTRUMENT_LIST = {
            "java/",
            "javax/",
            "junit/"
            };

    private final WildcardMatcher matcher = new WildcardMatcher();

    /**
     * The filter is split on commas with no trimming, so "a, b" yields the pattern " b" with a
     * leading space. Matching stops at the first pattern that matches.
     */
    private boolean matchesOneOf(String s, String filter) {
        String[] patterns = filter.split(TRACE_FILTER_DELIM);
        for (String pattern : patterns)
            if (matcher.match(s, pattern))
                return true;
        return false;
    }

    /**
     * Exclusion wins: a name matching both lists is rejected.
     */
    private boolean passesFilters(String s, String incl_filter, String excl_filter) {
        return matchesOneOf(s, incl_filter) && !matchesOneOf(s, excl_filter);
    }

    /**
     * Matching runs on the converted owner name, a dot and the member name, so the patterns see
     * the member as well as the type.
     */
    public boolean passesTracingFilter(String typeName, String memberName) {
        typeName = ASMUtil.toJavaTypeName(typeName);
        String signature = typeName + '.' + memberName;
        return passesFilters(signature, TRACE_INCLUDE, TRACE_EXCLUDE);
    }

    /**
     * Unlike the tracing filter, only the type name is matched here, and no member is appended.
     */
    public boolean passesInstrumentationFilter(String typeName) {
        typeName = ASMUtil.toJavaTypeName(typeName);
        return passesFilters(typeName, INSTRUMENT_INCLUDE, INSTRUMENT_EXCLUDE);
    }
    
    /**
     * The table is scanned linearly.
     */
    public static boolean isBannedCall(String name, String descriptor) {
        for (String[] call : BANNED_CALLS) {
            if (name.equals(call[0]) && descriptor.equals(call[1])) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean permanentIgnore(String className) {
        return StringUtils.startsWithOneOf(className, PERMANENT_IGNORE_LIST);
    }
    
    /**
     * A class is instrumentable only if it is on neither the permanent-ignore list nor the
     * no-instrument list.
     */
    public static boolean canInstrument(String className) {
        return !permanentIgnore(className) && !StringUtils.startsWithOneOf(className, NO_INSTRUMENT_LIST);
    }
    
    /**
     * Only "<init>" counts, so static initializers "<clinit>" are not treated as constructors and
     * callers must test for them separately.
     */
    public static boolean isConstructor(String methodName) {
        return methodName.equals("<init>");
    }
}
