// Stand-in for the hosting runtime's type descriptor, which no registry serves.
package com.e1c.g5rt.types;

/**
 * A type of the runtime.
 */
public interface IG5Type
{
}
