/*
 * Orders place events newest first: compare swaps its operands, so an event with a later getTime
 * sorts before an earlier one, and anything that is not a BasePlaceEvent fails the cast.
 */
package com.zalsavo.faar.service.events;

import com.zalsavo.faar.protocol.BasePlaceEvent;

import java.util.Comparator;

public final class EventTimeComparator
	implements Comparator
{
	@Override
	public int compare(Object lhs, Object rhs)
	{
		BasePlaceEvent first = (BasePlaceEvent) lhs;
		BasePlaceEvent second = (BasePlaceEvent) rhs;
		return second.getTime().compareTo(first.getTime());
	}
}
