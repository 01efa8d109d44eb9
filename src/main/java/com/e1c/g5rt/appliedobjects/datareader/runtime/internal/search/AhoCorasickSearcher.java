package com.e1c.g5rt.appliedobjects.datareader.runtime.internal.search;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.bytes.ByteString;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Finds the first splitter in bytes fed one at a time. A trie of the splitters with failure links
 * moves one step per byte. The splitter that starts first wins, and the longest of those that
 * start there, so a match is held while a better one can still come. The bytes fed after the
 * held match are returned with it as pending bytes.
 */
public final class AhoCorasickSearcher
{

	private final Node root = new Node(0);
	private final List<Byte> pendingBytes = new ArrayList<>();
	private Node node = root;
	private long position;
	private @Nullable ByteString marker;
	private long markerStart;

	/**
	 * @param splitters the splitters to look for.
	 */
	public AhoCorasickSearcher(List<ByteString> splitters)
	{
		for (ByteString splitter : splitters)
		{
			Node current = root;
			for (int i = 0; i < splitter.size(); i++)
			{
				Node child = current.children.get(splitter.byteAt(i));
				if (child == null)
				{
					child = new Node(i + 1);
					current.children.put(splitter.byteAt(i), child);
				}
				current = child;
			}
			if (current.match == null)
				current.match = splitter;
		}

		// Breadth-first, so that each failure link and its match are set before they are used.
		Queue<Node> queue = new ArrayDeque<>();
		queue.add(root);
		while (!queue.isEmpty())
		{
			Node parent = queue.remove();
			for (Map.Entry<Byte, Node> entry : parent.children.entrySet())
			{
				Node child = entry.getValue();
				child.fail = parent == root ? root : step(parent.fail, entry.getKey());
				if (child.match == null)
					child.match = child.fail.match;
				queue.add(child);
			}
		}
	}

	/**
	 * @param b the next byte.
	 * @return {@link SearchResult#NO_MATCH} until a splitter is found, then the splitter with the
	 *  bytes fed after its end.
	 */
	public SearchResult search(byte b)
	{
		position++;
		node = step(node, b);

		// The longest splitter that ends here starts the earliest of those that end here.
		if (node.match != null && (marker == null || position - node.match.size() <= markerStart))
		{
			marker = node.match;
			markerStart = position - marker.size();
			pendingBytes.clear();
		}
		else if (marker != null)
		{
			pendingBytes.add(b);
		}

		// A better match can still come only through a node that starts no later than the held one.
		if (marker == null || position - node.depth <= markerStart && !node.children.isEmpty())
			return SearchResult.NO_MATCH;

		return new SearchResult(marker, new ArrayList<>(pendingBytes));
	}

	/**
	 * @return the held splitter with the bytes fed after its end, or {@link SearchResult#NO_MATCH}
	 *  when none is held. Called when no more bytes come.
	 */
	public SearchResult endOfStream()
	{
		return marker == null ? SearchResult.NO_MATCH : new SearchResult(marker, new ArrayList<>(pendingBytes));
	}

	private Node step(Node from, byte b)
	{
		Node current = from;
		while (current != root && !current.children.containsKey(b))
			current = current.fail;

		Node next = current.children.get(b);
		return next == null ? root : next;
	}

	/**
	 * A prefix of the splitters.
	 */
	private static final class Node
	{

		private final Map<Byte, Node> children = new HashMap<>();
		private final int depth;
		private Node fail;
		/**
		 * The longest splitter that ends this prefix.
		 */
		private @Nullable ByteString match;

		Node(int depth)
		{
			this.depth = depth;
		}
	}

	/**
	 * A found splitter with the bytes fed after its end.
	 */
	public static final class SearchResult
	{

		/**
		 * No splitter is found yet.
		 */
		public static final SearchResult NO_MATCH = new SearchResult(null, null);

		private final @Nullable ByteString marker;
		private final @Nullable List<Byte> pendingBytes;

		private SearchResult(@Nullable ByteString marker, @Nullable List<Byte> pendingBytes)
		{
			this.marker = marker;
			this.pendingBytes = pendingBytes;
		}

		/**
		 * @return the found splitter.
		 */
		public @Nullable ByteString getMarker()
		{
			return marker;
		}

		/**
		 * @return the bytes fed after the splitter's end.
		 */
		public @Nullable List<Byte> getPendingBytes()
		{
			return pendingBytes;
		}
	}
}
