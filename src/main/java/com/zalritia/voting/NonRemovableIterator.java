package com.zalritia.voting;

import java.util.Iterator;

/**
 * Iterator over a copy of a list; removing through it is not allowed.
 */
public class NonRemovableIterator implements Iterator
{
	private Iterator m_iterator;

	public NonRemovableIterator(Iterator iterator)
	{
		m_iterator = iterator;
	}

	public boolean hasNext()
	{
		return m_iterator.hasNext();
	}

	public Object next()
	{
		return m_iterator.next();
	}

	public void remove()
	{
		throw new UnsupportedOperationException("remove is not supported: the iterator runs over a copy of the list");
	}
}
