// Stand-in for the hosting runtime's typed value, which no registry serves.
package com.e1c.g5rt.types.vals;

import com.e1c.g5rt.types.IG5Type;

/**
 * A value that knows its runtime type.
 */
public interface IG5TypeHolder
{

	/**
	 * @return the runtime type of this value.
	 */
	IG5Type getG5Type();
}
