/*
 * Keeps an ordered, duplicate-free list of paths, each a run of comma-separated note ids from the
 * tree root, and converts it to and from one space-separated string. Static helpers build paths
 * from the tree rows. A row's ancestors are the nearest earlier rows with a smaller inset.
 */
package com.norsaza.notelynxpro;

import java.util.ArrayList;
import java.util.Iterator;

public class PathList
{
	private ArrayList<String> array;

	public PathList()
	{
		array = new ArrayList<String>();
	}

	public PathList(String list)
	{
		array = new ArrayList<String>();
		setString(list);
	}

	public boolean contains(String name)
	{
		return array.contains(name);
	}

	public void add(String name)
	{
		if (!contains(name))
			array.add(name);
	}

	public boolean remove (String name)
	{
		return array.remove(name);
	}

	public String remove (long linkNo)
	{
		String found = "";
		String stay = "";
		// Wrapping both sides in commas matches whole ids, so 5 matches "1,5" but not "1,15,3".
		// Every path that contains the id is removed, and the removed paths are returned
		// space-separated.
		String match = "," + linkNo + ",";

		for (String i: array)
		{
			if ((","+i+",").contains(match))
				found += i + " ";
			else
				stay  += i + " ";
		}

		if (found.length() > 0)
			setString (stay.trim());

		return found.trim();
	}

	static String flatArray(String[] a)
	{
		String r = "";
		int i = -1;
		int len = a.length;

		while (++i < len)
			r += a[i] + ",";

		// Drops the trailing comma, so the array needs at least one element.
		return r.substring(0,r.length()-1);
	}

	public static String pathInsertNote(String path, long n)
	{
		// replace the last element with the new note
		String pathArray[] =  path.split(",");
		// For example, "1,4,7" with n 9 becomes "1,4,9".
		pathArray[pathArray.length-1] = ""+n;
		return flatArray(pathArray);
	}

	public static String pathSubNote(String path, long n)
	{
		return path + "," + n;
	}

	public int size()
	{
		return array.size();
	}

	public void clear()
	{
		array.clear();
	}

	public void toggle(String name)
	{
		if (contains(name))
			remove(name);
		else
			add(name);
	}

	public void setString(String list)
	{
		clear();
		if (list.length() == 0) return;
		String n[] = list.split(" ");
		for (String s: n) add(s);
	}

	public String getString()
	{
		String s = "";
		Iterator<String> i = array.iterator();

		while(i.hasNext())
			s += i.next() + " ";

		return s.trim();
	}

	public static String getPath(ArrayList<TreeViewActivity.TreeNode> tree, int position)
	{
		TreeViewActivity.TreeNode i = tree.get(position);
		String path = "" + i.link;
		int inset = i.inset;

		// Walking upward, each earlier row with a smaller inset is the next ancestor. With insets
		// 0,1,2,1,2, position 4 gives the links of rows 0, 3 and 4.
		while (--position >= 0)
		{
			i = tree.get(position);
	
			if (i.inset < inset)
			{
				path = i.link + "," + path;
				inset = i.inset;
			}
		}
		return path;
	}

	public int calcLongestPath()
	{
		int x = 0;

		for (String i : array)
		{
			int l = i.split(",").length;
			if (l > x) x = l;
		}

		return x;
	}

	public static int getTreePosition(ArrayList<TreeViewActivity.TreeNode> tree, String checkPath)
	{
		// Each row's path is rebuilt, so the search takes quadratic time. It returns -1 when no
		// row matches.
		for (int i = 0; i < tree.size(); i++)
			if (getPath(tree,i).equals(checkPath))
				return i;

		return -1;
	}
}
