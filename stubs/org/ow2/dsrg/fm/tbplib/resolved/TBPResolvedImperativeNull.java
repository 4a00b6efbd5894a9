// Stand-in for the specification model: a plain holder of what the caller puts in.
package org.ow2.dsrg.fm.tbplib.resolved;

/**
 * An edge that consumes no event.
 */
public class TBPResolvedImperativeNull {
}
