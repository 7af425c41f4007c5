package com.evrerel.ercs.message.holder;

/**
 * Empty class with no members.
 */
public class LocationItemHolderRight {
}
