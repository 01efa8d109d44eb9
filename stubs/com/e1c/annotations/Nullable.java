// Stand-in for the hosting runtime's nullability annotation, which no registry serves.
package com.e1c.annotations;

/**
 * Marks a value that may be {@code null}.
 */
public @interface Nullable
{
}
