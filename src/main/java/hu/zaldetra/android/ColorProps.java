/*
 * Groups three int fields, r, g and b, with no behavior.
 */
package hu.zaldetra.android;

class ColorProps
{
	int r, g, b;
}
