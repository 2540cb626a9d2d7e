/*
 * A DecimalFormat subclass whose parse and both format overrides pass straight to the superclass.
 * It therefore behaves exactly like a DecimalFormat built by the no-argument constructor.
 */
package com.calnera.jsystem.util;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;

public class MxDecimalFormat extends DecimalFormat
{
	@Override
	public Number parse(String source, ParsePosition pos)
	{
		return super.parse(source, pos);
	}

	@Override
	public StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition)
	{
		return super.format(number, result, fieldPosition);
	}

	@Override
	public StringBuffer format(long number, StringBuffer result, FieldPosition fieldPosition)
	{
		return super.format(number, result, fieldPosition);
	}
}
