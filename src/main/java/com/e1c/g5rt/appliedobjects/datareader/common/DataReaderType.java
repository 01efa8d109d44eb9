/*
 * Supplies one shared runtime type value through its single enum constant.
 */
package com.e1c.g5rt.appliedobjects.datareader.common;

import com.e1c.g5rt.types.IG5Type;

/**
 * Тип {@code DataReader}.
 */
public enum DataReaderType implements IG5Type
{
	INSTANCE
}
