/*
 * One instance, created when InstanceHolder is first used, held in InstanceHolder.instance.
 */
package com.belletix.djalanwalkeroffline;

public final class Singleton
{
	private Singleton(){}

	static final class InstanceHolder
	{
		public static final Singleton instance = new Singleton();
	}
}
