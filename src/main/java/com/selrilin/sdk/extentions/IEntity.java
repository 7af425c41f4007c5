/*
 * Lets a container create new items of its item type and take filled items back.
 */
package com.selrilin.sdk.extentions;

public interface IEntity<T> {
	 T getItemType();
	 
	 public void addItem(T item);
}
