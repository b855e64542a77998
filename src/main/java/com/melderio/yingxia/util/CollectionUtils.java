/*
 * Null-tolerant helpers for collections: emptiness and size checks that treat null as empty, an
 * in-place reverse that skips null or empty lists, a copy of a String array into an ArrayList, and
 * a deep copy made by serializing a list to memory and reading it back.
 */
package com.melderio.yingxia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection != null ? collection.size() : 0;
	}

	public static void reverse(List<?> list)
	{
		// A null or empty list is left alone, so callers can pass null without a check.
		if (size(list) > 0)
		{
			Collections.reverse(list);
		}
	}
	
	public static ArrayList<String> toList(String[] array) {
		// Always returns a new mutable list, empty when the array is null or empty; null elements
		// are copied as they are.
		ArrayList<String> list = new ArrayList<String>();
		if (array != null && array.length > 0) {
			for (String s : array) {
				list.add(s);
			}
		}
		return list;
	}
	
	/**
	 * 深度copy
	 */
	public static List<?> deepCopy(List<?> list) throws IOException, ClassNotFoundException
	{
		// 将对象输出于内存中
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Every object reachable from the list must be Serializable, otherwise writeObject throws
		// NotSerializableException, which is an IOException.
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
		objectOutputStream.writeObject(list);
		// 从内存中读取对象
		ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
		ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
		// The result is a new object graph rebuilt from the bytes, so changes to it do not reach
		// the original list or its elements.
		return (List<?>) objectInputStream.readObject();
	}
}
